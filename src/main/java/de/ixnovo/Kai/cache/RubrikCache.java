/*
 * Keeps rubric records in an AbstractCache grouped by the manHH part of their primary key.
 * loadCacheData fetches one group from the server page by page and passes each received row to
 * loadIntoCache. insert, update, updateSichtbarkeit and delete each send one RBKPUT request and
 * change the cache only after the server returned rc 0. Any other rc throws a RuntimeException
 * carrying the connection's message.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

/**
 * Cache der Rubriken, gruppiert nach Mandant.
 */
public class RubrikCache extends AbstractCache<DtaRubrik, DtaMandantPKey, DtaRubrikPKey> {

	@Override
	protected DtaMandantPKey getParentKey(DtaRubrik dtaRubrik) {
		// The parent key is the manHH part of the record's key, so all rubrics with the same manHH
		// share one cache group. getParentKeyFromKey returns the same part for a bare key, so the
		// two methods agree.
		return dtaRubrik.pKey.manHH;
	}

	@Override
	protected DtaMandantPKey getParentKeyFromKey(DtaRubrikPKey key) {
		return key.manHH;
	}

	public RubrikCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected void loadCacheData(DtaMandantPKey parentKey) {
		B3MessageQryRequest qryRequest = (B3MessageQryRequest) MessageFactory
				.newQryReq(MessageFactory.qryRbkReq);
		B3MessageQryResponse qryResponse = (B3MessageQryResponse) MessageFactory
				.newQryResp(MessageFactory.qryRbkResp);
		
		qryRequest.sKey.copyFrom(parentKey);

		int rc = getConnection().anfragen3("RBKQRY", "IQRE", qryRequest,
				qryResponse);

		// A full page (count equal to zeile.length) means more rows may follow, so the server's
		// token is sent back to fetch the next page. A shorter page or a count of 0 ends the loop.
		// Example with 50 slots: pages of 50, 50 and 12 rows take three requests and cache 112
		// records.
		while (rc == 0 && qryResponse.count.getContent() != 0) {
			for (int i = 0; i < qryResponse.count.getContent(); i++) {
				DtaRubrik rec = new DtaRubrik();
				rec.copyFrom(qryResponse.getZeile(i));

				loadIntoCache(rec);
			}

			if (qryResponse.count.getContent() < qryResponse.zeile.length) {
				break;
			} else {
				qryRequest.token.copyFrom(qryResponse.token);

				rc = getConnection().anfragen3("RBKQRY", "IQRE", qryRequest,
						qryResponse);
			}
		}

		// rc 95 ends the load without an error, like rc 0. Any other nonzero rc throws, and rows
		// from earlier pages stay in the cache.
		if (rc != 0 && rc != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	@Override
	public DtaRubrik insert(DtaRubrik newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putRbkReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putRbkResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection().anfragen3("RBKPUT", "IWRT", request, response);

		if (rc != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}

		// The server's returned data replaces the caller's data part. A clone goes into the cache,
		// so the cache holds a different object than the caller.
		newRecord.data.copyFrom(response.data);

		return super.insert((DtaRubrik) newRecord.clone());
	}

	@Override
	public DtaRubrik update(DtaRubrik newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putRbkReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putRbkResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection().anfragen3("RBKPUT", "IUPD", request, response);

		if (rc != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}

		// Unlike insert, the caller's own object, not a clone, is passed on to super.update.
		newRecord.data.copyFrom(response.data);

		return super.update(newRecord);
	}

	/**
	 * Same flow as update but with the put operation SFOR. Key and data are sent, and the server's
	 * data is written back before the cache update.
	 */
	public DtaRubrik updateSichtbarkeit(DtaRubrik newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putRbkReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putRbkResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection().anfragen3("RBKPUT", "SFOR", request, response);

		if (rc != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}

		newRecord.data.copyFrom(response.data);

		return super.update(newRecord);
	}
	
	
	@Override
	public DtaRubrik delete(DtaRubrikPKey key) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putRbkReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putRbkResp);
		
		request.getPKeyZeile(0).copyFrom(key);
		
		// Only the key is sent. The entry leaves the cache only after the server delete succeeded,
		// so a failing server call leaves the cache unchanged.
		int rc = getConnection().anfragen3("RBKPUT", "IDEL", request, response);
		
		if (rc != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}
		
		return super.delete(key);
	}

}
