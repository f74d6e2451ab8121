/*
 * Writes audit-journal rows: one master row per entry in table journal, plus one journaldetail row
 * per changed field when old and new data differ. The public write method fills in the user and
 * client from its arguments, computes field differences via getDiffs, and writes to the database
 * on the caller's thread. The constructor also starts a low-priority thread that takes
 * JournalEntry objects from a bounded queue and writes each one the same way. shutdown waits
 * briefly for that queue to drain, then interrupts the thread.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.PojoHelper;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public class JournalWorker implements Runnable {

    private final AbstractSql sql;
    /**
     * Holds at most 1000 entries; take() in run blocks while it is empty.
     */
    private final LinkedBlockingQueue queue;
    private final Thread thread;

    public JournalWorker(AbstractSql sql) {
        this.sql = sql;
        this.queue = new LinkedBlockingQueue(1000);
        this.thread = new Thread(this);
        thread.start();
        // The priority is lowered only after start(), so the thread may already be running at
        // normal priority briefly.
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        B2Protocol.getInstance().startTimer(Level.INFO,"JournalWorker");
        try {
            while (true) {
                // The cast assumes every queued object is a JournalEntry. SQL and parse errors are
                // caught inside write, so one failed entry does not end the loop; only an
                // interrupt does.
                JournalEntry e = (JournalEntry) queue.take();
                write(e);
            }
        } catch (InterruptedException e) {
            B2Protocol.getInstance().severe("JournalWorker interrupted.");
        } finally {
            B2Protocol.getInstance().stopTimer(Level.INFO,"JournalWorker");
        }
    }

    /**
     * One changed field, rendered as strings. A null old value marks an added field; a null new
     * value marks a removed field.
     */
    class Diff {
        private final String name;
        private final String oldValue;
        private final String newValue;

        protected Diff(String name, String oldValue, String newValue) {
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getName() {
            return name;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getNewValue() {
            return newValue;
        }
    }

    /**
     * compare the content of the laut kai erzeugten B2DataItems. What is the difference between old and new.
     *
     * @param oldData (optional) old data object
     * @param newData current data object
     */
    private void getDiffs(final List l, final Object oldData, final Object newData) {

        // Either side may be null, so the B2DataItem branch is chosen when at least one side is
        // such an item. A group item recurses per field name; an element item only counts when it
        // has a DB field name.
        if (oldData instanceof B2DataItem || newData instanceof B2DataItem) {
            B2DataItem o1 = (B2DataItem) oldData;
            B2DataItem o2 = (B2DataItem) newData;
            if ((o1 != null && o2 == null)) {
                if (o1 instanceof B3AbstractDataGroupItem) {
                    // die subkomponenten untersuchen
                    for (String name : ((B3AbstractDataGroupItem) o1).fieldNames()) {
                        getDiffs(l, ((B3AbstractDataGroupItem) o1).getItemByFieldName(name), null);
                    }
                } else if (o1 instanceof B2DataElementItem) {
                    if (((B2DataElementItem) o1).getDbFieldName() != null && !o1.isContentEmpty()) {
                        // Example: an old element holding "A" with no new counterpart yields
                        // Diff(name, "A", null).
                        l.add(new Diff(o1.getFieldName(), o1.toString(), null));
                    }
                }
            } else if (o1 == null && o2 != null) {
                // das ist eine komplett neue Instanz, d.h. DB-Inhalt alle!
                if (o2 instanceof B3AbstractDataGroupItem) {
                    for (String name : ((B3AbstractDataGroupItem) o2).fieldNames()) {
                        getDiffs(l, null, ((B3AbstractDataGroupItem) o2).getItemByFieldName(name));
                    }
                } else {
                    if (o2 instanceof B2DataElementItem) {
                        if (((B2DataElementItem) o2).getDbFieldName() != null && !o2.isContentEmpty())
                            l.add(new Diff(o2.getFieldName(), null, o2.toString()));
                    }
                }
            } else if (o1 != null && o2 != null) {
                // Equal content stops the descent, so unchanged subtrees add nothing to the list.
                if (!o1.isContentEqual(o2)) {
                    if (o1 instanceof B3AbstractDataGroupItem) {
                        // die subkomponenten untersuchen
                        for (String name : ((B3AbstractDataGroupItem) o1).fieldNames()) {
                            getDiffs(l, ((B3AbstractDataGroupItem) o1).getItemByFieldName(name), ((B3AbstractDataGroupItem) o2).getItemByFieldName(name));
                        }
                    } else {
                        if (o1 instanceof B2DataElementItem) {
                            // A change from empty to empty is skipped; at least one side must have
                            // content.
                            if (((B2DataElementItem) o1).getDbFieldName() != null && (
                                    !o1.isContentEmpty() || !o2.isContentEmpty()))
                                l.add(new Diff(o1.getFieldName(), o1.toString(), o2.toString()));
                        }
                    }
                }
            }
            // B2DataItems never reach the object comparison below.
            return;
        }

        /**
         * ab hier kommen Objekte (keine B2DataItems)
         */

        Map<String, Object[]> m = PojoHelper.getDiffs(oldData, newData);
        // Each map entry holds {old, new} for one property. Values are turned into strings with
        // String.valueOf, and null stays null.
        if (m!=null)
            for (Map.Entry<String, Object[]> e : m.entrySet()) {
                // ignoriere das Feld id
                if (e.getKey().equalsIgnoreCase("id")) continue;

                // wenn das alte Objekt null ist, dann ist auch alles neu!
                // aber wir ignorieren Differenzen, wo alter Wert (null) neu=""
                if (oldData==null && String.valueOf(Optional.ofNullable(e.getValue()[1]).orElse("")).isEmpty()) continue;

                // alle anderen
                l.add(new Diff(e.getKey(), e.getValue()[0] == null ? null : String.valueOf(e.getValue()[0]),
                                e.getValue()[1] == null ? null : String.valueOf(e.getValue()[1])));
            }

    }

    private void write(JournalEntry entry) {
        try {
            JournalDetail detail = entry.getDetail();
            // we have no objects. write master data and return.
            if (detail == null) {
                // Without old or new data, only a master row with hasdetail=false is written.
                writeToDB(entry, false);
                return;
            }

            // prepare a diff-list then
            final List l = new ArrayList();

            // if only key was given we want to write an INSERT. create list with all elements of the new object
            if (detail.getOldData() == null && detail.getNewData() instanceof B2DataItem) {
                // For an insert of a B2DataItem, the key's fields are listed as new values before
                // the data's own diffs; a removal lists them as old values.
                getDiffs(l, null, detail.getKey());
            }
            else if (detail.getOldData() instanceof B2DataItem && detail.getNewData() == null) {
                getDiffs(l, detail.getKey(), null);
            }

            getDiffs(l, detail.getOldData(), detail.getNewData());
            // When old and new data match, nothing is written at all, not even the master row.
            if (l.size() > 0) {
                // The master row goes first, because every detail row copies its primary key.
                final DtaJournal journal = writeToDB(entry, true);
                writeToDB(journal, l);
            }
        } catch (SQLException | ParseException e) {
            // Errors are only logged, so a failed entry is lost and its detail rows are not
            // written.
            B2Protocol.getInstance().printError(e);
        }
    }

    private DtaJournal writeToDB(JournalEntry entry, boolean hasDetail) throws SQLException, ParseException {
        final DtaJournal journal = new DtaJournal();
        // The primary key is timestamp, mandant and buckr. Two entries with the same three values
        // hit the duplicate-key branch below.
        journal.pKey.zeitstempel.setContent("" + entry.getTimeStamp());
        journal.pKey.manHH.mandant.setContent(entry.getMandant());
        journal.pKey.manHH.haushalt.setContent(entry.getBuckr());
        journal.data.userid.setContent(entry.getUserid());
        journal.data.tac.setContent(entry.getTac());
        journal.data.opc.setContent(entry.getOpCode());
        journal.data.rc.setContent(entry.getReturnCode());
        journal.data.msg.setContent(entry.getMessageText());
        journal.data.hasdetail.setContent(hasDetail);
        try {
            sql.executeUpdate("insert into journal "+journal.getInsertString(),new Object[]{journal});
        } catch (SQLException e) {
            if (sql.isDuplicateKey(e)) {
                B2Protocol.getInstance().severe("Duplicate key: "+journal.pKey.toString());
            }
            // It is rethrown after logging, so the caller skips the detail rows.
            throw e;
        }
        return journal;
    }

    private void writeToDB(final DtaJournal journal, final List l) throws SQLException, ParseException {

        int count = 0;
        for (Object o : l) {
            DtaJournalDetail journalDetail = new DtaJournalDetail();
            journalDetail.pKey.journalPKey.copyFrom(journal.pKey);
            // The sequence number starts at 0 and follows the order getDiffs appended the diffs.
            journalDetail.pKey.lfdnr.setContent(count++);

            Diff d = (Diff) o;
            journalDetail.data.feldname.setContent(d.getName());
            // Null values are not set, which leaves those columns at the record's default content.
            if (d.getOldValue() != null) journalDetail.data.alterwert.setContent(d.getOldValue());
            if (d.getNewValue() != null) journalDetail.data.neuerwert.setContent(d.getNewValue());
            sql.executeUpdate("insert into journaldetail "+journalDetail.getInsertString(),new Object[]{journalDetail});
        }
    }


    /**
     * write a log entry to db
     *
     * @param tac         tac (good: short)
     * @param opCode      opc (short)
     * @param mandant     mandant in case of Mandant-log
     * @param buckr       buckr in case of HH-related tables
     * @param oldInstance old instance
     * @param newInstance new instance
     * @param rc          return code
     * @param msg         message text
     */
    public void write(String tac, String opCode, String mandant, String buckr, User loggedUser, Object oldInstance, Object newInstance, int rc, String msg) {
        // The user id stays null for anonymous calls.
        String userid = loggedUser == null ? null : loggedUser.getUserid();

        // if newInstance is a User object, take its mandant setting. If mandant
        // and buckr are null, take the mandant from loggedUser
        if (newInstance instanceof User)
            mandant = ((User) newInstance).getMandant();
        else if (mandant == null && buckr == null && loggedUser != null) {
            // An empty mandant on the logged-in user counts as none, giving a client-neutral
            // entry.
            mandant = loggedUser.getMandant().isEmpty() ? null : loggedUser.getMandant();
        }

        JournalDetail detail = null;
        if (oldInstance != null || newInstance != null) {
            // The instances carry their key, so no separate key is journaled.
            detail = new JournalDetail(null, oldInstance, newInstance);
        }
        write(new JournalEntry(tac, opCode, mandant, buckr, userid, detail, rc, msg));
    }

    public void shutdown() {
        B2Protocol.getInstance().startTimer(Level.INFO,"JournalWorker Shutdown");
        try {
            if (thread.isAlive()) {
                int i = 0;
                // ++i < 100 allows at most 99 sleeps of 100 ms, about 9.9 s, before the worker is
                // interrupted even if entries remain.
                while (!queue.isEmpty() && ++i < 100)
                    Thread.sleep(100);
                // The interrupt ends take() in run with InterruptedException, which logs and stops
                // the thread's timer.
                thread.interrupt();
            } else {
                B2Protocol.getInstance().severe("JournalWorker is dead.");
            }
        } catch (InterruptedException e) {
            B2Protocol.getInstance().printError(e);
        } finally {
            B2Protocol.getInstance().stopTimer(Level.INFO,"JournalWorker Shutdown");
        }
    }

}
