/*
 * Caches label types grouped by DtaMandantPKey (taken from manHH) and sends every insert, update
 * and delete as an ETTPUT message before changing the cache. Reads use ETTQRY. loadCacheData pages
 * through IQRE and loads each row into the cache for one parent key. getAllDefaultValues pages
 * through IQRD with a newly constructed DtaMandantPKey and returns a map sorted by the trimmed
 * etityp, leaving the cache alone. In each write path the cache is changed only after a return
 * code of 0.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * Zwischenspeicher für Etikettenlayouttypen.
 * Der Cache ist Mandantenbezogen.
 */
public class EtiTypCache extends AbstractCache<DtaEtiTyp,DtaMandantPKey,DtaEtiTypPKey> {

    public EtiTypCache(B2Connection connection) {
        super(connection);
    }

    @Override
    protected DtaMandantPKey getParentKey(DtaEtiTyp dta) {
        return dta.pKey.manHH;
    }

    @Override
    protected DtaMandantPKey getParentKeyFromKey(DtaEtiTypPKey key) {
        return key.manHH;
    }

    @Override
    public DtaEtiTyp insert(DtaEtiTyp etTyp) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);
        // One row of key and data is sent with IWRT.
        req.getPKeyZeile(0).copyFrom(etTyp.pKey);
        req.getDataZeile(0).copyFrom(etTyp.data);
        int rc2 = getConnection().anfragen3("ETTPUT", "IWRT", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        } else {
            // Only the data part is overwritten from the backend's answer, and the cache receives
            // a clone of the whole object.
            etTyp.data.copyFrom(resp.data);
            return super.insert((DtaEtiTyp)etTyp.clone());
        }
    }

    @Override
    public DtaEtiTyp update(DtaEtiTyp etTyp) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);
        req.getPKeyZeile(0).copyFrom(etTyp.pKey);
        req.getDataZeile(0).copyFrom(etTyp.data);
        int rc2 = getConnection().anfragen3("ETTPUT", "IUPD", req, resp);
        // Here any nonzero code throws, and the caller's object keeps the values it was sent with.
        // Only on success is its data part replaced and the object itself handed to the
        // superclass.
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        } else {
            etTyp.data.copyFrom(resp.data);
            return super.update(etTyp);
        }
    }

    @Override
    public DtaEtiTyp delete(DtaEtiTypPKey key) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);
        req.getPKeyZeile(0).copyFrom(key);
        // A nonzero code never reaches super.delete, so a rejected delete leaves the type cached.
        int rc2 = getConnection().anfragen3("ETTPUT", "IDEL", req, resp);
        if (rc2 != 0) {
            if (rc2 == 2) {
                // Etikettentypensatz kann nicht gelöscht werden, Layouts verhindern Löschung
                String s = getConnection().getMessage()+
                        "\nM\u00f6chten Sie die Etikettenlayouts mit l\u00f6schen?";
                DialogController d = DialogController.getInstance();
                throw null;
            }
            throw new RuntimeException(getConnection().getMessage());
        }
        return super.delete(key);
    }

    /**
     * Es wird eine Map geliefert, durch Abfrage mit IQRD und lokaler Sortierung.
     * Key hier ist etityp, die Beschreibung des Schlüssels
     */
    public Map<String,DtaEtiTyp> getAllDefaultValues() {
        // Sorting comes from the TreeMap key, the trimmed etityp. Rows with equal trimmed values
        // overwrite each other in arrival order.
        Map<String,DtaEtiTyp> rc = new TreeMap<>();

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEttReq);
        B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryEttResp);
        // Unlike loadCacheData, the search key is a new DtaMandantPKey rather than a parent key
        // passed in by the caller.
        DtaMandantPKey key = new DtaMandantPKey();
        req.sKey.copyFrom(key);
        int rc2 = getConnection().anfragen3("ETTQRY", "IQRD", req, res);
        // Paging example: with zeile.length 20, exactly 20 rows give one full page and then a
        // second request. The loop ends on that request's empty page or nonzero code.
        while (rc2 == 0 && res.count.getContent()!=0) {
            for (int i=0;i<res.count.getContent();i++) {
                DtaEtiTyp tmp = new DtaEtiTyp();
                tmp.copyFrom(res.getZeile(i));
                String _key = tmp.pKey.etityp.getContent().trim();
                rc.put(_key, tmp);
            }
            if (res.count.getContent()<res.zeile.length) {
                break;
            }
            req.token.copyFrom(res.token);
            rc2 = getConnection().anfragen3("ETTQRY", "IQRD", req, res);
        }
        // Code 95 is treated like success. Every other nonzero code throws the connection's
        // message, even after pages were already collected.
        if (rc2 != 0 && rc2!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
        return rc;
    }

    @Override
    protected void loadCacheData(DtaMandantPKey parentKey) {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEttReq);
        B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryEttResp);
        req.sKey.copyFrom(parentKey);
        int rc2 = getConnection().anfragen3("ETTQRY", "IQRE", req, res);
        // Each row becomes a new DtaEtiTyp before loadIntoCache, so no two cached entries share
        // one object.
        while (rc2 == 0 && res.count.getContent()!=0) {
            for (int i=0;i<res.count.getContent();i++) {
                DtaEtiTyp tmp = new DtaEtiTyp();
                tmp.copyFrom(res.getZeile(i));
                loadIntoCache(tmp);
            }
            if (res.count.getContent()<res.zeile.length) {
                break;
            }
            req.token.copyFrom(res.token);
            rc2 = getConnection().anfragen3("ETTQRY", "IQRE", req, res);
        }
        if (rc2 != 0 && rc2!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }
}
