/*
 * Keeps DtaAnlTab records in memory, grouped by the DtaMandantPKey in manHH, and mirrors inserts,
 * updates and deletes on the server under ATBPUT before it changes the cache. A non-zero server
 * result throws with the connection message, so the cache only reflects writes the server
 * accepted. loadCacheData pages the results of ATBQRY with operation code IQRE into the cache the
 * first time a mandant key is requested.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class AnlTableauCache
        extends
        AbstractCache<DtaAnlTab, DtaMandantPKey, DtaAnlTabPKey> {
    public AnlTableauCache(B2Connection connection) {
        super(connection);
    }

    @Override
    protected DtaMandantPKey getParentKey(DtaAnlTab data) {
        // The parent key chooses the group that getAll, getNext and getPrev search.
        return data.pKey.manHH;
    }

    @Override
    protected DtaMandantPKey getParentKeyFromKey(DtaAnlTabPKey key) {
        return key.manHH;
    }

    @Override
    protected void loadCacheData(DtaMandantPKey key) {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryAnlTabReq);
        B3MessageQryResponse qryRes = MessageFactory
                .newQryResp(MessageFactory.qryAnlTabResp);
        qryReq.sKey.copyFrom(key);
        // Rows are merged through loadIntoCache, which reuses objects kept by an earlier refresh.
        int rc = getConnection().anfragen3("ATBQRY", "IQRE", qryReq, qryRes);
        while (rc == 0 && qryRes.count.getContent() != 0) {
            for (int i = 0; i < qryRes.count.getContent(); i++) {
                DtaAnlTab data = new DtaAnlTab();
                data.copyFrom(qryRes.getZeile(i));
                loadIntoCache(data);
            }
            // A page shorter than zeile.length is the last one; a full page leads to another
            // request with the returned token.
            if (qryRes.count.getContent() < qryRes.zeile.length) {
                break;
            }
            qryReq.token.copyFrom(qryRes.token);
            rc = getConnection().anfragen3("ATBQRY", "IQRE", qryReq, qryRes);
        }
        // Both 0 and 95 end loading without error.
        if (rc != 0 && rc != 95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }

    @Override
    public DtaAnlTab insert(DtaAnlTab data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        if (getConnection().anfragen3("ATBPUT", "IWRT", putReq, putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        // Only the data part takes the server's reply; the key stays as the caller sent it. The
        // cache then stores a clone.
        data.data.copyFrom(putRes.data);
        return super.insert((DtaAnlTab) data.clone());
    }

    @Override
    public DtaAnlTab update(DtaAnlTab data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        if (getConnection().anfragen3("ATBPUT", "IUPD", putReq, putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        data.data.copyFrom(putRes.data);
        // super.update copies the record into the cached instance and returns that instance, not
        // the argument.
        return super.update(data);
    }

    @Override
    public DtaAnlTab delete(DtaAnlTabPKey key) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);
        putReq.getPKeyZeile(0).copyFrom(key);
        if (getConnection().anfragen3("ATBPUT", "IDEL", putReq, putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        // Returns the removed entry, or null if it was never cached.
        return super.delete(key);
    }
}
