/*
 * Carries one protocol table entry: the transaction code, operation, mandant, buckr, user,
 * optional detail, return code and message. The constructor stores most values once, and the
 * timestamp is filled on the first read.
 */
package de.ixnovo.Kai;

/*
 * Eintraege in der Protokolltabelle.
 */
public class JournalEntry {
    private final String tac;
    private final String opCode;
    private final String mandant;
    private final String buckr;
    private final String userid;
    private long timeStamp;
    private final JournalDetail journalDetail;
    private final int returnCode;
    private final String messageText;
    
    public JournalEntry(String tac, String opCode, String mandant, String buckr, String userid,
            JournalDetail journalDetail, int returnCode, String messageText) {
        this.tac = tac;
        this.opCode = opCode;
        // Null becomes an empty string, so later string handling of these three fields needs no
        // null check; tac, opCode and messageText get no such default.
        this.mandant = (mandant==null) ? "" : mandant;
        this.buckr = (buckr==null) ? "" : buckr;
        this.userid = (userid==null) ? "" : userid;
        this.timeStamp = 0;
        this.journalDetail = journalDetail;
        this.returnCode = returnCode;
        this.messageText = messageText;
    }

    public String getTac() {
        return tac;
    }

    public String getOpCode() {
        return opCode;
    }

    public String getMandant() {
        return mandant;
    }

    public String getBuckr() {
        return buckr;
    }

    public String getUserid() {
        return userid;
    }
    
    // Zeitstempel wird beim ersten Abruf gesetzt
    public long getTimeStamp() {
        // Zero doubles as "not yet set", so the first call fixes the time and later calls return
        // the same value. The stored time is that of the first read, not of construction.
        if(timeStamp == 0) {
            timeStamp=System.currentTimeMillis();
        }
        return timeStamp;
    }
    
    public JournalDetail getDetail() {
        return journalDetail;
    }

    public int getReturnCode() {
        return returnCode;
    }
    
    public String getMessageText() {
        return messageText;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        // Reads the field directly, so an entry printed before getTimeStamp was called shows 0,
        // e.g. 0|user: TAC/OP.
        sb.append(timeStamp);
        sb.append("|");
        sb.append(userid);
        sb.append(": ");
        sb.append(tac);
        sb.append("/");
        sb.append(opCode);
        
        return sb.toString();
    }
}
