/*
 * Caches DtaOrgEinheit records per manHH mandant key and mirrors each change on the server through
 * an ORGPUT request before updating the base cache. Loading pages through the query with the same
 * token loop as the other caches, and any unexpected return code raises a RuntimeException with
 * the connection's message. Deletion adds one case: return code 2 on a plain "IDEL" delete asks
 * the user whether dependent entries should be deleted too, and repeats the request with "ADEL" on
 * yes.
 */
package de.ixnovo.Kai.cache;

import javax.swing.JOptionPane;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

public class OrgeinheitCache extends AbstractCache<DtaOrgEinheit, DtaMandantPKey, DtaOrgEinheitPKey> {

	public OrgeinheitCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected DtaMandantPKey getParentKey(DtaOrgEinheit data) {
		return data.pKey.manHH;
	}

	@Override
	protected DtaMandantPKey getParentKeyFromKey(DtaOrgEinheitPKey key) {
		return key.manHH;
	}

	@Override
	protected void loadCacheData(DtaMandantPKey parentKey) {
		B3MessageQryRequest r1 = MessageFactory.newQryReq(MessageFactory.qryOrgReq);
		B3MessageQryResponse r2 = MessageFactory.newQryResp(MessageFactory.qryOrgResp);
		
		r1.sKey.copyFrom(parentKey);
		int rc = getConnection().anfragen3("ORGQRY", "IQRE", r1, r2);
		for(;;) {
			if(rc != 0 || r2.count.getContent() == 0)
				break;
			
			for(int i=0 ; i<r2.count.getContent() ; i++) {
				DtaOrgEinheit e = new DtaOrgEinheit();
				e.copyFrom(r2.getZeile(i));
				loadIntoCache(e);
			}
			if(r2.count.getContent() < r2.zeile.length)
				break;
			r1.token.copyFrom(r2.token);
			rc = getConnection().anfragen3("ORGQRY", "IQRE", r1, r2);
		}
		// As in the other caches, 95 counts as a normal end of the query. Rows from earlier pages
		// stay loaded if a later page fails.
		if(rc != 0 && rc != 95)
			throw new RuntimeException(getConnection().getMessage());
	}

	@Override
	public DtaOrgEinheit insert(DtaOrgEinheit data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putOrgReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putOrgResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("ORGPUT", "IWRT", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		data.data.copyFrom(r2.data);
		// The cache receives a clone here, while update passes the caller's own object on to
		// super.update.
		return super.insert((DtaOrgEinheit)data.clone());
	}

	@Override
	public DtaOrgEinheit update(DtaOrgEinheit data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putOrgReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putOrgResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("ORGPUT", "IUPD", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		data.data.copyFrom(r2.data);
		return super.update(data);
	}

	@Override
	public DtaOrgEinheit delete(DtaOrgEinheitPKey key) {
		return delete(key, "IDEL");
	}

	/**
	 * cmd is sent unchanged as the put command. The one-argument delete always uses "IDEL"; this
	 * overload lets a caller pick another command directly.
	 */
	public DtaOrgEinheit delete(DtaOrgEinheitPKey key, String cmd) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putOrgReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putOrgResp);
		r1.getPKeyZeile(0).copyFrom(key);
		int rc = getConnection().anfragen3("ORGPUT", cmd, r1, r2);
		if(rc != 0) {
			// Only code 2 on an "IDEL" request triggers the question. If the retried "ADEL" call
			// also gets 2, it falls through to the exception, so the recursion runs at most once.
			if(rc == 2 && cmd.equals("IDEL")) {
				String msg = getConnection().getMessage() + "\n";
				msg += "Möchten Sie die Untereinträge mit löschen?";
				if(DialogController.getInstance().askYesNo(null, msg, "Löschen") == JOptionPane.YES_OPTION) {
					return delete(key, "ADEL");
				}
				// Answering no returns null without touching the cache, so callers must read null
				// as "nothing deleted".
				return null;
			}
			
			throw new RuntimeException(getConnection().getMessage());
		}
		return super.delete(key);
	}
}
