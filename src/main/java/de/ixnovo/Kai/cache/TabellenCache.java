/*
 * Caches table entries grouped by a search key derived from their primary key by blanking its last
 * filled part, so each entry sits under its parent level. Loads page through the server's TABQRY
 * answers. Filters are wrapped in TabellenCacheFilter, and their keys include the filter mode.
 * Writes go to the server first via TABPUT and reach the cache only afterwards. On insert or
 * update, rc 1 triggers refresh() instead of an error, and inserting an entry whose key1 names a
 * default value table also refreshes.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilter;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterFactory;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.cache.cacheFilter.TabellenCacheFilter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaTabellenSKey;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.Collection;
import java.util.List;

/**
 * The TabellenCache. Der Filterschlüssel berücksichtigt zusätzlich den
 * Filtermodus des Suchschlüssels.
 */
public class TabellenCache extends AbstractCache<DtaTabellen, DtaTabellenSKey, DtaTabellenPKey> {

	/**
	 * Function to create a New Cachebject associated with
	 * an Connection in {@link AbstractCache}
	 * @param connection The B2Connection
	 */
	public TabellenCache(B2Connection connection) {
		super(connection);
	}

	@Override
	protected CacheFilter<DtaTabellen> getFilter(DtaTabellenSKey filterRule,
			String cacheDataKey, List<CacheFilterModes> cacheFilterModes) {
		CacheFilter<DtaTabellen> plainFilter = CacheFilterFactory.getFilter(
				filterRule, cacheDataKey, cacheFilterModes);

		// The factory filter is not returned directly but is handed to a TabellenCacheFilter
		// together with the search key.
		return new TabellenCacheFilter(filterRule, plainFilter);
	}

	@Override
	protected String getFilterKey(DtaTabellenSKey filterRule,
			String cacheDataKey, List<CacheFilterModes> cacheFilterModes) {
		// Appending filtermodus gives rules that differ only in their mode different filter keys.
		// For example, the same keys with modes X and Y yield base+X and base+Y.
		return new StringBuffer().append(super.getFilterKey(filterRule, cacheDataKey, cacheFilterModes)).append(
				filterRule.filtermodus).toString();
	}

	@Override
	protected DtaTabellenSKey getParentKey(DtaTabellen rec) {
		return getParentKeyFromKey(rec.pKey);
	}

	@Override
	protected DtaTabellenSKey getParentKeyFromKey(DtaTabellenPKey key) {
		// Builds the parent search key from the primary key. Each check looks at the next part
		// before a later step clears it, so the original values decide. Example: with key1=A,
		// key2=B and the rest empty, key1 stays and key2 to key5 are cleared, giving (A); key6 is
		// always cleared. With all six parts filled, only key6 is cleared. With only key1 filled,
		// the result is entirely empty.
		DtaTabellenSKey result = new DtaTabellenSKey();

		result.copyFrom(key);

		// den letzten belegten Schlüsselteil leeren

		if (result.key2.isContentEmpty()) {
			result.key1.fromExternalString("");
		}

		if (result.key3.isContentEmpty()) {
			result.key2.fromExternalString("");
		}

		if (result.key4.isContentEmpty()) {
			result.key3.fromExternalString("");
		}

		if (result.key5.isContentEmpty()) {
			result.key4.fromExternalString("");
		}

		if (result.key6.isContentEmpty()) {
			result.key5.fromExternalString("");
		}

		result.key6.fromExternalString("");

		return result;
	}

	@Override
	protected void loadCacheData(DtaTabellenSKey parentKey) {
		B3MessageQryRequest qryRequest = (B3MessageQryRequest) MessageFactory
				.newQryReq(MessageFactory.qryTabReq);
		B3MessageQryResponse qryResponse = (B3MessageQryResponse) MessageFactory
				.newQryResp(MessageFactory.qryTabResp);

		qryRequest.sKey.copyFrom(parentKey);

		int rc = getConnection().anfragen3("TABQRY", "IQRE", qryRequest,
				qryResponse);

		// A full page (count equal to zeile.length) is followed by a request carrying the server's
		// token. A shorter page or a count of 0 stops the loop. After the loop, rc 95 counts as
		// success.
		while (rc == 0 && qryResponse.count.getContent() != 0) {
			// Schleife solange der Server Records sendet

			for (int i = 0; i < qryResponse.count.getContent(); i++) {
				DtaTabellen rec = new DtaTabellen();
				rec.copyFrom(qryResponse.getZeile(i));

				loadIntoCache(rec);
			}

			if (qryResponse.count.getContent() < qryResponse.zeile.length) {
				break;
			} else {
				qryRequest.token.copyFrom(qryResponse.token);

				rc = getConnection().anfragen3("TABQRY", "IQRE", qryRequest,
						qryResponse);
			}
		}

		if (rc != 0 && rc != 95) {
			throw new RuntimeException(getConnection().getMessage());
		}
	}

	/**
	 * Fügt einen Datensatz ein. Er wird in den Cache übernommen nachdem er im Server eingefügt
	 * wurde
	 */
	@Override
	public DtaTabellen insert(DtaTabellen newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putTabReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putTabResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection()
				.anfragen3("TABPUT", "IWRT", request, response);
		
		// rc 1 does not abort: the cache is refreshed, and the method goes on to copy the response
		// and insert the record. Any other nonzero rc throws before the cache is touched.
		if (rc == 1) {
			refresh();
		} else {
			if (rc != 0) {
				throw new RuntimeException(getConnection().getMessage());	
			}
		}
		

		// Here the whole record, not only its data part, is overwritten from response.data.
		newRecord.copyFrom(response.data);
		
		// Wenn eine Tabelle geändert wurde, die als DefaultTabelle dient, 
		// muss der Cache aktualisiert werden
		for (TableKeyKonverterInfo testInfo : (Collection<TableKeyKonverterInfo>) Const.TABELLE_KEY1_NAMES.values()) {
			if(B2Convert.withoutTrailingBlanks(newRecord.pKey.key1.getContent()).equals(testInfo.getDefaultValueTable())) {
				refresh();
			}
		}
		
		return super.insert((DtaTabellen) newRecord.clone());
	}

	/**
	 * Überschreibt einen Datensatz. Er wird im Cache gleichfalls überschrieben nachdem er im Server
	 * aktualisiert wurde
	 */
	@Override
	public DtaTabellen update(DtaTabellen newRecord) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putTabReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putTabResp);

		request.getPKeyZeile(0).copyFrom(newRecord.pKey);
		request.getDataZeile(0).copyFrom(newRecord.data);

		int rc = getConnection()
				.anfragen3("TABPUT", "IUPD", request, response);
		
		// As in insert, rc 1 refreshes and continues. The caller's object, not a clone, is then
		// passed to super.update.
		if (rc == 1) {
			refresh();
		} else {
			if (rc != 0) {
				throw new RuntimeException(getConnection().getMessage());	
			}
		}

		newRecord.copyFrom(response.data);

		return super.update(newRecord);
	}

	@Override
	public DtaTabellen delete(DtaTabellenPKey pKey) {
		B3MessagePutRequest request = (B3MessagePutRequest) MessageFactory
				.newPutReq(MessageFactory.putTabReq);
		B3MessagePutResponse response = (B3MessagePutResponse) MessageFactory
				.newPutResp(MessageFactory.putTabResp);

		request.getPKeyZeile(0).copyFrom(pKey);

		int rc = getConnection()
				.anfragen3("TABPUT", "IDEL", request, response);

		if (rc != 0) {
			// For rc 2, the server message plus a question about deleting sub-entries is shown as
			// a confirmation dialog, and the exception is still thrown afterwards. In every
			// nonzero case, super.delete is skipped and the cache entry stays.
			if (rc == 2) {
				// Es existieren Untereinträge
				String message = getConnection().getMessage();
				message += "\nMöchten Sie die Untereinträge mit löschen?";
				DialogController.getInstance().showConfirmMessage(message);
			}
			throw new RuntimeException(getConnection().getMessage());			
		}

		return super.delete(pKey);
	}
}
