/*
 * Keeps DtaAbiStamm records in memory, grouped by the DtaMandantPKey held in manHH, and mirrors
 * each change on the server under ABIPUT before it updates the cache. Insert, update, updateStatus
 * and delete differ only in operation code and in the AbstractCache method they end in. A non-zero
 * server result throws before the cache is touched. Reading goes through AbstractCache.getAll,
 * whose first call for a parent key runs loadCacheData to page ABIQRY results into the cache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class AbiStammCache
        extends
        AbstractCache<DtaAbiStamm, DtaMandantPKey, DtaAbiStammPKey> {
    /**
     * Konstruktor
     *
     * @param conn
     */
    public AbiStammCache(B2Connection conn) {
        super(conn);
    }

    @Override
    protected DtaMandantPKey getParentKey(DtaAbiStamm data) {
        // Records with the same manHH land in the same group, so getAll on that key returns all of
        // them once loaded.
        return data.pKey.manHH;
    }

    @Override
    protected DtaMandantPKey getParentKeyFromKey(DtaAbiStammPKey key) {
        return key.manHH;
    }

    @Override
    public DtaAbiStamm insert(DtaAbiStamm data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiStammReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        // Only after the server accepts the write does the cache change; a failure throws with the
        // connection message.
        if (getConnection().anfragen3("ABIPUT", "IWRT", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        data.copyFrom(putRes.data);
        // The cache keeps a clone, and the caller keeps its own object, now holding the server's
        // reply.
        return super.insert((DtaAbiStamm) data.clone());
    }

    @Override
    public DtaAbiStamm update(DtaAbiStamm data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiStammReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        if (getConnection().anfragen3("ABIPUT", "IUPD", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        data.copyFrom(putRes.data);
        return super.update(data);
    }

    /**
     * Writes with operation code IUPS instead of IUPD, then merges the server reply into the
     * cached instance via super.update.
     */
    public DtaAbiStamm updateStatus(DtaAbiStamm data) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiStammReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        putReq.getPKeyZeile(0).copyFrom(data.pKey);
        putReq.getDataZeile(0).copyFrom(data.data);
        if (getConnection().anfragen3("ABIPUT", "IUPS", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        data.copyFrom(putRes.data);
        return super.update(data);
    }

    @Override
    public DtaAbiStamm delete(DtaAbiStammPKey key) {
        B3MessagePutRequest putReq = MessageFactory.newPutReq(MessageFactory.putAbiStammReq);
        B3MessagePutResponse putRes = MessageFactory.newPutResp(MessageFactory.putAbiStammResp);
        putReq.getPKeyZeile(0).copyFrom(key);
        if (getConnection().anfragen3("ABIPUT", "IDEL", putReq,
                putRes) != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        // Drops the entry under the key's string form; returns null if it was not cached.
        return super.delete(key);
    }

    @Override
    protected void loadCacheData(DtaMandantPKey key) {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryAbiStammReq);
        B3MessageQryResponse qryRes = MessageFactory.newQryResp(MessageFactory.qryAbiStammResp);
        qryReq.sKey.copyFrom(key);
        int rc = getConnection().anfragen3("ABIQRY", "IQRY", qryReq, qryRes);
        // Pages until a short page or an empty one; each full page sends the returned token so the
        // server continues from there.
        while (rc == 0 && qryRes.count.getContent() != 0) {
            for (int i = 0; i < qryRes.count.getContent(); i++) {
                DtaAbiStamm data = new DtaAbiStamm();
                data.copyFrom(qryRes.getZeile(i));
                loadIntoCache(data);
            }
            if (qryRes.count.getContent() < qryRes.zeile.length) {
                break;
            }
            qryReq.token.copyFrom(qryRes.token);
            rc = getConnection().anfragen3("ABIQRY", "IQRY", qryReq, qryRes);
        }
        // 0 and 95 both end loading normally; any other result throws.
        if (rc != 0 && rc != 95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }
}
