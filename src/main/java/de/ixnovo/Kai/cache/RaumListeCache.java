/*
 * Caches DtaRaumListe entries per gang, backed by RLSTPUT and RLSTQRY requests. The search key
 * DtaRaumListeSKey serves as the parent key. Only its gangkey decides what is loaded from the
 * server, while suchModus, gebaeude, etage and filterStati shape the filter key and the filter
 * object used for lookups. Single writes follow the send-then-cache pattern of the other caches.
 * updateAll instead replaces every entry of a gang on the server, advances the cache version,
 * notifies listeners and reloads.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.cache.cacheFilter.RaumListeSKeyCacheFilter;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumListeSKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.ArrayList;
import java.util.List;

public class RaumListeCache extends AbstractCache<DtaRaumListe, DtaRaumListeSKey, DtaRaumListePKey> {

	public RaumListeCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected String getFilterKey(DtaRaumListeSKey parentKey, String entityName, List<CacheFilterModes> filter) {
		// The key extends the base filter key with suchModus, then gebaeude, and etage only when
		// gebaeude is set, so an etage without a gebaeude is ignored. Each search that differs in
		// these fields therefore gets its own key.
		StringBuffer key = new StringBuffer();
		key.append(super.getFilterKey(parentKey, entityName, filter));
		key.append(parentKey.suchModus);
		
		// Gebäude und Etage
		if(!parentKey.gebaeude.isContentEmpty()) {
			key.append(parentKey.gebaeude.toInternalString());
			if(!parentKey.etage.isContentEmpty())
				key.append(parentKey.etage.toInternalString());
		}
		
		// Raum-Status
		if(parentKey.suchModus == 1 || parentKey.suchModus == 2) {
			// Modes 1 and 2 append "-i" for each selected status index. A null or empty
			// filterStati selects all of them. With three entries in Const.raumStatus, filterStati
			// {0, 2} adds "-0-2" and no filter adds "-0-1-2". Indexes outside the array add
			// nothing.
			for(int i=0 ; i<Const.raumStatus.length ; i++) {
				boolean append = false;
				if(parentKey.filterStati == null || parentKey.filterStati.length == 0)
					append = true;
				else {
					for(Integer ii : parentKey.filterStati) {
						if(ii.intValue() == i) {
							append = true;
							break;
						}
					}
				}
				if(append)
					key.append("-" + i);
			}
		}
		
		return key.toString();
	}

	@Override
	protected CacheFilter<DtaRaumListe> getFilter(DtaRaumListeSKey parentKey, String entityName, List<CacheFilterModes> filter) {
		CacheFilter<DtaRaumListe> f1 = CacheFilterFactory.getFilter(parentKey, entityName, filter);
		// Mode 0 uses the plain filter from the factory. Every other mode wraps it in a
		// RaumListeSKeyCacheFilter that also sees this cache and the search key.
		if(parentKey.suchModus == 0)
			return f1;
		return new RaumListeSKeyCacheFilter(this, parentKey, f1);
	}

	@Override
	protected DtaRaumListeSKey getParentKey(DtaRaumListe data) {
		return getParentKeyFromKey(data.pKey);
	}

	@Override
	protected DtaRaumListeSKey getParentKeyFromKey(DtaRaumListePKey key) {
		// Only gangkey is copied, so the parent key of an entry is a search key whose other fields
		// keep their defaults.
		DtaRaumListeSKey skey = new DtaRaumListeSKey();
		skey.gangkey.copyFrom(key.gangkey);
		return skey;
	}

	@Override
	public DtaRaumListe insert(DtaRaumListe data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRlstReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putRlstResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("RLSTPUT", "IWRT", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		data.data.copyFrom(r2.data);
		return super.insert((DtaRaumListe)data.clone());
	}

	@Override
	public DtaRaumListe update(DtaRaumListe data) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRlstReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putRlstResp);
		r1.getPKeyZeile(0).copyFrom(data.pKey);
		r1.getDataZeile(0).copyFrom(data.data);
		int rc = getConnection().anfragen3("RLSTPUT", "IUPD", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		data.data.copyFrom(r2.data);
		return super.update(data);
	}

	@Override
	public DtaRaumListe delete(DtaRaumListePKey key) {
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRlstReq);
		B3MessagePutResponse r2 = MessageFactory.newPutResp(MessageFactory.putRlstResp);
		r1.getPKeyZeile(0).copyFrom(key);
		int rc = getConnection().anfragen3("RLSTPUT", "IDEL", r1, r2);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		return super.delete(key);
	}

	public List<DtaRaumListe> updateAll(DtaGangPKey key, List<CacheableData> rooms) {
		// Replaces all entries of one gang. A bulk "ADEL" with only the gang key is sent first,
		// then the new keys in batches, and no response object is passed. The version read here is
		// raised once for the delete and once per batch, then stored.
		int version = getCacheVersion();
		B3MessagePutRequest r1 = MessageFactory.newPutReq(MessageFactory.putRlstReq);
		((DtaRaumListePKey)r1.getPKeyZeile(0)).gangkey.copyFrom(key);
		int rc = getConnection().anfragen3("RLSTPUT", "ADEL", r1, null);
		if(rc != 0)
			throw new RuntimeException(getConnection().getMessage());
		version++;
		
		// i advances only in the inner loop, which fills at most getMaxZeilen rows per request.
		// For example, 25 rooms with a maximum of 10 send batches of 10, 10 and 5, raising the
		// version by 4 in total. An empty list sends only the delete, raising it by 1.
		for(int i=0 ; i<rooms.size() ; version++) {
			int c2 = 0;
			for(; i<rooms.size() && c2<r1.getMaxZeilen() ; i++,c2++) {
				DtaRaumListePKey tmp = KeyConverter.getRaumListeKey(key, rooms.get(i));
				r1.getPKeyZeile(c2).copyFrom(tmp);
			}
			r1.count.setContent(c2);
			rc = getConnection().anfragen3("RLSTPUT", "IWRT", r1, null);
			if(rc != 0)
				throw new RuntimeException(getConnection().getMessage());
		}
		
		// The new version is stored before listeners for the gang's mandant are told, and the
		// reload follows. A failed batch throws before this point, after earlier batches were
		// already written.
		setCacheVersion(version);
		invokeCacheUpdateListeners(key.getMandant());
		
		// neue Daten laden
		refresh();
		// The result is read back from the refreshed cache with a search key that holds only the
		// gang key, not built from the rooms argument.
		List<DtaRaumListe> ret = new ArrayList<DtaRaumListe>();
		DtaRaumListeSKey skey = new DtaRaumListeSKey();
		skey.gangkey.copyFrom(key);
		ret.addAll(getAll(skey).values());
		return ret;
	}

	@Override
	protected void loadCacheData(DtaRaumListeSKey parentKey) {
		B3MessageQryRequest r1 = MessageFactory.newQryReq(MessageFactory.qryRlstReq);
		B3MessageQryResponse r2 = MessageFactory.newQryResp(MessageFactory.qryRlstResp);
		
		// Only the gang key goes into the query, so search mode, building, floor and status
		// selection play no part in what is loaded.
		r1.sKey.copyFrom(parentKey.gangkey);
		int rc = getConnection().anfragen3("RLSTQRY", "IQRY", r1, r2);
		for(;;) {
			if(rc != 0 || r2.count.getContent() == 0)
				break;
			
			for(int i=0 ; i<r2.count.getContent() ; i++) {
				DtaRaumListe e = new DtaRaumListe();
				e.copyFrom(r2.getZeile(i));
				loadIntoCache(e);
			}
			if(r2.count.getContent() < r2.zeile.length)
				break;
			r1.token.copyFrom(r2.token);
			rc = getConnection().anfragen3("RLSTQRY", "IQRY", r1, r2);
		}
		if(rc != 0 && rc != 95)
			throw new RuntimeException(getConnection().getMessage());
	}

}
