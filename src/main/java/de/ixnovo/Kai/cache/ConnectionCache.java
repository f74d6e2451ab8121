/*
 * Caches DtaConnection records grouped by the manHH mandant key in their primary key, loading them
 * from the server and writing changes through to it. loadCacheData fills the search key only with
 * the mandant value and reads the CONQRY result page by page into the cache. insert, update and
 * delete send a CONPUT request with their own action and update the cache through the super
 * methods only after the server returns 0. getParentKeyFromKey and getFilter work on copies of the
 * mandant key rather than the caller's objects.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.List;

public class ConnectionCache extends AbstractCache<DtaConnection, DtaMandantPKey, DtaConnectionPKey> {

	public ConnectionCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaMandantPKey getParentKey(DtaConnection data) {
		return data.pKey.manHH;
	}

	@Override
	protected DtaMandantPKey getParentKeyFromKey(DtaConnectionPKey key) {
		// Builds a fresh DtaMandantPKey filled from key.manHH instead of returning the key's own
		// field the way getParentKey does. The caller cannot change the connection key through the
		// returned object.
		DtaMandantPKey manKey = new DtaMandantPKey();
		manKey.copyFrom(key.manHH);
		return manKey;
	}

	@Override
	protected CacheFilter<DtaConnection> getFilter(DtaMandantPKey parentKey, String like,
			List<CacheFilterModes> filterModes) {
		// The filter receives a clone of the parent key, so later changes to the caller's key
		// object do not reach the filter.
		return super.getFilter((DtaMandantPKey) parentKey.clone(), like, filterModes);
	}

	@Override
	protected void loadCacheData(DtaMandantPKey mandant) {
		// req.sKey is used as a DtaConnectionSKey01, and only its mandant field is set, from
		// mandant.getMandant(), instead of copying the whole parent key.
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryConnectionReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryConnectionResp);
		((DtaConnectionSKey01) req.sKey).mandant.setContent(mandant.getMandant());
		int error = getConnection().anfragen3("CONQRY", "IQRY", req, resp);
		// Pages through the result: each returned row is copied into a new DtaConnection and
		// cached. A page shorter than resp.zeile ends the loop. A full page copies resp.token into
		// the request and asks again, so 40 slots and 100 rows take pages of 40, 40 and 20.
		while (error == 0 && resp.count.getContent() != 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaConnection data = new DtaConnection();
				data.copyFrom(resp.getZeile(i));
				loadIntoCache(data);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
			error = getConnection().anfragen3("CONQRY", "IQRY", req, resp);
		}
		// A final code of 95 ends loading quietly. Other nonzero codes throw, keeping rows that
		// were already cached.
		if (error != 0 && error != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	@Override
	public DtaConnection insert(DtaConnection data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putConnectionReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putConnectionResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("CONPUT", "IWRT", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		// Only the data part is taken from the server's answer before a clone goes into the cache.
		// The caller's pKey is kept.
		data.data.copyFrom(resp.data);
		return super.insert((DtaConnection) data.clone());
	}

	@Override
	public DtaConnection update(DtaConnection data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putConnectionReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putConnectionResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("CONPUT", "IUPD", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		data.data.copyFrom(resp.data);
		return super.update(data);
	}

	@Override
	public DtaConnection delete(DtaConnectionPKey pKey) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putConnectionReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putConnectionResp);
		req.getPKeyZeile(0).copyFrom(pKey);
		int error = getConnection().anfragen3("CONPUT", "IDEL", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		return super.delete(pKey);
	}

}
