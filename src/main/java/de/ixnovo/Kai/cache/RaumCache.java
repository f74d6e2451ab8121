/*
 * Caches DtaRaum records under their etage key and keeps them in step with the server through
 * RAUPUT and RAUQRY requests. Each write is sent first and reaches the base cache only when the
 * server returns 0. Otherwise a RuntimeException with the connection's message is thrown and the
 * base cache is not called. Loading for one etage uses the same paged token loop as the other
 * caches.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class RaumCache extends AbstractCache<DtaRaum, DtaEtagePKey, DtaRaumPKey> {

	public RaumCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaEtagePKey getParentKey(DtaRaum data) {
		return data.pKey.etageKey;
	}

	@Override
	protected DtaEtagePKey getParentKeyFromKey(DtaRaumPKey key) {
		return key.etageKey;
	}

	@Override
	public DtaRaum insert(DtaRaum data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRauReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putRauResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("RAUPUT", "IWRT", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		// Values returned by the server replace the caller's data fields before a clone of the
		// record goes into the cache.
		data.data.copyFrom(r2.data);
		return super.insert((DtaRaum)data.clone());
	}

	@Override
	public DtaRaum update(DtaRaum data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRauReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putRauResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("RAUPUT", "IUPD", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		data.data.copyFrom(r2.data);
		return super.update(data);
	}

	@Override
	public DtaRaum delete(DtaRaumPKey key) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRauReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putRauResp);
		r1.getPKeyZeile(0).copyFrom(key);
		// Delete fills in only the primary key row of the request. The data row is left as the
		// factory created it.
		int rc = getConnection().anfragen3("RAUPUT", "IDEL", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		return super.delete(key);
	}

	@Override
	protected void loadCacheData(DtaEtagePKey parentKey) {
		B3MessageQryRequest r1 = MessageFactory.newQryReq(MessageFactory.qryRauReq);
		B3MessageQryResponse r2 = MessageFactory.newQryResp(MessageFactory.qryRauResp);
		
		r1.sKey.copyFrom(parentKey);
		int rc = getConnection().anfragen3("RAUQRY", "IQRE", r1, r2);
		// Paging ends on an error, an empty page, or a page with fewer rows than zeile holds. For
		// example, 30 slots and replies of 30, 30 and 4 rows take three calls, with the token
		// copied forward each time.
		for(;;) {
			if(rc != 0 || r2.count.getContent() == 0)
				break;
			
			for(int i=0 ; i<r2.count.getContent() ; i++) {
				DtaRaum e = new DtaRaum();
				e.copyFrom(r2.getZeile(i));
				loadIntoCache(e);
			}
			if(r2.count.getContent() < r2.zeile.length)
				break;
			r1.token.copyFrom(r2.token);
			rc = getConnection().anfragen3("RAUQRY", "IQRE", r1, r2);
		}
		if(rc != 0 && rc != 95)
			throw new RuntimeException(getConnection().getMessage());
	}

}
