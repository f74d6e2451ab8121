/*
 * Keeps a client-side cache of DtaMengenEinheit records grouped by their manHH mandant key, backed
 * by calls over the B2Connection. loadCacheData pages through the server query for one mandant and
 * passes each row to loadIntoCache. insert, update and delete first send a put request and hand
 * the change to the base class only after the server returns 0. Any other code raises a
 * RuntimeException carrying the connection's message, and the base cache is not called.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class MengeneinheitCache extends AbstractCache<DtaMengenEinheit, DtaMandantPKey, DtaMengenEinheitPKey> {

	public MengeneinheitCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaMandantPKey getParentKey(DtaMengenEinheit data) {
		return data.pKey.manHH;
	}

	@Override
	protected DtaMandantPKey getParentKeyFromKey(DtaMengenEinheitPKey key) {
		return key.manHH;
	}

	@Override
	protected void loadCacheData(DtaMandantPKey parentKey) {
		// Rows arrive in pages. The loop stops on a non-zero code, an empty page, or a page
		// shorter than the zeile array. A full page copies the response token into the request and
		// asks again, so with 50 slots, replies of 50 and then 12 rows take two calls.
		B3MessageQryRequest r1 = MessageFactory.newQryReq(MessageFactory.qryMenReq);
		B3MessageQryResponse r2 = MessageFactory.newQryResp(MessageFactory.qryMenResp);
		
		r1.sKey.copyFrom(parentKey);
		int rc = getConnection().anfragen3("MENQRY", "IQRE", r1, r2);
		for(;;) {
			if(rc != 0 || r2.count.getContent() == 0)
				break;
			
			for(int i=0 ; i<r2.count.getContent() ; i++) {
				DtaMengenEinheit e = new DtaMengenEinheit();
				e.copyFrom(r2.getZeile(i));
				loadIntoCache(e);
			}
			if(r2.count.getContent() < r2.zeile.length)
				break;
			r1.token.copyFrom(r2.token);
			rc = getConnection().anfragen3("MENQRY", "IQRE", r1, r2);
		}
		// Code 95 ends loading quietly, like 0. Any other failure throws after rows from earlier
		// pages were already loaded into the cache.
		if(rc != 0 && rc != 95)
			throw new RuntimeException(getConnection().getMessage());
	}

	@Override
	public DtaMengenEinheit insert(DtaMengenEinheit data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putMenReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putMenResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("MENPUT", "IWRT", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		// The server's reply data overwrites the caller's data fields, so the caller's object
		// carries the values the server returned.
		data.data.copyFrom(r2.data);
		return super.insert((DtaMengenEinheit)data.clone());
	}

	@Override
	public DtaMengenEinheit update(DtaMengenEinheit data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putMenReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putMenResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("MENPUT", "IUPD", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		data.data.copyFrom(r2.data);
		return super.update(data);
	}

	@Override
	public DtaMengenEinheit delete(DtaMengenEinheitPKey key) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putMenReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putMenResp);
		r1.getPKeyZeile(0).copyFrom(key);
		int rc = getConnection().anfragen3("MENPUT", "IDEL", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		return super.delete(key);
	}

}
