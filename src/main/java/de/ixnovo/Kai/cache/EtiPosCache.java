/*
 * Caches label layout positions grouped by their layout key and sends every change to the backend
 * as an ETPPUT message before touching the cache. deleteAll works differently: it removes all
 * positions of one layout with a single ETLPUT/CDEL call and then evicts the matching cached
 * entries one at a time. loadCacheData fills a layout's group page by page with ETPQRY/IQRE.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiPosPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.Map;

/**
 * Cache für die Etikettenlayoutpositionen
 */
public class EtiPosCache extends AbstractCache<DtaEtiPos,DtaEtiLayPKey,DtaEtiPosPKey> {

    public EtiPosCache(B2Connection connection) {
        super(connection);
    }

    @Override
    protected DtaEtiLayPKey getParentKey(DtaEtiPos dta) {
        return dta.pKey.etiLayPKey;
    }

    @Override
    protected DtaEtiLayPKey getParentKeyFromKey(DtaEtiPosPKey key) {
        return key.etiLayPKey;
    }

    @Override
    public DtaEtiPos insert(DtaEtiPos data) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);
        // Only data.data takes the backend's answer on insert, so the key part stays as the caller
        // sent it. The cache receives a clone.
        req.getPKeyZeile(0).copyFrom(data.pKey);
        req.getDataZeile(0).copyFrom(data.data);
        int rc2 = getConnection().anfragen3("ETPPUT", "IWRT", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        } else {
            data.data.copyFrom(resp.data);
            return super.insert((DtaEtiPos)data.clone());
        }
    }

    @Override
    public DtaEtiPos update(DtaEtiPos data) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);
        req.getPKeyZeile(0).copyFrom(data.pKey);
        req.getDataZeile(0).copyFrom(data.data);
        int rc2 = getConnection().anfragen3("ETPPUT", "IUPD", req, resp);
        // Unlike insert, update copies the backend's record back on code 99 before throwing. On
        // success the whole object is overwritten from resp.data and passed to the superclass
        // itself.
        if (rc2 != 0) {
            // rückführung
            if (rc2 == 99) data.copyFrom(resp.data);
            throw new RuntimeException(getConnection().getMessage());
        } else {
            data.copyFrom(resp.data);
            return super.update(data);
        }
    }

    @Override
    public DtaEtiPos delete(DtaEtiPosPKey key) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);
        req.getPKeyZeile(0).copyFrom(key);
        // The cache entry is removed only after the backend accepts IDEL. Any nonzero code keeps
        // it cached.
        int rc2 = getConnection().anfragen3("ETPPUT", "IDEL", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        return super.delete(key);
    }

    /**
     * Properties des Layouts werden mit ETLPUT/CDEL gelöscht, aus dem Cache müssen
     * alle Properties unter parentKey gelöscht werden.
     *
     * @param parentKey Schlüssel der Layouts
     */
    public void deleteAll(DtaEtiLayPKey parentKey) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);
        // This request uses the layout put message and carries the layout key, not a position key.
        req.getPKeyZeile(0).copyFrom(parentKey);

        // erstmal die Positionen aus dem Cache holen
        Map<String,DtaEtiPos> etlData = getAll(parentKey);

        // im Backend löschen
        int rc2 = getConnection().anfragen3("ETLPUT", "CDEL", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        } else {
            // und im Cache löschen
            for (DtaEtiPos pos : etlData.values()) super.delete(pos.pKey);
        }
    }

    @Override
    protected void loadCacheData(DtaEtiLayPKey parentKey) {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEtpReq);
        B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryEtpResp);
        req.sKey.copyFrom(parentKey);
        int rc2 = getConnection().anfragen3("ETPQRY", "IQRE", req, res);
        // An empty first page (count 0) ends the loop at once and loads nothing. A full page
        // always triggers one more request, and the loop then stops on count 0, a short page or a
        // nonzero code, where only 95 is not an error.
        while (rc2 == 0 && res.count.getContent()!=0) {
            for (int i=0;i<res.count.getContent();i++) {
                DtaEtiPos tmp = new DtaEtiPos();
                tmp.copyFrom(res.getZeile(i));
                loadIntoCache(tmp);
            }
            if (res.count.getContent()<res.zeile.length) {
                break;
            }
            req.token.copyFrom(res.token);
            rc2 = getConnection().anfragen3("ETPQRY", "IQRE", req, res);
        }
        if (rc2 != 0 && rc2!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }
}
