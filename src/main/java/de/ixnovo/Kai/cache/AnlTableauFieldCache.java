/*
 * Keeps DtaAnlTabField records in the AbstractCache, grouped under their tabKey, and sends every
 * change to the server over the B2Connection before the cache is touched. loadCacheData pages
 * through the ATFQRY query for one DtaAnlTabPKey and passes each returned row to loadIntoCache.
 * insert, update and delete first send an ATFPUT request and call the matching super method only
 * when the server answers with 0; otherwise they throw and skip the cache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class AnlTableauFieldCache extends AbstractCache<DtaAnlTabField, DtaAnlTabPKey, DtaAnlTabFieldPKey> {

	public AnlTableauFieldCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaAnlTabPKey getParentKey(DtaAnlTabField data) {
		return data.pKey.tabKey;
	}

	@Override
	protected DtaAnlTabPKey getParentKeyFromKey(DtaAnlTabFieldPKey key) {
		return key.tabKey;
	}

	@Override
	protected void loadCacheData(DtaAnlTabPKey sKey) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryAnlTabFieldsReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryAnlTabFieldsResp);
		req.sKey.copyFrom(sKey);
		int error = getConnection().anfragen3("ATFQRY", "IQRX", req, resp);
		// Pages through the result. Each page's rows go into the cache, and a page with fewer rows
		// than resp.zeile holds ends the loop. A full page sends the returned token back to ask
		// for the next page. With 50 slots, pages of 50, 50 and 12 rows take three requests and
		// load 112 rows.
		while (error == 0 && resp.count.getContent() != 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaAnlTabField data = new DtaAnlTabField();
				data.copyFrom(resp.getZeile(i));
				loadIntoCache(data);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
			error = getConnection().anfragen3("ATFQRY", "IQRX", req, resp);
		}
		// Error 95 ends the load without an exception. Any other nonzero code throws the
		// connection's message, and rows already loaded from earlier pages stay in the cache.
		if (error != 0 && error != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	@Override
	public DtaAnlTabField insert(DtaAnlTabField data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("ATFPUT", "IWRT", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		// The whole object, not only its data part, is overwritten from resp.data before a clone
		// of it is cached. The caller therefore holds the same values that went into the cache.
		data.copyFrom(resp.data);
		return super.insert((DtaAnlTabField) data.clone());
	}

	@Override
	public DtaAnlTabField update(DtaAnlTabField data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("ATFPUT", "IUPD", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		data.copyFrom(resp.data);
		return super.update(data);
	}

	@Override
	public DtaAnlTabField delete(DtaAnlTabFieldPKey pKey) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp);
		req.getPKeyZeile(0).copyFrom(pKey);
		int error = getConnection().anfragen3("ATFPUT", "IDEL", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		return super.delete(pKey);
	}

}
