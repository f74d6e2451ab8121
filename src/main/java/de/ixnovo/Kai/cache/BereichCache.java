/*
 * Caches DtaBereich records under the orgEinheitKey of their primary key and writes every change
 * through to the server first. loadCacheData fetches all rows for one DtaOrgEinheitPKey with the
 * BERQRY query, page by page, and passes each to loadIntoCache. insert, update and delete each
 * send one BERPUT request with a different action and reach the super method only on error 0, so a
 * server failure throws a RuntimeException and leaves the cache alone.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class BereichCache extends AbstractCache<DtaBereich, DtaOrgEinheitPKey, DtaBereichPKey> {

	public BereichCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaOrgEinheitPKey getParentKey(DtaBereich data) {
		return data.pKey.orgEinheitKey;
	}

	@Override
	protected DtaOrgEinheitPKey getParentKeyFromKey(DtaBereichPKey key) {
		return key.orgEinheitKey;
	}

	@Override
	protected void loadCacheData(DtaOrgEinheitPKey sKey) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBereichReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryBereichResp);
		req.sKey.copyFrom(sKey);
		int error = getConnection().anfragen3("BERQRY", "IQRE", req, resp);
		// A zero count stops at once. A short page, one below resp.zeile.length, is the last. A
		// full page sends resp.token back for more, so 30 slots and 75 rows take pages of 30, 30
		// and 15.
		while (error == 0 && resp.count.getContent() != 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaBereich data = new DtaBereich();
				data.copyFrom(resp.getZeile(i));
				loadIntoCache(data);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
			error = getConnection().anfragen3("BERQRY", "IQRE", req, resp);
		}
		// Error 95 is accepted as the end of loading. Other nonzero codes throw, and rows already
		// loaded stay cached.
		if (error != 0 && error != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	@Override
	public DtaBereich insert(DtaBereich data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("BERPUT", "IWRT", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		// Only the data part is refreshed from the server's answer; the pKey the caller sent stays
		// as it was. The cache then receives a clone rather than the caller's object.
		data.data.copyFrom(resp.data);
		return super.insert((DtaBereich) data.clone());
	}

	@Override
	public DtaBereich update(DtaBereich data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("BERPUT", "IUPD", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		// update applies the same refresh from the response. It then hands the caller's own object
		// to super.update, not a clone.
		data.data.copyFrom(resp.data);
		return super.update(data);
	}

	@Override
	public DtaBereich delete(DtaBereichPKey pKey) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBereichResp);
		req.getPKeyZeile(0).copyFrom(pKey);
		int error = getConnection().anfragen3("BERPUT", "IDEL", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		return super.delete(pKey);
	}

}
