/*
 * Runs the master-data transactions from one table of definitions. Each short code in STAMM names
 * a database table, its row and response types, its cache, the codes or tables below it and the
 * tables that use its records. get reads one record by the request key. qry turns the key into a
 * where clause with bedingung, orders it with ordnung, and either pages it with seite or counts it
 * with anzahl. put works through the request keys to insert, update or delete; writes re-read the
 * stored row, journal it unless the table is flagged as inventory data, and report the table's
 * cache as changed.
 */
package de.ixnovo.Kai;

import de.ixnovo.DataItems.B2DataElementByteBufferItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * Tabellengesteuerte Transaktionen: je Kürzel (GEB, ETA, ...) eine Tabelle mit GET (IANZ, IGET,
 * IRFR: Satz lesen), PUT (IWRT neu, IUPD/IUPS/IFOR/SFOR/BEME ändern, IUPL schreiben, IDEL löschen
 * oder RC 2 bei Untereinträgen, ADEL/IDLX mit Untereinträgen löschen, CDEL nur die Untereinträge;
 * ein Satz ohne eigenen Schlüssel wird nicht geschrieben und hat keine Untereinträge)
 * und QRY (IQRE/IQRX/BULK: Schlüssel ohne leere Teile, Buchungskreis und "0000"; IQRS: ganzer
 * Schlüssel, Buchungskreis und "0000"; IQRD/IQRY: ganzer Schlüssel; CNT/BCNT: Anzahl). Seiten sind
 * so lang wie die Antwort des Aufrufers; die Marke ist die Zahl der schon gelieferten Sätze.
 */
public class AppStammdaten {

	/**
	 * Definition of one table. The constructor fixes the final fields; the child list, the usage
	 * list and the flags are set afterwards through chained calls in the static block.
	 */
	static class Stamm {
		/**
		 * kuerzel is the key in STAMM, tabelle is pasted into the SQL text, bezeichnung begins
		 * every message, and cache is the name given to cacheGeaendert after a change (null for
		 * INVTMP and FOTOTMP).
		 */
		final String kuerzel, tabelle, bezeichnung, cache;
		/**
		 * Row type that put creates through its no-argument constructor; put reads its pKey and
		 * data groups by field name. It is null for INU and FOTOTMP.
		 */
		final Class<? extends B3AbstractDataGroupItem> zeile;
		/**
		 * These are prototypes that MessageFactory copies for each call. getResp is null for
		 * several tables, and putResp is null for INU and FOTOTMP.
		 */
		final B3MessageGetResponse getResp;
		final B3MessagePutResponse putResp;
		final B3MessageQryResponse qryResp;
		/** Kürzel oder Tabellen, deren Sätze unter einem Satz dieser Tabelle liegen */
		String[] kinder = {};
		/** Tabellen, die einen Satz dieser Tabelle verwenden (Löschen wird abgewiesen) */
		String[] verwendung = {};
		/**
		 * inventur() clears this; put writes a journal entry only while it is true.
		 */
		boolean journal = true;
		/** IWRT überschreibt einen vorhandenen Satz (Hochladen von Zähldaten) */
		boolean iwrtSchreibt;
		/** IDEL löscht die Untereinträge mit, sie sind Teile des Satzes (Positionen eines Etikettenlayouts) */
		boolean idelMitTeilen;

		Stamm(String kuerzel, String tabelle, String bezeichnung, String cache, Class<? extends B3AbstractDataGroupItem> zeile,
				B3MessageGetResponse getResp, B3MessagePutResponse putResp, B3MessageQryResponse qryResp) {
			this.kuerzel = kuerzel;
			this.tabelle = tabelle;
			this.bezeichnung = bezeichnung;
			this.cache = cache;
			this.zeile = zeile;
			this.getResp = getResp;
			this.putResp = putResp;
			this.qryResp = qryResp;
		}

		/**
		 * Like the other setters, this returns this, so that it can be chained after def.
		 */
		Stamm kinder(String... k) {
			kinder = k;
			return this;
		}

		Stamm verwendung(String... t) {
			verwendung = t;
			return this;
		}

		/**
		 * Marks the inventory working tables, whose changes put makes without journal entries.
		 */
		Stamm inventur() {
			journal = false;
			return this;
		}
	}

	/**
	 * All definitions, keyed by short code and kept in the order of the static block. A second def
	 * with the same code would replace the first.
	 */
	static final Map<String, Stamm> STAMM = new LinkedHashMap<>();

	/**
	 * Creates a definition, registers it and returns it, so that kinder, verwendung or a flag can
	 * follow.
	 */
	private static Stamm def(String kuerzel, String tabelle, String bezeichnung, String cache, Class<? extends B3AbstractDataGroupItem> zeile,
			B3MessageGetResponse getResp, B3MessagePutResponse putResp, B3MessageQryResponse qryResp) {
		Stamm s = new Stamm(kuerzel, tabelle, bezeichnung, cache, zeile, getResp, putResp, qryResp);
		STAMM.put(kuerzel, s);
		return s;
	}

	static {
		// Children listed here are deleted by ADEL, IDLX and CDEL, and they make a plain IDEL
		// stop. A child name that is not a key of STAMM, such as inventarfototmp or ergebnisliste,
		// is used directly as a table name, and deleting its rows reports no cache.
		def("GEB", "gebaeude", "Gebäude", Application.GEBAEUDE_CACHENAME, DtaGebaeude.class,
				MessageFactory.getGebResp, MessageFactory.putGebResp, MessageFactory.qryGebResp)
				.kinder("ETA", "RAU").verwendung("inventar", "raumliste");
		def("ETA", "etagen", "Etage", Application.ETAGE_CACHENAME, DtaEtage.class,
				MessageFactory.getEtaResp, MessageFactory.putEtaResp, MessageFactory.qryEtaResp)
				.kinder("RAU").verwendung("inventar", "raumliste");
		def("RAU", "raeume", "Raum", Application.RAUM_CACHENAME, DtaRaum.class,
				MessageFactory.getRauResp, MessageFactory.putRauResp, MessageFactory.qryRauResp)
				.verwendung("inventar", "raumliste");
		def("HTY", "haupttypen", "Typ", Application.HAUPTTYPEN_CACHENAME, DtaHType.class,
				MessageFactory.getHTypeResp, MessageFactory.putHTypeResp, MessageFactory.qryHTypeResp)
				.kinder("UTY", "FID").verwendung("inventar");
		def("UTY", "untertypen", "U-Typ", Application.UNTERTYPEN_CACHENAME, DtaUType.class,
				MessageFactory.getUTypeResp, MessageFactory.putUTypeResp, MessageFactory.qryUTypeResp)
				.kinder("FID").verwendung("inventar");
		def("FID", "freeitemsdef", "Freifeld", Application.FREEITEMSDEF_CACHENAME, DtaFreeItem.class,
				MessageFactory.getFreeItemResp, MessageFactory.putFreeItemResp, MessageFactory.qryFreeItemResp);
		def("ORG", "orgeinheit", "Org-Einheit", Application.ORGEINHEITEN_CACHENAME, DtaOrgEinheit.class,
				MessageFactory.getOrgResp, MessageFactory.putOrgResp, MessageFactory.qryOrgResp)
				.kinder("BER").verwendung("inventar");
		def("BER", "bereich", "Bereich", Application.BEREICH_CACHENAME, DtaBereich.class,
				MessageFactory.getBereichResp, MessageFactory.putBereichResp, MessageFactory.qryBereichResp)
				.verwendung("inventar");
		def("MEN", "mengeneinheit", "Mengeneinheit", Application.MENGENEINHEITEN_CACHENAME, DtaMengenEinheit.class,
				MessageFactory.getMenResp, MessageFactory.putMenResp, MessageFactory.qryMenResp)
				.verwendung("inventar");
		def("RBK", "rubrik", "Rubrik", "RubrikCache", DtaRubrik.class,
				null, MessageFactory.putRbkResp, MessageFactory.qryRbkResp)
				.kinder("FID").verwendung("bewegungen");
		def("TAB", "tabellen", "Tabelleneintrag", Application.TABELLEN_CACHENAME, DtaTabellen.class,
				null, MessageFactory.putTabResp, MessageFactory.qryTabResp);
		def("ETT", "etityp", "Etikettentyp", Application.ETITYP_CACHENAME, DtaEtiTyp.class,
				null, MessageFactory.putEttResp, MessageFactory.qryEttResp)
				.kinder("ETL", "ETP");
		// Setting idelMitTeilen on the returned definition turns a plain IDEL of a layout into
		// ADEL, so its ETP positions go with it.
		def("ETL", "etilay", "Etikettenlayout", Application.ETILAY_CACHENAME, DtaEtiLay.class,
				null, MessageFactory.putEtlResp, MessageFactory.qryEtlResp)
				.kinder("ETP").idelMitTeilen = true;
		def("ETP", "etipos", "Etikettenposition", Application.ETIPOS_CACHENAME, DtaEtiPos.class,
				null, MessageFactory.putEtpResp, MessageFactory.qryEtpResp);
		def("LAY", "layoutdef", "Layout", Application.LAYOUT_CACHENAME, DtaLayoutDef.class,
				MessageFactory.getLayoutDefResp, MessageFactory.putLayoutDefResp, MessageFactory.qryLayoutDefResp);
		def("CON", "connections", "Verbindung", Application.CONNECTION_CACHENAME, DtaConnection.class,
				MessageFactory.getConnectionResp, MessageFactory.putConnectionResp, MessageFactory.qryConnectionResp);
		def("ATB", "anltab", "Anlagen-Tableau", Application.ANLTAB_CACHENAME, DtaAnlTab.class,
				MessageFactory.getAnlTabResp, MessageFactory.putAnlTabResp, MessageFactory.qryAnlTabResp)
				.kinder("ATF");
		def("ATF", "anltabfields", "Tableau-Feld", Application.ANLTABFIELDS_CACHENAME, DtaAnlTabField.class,
				MessageFactory.getAnlTabFieldsResp, MessageFactory.putAnlTabFieldsResp, MessageFactory.qryAnlTabFieldsResp);
		def("ABI", "abistamm", "Inventur", Application.ABISTAMM_CACHENAME, DtaAbiStamm.class,
				MessageFactory.getAbiStammResp, MessageFactory.putAbiStammResp, MessageFactory.qryAbiStammResp)
				.kinder("ABB", "GANG", "RLST", "ZLST", "INVTMP", "inventarfototmp", "ergebnisliste");
		def("ABB", "abibereich", "Inventurbereich", Application.ABBIBEREICH_CACHENAME, DtaAbiBereich.class,
				MessageFactory.getAbiBereichResp, MessageFactory.putAbiBereichResp, MessageFactory.qryAbiBereichResp);
		def("GANG", "gangliste", "Inventur-Gang", Application.GANGLISTE_CACHENAME, DtaGang.class,
				MessageFactory.getGangResp, MessageFactory.putGangResp, MessageFactory.qryGangResp)
				.kinder("RLST", "ZLST", "INVTMP", "inventarfototmp", "ergebnisliste").inventur();
		def("RLST", "raumliste", "Standort der Raumliste", Application.RAUMLISTE_CACHENAME, DtaRaumListe.class,
				null, MessageFactory.putRlstResp, MessageFactory.qryRlstResp).inventur();
		// With iwrtSchreibt, IWRT acts like IUPL here: an existing count record is updated instead
		// of rejected.
		def("ZLST", "zaehlliste", "Zähldaten", Application.ZAEHLLISTE_CACHENAME, DtaZaehlListe.class,
				null, MessageFactory.putZlstResp, MessageFactory.qryZlstResp).inventur().iwrtSchreibt = true;
		def("INVTMP", "inventartmp", "Inventar der Zählliste", null, DtaInvTmp.class,
				MessageFactory.getInvTmpResp, MessageFactory.putInvTmpResp, MessageFactory.qryInvTmpResp).inventur();
		// INU and FOTOTMP define only a query response.
		def("INU", "inventar", "Inventarnummer", Application.INVNUM_CACHENAME, null,
				null, null, MessageFactory.qryInvNumResp);
		def("FOTOTMP", "inventarfototmp", "Foto", null, null,
				null, null, MessageFactory.qryFotoTmpResp);
	}

	/**
	 * Die Elemente einer Gruppe, die eine Spalte haben, in Spaltenfolge wie getSelectString.
	 */
	static List<B2DataElementItem> spalten(B3AbstractDataGroupItem g) {
		// Walks the group depth first. A nested group, such as a parent key, adds its columns in
		// place. Byte buffer items and items without a database field name are skipped.
		List<B2DataElementItem> l = new ArrayList<>();
		for (B2DataItem i : g.getFields()) {
			if (i instanceof B3AbstractDataGroupItem)
				l.addAll(spalten((B3AbstractDataGroupItem) i));
			else if (i instanceof B2DataElementItem && !(i instanceof B2DataElementByteBufferItem)
					&& ((B2DataElementItem) i).getDbFieldName() != null)
				l.add((B2DataElementItem) i);
		}
		return l;
	}

	/**
	 * Bedingung über die Schlüsselteile einer Anfrage. modus: die Operation der Abfrage, "VERW"
	 * für die Verwendungsprüfung (ein Satz des Buchungskreises "0000" gilt für alle).
	 */
	static String bedingung(B3AbstractDataGroupItem key, String modus, String alias, List<Object> params) {
		// These modes drop empty key parts (mandant excepted) and let haushalt fall back to
		// '0000'. Example: IQRE with mandant 01, haushalt 2020 and gebaeude empty gives mandant=?
		// and (haushalt=? or haushalt='0000').
		boolean ohneLeere = modus.equals("IQRE") || modus.equals("IQRX") || modus.equals("BULK") || modus.equals("BCNT");
		// IQRS also falls back to '0000' but keeps every other key part, whether empty or not.
		boolean erbe = ohneLeere || modus.equals("IQRS");
		String a = alias == null ? "" : alias + ".";
		StringJoiner where = new StringJoiner(" and ");
		for (B2DataElementItem e : spalten(key)) {
			String spalte = e.getDbFieldName();
			boolean leer = e.isContentEmpty();
			// haushalt gets no condition in two cases. The first is a usage check for a '0000'
			// record, so that usages in every booking circle count. The second is an empty
			// haushalt in a mode that drops empty parts.
			if (spalte.equalsIgnoreCase("haushalt") && (modus.equals("VERW") && e.toString().trim().equals("0000") || leer && ohneLeere))
				continue;
			// A haushalt other than '0000' also matches the shared '0000' records. A key already
			// on '0000' falls through to the plain equality below.
			if (spalte.equalsIgnoreCase("haushalt") && erbe && !e.toString().trim().equals("0000")) {
				where.add("(" + a + spalte + "=? or " + a + spalte + "='0000')");
			} else if (leer && ohneLeere && !spalte.equalsIgnoreCase("mandant")) {
				// An empty part is skipped in these modes. mandant is always compared, even when
				// empty.
				continue;
			} else {
				where.add(a + spalte + "=?");
			}
			// The element itself is the bind value. params therefore follows the placeholders in
			// the order they were added, and a skipped part adds nothing.
			params.add(e);
		}
		// This is an empty string when no part was added; the callers then leave out the where
		// keyword.
		return where.toString();
	}

	/**
	 * Sortierung nach dem Schlüssel einer Antwortzeile; Haushalt zuletzt und absteigend, damit
	 * der Satz des Buchungskreises vor dem gleichen Satz aus "0000" kommt.
	 */
	static String ordnung(B3AbstractDataGroupItem zeile, String alias) {
		// The key columns come from the row's pKey group when there is one, otherwise from all
		// columns of the row.
		B2DataItem pKey = zeile.getItemByFieldName("pKey");
		String a = alias == null ? "" : alias + ".";
		StringJoiner order = new StringJoiner(", ", " order by ", "");
		String haushalt = null;
		for (B2DataElementItem e : spalten(pKey instanceof B3AbstractDataGroupItem ? (B3AbstractDataGroupItem) pKey : zeile)) {
			if (e.getDbFieldName().equalsIgnoreCase("haushalt"))
				haushalt = a + e.getDbFieldName() + " desc";
			else
				order.add(a + e.getDbFieldName());
		}
		// haushalt goes last and descending. For equal other keys, the row of booking circle 2020
		// sorts before its '0000' counterpart, because '2020' > '0000'.
		if (haushalt != null)
			order.add(haushalt);
		return order.toString();
	}

	/**
	 * Eine Seite einer Abfrage: so viele Zeilen, wie die Antwort fasst. Ohne marke ist die Marke die
	 * Zahl schon gelieferter Sätze, sonst liefert marke sie aus der letzten Zeile (die Bedingung
	 * setzt dann selbst dort auf).
	 */
	static B3MessageQryResponse seite(AppAnfrage a, B3MessageQryResponse proto, String alias, String from, String where, String order,
			List<Object> params, Function<B3AbstractDataGroupItem, String> marke) throws Exception {
		// A fresh copy of the prototype; the length of its row array is the page size.
		B3MessageQryResponse resp = MessageFactory.newQryResp(proto);
		// Without marke the token is the number of rows already delivered, and a non-numeric token
		// makes parseInt throw. With marke the where clause must already start after the last row,
		// so no rows are skipped.
		int start = a.token.isEmpty() || marke != null ? 0 : Integer.parseInt(a.token);
		ResultSet rs = a.sql.executeQuery("select " + resp.getSelectString(alias) + " from " + from
				+ (where.isEmpty() ? "" : " where " + where) + order, params.toArray());
		int n = 0;
		try {
			// Reads past the rows of earlier pages and stops early if the result runs out.
			for (int i = 0; i < start && rs.next(); i++)
				;
			// Fills at most as many rows as the response holds.
			while (n < resp.zeile.length && rs.next())
				resp.getZeile(n++).setContent(rs);
		} finally {
			// The result set is closed through the sql helper even when reading a row fails.
			a.sql.close(rs);
		}
		resp.count.setContent(n);
		// With offsets the next token is start+n. Example: token 20, room for 20 rows and 13 rows
		// left give 13 rows and token 33; the following call returns 0 rows and 33 again. With
		// marke, an empty page keeps the old token, and otherwise the mark is taken from the last
		// row.
		resp.token.fromExternalString(marke == null ? "" + (start + n) : n == 0 ? a.token : marke.apply(resp.getZeile(n - 1)));
		return resp;
	}

	/**
	 * Returns the first column of the first row, as written by a count(*) statement, or 0 when
	 * there is no row.
	 */
	static int anzahl(AbstractSql sql, String stmt, Object... params) throws Exception {
		ResultSet rs = sql.executeQuery(stmt, params);
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Antwort mit einer Zeile DtaCountData.
	 */
	static B3MessageQryResponse anzahlAntwort(int anzahl) {
		// A count response always carries exactly one row.
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		((DtaCountData) resp.getZeile(0)).count.setContent(anzahl);
		resp.count.setContent(1);
		return resp;
	}

	/**
	 * Liest den Satz zum Schlüssel in ziel; false, wenn es ihn nicht gibt.
	 */
	static boolean lesen(AbstractSql sql, String tabelle, B3AbstractDataGroupItem ziel, B3AbstractDataGroupItem key) throws Exception {
		// Binds the whole key group for its own where string. Only the first matching row is
		// copied into ziel.
		ResultSet rs = sql.executeQuery("select " + ziel.getSelectString() + " from " + tabelle + " where " + key.getWhereString(),
				new Object[] { key });
		try {
			if (!rs.next())
				return false;
			ziel.setContent(rs);
			return true;
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Die Schlüsselteile unterhalb von Mandant und Buchungskreis, für Meldungen.
	 */
	static String schluesselText(B3AbstractDataGroupItem key) {
		// Example: a key with gebaeude G1 and etage 02 gives G1-02. A key with only mandant and
		// haushalt filled gives an empty string.
		StringJoiner s = new StringJoiner("-");
		for (B2DataElementItem e : spalten(key))
			if (!e.getDbFieldName().equalsIgnoreCase("mandant") && !e.getDbFieldName().equalsIgnoreCase("haushalt") && !e.isContentEmpty())
				s.add(e.toString().trim());
		return s.toString();
	}

	static B2DataGroupItem get(AppAnfrage a, Stamm s) throws Exception {
		// Reads straight into the response's data group. A missing record becomes a Fehler with
		// RC_NICHT_VORHANDEN that names the key.
		B3MessageGetResponse resp = MessageFactory.newGetResp(s.getResp);
		if (!lesen(a.sql, s.tabelle, resp.data, a.schluessel))
			throw new AppAnfrage.Fehler(AppAnfrage.RC_NICHT_VORHANDEN, s.bezeichnung + " " + schluesselText(a.schluessel) + " ist nicht vorhanden.");
		return resp;
	}

	static B2DataGroupItem qry(AppAnfrage a, Stamm s) throws Exception {
		List<Object> params = new ArrayList<>();
		// The clause depends on the operation: CNT compares the full key, while BCNT drops empty
		// parts as IQRE does.
		String where = bedingung(a.schluessel, a.ope, null, params);
		// die Gänge eines Geräts (Laptop-Übergabe) nur aus gestarteten Inventuren
		if (s.kuerzel.equals("GANG") && a.ope.equals("IQRE"))
			where += " and exists (select 1 from abistamm x where x.mandant=gangliste.mandant and x.haushalt=gangliste.haushalt and x.abinummer=gangliste.abinummer and x.status=2)";
		if (a.ope.equals("CNT") || a.ope.equals("BCNT"))
			return anzahlAntwort(anzahl(a.sql, "select count(*) from " + s.tabelle + (where.isEmpty() ? "" : " where " + where), params.toArray()));
		// The order is taken from the first row of a fresh response copy. No marke is passed, so
		// the token works as an offset.
		return seite(a, s.qryResp, null, s.tabelle, where, ordnung(MessageFactory.newQryResp(s.qryResp).getZeile(0), null), params, null);
	}

	/**
	 * Ein Satz ohne eigenen Schlüssel: alle Schlüsselteile neben dem Schlüssel des Obersatzes leer,
	 * bei Tabellen key1 leer.
	 */
	static boolean ohneSchluessel(Stamm s, B3AbstractDataGroupItem key) {
		// A table entry has no own key when key1 is empty.
		if (s.kuerzel.equals("TAB"))
			return key.getItemByFieldName("key1").isContentEmpty();
		// Only direct elements are checked. A nested group holding the parent's key is ignored, so
		// a key with only parent parts filled counts as keyless.
		for (B2DataItem i : key.getFields())
			if (!(i instanceof B3AbstractDataGroupItem) && !i.isContentEmpty())
				return false;
		return true;
	}

	/**
	 * Untereinträge: für Tabellen die Zeilen unter dem letzten gefüllten Schlüssel, sonst die Sätze
	 * der Kind-Tabellen mit den Schlüsselspalten dieses Satzes.
	 */
	private static List<Object[]> kinder(Stamm s, B3AbstractDataGroupItem key) {
		// Each entry is {definition or table name, where text, bind values} for one set of rows to
		// count or delete.
		List<Object[]> l = new ArrayList<>();
		// A keyless record has no children, so deleting it touches only the record itself.
		if (ohneSchluessel(s, key))
			return l;
		if (s.kuerzel.equals("TAB")) {
			StringBuilder where = new StringBuilder();
			List<Object> params = new ArrayList<>();
			for (B2DataElementItem e : spalten(key)) {
				// At the first empty key part, the entries below are the rows with that part
				// filled. Example: key1=A with key2 empty gives key1=? and key2<>? with the values
				// A and an empty string. If every part is filled, nothing is added.
				if (e.isContentEmpty()) {
					where.append(e.getDbFieldName()).append("<>?");
					params.add("");
					l.add(new Object[] { s, where.toString(), params.toArray() });
					break;
				}
				where.append(e.getDbFieldName()).append("=? and ");
				params.add(e);
			}
			return l;
		}
		// Each child table is filtered by this record's own key where text, with the key as the
		// only bind value. The child rows must therefore carry the parent's key columns.
		for (String k : s.kinder) {
			Stamm kind = STAMM.get(k);
			// Codes that are not in STAMM stay as plain table names.
			l.add(new Object[] { kind != null ? kind : k, key.getWhereString().toString(), new Object[] { key } });
		}
		return l;
	}

	/**
	 * Turns a child entry from kinder into its table name.
	 */
	private static String tabelle(Object kind) {
		return kind instanceof Stamm ? ((Stamm) kind).tabelle : (String) kind;
	}

	static B2DataGroupItem put(AppAnfrage a, Stamm s) throws Exception {
		// There is one response for the whole request, and only the first key's row is copied into
		// it.
		B3MessagePutResponse resp = MessageFactory.newPutResp(s.putResp);
		// keys and daten are parallel lists: entry i of daten belongs to key i.
		for (int i = 0; i < a.keys.size(); i++) {
			B3AbstractDataGroupItem key = a.keys.get(i);
			B3AbstractDataGroupItem zeile = s.zeile.getDeclaredConstructor().newInstance();
			((B3AbstractDataGroupItem) zeile.getItemByFieldName("pKey")).copyFrom(key);
			B3AbstractDataGroupItem neu = (B3AbstractDataGroupItem) zeile.getItemByFieldName("data");
			neu.copyFrom(a.daten.get(i));
			// alt is a second instance that takes the stored record, if there is one. It serves
			// the existence check and the journal's old image.
			B3AbstractDataGroupItem alt = s.zeile.getDeclaredConstructor().newInstance();
			boolean vorhanden = lesen(a.sql, s.tabelle, alt, key);
			String text = s.bezeichnung + " " + schluesselText(key);
			// IUPL always becomes an insert or an update depending on whether the record exists,
			// and so does IWRT on tables with iwrtSchreibt. IDEL on tables with idelMitTeilen
			// becomes ADEL.
			String ope = a.ope.equals("IWRT") && s.iwrtSchreibt || a.ope.equals("IUPL") ? (vorhanden ? "IUPD" : "IWRT")
					: a.ope.equals("IDEL") && s.idelMitTeilen ? "ADEL" : a.ope;
			// Only the delete operations accept a key without own key parts; for such a key kinder
			// returns no children.
			if (!ope.matches("IDEL|ADEL|IDLX|CDEL") && ohneSchluessel(s, key))
				throw new AppAnfrage.Fehler(AppAnfrage.RC_FEHLER, s.bezeichnung + " erforderlich.");
			switch (ope) {
			case "IWRT" -> {
				if (vorhanden)
					throw new AppAnfrage.Fehler(AppAnfrage.RC_FEHLER, text + " ist bereits vorhanden.");
				// The insert binds the whole row, both pKey and data.
				a.sql.executeUpdate("insert into " + s.tabelle + " " + zeile.getInsertString(), new Object[] { zeile });
				text += " hinzugefügt.";
			}
			case "IUPD", "IUPS", "IFOR", "SFOR", "BEME" -> {
				if (!vorhanden)
					throw new AppAnfrage.Fehler(AppAnfrage.RC_NICHT_VORHANDEN, text + " ist nicht vorhanden.");
				// The data group fills the set part and the key fills the where part, in that bind
				// order.
				a.sql.executeUpdate("update " + s.tabelle + " set " + neu.getUpdateString() + " where " + key.getWhereString(),
						new Object[] { neu, key });
				text += " geändert.";
			}
			case "IDEL", "ADEL", "IDLX", "CDEL" -> {
				if (!vorhanden)
					throw new AppAnfrage.Fehler(AppAnfrage.RC_NICHT_VORHANDEN, text + " ist nicht vorhanden.");
				// Except for CDEL, any row in a using table that matches the key under the VERW
				// rules blocks the delete.
				if (!ope.equals("CDEL"))
					for (String t : s.verwendung) {
						List<Object> params = new ArrayList<>();
						if (anzahl(a.sql, "select count(*) from " + t + " where " + bedingung(key, "VERW", null, params), params.toArray()) > 0)
							throw new AppAnfrage.Fehler(AppAnfrage.RC_FEHLER, text + " wird noch verwendet und kann nicht gelöscht werden.");
					}
				for (Object[] kind : kinder(s, key)) {
					String from = " from " + tabelle(kind[0]) + " where " + kind[1];
					// A plain IDEL deletes nothing when any child table has rows. It sets
					// RC_UNTEREINTRAEGE and returns at once, which skips the journal, the cache
					// notice and any later keys. Statements for earlier keys have already been
					// issued by then.
					if (ope.equals("IDEL") && anzahl(a.sql, "select count(*)" + from, (Object[]) kind[2]) > 0) {
						a.setRc(AppAnfrage.RC_UNTEREINTRAEGE, text + " hat Untereinträge.");
						return resp;
					}
					// ADEL, IDLX and CDEL delete the children. The child's cache is reported only
					// if rows were removed and the child is a defined table.
					if (!ope.equals("IDEL") && a.sql.executeUpdate("delete" + from, (Object[]) kind[2]) > 0 && kind[0] instanceof Stamm)
						a.app.cacheGeaendert(a.getMandantKz(), ((Stamm) kind[0]).cache);
				}
				// CDEL leaves the record itself in place.
				if (!ope.equals("CDEL"))
					a.sql.executeUpdate("delete from " + s.tabelle + " where " + key.getWhereString(), new Object[] { key });
				// The null marks a delete for the steps after the switch: no re-read, no new image
				// in the journal and nothing copied into the response.
				neu = null;
				text += ope.equals("CDEL") ? ": Untereinträge gelöscht." : " gelöscht.";
			}
			default -> throw new AppAnfrage.Fehler(AppAnfrage.RC_FEHLER, "Operation " + a.ope + " wird für " + a.tran + " nicht unterstützt.");
			}
			// Re-reads the stored row, so the journal and the response show what the database
			// holds after the write.
			if (neu != null)
				lesen(a.sql, s.tabelle, zeile, key);
			// The journal gets the old image only if the record existed, and the new image only
			// for writes.
			if (s.journal)
				a.app.journal(a, key, vorhanden ? alt : null, neu == null ? null : zeile, text);
			// The table's own cache is reported after every completed operation, CDEL included.
			a.app.cacheGeaendert(a.getMandantKz(), s.cache);
			// Only the first key fills the response: the whole row when the response data has a
			// pKey, otherwise just the data part.
			if (neu != null && i == 0)
				resp.data.copyFrom(resp.data.getItemByFieldName("pKey") != null ? zeile : neu);
		}
		return resp;
	}
}
