/*
 * Keeps DtaGang entries, keyed by DtaGangPKey with a DtaAbiStammPKey parent key, in step with the
 * server. Each insert, update or delete is first sent as a GANGPUT request, and the AbstractCache
 * method is called only when the server answers with code 0. loadCacheData fills the cache for one
 * parent key from GANGQRY queries, page by page, passing a continuation token between requests.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class GangCache extends AbstractCache<DtaGang, DtaAbiStammPKey, DtaGangPKey> {

    public GangCache(B2Connection cnx) {
        super(cnx);
    }

    /**
     * The parent key is the abikey part of the entry's own primary key, so this method and
     * getParentKeyFromKey give the same parent for an entry and for its key.
     */
    protected DtaAbiStammPKey getParentKey(DtaGang o) {
        return o.pKey.abikey;
    }

    protected DtaAbiStammPKey getParentKeyFromKey(DtaGangPKey key) {
        return key.abikey;
    }

    public DtaGang insert(DtaGang o) {
    	B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putGangReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGangResp);

        // Row 0 of the put request carries the key and the data; the server's answer is written
        // into putResp.
        putReq.getPKeyZeile(0).copyFrom(o.pKey);
        putReq.getDataZeile(0).copyFrom(o.data);
        int rc = getConnection().anfragen3("GANGPUT","IWRT",putReq,putResp);
        // On failure the numvon and numbis field attributes from the response are copied onto the
        // caller's object before the exception, so the caller's object holds them even though
        // nothing is cached.
        if (rc!=0) {
            o.data.numvon.setFAttribut(((DtaGang) putResp.data).data.numvon.getFAttribut());
            o.data.numbis.setFAttribut(((DtaGang) putResp.data).data.numbis.getFAttribut());
            throw new RuntimeException(getConnection().getMessage());
        }
        // The whole response object is copied into o here, not only its data part as in the other
        // caches.
        o.copyFrom(putResp.data);

        // The cache receives a clone, not the caller's object itself.
        return super.insert((DtaGang) o.clone());
    }

    public DtaGang update(DtaGang o) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putGangReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGangResp);

        putReq.getPKeyZeile(0).copyFrom(o.pKey);
        putReq.getDataZeile(0).copyFrom(o.data);
        int rc = getConnection().anfragen3("GANGPUT","IUPD",putReq,putResp);
        if (rc!=0) {
            o.data.numvon.setFAttribut(((DtaGang) putResp.data).data.numvon.getFAttribut());
            o.data.numbis.setFAttribut(((DtaGang) putResp.data).data.numbis.getFAttribut());
            throw new RuntimeException(getConnection().getMessage());
        }
        o.copyFrom(putResp.data);

        // Update hands o itself to the cache, unlike insert.
        return super.update(o);
    }

    public DtaGang delete(DtaGangPKey key) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putGangReq);
        B3MessagePutResponse putResp = MessageFactory.newPutResp(MessageFactory.putGangResp);

        putReq.getPKeyZeile(0).copyFrom(key);
        int rc = getConnection().anfragen3("GANGPUT","IDEL",putReq,putResp);
        // The cache entry is removed only after the server answered with code 0.
        if (rc!=0) throw new RuntimeException(getConnection().getMessage());

        return super.delete(key);
    }

    protected void loadCacheData(DtaAbiStammPKey parentKey) {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryGangReq);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryGangResp);

        qryReq.sKey.copyFrom(parentKey);
        int rc = getConnection().anfragen3("GANGQRY","IQRY",qryReq,qryResp);
        // Example: with 50 rows per page and 120 matches, pages of 50, 50 and 20 rows are loaded
        // and the short third page ends the loop.
        while (rc==0 && qryResp.count.getContent()!=0) {
            for (int i=0; i<qryResp.count.getContent(); i++) {
                DtaGang p = new DtaGang();
                p.copyFrom(qryResp.getZeile(i));
                loadIntoCache(p);
            }
            // A page with fewer rows than the response can hold is the last one; a full page leads
            // to another request, and the loop ends when that returns zero rows or a non-zero
            // code.
            if (qryResp.count.getContent()<qryResp.zeile.length) break;
            // The token from the last response tells the server where the next page starts.
            qryReq.token.copyFrom(qryResp.token);
            rc = getConnection().anfragen3("GANGQRY","IQRY",qryReq,qryResp);
        }
        // Code 95 is accepted like 0; any other non-zero code throws, and rows loaded from earlier
        // pages are not removed here.
        if (rc!=0 && rc!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }
}
