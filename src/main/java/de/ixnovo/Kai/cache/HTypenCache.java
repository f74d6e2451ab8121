/*
 * Keeps DtaHType entries, keyed by DtaHTypePKey with a DtaMandantPKey parent key, in step with the
 * server. loadCacheData reads HTYQRY results page by page into the cache, and insert, update and
 * delete send HTYPUT requests first. The cache is changed only when the server answers with code
 * 0; otherwise the connection's message is thrown as a RuntimeException.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class HTypenCache extends AbstractCache<DtaHType, DtaMandantPKey, DtaHTypePKey> {

    public HTypenCache(B2Connection cnx) {
        super(cnx);
    }

    /**
     * The parent key is the manHH part of the entry's primary key.
     */
    protected DtaMandantPKey getParentKey(DtaHType o) {
        return o.pKey.manHH;
    }

    protected DtaMandantPKey getParentKeyFromKey(DtaHTypePKey key) {
        return key.manHH;
    }

    protected void loadCacheData(DtaMandantPKey parentKey) {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryHTypeReq);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryHTypeResp);

        qryReq.sKey.copyFrom(parentKey);
        // Only the parent key goes into the query's search key; the first request carries no
        // token.
        int rc = getConnection().anfragen3("HTYQRY","IQRE",qryReq,qryResp);
        while (rc==0 && qryResp.count.getContent()!=0) {
            for (int i=0; i<qryResp.count.getContent(); i++) {
                DtaHType p = new DtaHType();
                p.copyFrom(qryResp.getZeile(i));
                loadIntoCache(p);
            }
            // A short page is the last one. Example: with 30 rows per page, 30 then 12 rows means
            // two requests in all.
            if (qryResp.count.getContent()<qryResp.zeile.length) break;
            // For a full page the token from the response is sent back so the next request
            // continues after it.
            qryReq.token.copyFrom(qryResp.token);
            rc = getConnection().anfragen3("HTYQRY","IQRE",qryReq,qryResp);
        }
        // Code 95 is accepted like 0; any other code throws, and rows already loaded are not
        // removed here.
        if (rc!=0 && rc!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }

    public DtaHType insert(DtaHType o) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

        putReq.getPKeyZeile(0).copyFrom(o.pKey);
        putReq.getDataZeile(0).copyFrom(o.data);
        int rc = getConnection().anfragen3("HTYPUT","IWRT",putReq,putResp);
        if (rc!=0) throw new RuntimeException(getConnection().getMessage());
        // Only the data part of the response replaces o.data; the key stays as sent.
        o.data.copyFrom(putResp.data);

        // The cache receives a clone, not the caller's object itself.
        return super.insert((DtaHType) o.clone());
    }

    public DtaHType update(DtaHType o) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

        putReq.getPKeyZeile(0).copyFrom(o.pKey);
        putReq.getDataZeile(0).copyFrom(o.data);
        int rc = getConnection().anfragen3("HTYPUT","IUPD",putReq,putResp);
        if (rc!=0) throw new RuntimeException(getConnection().getMessage());
        o.data.copyFrom(putResp.data);

        // Update hands o itself to the cache, unlike insert.
        return super.update(o);
    }

    public DtaHType delete(DtaHTypePKey key) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putHTypeResp);

        // Delete sends only the key.
        putReq.getPKeyZeile(0).copyFrom(key);
        int rc = getConnection().anfragen3("HTYPUT","IDEL",putReq,putResp);
        if (rc!=0) {
            if (rc==2) {
                String txt = getConnection().getMessage();
                txt += "\nMöchten Sie die Untereinträge mit löschen?";
                DialogController.getInstance();
                throw null;
            }
            // Other non-zero codes throw and leave the cache entry in place.
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.delete(key);
    }

}
