/*
 * Lazily created singleton that asks a server connection for combo-box choice lists and translated
 * values. getAnlCombo turns its parameters into a request, reads the reply page by page, and
 * caches the resulting id-to-description map per parameter set. getAnlLookup looks up one
 * description through getAnlCombo, and getTranslatedValue sends a single uncached request. Both
 * request methods return empty results while isInitialized is false; otherwise they rely on con,
 * comboCache, applID and props being set.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.shared.exception.AnlbuException;
import de.ixnovo.Kai.utils.comparator.AnlComboComparator;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class AnlBuProxy {
	private static AnlBuProxy   instance;

	private B2Connection        con;
	private boolean             isInitialized;
	private TreeMap		        comboCache;
	private String              applID;
	private String              props;

	private static Map          applVersions;
	static {
		applVersions = new HashMap();
	}
	/**
	 * Maps an application id to its ordered code-to-label choices; for example, "sapb" gives
	 * {A=Automatisch, M=Manuell}. The LinkedHashMap collector keeps list order and, for a repeated
	 * code, keeps the later entry.
	 */
	public static Map<String, LinkedHashMap> abgleichApplIDs;
	static {
		Map<String, String> m = new HashMap<>();
		m.put("A", "Automatisch");
		m.put("M", "Manuell");
		Collector<Object, ?, LinkedHashMap<String, String>> collector = Collectors.toMap(k -> (String)k, k -> m.get(k), (x, y) ->y, LinkedHashMap::new);

		abgleichApplIDs = new HashMap<>();
		abgleichApplIDs.put("sage", Arrays.asList("M").stream().collect(collector));
		abgleichApplIDs.put("sask", Arrays.asList("M").stream().collect(collector));
		abgleichApplIDs.put("sapb", Arrays.asList("A", "M").stream().collect(collector));
		abgleichApplIDs.put("sap3", Arrays.asList("A", "M").stream().collect(collector));
		abgleichApplIDs.put("info", Arrays.asList("M").stream().collect(collector));
		abgleichApplIDs.put("dav2", Arrays.asList("M").stream().collect(collector));
		abgleichApplIDs.put("huh", Arrays.asList("M").stream().collect(collector));
		abgleichApplIDs.put("sapa", Arrays.asList("A", "M").stream().collect(collector));
	}

	public static AnlBuProxy getInstance() {
		if (instance == null) {
			instance = new AnlBuProxy();
		}

		return instance;
	}

	private AnlBuProxy() {}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * param[0] must be a String naming the request and is sent as the 4-wide prefix; the remaining
	 * params become items P1, P2 and so on. An uninitialized proxy returns a new empty TreeMap
	 * that is not cached.
	 */
	public Map getAnlCombo(Object param[], boolean sortieren) throws AnlbuException {

		if (!isInitialized()) return new TreeMap();

		B3MessageQryRequest comboRequ  = null;
		B3MessageQryResponse comboResp = null;
		Map auswahl;
		StringBuffer key = new StringBuffer();
		String vorBez;
		int rc;


		// The cache key is all params concatenated, each prefixed by its length and ':', e.g.
		// {"ABC", "12"} gives "3:ABC2:12".
		for (int i = 0; i < param.length; i++) {
			String p = param[i].toString();
			key.append(p.length()).append(':').append(p);
		}

		// A cache hit returns the same map object that was cached, so changes a caller makes show
		// up in later calls.
		if (comboCache.containsKey(key.toString())) {
			// Combos einer Anlage werden nur 1x vom Server geholt und im Cache
			// gehalten.
			return (Map)comboCache.get(key.toString());
		} else {

			comboRequ = MessageFactory.newQryReq(MessageFactory.qryAnlComboReq);
			comboResp = MessageFactory.newQryResp(MessageFactory.qryAnlComboResp);

			DtaComboBoxSKey sKey = (DtaComboBoxSKey)comboRequ.sKey;
			sKey.configParams.setContent(props);



			// Parameteranzahl für den Request setzen. Das ist
			// relevant, wenn mehrere Parameter für die ComboAbfrage
			// notwendig sind.

			for (int i = 1; i < param.length; i++) {
				B2DataElementStringItem e = new B2DataElementStringItem(param[i].toString().length());
				e.setContent(param[i].toString());
				sKey.registerItem("P" + i, e);
			}

			vorBez = B2Convert.fill((String)param[0], 4);

			rc = con.anfragen3("ANLBOX", vorBez, comboRequ, comboResp);

			// A nonzero return code aborts with the connection's message before anything is
			// cached.
			if (rc != 0) throw new AnlbuException(con.getMessage(), rc);

			auswahl = new TreeMap();
			// Adds a blank choice with no description; in a natural-order TreeMap the empty key
			// sorts first.
			auswahl.put("", null);
			// A page counts as full when it holds lines rows: the response array length, or 40 for
			// applID "kirp". With 20 rows, replies of 20 and then 7 mean two requests, and the 7
			// ends the loop at the break.
			int lines = comboResp.zeile.length;
			if (applID.equalsIgnoreCase("kirp")) lines = 40;

			// solange Daten vom Server holen, bis alle gelesen wurden.

			while ((rc == 0) && (comboResp.count.getContent() != 0)) {
				for (int i = 0; i < comboResp.count.getContent(); i++)		 {
					auswahl.put(((DtaComboBox) comboResp.getZeile(i)).pKey.iD.toString().trim(),
								((DtaComboBox) comboResp.getZeile(i)).data.bez.toString().trim());
				}
				if (comboResp.count.getContent() < lines) break;

				// Passing the reply's token back makes the next request continue after the rows
				// already read. A nonzero code from such a follow-up ends the loop without an
				// exception and keeps the rows read so far.
				comboRequ.token.copyFrom(comboResp.token);
				rc = con.anfragen3("ANLBOX", vorBez, comboRequ, comboResp);
			}

			// Alphabetisch oder vom
			// Server vorgegebene Sortierung durchgeführt werden soll

			if (sortieren) {
				Map tempAuswahl;
				tempAuswahl = new TreeMap(new AnlComboComparator(auswahl));
				tempAuswahl.putAll(auswahl);
				auswahl = tempAuswahl;
			}

			// The cache key ignores sortieren, so a later call with the other flag gets the map in
			// the first call's order.
			comboCache.put(key.toString(), auswahl);
			return auswahl;
		}
	}

	/**
	 * xEZ is split on ';' with limit -1, so trailing empty fields stay: "ABCD;1;" gives three
	 * params, the last becoming an empty P2. Returns "" when wert is absent or maps to null, as
	 * the blank choice does.
	 */
	public String getAnlLookup(String xEZ, String wert) throws AnlbuException {
		Map auswahl;
		String zurueck;

		// die Erklärung zur aktuellen Auswahl der Combobox wird vom
		// Server besorgt.

		auswahl = getAnlCombo(xEZ.split(";", -1), false);
		if (auswahl != null) zurueck = (String)auswahl.get(wert);
		else				 zurueck = null;

		return (zurueck == null ? "" : zurueck);
	}

	public String getTranslatedValue(Object param[]) throws AnlbuException {

		if (!isInitialized()) return "";

		B3MessageGetRequest getRequ = null;
		B3MessageGetResponse getResp = null;

		StringBuffer key = new StringBuffer();
		String vorBez;
		int rc;


		for (int i = 0; i < param.length; i++) {
			key.append(param[i].toString());
		}
			getRequ = MessageFactory.newGetReq(MessageFactory.getAnlReq);
			getResp = MessageFactory.newGetResp(MessageFactory.getAnlResp);
			DtaReqContainer container = (DtaReqContainer) getRequ.pKey;
			container.configParams.setContent(props);
			for (int i = 1; i < param.length; i++) {
				B2DataElementStringItem e = new B2DataElementStringItem(param[i].toString().length());
				e.setContent(param[i].toString());
				container.registerItem("P" + i, e);
			}
			vorBez = B2Convert.fill((String)param[0], 4);
			rc = con.anfragen3("ANLTRANS", vorBez, getRequ, getResp);

			if (rc != 0) throw new AnlbuException(con.getMessage(), rc);
			String value = "";
			// If the reply has no "result" field, the value stays "".
			B2DataItem item = getResp.data.getItemByFieldName("result");
			if (item != null) {
				value = item.toString();
			}

			return value;

	}

}
