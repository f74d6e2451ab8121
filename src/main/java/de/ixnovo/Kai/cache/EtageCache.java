/*
 * Caches DtaEtage records under the gebaeudeKey of their primary key, loading them with the ETAQRY
 * query and writing changes through ETAPUT. Each write reaches the cache through the super methods
 * only after the server returns 0. Deleting can turn interactive: when a plain delete fails with
 * error 2, the user is asked through DialogController whether to repeat the request with the IDLX
 * action.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class EtageCache extends AbstractCache<DtaEtage, DtaGebaeudePKey, DtaEtagePKey> {

	public EtageCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaGebaeudePKey getParentKey(DtaEtage data) {
		return data.pKey.gebaeudeKey;
	}

	@Override
	protected DtaGebaeudePKey getParentKeyFromKey(DtaEtagePKey key) {
		return key.gebaeudeKey;
	}

	@Override
	protected void loadCacheData(DtaGebaeudePKey sKey) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryEtaReq);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryEtaResp);
		req.sKey.copyFrom(sKey);
		int error = getConnection().anfragen3("ETAQRY", "IQRE", req, resp);
		// Same paging as the other caches: rows of each page are cached, a page shorter than
		// resp.zeile stops, and a full page sends resp.token back. With 20 slots and 45 rows,
		// three requests return 20, 20 and 5.
		while (error == 0 && resp.count.getContent() != 0) {
			for (int i = 0; i < resp.count.getContent(); i++) {
				DtaEtage data = new DtaEtage();
				data.copyFrom(resp.getZeile(i));
				loadIntoCache(data);
			}
			if (resp.count.getContent() < resp.zeile.length)
				break;
			req.token.copyFrom(resp.token);
			error = getConnection().anfragen3("ETAQRY", "IQRE", req, resp);
		}
		// Only 95 is tolerated after the loop. Other nonzero codes throw, and rows from earlier
		// pages remain cached.
		if (error != 0 && error != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	@Override
	public DtaEtage insert(DtaEtage data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("ETAPUT", "IWRT", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		// Only the data part is refreshed from the server's answer, and a clone of the record is
		// cached.
		data.data.copyFrom(resp.data);
		return super.insert((DtaEtage) data.clone());
	}

	@Override
	public DtaEtage update(DtaEtage data) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
		req.getPKeyZeile(0).copyFrom(data.pKey);
		req.getDataZeile(0).copyFrom(data.data);
		int error = getConnection().anfragen3("ETAPUT", "IUPD", req, resp);
		if (error != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		data.data.copyFrom(resp.data);
		return super.update(data);
	}

	@Override
	public DtaEtage delete(DtaEtagePKey pKey) {
		// The interface delete always starts with the IDEL action, which enables the confirmation
		// path below.
		return delete(pKey, "IDEL");
	}

	public DtaEtage delete(DtaEtagePKey pKey, String action) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
		req.getPKeyZeile(0).copyFrom(pKey);
		int error = getConnection().anfragen3("ETAPUT", action, req, resp);
		if (error != 0) {
			// Only error 2 on an IDEL request leads to a question. The server message gets a
			// question appended and is shown as a yes/no warning along with the etage value. Yes
			// repeats the call with IDLX. No returns null and leaves the cache unchanged. If the
			// IDLX call fails again, with 2 or any other code, it throws, because the action is no
			// longer IDEL, so the user is asked at most once.
			if (error == 2 && action.equals("IDEL")) {
				String message = getConnection().getMessage();
				message += "\nMöchten Sie die Untereinträge mit löschen?";
				if (DialogController.getInstance().showYesNoWarning(pKey.etage.getContent(), message)) {
					return delete(pKey, "IDLX");
				} else
					return null;
			} else
				throw new RuntimeException(getConnection().getMessage());
		}
		// Reached only after the server returned 0 for IDEL or IDLX. Only then is the entry
		// removed from the cache.
		return super.delete(pKey);
	}

}
