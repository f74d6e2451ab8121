/*
 * Keeps label layout headers grouped under their DtaEtiTypPKey and keeps the backend in step.
 * insert, update and delete each send one ETLPUT message and change the cache through the
 * superclass only when the return code is 0. Reads come in pages: loadCacheData fills the cache
 * for one type key with IQRE, while getAllDefaultValues runs IQRD and returns a sorted map without
 * touching the cache. Both paging loops reuse one request and carry the response token forward
 * until a page comes back short or empty.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * Cache für den Etikettenlayoutkopf
 */
public class EtiLayCache extends AbstractCache<DtaEtiLay,DtaEtiTypPKey,DtaEtiLayPKey> {

    public EtiLayCache(B2Connection connection) {
        super(connection);
    }

    @Override
    protected DtaEtiTypPKey getParentKey(DtaEtiLay dta) {
        // The parent key is the type key held inside the layout's own primary key, so a layout is
        // grouped under the type it belongs to.
        return dta.pKey.etiTypPKey;
    }

    @Override
    protected DtaEtiTypPKey getParentKeyFromKey(DtaEtiLayPKey key) {
        return key.etiTypPKey;
    }

    @Override
    public DtaEtiLay insert(DtaEtiLay etLay) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);
        // Only row 0 of the put request is filled, so one call writes exactly one layout.
        req.getPKeyZeile(0).copyFrom(etLay.pKey);
        req.getDataZeile(0).copyFrom(etLay.data);
        int rc2 = getConnection().anfragen3("ETLPUT", "IWRT", req, resp);
        // A nonzero code leaves the cache untouched. With code 99 the backend's returned record is
        // first copied into the caller's object, and then the connection's message is thrown.
        if (rc2 != 0) {
            // rückführung
            if (rc2 == 99) etLay.copyFrom(resp.data);
            throw new RuntimeException(getConnection().getMessage());
        } else {
            // The backend's answer overwrites the caller's object. A clone of it, not the object
            // itself, is passed to the superclass, whereas update passes the caller's object
            // directly.
            etLay.copyFrom(resp.data);
            return super.insert((DtaEtiLay)etLay.clone());
        }
    }

    @Override
    public DtaEtiLay update(DtaEtiLay etLay) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);
        req.getPKeyZeile(0).copyFrom(etLay.pKey);
        req.getDataZeile(0).copyFrom(etLay.data);
        int rc2 = getConnection().anfragen3("ETLPUT", "IUPD", req, resp);
        if (rc2 != 0) {
            // rückführung
            if (rc2 == 99) etLay.copyFrom(resp.data);
            throw new RuntimeException(getConnection().getMessage());
        } else {
            etLay.copyFrom(resp.data);
            return super.update(etLay);
        }
    }

    @Override
    public DtaEtiLay delete(DtaEtiLayPKey key) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);
        // Only the key is sent for IDEL. The cache entry is removed only after the backend accepts
        // the delete.
        req.getPKeyZeile(0).copyFrom(key);
        int rc2 = getConnection().anfragen3("ETLPUT", "IDEL", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        return super.delete(key);
    }

    /**
     * Es wird eine Map geliefert, durch Abfrage mit IQRD und lokaler Sortierung.
     * Key hier ist etilay, die Beschreibung des Schlüssels
     */
    public Map<String,DtaEtiLay> getAllDefaultValues(DtaEtiTypPKey parentKey) {
        // The TreeMap orders the result by the trimmed etilay value, so two rows with the same
        // trimmed value keep only the one received last.
        Map<String,DtaEtiLay> rc = new TreeMap<>();

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEtlReq);
        B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryEtlResp);
        req.sKey.copyFrom(parentKey);
        int rc2 = getConnection().anfragen3("ETLQRY", "IQRD", req, res);
        // Paging example: with zeile.length 10, a result of 23 rows arrives as pages of 10, 10 and
        // 3. The third page has count 3 < 10, so the loop breaks without a fourth request.
        while (rc2 == 0 && res.count.getContent()!=0) {
            for (int i=0;i<res.count.getContent();i++) {
                DtaEtiLay tmp = new DtaEtiLay();
                tmp.copyFrom(res.getZeile(i));
                String _key = tmp.pKey.etilay.getContent().trim();
                rc.put(_key, tmp);
            }
            if (res.count.getContent()<res.zeile.length) {
                break;
            }
            // The token from the last response is copied into the same request object before the
            // next page is asked for.
            req.token.copyFrom(res.token);
            rc2 = getConnection().anfragen3("ETLQRY", "IQRD", req, res);
        }
        // Code 95 ends the query like 0 and returns the rows collected so far. Any other nonzero
        // code throws and discards them.
        if (rc2 != 0 && rc2!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
        return rc;
    }

    @Override
    protected void loadCacheData(DtaEtiTypPKey parentKey) {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEtlReq);
        B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryEtlResp);
        req.sKey.copyFrom(parentKey);
        int rc2 = getConnection().anfragen3("ETLQRY", "IQRE", req, res);
        while (rc2 == 0 && res.count.getContent()!=0) {
            for (int i=0;i<res.count.getContent();i++) {
                DtaEtiLay tmp = new DtaEtiLay();
                tmp.copyFrom(res.getZeile(i));
                loadIntoCache(tmp);
            }
            if (res.count.getContent()<res.zeile.length) {
                break;
            }
            req.token.copyFrom(res.token);
            rc2 = getConnection().anfragen3("ETLQRY", "IQRE", req, res);
        }
        if (rc2 != 0 && rc2!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }

}
