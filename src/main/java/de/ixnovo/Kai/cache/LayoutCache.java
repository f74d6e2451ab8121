/*
 * Caches layout definitions under the client key found in each layout's primary key, and keeps the
 * server in step with every change. Insert, update and delete each send a put request over the
 * shared connection and pass the server's reply to the base cache only when the return code is
 * zero. Loading one client reads the query response page by page and feeds each row to
 * loadIntoCache as a new definition.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaLayoutDefPKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.List;

public class LayoutCache extends AbstractCache<DtaLayoutDef, DtaMandantPKey, DtaLayoutDefPKey> {

    public LayoutCache(B2Connection connection) {
        super(connection);
    }

    /**
     * Both parent-key methods return the client key embedded in the layout key, so a definition
     * and its key always resolve to the same parent.
     */
    @Override
    protected DtaMandantPKey getParentKey(DtaLayoutDef data) {
        return data.pKey.manHH;
    }

    @Override
    protected DtaMandantPKey getParentKeyFromKey(DtaLayoutDefPKey key) {
        return key.manHH;
    }

    @Override
    public DtaLayoutDef insert(DtaLayoutDef data) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putLayoutDefReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putLayoutDefResp);
        req.getPKeyZeile(0).copyFrom(data.pKey);
        req.getDataZeile(0).copyFrom(data.data);

        int rc = getConnection().anfragen3("LAYPUT", "IWRT", req, resp);
        if(rc != 0) {
            // Return code 0x61 marks the layout field with attribute 'X' and throws an exception
            // naming the trimmed layout; any other nonzero code throws the connection's message.
            if(rc == 0x61) {
                data.pKey.layout.setFAttribut('X');
                throw new RuntimeException("Layout " + data.pKey.layout.toString().trim() + " ist bereits vorhanden");
            }
            else
                throw new RuntimeException(getConnection().getMessage());
        }

        // The caller's object is overwritten with the server's reply before caching, so values set
        // by the server are returned and cached.
        data.copyFrom(resp.data);

        // The base cache gets a clone, whereas update hands over the caller's object itself.
        return super.insert((DtaLayoutDef) data.clone());
    }

    @Override
    public DtaLayoutDef update(DtaLayoutDef data) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putLayoutDefReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putLayoutDefResp);
        req.getPKeyZeile(0).copyFrom(data.pKey);
        req.getDataZeile(0).copyFrom(data.data);

        int rc = getConnection().anfragen3("LAYPUT", "IUPD", req, resp);
        if(rc != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }

        data.copyFrom(resp.data);

        return super.update(data);
    }

    @Override
    public DtaLayoutDef delete(DtaLayoutDefPKey key) {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putLayoutDefReq);
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putLayoutDefResp);
        req.getPKeyZeile(0).copyFrom(key);

        // The base cache drops the entry only after the server has accepted the delete.
        int rc = getConnection().anfragen3("LAYPUT", "IDEL", req, resp);
        if(rc != 0) {
            throw new RuntimeException(getConnection().getMessage());
        }

        return super.delete(key);
    }

    @Override
    protected void loadCacheData(DtaMandantPKey parentKey) {
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryLayoutDefReq);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryLayoutDefResp);
        req.sKey.copyFrom(parentKey);
        int rc = getConnection().anfragen3("LAYQRY", "IQRX", req, resp);
        // Paging stops on a nonzero code, an empty page, or a short page: with a zeile array of 50
        // rows, a full page of 50 copies the token and queries again, while a page of 12 ends the
        // loop.
        while (rc == 0 && resp.count.getContent() != 0) {
            for (int i = 0; i < resp.count.getContent(); i++) {
                DtaLayoutDef def = new DtaLayoutDef();
                def.copyFrom(resp.getZeile(i));
                loadIntoCache(def);
             }
            if (resp.count.getContent() < resp.zeile.length) break;
            req.token.copyFrom(resp.token);
            rc = getConnection().anfragen3("LAYQRY", "IQRX", req, resp);
        }

        // Return code 0x5f is not treated as an error here.
        if (rc != 0 && rc != 0x5f)
            throw new RuntimeException(getConnection().getMessage());
    }

    @Override
    protected CacheFilter<DtaLayoutDef> getFilter(DtaMandantPKey parentKey, String filterDef, List<CacheFilterModes> filterModus) {
        return CacheFilterFactory.getFilter(parentKey, filterDef, filterModus);
    }
}
