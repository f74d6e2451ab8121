/*
 * Caches free items under their DtaUTypePKey. initCache blanks the subtype and the main type's
 * haupttyp before loading, and getFilter builds a chain of filters that shapes what each call
 * sees. Changes go to the backend as FIDPUT messages and reach the cache only on return code 0.
 * Loading pages through FIDQRY/IQRE, passing the response token along until a short or empty page.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.AbstractCacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.cache.cacheFilter.InheritedFilter;
import de.ixnovo.Kai.cache.cacheFilter.MinimizeKeyCacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.NotExtendedViewCacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.ParentCacheFilter;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.List;

/**
 * Cache für die Eintragsfelder des Datensatzes.
 */
public class FreeItemCache extends AbstractCache<DtaFreeItem,DtaUTypePKey,DtaFreeItemPKey> {

    public FreeItemCache(B2Connection connection) {
        super(connection);
    }

    @Override
    protected DtaUTypePKey getParentKey(DtaFreeItem dta) {
        return dta.pKey.typeKey;
    }

    @Override
    protected DtaUTypePKey getParentKeyFromKey(DtaFreeItemPKey key) {
        return key.typeKey;
    }

    @Override
    protected CacheFilter<DtaFreeItem> getFilter(DtaUTypePKey parentKey, String methodName, List<CacheFilterModes> cacheFilterMode) {
        // The filters are chained inside out. Example: modes [FLAT] give
        // ParentCacheFilter(InheritedFilter(NotExtendedViewCacheFilter(MinimizeKeyCacheFilter))).
        // Modes [FLAT, EXTENDEDVIEW] give InheritedFilter(MinimizeKeyCacheFilter) with no outer
        // parent filter.
        AbstractCacheFilter<DtaFreeItem> filter = null;
        // A null mode list ends up like an empty one: only a NotExtendedViewCacheFilter with no
        // inner filter is built.
        if (cacheFilterMode != null) {
            if (cacheFilterMode.contains(CacheFilterModes.FLAT)) {
                filter = new MinimizeKeyCacheFilter<>(parentKey);
            }
            // This check runs after FLAT, so the not-extended filter wraps the
            // MinimizeKeyCacheFilter when both apply, or null when FLAT is absent.
            if (!cacheFilterMode.contains(CacheFilterModes.EXTENDEDVIEW)) {
                filter =  new NotExtendedViewCacheFilter<>(methodName, filter);
            }
        } else {
            filter = new NotExtendedViewCacheFilter<>(methodName, null);
        }

        // InheritedFilter is built in every case. It receives a null inner filter when
        // EXTENDEDVIEW is set without FLAT.
        InheritedFilter<DtaFreeItem> parentCacheFilter =
                new InheritedFilter<>(parentKey, methodName, filter);

        // der inneren Umgebungssicht umspannen wir immer mit einem Parentfilter, außer EXTENDEDVIEW ist gefordert.
        if (cacheFilterMode == null || !cacheFilterMode.contains(CacheFilterModes.EXTENDEDVIEW)) {
            return new ParentCacheFilter<>(parentKey, parentCacheFilter);
        }

        return parentCacheFilter;
    }

    @Override
    protected void initCache(DtaUTypePKey parentKey) {
        // immer der ganze Baum
        DtaUTypePKey searchKey = (DtaUTypePKey)parentKey.clone();
        // Both type fields are blanked before super.initCache, so keys that differ only in
        // untertyp or haupttyp lead to the same search key.
        searchKey.untertyp.fromExternalString("");
        searchKey.hauptTypeKey.haupttyp.fromExternalString("");

        super.initCache(searchKey);
    }


    @Override
    protected void loadCacheData(DtaUTypePKey parentKey) {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryFreeItemReq);
        B3MessageQryResponse res = MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
        req.sKey.copyFrom(parentKey);
        // Each page's rows are loaded one by one. A full page (count equal to zeile.length)
        // triggers another request with the copied token, and 95 ends the loop without an error.
        int rc2 = getConnection().anfragen3("FIDQRY", "IQRE", req, res);
        while (rc2 == 0 && res.count.getContent()!=0) {
            for (int i=0;i<res.count.getContent();i++) {
                DtaFreeItem tmp = new DtaFreeItem();
                tmp.copyFrom(res.getZeile(i));
                loadIntoCache(tmp);
            }
            if (res.count.getContent()<res.zeile.length) {
                break;
            }
            req.token.copyFrom(res.token);
            rc2 = getConnection().anfragen3("FIDQRY", "IQRE", req, res);
        }
        if (rc2 != 0 && rc2!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }

    @Override
    public DtaFreeItem insert(DtaFreeItem data) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFreeItemReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFreeItemResp);
        req.getPKeyZeile(0).copyFrom(data.pKey);
        req.getDataZeile(0).copyFrom(data.data);
        int rc2 = getConnection().anfragen3("FIDPUT", "IWRT", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        } else {
            // Only the data part takes the backend's answer, and the cache receives a clone rather
            // than the caller's object.
            data.data.copyFrom(resp.data);
            return super.insert((DtaFreeItem)data.clone());
        }
    }

    @Override
    public DtaFreeItem update(DtaFreeItem data) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFreeItemReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFreeItemResp);
        req.getPKeyZeile(0).copyFrom(data.pKey);
        req.getDataZeile(0).copyFrom(data.data);
        // Any nonzero code throws before the cache is touched. On success the caller's object
        // itself goes to super.update.
        int rc2 = getConnection().anfragen3("FIDPUT", "IUPD", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        } else {
            data.data.copyFrom(resp.data);
            return super.update(data);
        }
    }

    @Override
    public DtaFreeItem delete(DtaFreeItemPKey key) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFreeItemReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFreeItemResp);
        req.getPKeyZeile(0).copyFrom(key);
        // Only the key is sent with IDEL, and the cache entry is removed only when the backend
        // returns 0.
        int rc2 = getConnection().anfragen3("FIDPUT", "IDEL", req, resp);
        if (rc2 != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }
        return super.delete(key);
    }
}
