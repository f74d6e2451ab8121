/*
 * Reads DtaInvNum entries, keyed by DtaInvNumPKey with a DtaUTypePKey parent key, from INUQRY
 * queries into the cache, page by page with a continuation token. Filtering for a parent key uses
 * an InvNumCacheFilter built from that key.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.cache.cacheFilter.InvNumCacheFilter;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaInvNumPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.List;

public class InvNumCache extends AbstractCache<DtaInvNum, DtaUTypePKey, DtaInvNumPKey> {

    public InvNumCache(B2Connection cnx) {
        super(cnx);
    }

    /**
     * The parent key is the uTypePKey part of the entry's primary key.
     */
    protected DtaUTypePKey getParentKey(DtaInvNum o) {
        return o.pKey.uTypePKey;
    }

    protected DtaUTypePKey getParentKeyFromKey(DtaInvNumPKey key) {
        return key.uTypePKey;
    }

    /**
     * filterText and modes are ignored; the filter is built from the parent key alone.
     */
    protected CacheFilter<DtaInvNum> getFilter(DtaUTypePKey parentKey, String filterText, List<CacheFilterModes> modes) {
        return new InvNumCacheFilter(parentKey);
    }

    protected void loadCacheData(DtaUTypePKey parentKey) {
        B3MessageQryRequest qryReq = MessageFactory.newQryReq(MessageFactory.qryInvNumReq);
        B3MessageQryResponse qryResp = MessageFactory.newQryResp(MessageFactory.qryInvNumResp);

        qryReq.sKey.copyFrom(parentKey);
        int rc = getConnection().anfragen3("INUQRY","IQRY",qryReq,qryResp);
        // Loading stops on a non-zero code or an empty page.
        while (rc==0 && qryResp.count.getContent()!=0) {
            for (int i=0; i<qryResp.count.getContent(); i++) {
                DtaInvNum p = new DtaInvNum();
                p.copyFrom(qryResp.getZeile(i));
                loadIntoCache(p);
            }
            // A page with fewer rows than zeile can hold is the last one; after a full page the
            // token is sent back for the next page.
            if (qryResp.count.getContent()<qryResp.zeile.length) break;
            qryReq.token.copyFrom(qryResp.token);
            rc = getConnection().anfragen3("INUQRY","IQRY",qryReq,qryResp);
        }
        // Code 95 is accepted like 0; other non-zero codes throw with the connection's message.
        if (rc!=0 && rc!=95) {
            throw new RuntimeException(getConnection().getMessage());
        }
    }

}
