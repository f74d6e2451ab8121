/*
 * Caches subtypes grouped by the hauptTypeKey in their primary key. A group is loaded page by page
 * with UTYQRY, and insert, update and delete are mirrored to the server with UTYPUT. Every write
 * needs rc 0 from the server and otherwise throws a RuntimeException with the connection message,
 * so the cache changes only after the server accepted the change.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

/**
 * The DTAUTYPE-Cache.
 * Cache der Untertypen, gruppiert nach Haupttyp.
 */
public class UTypenCache extends AbstractCache<DtaUType, DtaHTypePKey, DtaUTypePKey> {

	@Override
	protected DtaHTypePKey getParentKey(DtaUType dtaUType) {
		// Both parent key methods return the hauptTypeKey field of the primary key, so they agree
		// for a record and its key.
		return dtaUType.pKey.hauptTypeKey;
	}

	@Override
	protected DtaHTypePKey getParentKeyFromKey(DtaUTypePKey key) {
		return key.hauptTypeKey;
	}

	public UTypenCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected void loadCacheData(DtaHTypePKey parentKey) {
		B3MessageQryRequest qryRequest = (B3MessageQryRequest) MessageFactory
				.newQryReq(MessageFactory.qryUTypeReq);
		B3MessageQryResponse qryResponse = (B3MessageQryResponse) MessageFactory
				.newQryResp(MessageFactory.qryUTypeResp);
		
		qryRequest.sKey.copyFrom(parentKey);

		int rc = getConnection().anfragen3("UTYQRY", "IQRE", qryRequest,
				qryResponse);

		// Full pages (count equal to zeile.length) are followed by another request carrying the
		// server's token. A shorter page or a count of 0 ends the loop. Example with 20 slots and
		// 45 subtypes: pages of 20, 20 and 5 rows, three requests.
		while (rc == 0 && qryResponse.count.getContent() != 0) {
			for (int i = 0; i < qryResponse.count.getContent(); i++) {
				DtaUType rec = new DtaUType();
				rec.copyFrom(qryResponse.getZeile(i));

				loadIntoCache(rec);
			}

			if (qryResponse.count.getContent() < qryResponse.zeile.length) {
				break;
			} else {
				qryRequest.token.copyFrom(qryResponse.token);

				rc = getConnection().anfragen3("UTYQRY", "IQRE", qryRequest,
						qryResponse);
			}
		}

		// rc 95 is treated like 0. Other codes throw, and rows from earlier pages remain cached.
		if (rc != 0 && rc != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	@Override
	public DtaUType insert(DtaUType newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putUTypeReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putUTypeResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection().anfragen3("UTYPUT", "IWRT", request, response);

		if (rc != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}

		// Server data replaces the caller's data part. The cache receives a clone, whereas update
		// passes the caller's own object.
		newRecord.data.copyFrom(response.data);

		return super.insert((DtaUType) newRecord.clone());
	}

	@Override
	public DtaUType update(DtaUType newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putUTypeReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putUTypeResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection().anfragen3("UTYPUT", "IUPD", request, response);

		if (rc != 0) {
			throw new RuntimeException(getConnection().getMessage());
		}

		newRecord.data.copyFrom(response.data);

		return super.update(newRecord);
	}

	@Override
	public DtaUType delete(DtaUTypePKey key) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putUTypeReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putUTypeResp);
		
		request.getPKeyZeile(0).copyFrom(key);
		
		int rc = getConnection().anfragen3("UTYPUT", "IDEL", request, response);
		
		if (rc != 0) {
			// rc 2 shows a confirmation dialog with the server message and a question about
			// deleting sub-entries. The exception is thrown afterwards as well, so no nonzero rc
			// reaches super.delete.
			if (rc == 2) {
				// Es existieren Untereinträge
				String message = getConnection().getMessage();
				message += "\nMöchten Sie die Untereinträge mit löschen?";
				DialogController.getInstance().showConfirmMessage(message);
			}
			throw new RuntimeException(getConnection().getMessage());			
		}
		
		return super.delete(key);
	}

}
