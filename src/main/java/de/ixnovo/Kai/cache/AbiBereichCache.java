/*
 * Keeps DtaAbiBereich records in memory, grouped by their DtaAbiStammPKey, and sends every change
 * to the server before it touches the cache. Each write method fills a put request with key and
 * data and sends it under ABBPUT with its own operation code. A non-zero result throws with the
 * connection message; otherwise the reply goes to the matching AbstractCache method, which clears
 * cached filter results, raises the version and notifies listeners. AbstractCache.initCache calls
 * loadCacheData the first time a parent key is requested, and it pages ABBQRY results into the
 * cache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class AbiBereichCache extends
        AbstractCache<DtaAbiBereich, DtaAbiStammPKey, DtaAbiBereichPKey> {
    public AbiBereichCache(B2Connection connection) {
        super(connection);
    }

    /**
     * The parent key decides which group a record belongs to, so getAll, getNext and getPrev look
     * for it among the records loaded for its DtaAbiStammPKey.
     */
    @Override
    protected DtaAbiStammPKey getParentKey(DtaAbiBereich data) {
        return data.pKey.abistammPKey;
    }

    @Override
    protected DtaAbiStammPKey getParentKeyFromKey(DtaAbiBereichPKey key) {
        // AbstractCache.get uses this to load the parent's records and to drop the parent's key
        // parts, keeping only the rest as the lookup key.
        return key.abistammPKey;
    }

    @Override
    public DtaAbiBereich insert(DtaAbiBereich data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        // The server is called before the cache changes, so a failed write throws and leaves the
        // cache as it was.
        if (getConnection().anfragen3("ABBPUT", "IWRT", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        // The reply is copied back so that values set by the server reach the caller's object; the
        // cache then stores a clone rather than the caller's instance.
        data.copyFrom(putRes.data);
        return super.insert((DtaAbiBereich) data.clone());
    }

    @Override
    public DtaAbiBereich update(DtaAbiBereich data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        if (getConnection().anfragen3("ABBPUT", "IUPD", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        data.copyFrom(putRes.data);
        return super.update(data);
    }

    /**
     * Same flow as update, with operation code IFOR; super.update copies the result into the
     * cached instance and returns that instance, or loads it first if it was not cached.
     */
    public DtaAbiBereich updateFormel(DtaAbiBereich data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        if (getConnection().anfragen3("ABBPUT", "IFOR", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        data.copyFrom(putRes.data);
        return super.update(data);
    }

    @Override
    public DtaAbiBereich delete(DtaAbiBereichPKey key) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiBereichReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiBereichResp);
        putReq.getPKeyZeile(0).copyFrom(key);
        if (getConnection().anfragen3("ABBPUT", "IDEL", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        // Returns null if the record was never loaded into the cache, even though the server
        // delete succeeded.
        return super.delete(key);
    }

    @Override
    protected void loadCacheData(DtaAbiStammPKey key) {
        B3MessageQryRequest qryReq = MessageFactory
                .newQryReq(MessageFactory.qryAbiBereichReq);
        B3MessageQryResponse qryRes = MessageFactory
                .newQryResp(MessageFactory.qryAbiBereichResp);
        qryReq.sKey.copyFrom(key);
        int rc = getConnection().anfragen3("ABBQRY", "IQRY", qryReq, qryRes);
        // A full page (count equal to zeile.length) leads to another request carrying the returned
        // token, and a short page ends the loop; with 50 rows per page, 50 rows mean another call
        // and 30 stop it.
        while (rc == 0 && qryRes.count.getContent() != 0) {
            for (int i = 0; i < qryRes.count.getContent(); i++) {
                DtaAbiBereich data = new DtaAbiBereich();
                data.copyFrom(qryRes.getZeile(i));
                loadIntoCache(data);
            }
            if (qryRes.count.getContent() < qryRes.zeile.length) {
                break;
            }
            qryReq.token.copyFrom(qryRes.token);
            rc = getConnection().anfragen3("ABBQRY", "IQRY", qryReq, qryRes);
        }
        // Result 95 is accepted alongside 0, so it ends loading without an exception; any other
        // non-zero result throws.
        if (rc != 0 && rc != 95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }
}
