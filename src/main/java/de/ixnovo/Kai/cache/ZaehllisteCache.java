/*
 * Caches count lists grouped only by the gangkey from their primary key, so one server load fills
 * every list of that gangkey. Filters are wrapped in ZaehllisteSKeyCacheFilter. When a search mode
 * is set, their keys also carry the mode and the gebaeude, etage and raum parts of raumListeKey.
 * Loading pages through ZLSTQRY answers. insert, update, delete and writeBemerkung each send one
 * ZLSTPUT request and change the cache only after rc 0.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.cache.cacheFilter.ZaehllisteSKeyCacheFilter;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.data.DtaZaehlListeSKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.List;

/**
 * The Zaehlliste-Cache. Die Zähllisten werden je Inventargang geladen.
 */
public class ZaehllisteCache extends
        AbstractCache<DtaZaehlListe, DtaZaehlListeSKey, DtaZaehlListePKey> {

    /**
     * Function to create a New Cachebject associated with an Connection in
     * {@link AbstractCache}
     * 
     * @param connection
     *            The B2Connection
     */
    public ZaehllisteCache(B2Connection connection) {
        super(connection);
    }

    @Override
    protected String getFilterKey(DtaZaehlListeSKey filterRule,
            String cacheDataKey, List<CacheFilterModes> cacheFilterModes) {
        StringBuffer result = new StringBuffer();

        result.append(super.getFilterKey(filterRule, cacheDataKey,
                cacheFilterModes));

        // Only a non-empty suchModus adds the mode and the gebaeude, etage and raum parts. Rules
        // with an empty mode therefore share the plain key from super, even if their raumListeKey
        // parts differ.
        if (!filterRule.suchModus.isContentEmpty()) {
            result.append(filterRule.suchModus.toInternalString());
            result.append(filterRule.raumListeKey.gebaeude.toInternalString());
            result.append(filterRule.raumListeKey.etage.toInternalString());
            result.append(filterRule.raumListeKey.raum.toInternalString());
        }

        return result.toString();
    }

    @Override
    protected CacheFilter<DtaZaehlListe> getFilter(
            DtaZaehlListeSKey filterRule, String cacheDataKey,
            List<CacheFilterModes> cacheFilterModes) {
        CacheFilter<DtaZaehlListe> plainFilter = CacheFilterFactory.getFilter(
                filterRule, cacheDataKey, cacheFilterModes);

        // The factory filter is handed to ZaehllisteSKeyCacheFilter together with the search key
        // rather than returned as is.
        return new ZaehllisteSKeyCacheFilter(filterRule, plainFilter);
    }

    @Override
    protected DtaZaehlListeSKey getParentKey(DtaZaehlListe rec) {
        return getParentKeyFromKey(rec.pKey);
    }

    @Override
    protected DtaZaehlListeSKey getParentKeyFromKey(DtaZaehlListePKey key) {
        // Only gangkey is set in the new search key. All other fields keep the contents of a fresh
        // DtaZaehlListeSKey, so every list with the same gangkey yields a parent key with the same
        // content.
        DtaZaehlListeSKey result = new DtaZaehlListeSKey();

        /*
         * Parentkey enthält nur den Inventargang
         */
        result.raumListeKey.gangkey.copyFrom(key.gangkey);

        return result;
    }

    @Override
    protected void loadCacheData(DtaZaehlListeSKey parentKey) {
        B3MessageQryRequest qryRequest = (B3MessageQryRequest) MessageFactory
                .newQryReq(MessageFactory.qryZlstReq);
        B3MessageQryResponse qryResponse = (B3MessageQryResponse) MessageFactory
                .newQryResp(MessageFactory.qryZlstResp);

        // Only the gangkey of the parent key is sent, matching the way getParentKeyFromKey builds
        // it.
        qryRequest.sKey.copyFrom(parentKey.raumListeKey.gangkey);

        int rc = getConnection().anfragen3("ZLSTQRY", "IQRY", qryRequest,
                qryResponse);

        // The loop only tests rc. A page with count 0 skips the for loop and then ends via the
        // break, since 0 is below zeile.length. A full page fetches the next one with the server's
        // token.
        while (rc == 0) {
            // Schleife solange der Server Records sendet
            for (int i = 0; i < qryResponse.count.getContent(); i++) {
                DtaZaehlListe rec = new DtaZaehlListe();
                rec.copyFrom(qryResponse.getZeile(i));

                loadIntoCache(rec);
            }

            if (qryResponse.count.getContent() < qryResponse.zeile.length) {
                break;
            } else {
                qryRequest.token.copyFrom(qryResponse.token);

                rc = getConnection().anfragen3("ZLSTQRY", "IQRY", qryRequest,
                        qryResponse);
            }
        }

        // rc 95 ends loading without an error. Other nonzero codes throw, and rows from earlier
        // pages stay cached.
        if (rc != 0 && rc != 95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }

    /**
     * Fügt einen Datensatz ein. Er wird in den Cache übernommen nachdem er im
     * Server eingefügt wurde
     */
    @Override
    public DtaZaehlListe insert(DtaZaehlListe newRecord) {
        B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
                .newPutReq(MessageFactory.putZlstReq);
        B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
                .newPutResp(MessageFactory.putZlstResp);

        request.getPKeyZeile(0).copyFrom(newRecord.pKey);
        request.getDataZeile(0).copyFrom(newRecord.data);

        int rc = getConnection().anfragen3("ZLSTPUT", "IWRT", request, response);

        // The response data is written into the caller's record before rc is checked, so the
        // caller's object is already changed when the exception below is thrown. Only after rc 0
        // does a clone go into the cache.
        newRecord.data.copyFrom(response.data);

        if (rc != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.insert((DtaZaehlListe) newRecord.clone());
    }

    /**
     * Überschreibt einen Datensatz. Er wird im Cache gleichfalls überschrieben
     * nachdem er im Server aktualisiert wurde
     */
    @Override
    public DtaZaehlListe update(DtaZaehlListe newRecord) {
        B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
                .newPutReq(MessageFactory.putZlstReq);
        B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
                .newPutResp(MessageFactory.putZlstResp);

        request.getPKeyZeile(0).copyFrom(newRecord.pKey);
        request.getDataZeile(0).copyFrom(newRecord.data);

        int rc = getConnection().anfragen3("ZLSTPUT", "IUPD", request, response);

        // Same order as insert: data is copied back before the rc check. Here super.update also
        // receives a clone, so the cached object differs from the caller's.
        newRecord.data.copyFrom(response.data);

        if (rc != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.update((DtaZaehlListe) newRecord.clone());
    }

    @Override
    public DtaZaehlListe delete(DtaZaehlListePKey pKey) {
        B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
                .newPutReq(MessageFactory.putZlstReq);
        B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
                .newPutResp(MessageFactory.putZlstResp);

        request.getPKeyZeile(0).copyFrom(pKey);

        int rc = getConnection().anfragen3("ZLSTPUT", "IDEL", request, response);

        // The entry leaves the cache only after the server delete returned rc 0.
        if (rc != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.delete(pKey);
    }

    /**
     * Sends key and data with the put operation BEME. Unlike update, the response data is not
     * copied back, and the caller's own object goes to super.update after rc 0.
     */
    public DtaZaehlListe writeBemerkung(DtaZaehlListe updatedRecord) {
        B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
                .newPutReq(MessageFactory.putZlstReq);
        B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
                .newPutResp(MessageFactory.putZlstResp);

        request.getPKeyZeile(0).copyFrom(updatedRecord.pKey);
        request.getDataZeile(0).copyFrom(updatedRecord.data);

        int rc = getConnection().anfragen3("ZLSTPUT", "BEME", request, response);

        if (rc != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.update(updatedRecord);
    }
}
