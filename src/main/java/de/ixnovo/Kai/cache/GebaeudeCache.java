/*
 * Keeps DtaGebaeude entries, keyed by DtaGebaeudePKey with a DtaMandantPKey parent key, in step
 * with the server through GEBPUT and GEBQRY requests. Writes go to the server first and reach the
 * cache only on return code 0. Deletion can be sent with any command code through the two-argument
 * delete. Loading pages through query results with a continuation token until a short page, an
 * empty page or a non-zero code.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class GebaeudeCache extends AbstractCache<DtaGebaeude, DtaMandantPKey, DtaGebaeudePKey> {

    public GebaeudeCache(B2Connection cnx) {
        super(cnx);
    }

    /**
     * The parent key is the manHH part of the entry's primary key.
     */
    protected DtaMandantPKey getParentKey(DtaGebaeude o) {
        return o.pKey.manHH;
    }

    protected DtaMandantPKey getParentKeyFromKey(DtaGebaeudePKey key) {
        return key.manHH;
    }

    public DtaGebaeude insert(DtaGebaeude o) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putGebReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGebResp);

        putReq.getPKeyZeile(0).copyFrom(o.pKey);
        putReq.getDataZeile(0).copyFrom(o.data);
        int rc = getConnection().anfragen3("GEBPUT","IWRT",putReq,putResp);
        // Any non-zero code throws before o or the cache is changed.
        if (rc!=0) throw new RuntimeException(getConnection().getMessage());
        // Only the data part of the response replaces o.data; o.pKey keeps the key the caller
        // sent.
        o.data.copyFrom(putResp.data);

        // The cache receives a clone, not the caller's object itself.
        return super.insert((DtaGebaeude) o.clone());
    }

    public DtaGebaeude update(DtaGebaeude o) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putGebReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGebResp);

        putReq.getPKeyZeile(0).copyFrom(o.pKey);
        putReq.getDataZeile(0).copyFrom(o.data);
        int rc = getConnection().anfragen3("GEBPUT","IUPD",putReq,putResp);
        if (rc!=0) throw new RuntimeException(getConnection().getMessage());
        o.data.copyFrom(putResp.data);

        // Update hands o itself to the cache, unlike insert.
        return super.update(o);
    }

    public DtaGebaeude delete(DtaGebaeudePKey key) {
        // The one-argument form sends the command code IDEL.
        return delete(key, "IDEL");
    }

    /**
     * Sends only the key, with the given command code, and removes the cache entry once the server
     * answers with code 0.
     */
    public DtaGebaeude delete(DtaGebaeudePKey key, String cmd) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putGebReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGebResp);

        putReq.getPKeyZeile(0).copyFrom(key);
        int rc = getConnection().anfragen3("GEBPUT",cmd,putReq,putResp);
        if (rc!=0) {
            if (rc==2 && cmd.equals("IDEL")) {
                String txt = getConnection().getMessage();
                txt += "\nMöchten Sie die Untereinträge mit löschen?";
                DialogController.getInstance();
                throw null;
            }
            // A non-zero code not handled above throws with the connection's message and leaves
            // the cache entry in place.
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.delete(key);
    }

    protected void loadCacheData(DtaMandantPKey parentKey) {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryGebReq);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryGebResp);

        qryReq.sKey.copyFrom(parentKey);
        // Queries use command code IQRE; the paging works as in GangCache.
        int rc = getConnection().anfragen3("GEBQRY","IQRE",qryReq,qryResp);
        while (rc==0 && qryResp.count.getContent()!=0) {
            for (int i=0; i<qryResp.count.getContent(); i++) {
                DtaGebaeude p = new DtaGebaeude();
                p.copyFrom(qryResp.getZeile(i));
                loadIntoCache(p);
            }
            // Example: with 40 rows per page and 80 matches, two full pages lead to a third
            // request, and the loop ends when it returns zero rows or a non-zero code.
            if (qryResp.count.getContent()<qryResp.zeile.length) break;
            qryReq.token.copyFrom(qryResp.token);
            rc = getConnection().anfragen3("GEBQRY","IQRE",qryReq,qryResp);
        }
        // Code 95 ends loading like 0; other non-zero codes throw.
        if (rc!=0 && rc!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }
}
