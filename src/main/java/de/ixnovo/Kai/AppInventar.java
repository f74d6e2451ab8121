/*
 * Runs the inventory transactions of the Kai application. Each static method takes a parsed
 * AppAnfrage, runs SQL through its AbstractSql and returns a response group built by
 * MessageFactory, or throws AppAnfrage.Fehler to end the transaction with a return code. Saving
 * goes through speichern: it checks existence, licence and InventarService rules, writes inventar,
 * rewrites inventarfremd and suchfelder, adds history and invalidates a cache. Most queries page
 * through AppStammdaten.seite, and history queries continue below the token of the previous page.
 * Photos arrive in parts of FOTO_TEIL bytes, gathered in a temp file until a shorter part
 * completes the upload.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementByteBufferItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFremd;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.data.DtaSuchFelder;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Transaktionen zu Inventargütern: INVGET, INVPUT (mit Historie), INVQRY, MUSQRY, HISQRY, HIDQRY,
 * BEWQRY/BEWPUT, Fotos in Teilen (FOTOGET/FOTOPUT, FOTOTMPGET/FOTOTMPPUT, FOTOQRY) und die
 * Inventur-Gänge (GANGGET ICHK, GANGPUT IDEZ).
 */
public class AppInventar {

	/** Größe eines Foto-Teils, wie ihn die Clients schicken; ein kürzerer Teil ist der letzte */
	static final int FOTO_TEIL = 32767;

	/**
	 * Only builds the exception and does not throw it, so callers write "throw fehler(...)" and
	 * the compiler sees that the path ends there.
	 */
	private static AppAnfrage.Fehler fehler(int rc, String text) {
		return new AppAnfrage.Fehler(rc, text);
	}

	/**
	 * Reads one item by primary key from inventar_view. Operation INUM instead checks a number for
	 * a new item: the response echoes the key, and an existing number aborts with RC 99.
	 */
	static B2DataGroupItem invGet(AppAnfrage a) throws Exception {
		String nummer = ((DtaInvPKey) a.schluessel).nummer.getContent().trim();
		if (a.ope.equals("INUM")) {
			// Nummer für eine Neuanlage: darf noch nicht vergeben sein
			B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvNumResp);
			resp.data.copyFrom(a.schluessel);
			// An empty number skips the lookup, so it passes as not yet assigned.
			if (!nummer.isEmpty() && AppStammdaten.lesen(a.sql, "inventar", new DtaInvPKey(), a.schluessel))
				throw fehler(AppAnfrage.RC_FEHLER, "Inventarnummer " + nummer + " ist bereits vergeben.");
			return resp;
		}
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
		// A missing item aborts with RC 1 (RC_NICHT_VORHANDEN) instead of the generic RC 99.
		if (!AppStammdaten.lesen(a.sql, "inventar_view", resp.data, a.schluessel))
			throw fehler(AppAnfrage.RC_NICHT_VORHANDEN, "Inventargut " + nummer + " ist nicht vorhanden.");
		return resp;
	}

	/**
	 * IWRT neu, IUPD ändern, CHCK nur prüfen, IDEL löschen; IWSE/IWSF mehrere neue Inventargüter
	 * (IWSF: leere Nummern fortlaufend nach der vorigen).
	 */
	static B2DataGroupItem invPut(AppAnfrage a) throws Exception {
		// IWSE and IWSF carry several rows and answer with one result line per row. Row errors are
		// collected here instead of ending the transaction.
		boolean sammel = a.ope.equals("IWSE") || a.ope.equals("IWSF");
		B3MessagePutResponse resp = MessageFactory.newPutResp(sammel ? MessageFactory.putInvSammelResp : MessageFactory.putInvResp);
		DtaInv inv = null;
		boolean fehler = false;
		// Row i pairs keys[i] with daten[i], as AppAnfrage.lies reads them for PUT. inv still
		// holds the previous row while vorige is taken, so that row's number can seed the next
		// one.
		for (int i = 0; i < a.keys.size(); i++) {
			// vorige is the previous row's final number (after any increment) and null for the
			// first row. An IWSF batch therefore needs a number in its first row, or that row
			// fails in speichern.
			String vorige = inv == null ? null : inv.pKey.nummer.getContent().trim();
			inv = new DtaInv();
			inv.pKey.copyFrom(a.keys.get(i));
			inv.data.copyFrom(a.daten.get(i));
			String rc = "0", text = "";
			try {
				// Example: rows with numbers N, empty, empty are saved as N, then
				// incrementNumber(N), then the increment of that result. This works only if the
				// configured formatter can increment.
				if (a.ope.equals("IWSF") && vorige != null && inv.pKey.nummer.isContentEmpty()) {
					IInvNumFormatter f = (IInvNumFormatter) InvNumFormatterFactory.getInstance().getFormatter();
					if (f == null || !f.canIncrement())
						throw fehler(AppAnfrage.RC_FEHLER, "Inventarnummern können nicht fortlaufend vergeben werden.");
					inv.pKey.nummer.fromInternalString(f.incrementNumber(vorige));
				}
				// Every batch row is saved as a new item (IWRT), whichever batch code was sent.
				speichern(a, inv, sammel ? "IWRT" : a.ope);
			} catch (AppAnfrage.Fehler e) {
				if (!sammel)
					throw e;
				fehler = true;
				rc = "" + e.rc;
				text = e.getMessage();
			}
			// Every batch row gets a result line with number, foreign key, RC and text, failed
			// rows included.
			if (sammel)
				((DtaInvSammelPutResponse) resp.data).putNummer(inv.pKey.nummer.getContent().trim(), inv.data.fremdschluessel.toString().trim(), rc, text);
		}
		// A failed batch row sets RC 99 on the request as a whole. The per-row results stay in the
		// response data.
		if (fehler)
			a.setRc(AppAnfrage.RC_FEHLER, "Inventargüter konnten nicht angelegt werden.");
		else if (!sammel && inv != null && !a.ope.equals("IDEL"))
			resp.data.copyFrom(inv);
		return resp;
	}

	/**
	 * Validates and writes one item. A number is required. The stored row is read into alt, the
	 * operation is checked against existence, IDEL deletes and returns, new items pass the licence
	 * check, and all others pass the rule checks. CHCK stops at that point; every other operation
	 * goes on to write.
	 */
	private static void speichern(AppAnfrage a, DtaInv inv, String ope) throws Exception {
		String nummer = inv.pKey.nummer.getContent().trim();
		if (nummer.isEmpty())
			throw fehler(AppAnfrage.RC_FEHLER, "Inventarnummer erforderlich.");
		DtaInv alt = new DtaInv();
		// alt holds the stored row. It feeds the rule checks as the previous state and is compared
		// column by column for the history.
		boolean vorhanden = AppStammdaten.lesen(a.sql, "inventar_view", alt, inv.pKey);
		String text = "Inventargut " + nummer;
		// Example: IWRT on an existing number aborts with RC 99, and IUPD or IDEL on a missing one
		// aborts with RC 1. CHCK accepts both cases, and any other code aborts with RC 99.
		switch (ope) {
		case "IWRT" -> {
			if (vorhanden)
				throw fehler(AppAnfrage.RC_FEHLER, text + " ist bereits vorhanden.");
		}
		case "IUPD", "IDEL" -> {
			if (!vorhanden)
				throw fehler(AppAnfrage.RC_NICHT_VORHANDEN, text + " ist nicht vorhanden.");
		}
		case "CHCK" -> {
		}
		default -> throw fehler(AppAnfrage.RC_FEHLER, "Operation " + ope + " wird für INVPUT nicht unterstützt.");
		}
		if (ope.equals("IDEL")) {
			loeschen(a, inv.pKey);
			return;
		}
		// The licence limit applies only when an item is created, not when one is changed.
		if (!vorhanden)
			pruefeLizenz(a, nummer);
		pruefeRegeln(a, inv, vorhanden ? alt : null);
		// CHCK ends after validation, so nothing is written.
		if (ope.equals("CHCK"))
			return;
		String heute = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// An empty capture date keeps the stored date on update and becomes today on insert.
		if (inv.data.datumErfassung.isContentEmpty())
			inv.data.datumErfassung.setContent(vorhanden ? alt.data.datumErfassung.getContent() : heute);
		// When the disposal flag differs from the stored one (on insert, when it is not blank),
		// the status-change date becomes today and the status-change user becomes the requester.
		if (!inv.data.kzAbgang.toString().trim().equals(vorhanden ? alt.data.kzAbgang.toString().trim() : "")) {
			inv.data.datumStatusAenderung.setContent(heute);
			inv.data.useridStatusAenderung.fromExternalString(a.user);
		}
		// der Fremdschlüssel steht in inventarfremd, nicht in inventar
		inv.data.fremdschluessel.setDbFieldName(null);
		// The parameter objects are given in the order of their placeholders: data for the set
		// clause, then the key for the where clause.
		if (vorhanden)
			a.sql.executeUpdate("update inventar set " + inv.data.getUpdateString() + " where " + inv.pKey.getWhereString(),
					new Object[] { inv.data, inv.pKey });
		else
			a.sql.executeUpdate("insert into inventar " + inv.getInsertString(), new Object[] { inv });
		inv.data.fremdschluessel.setDbFieldName("fremdschluessel");
		fremdschluessel(a, inv);
		suchfelder(a, inv);
		// For a new item alt is null, so historie writes one row with no details. The text depends
		// on whether the number lies in the template range (Muster) or not.
		historie(a, inv.pKey, vorhanden ? alt.data : null, inv.data, vorhanden
				? (Methods.isInTemplateRange(nummer) ? "Muster geändert" : "Inventargut geändert")
				: (Methods.isInTemplateRange(nummer) ? "Muster angelegt" : "Inventargut angelegt"));
		// Re-reading fills inv with what the view now shows, so the response reflects the stored
		// state.
		AppStammdaten.lesen(a.sql, "inventar_view", inv, inv.pKey);
		// Invalidates either the template cache or the inventory-number cache of the request's
		// mandant, depending on the number range.
		a.app.cacheGeaendert(a.getMandantKz(), Methods.isInTemplateRange(nummer) ? "MusterCache" : Application.INVNUM_CACHENAME);
	}

	/**
	 * Neue Inventargüter nur im Rahmen der Lizenz (LizenzService.checkInventarAnzahl), wenn der
	 * Server seinen ServiceProvider hinterlegt hat.
	 */
	private static void pruefeLizenz(AppAnfrage a, String nummer) throws Exception {
		// Without a ServiceProvider or LizenzService the check is skipped. Template numbers never
		// count against the licence.
		if (a.app.serviceProvider == null || a.app.serviceProvider.getLizenzService() == null || Methods.isInTemplateRange(nummer))
			return;
		// If no mandant record exists, a bare Mandant that holds only the code is passed, so the
		// check still runs.
		Mandant m = a.getMandant();
		if (m == null) {
			m = new Mandant();
			m.setMandant(a.getMandantKz());
		}
		a.app.serviceProvider.getLizenzService().checkInventarAnzahl(m);
	}

	/**
	 * Die Prüfungen des InventarService (Pflichtfelder, Typen, Vorlage, freie Felder), wenn der
	 * Server seinen ServiceProvider hinterlegt hat.
	 */
	private static void pruefeRegeln(AppAnfrage a, DtaInv inv, DtaInv alt) throws Exception {
		// Without a ServiceProvider or InventarService all rule checks are skipped.
		InventarService s = a.app.serviceProvider == null ? null : a.app.serviceProvider.getInventarService();
		if (s == null)
			return;
		User user = a.getUser();
		// The booking circle comes from the item's own key, not from the request's. An unknown one
		// aborts with RC 99 and names mandant-haushalt.
		Buchungskreis buckr = a.app.serviceProvider.getMandantenService().getBuchungskreis(user, inv.pKey.getMandant().trim(),
				inv.pKey.getBucKr().trim());
		if (buckr == null)
			throw fehler(AppAnfrage.RC_FEHLER, "Buchungskreis " + inv.pKey.getMandant().trim() + "-" + inv.pKey.getBucKr().trim() + " ungültig.");
		// The booking circle's parameters are loaded before validation.
		buckr = a.app.serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
		// The new item and the stored item are each converted to a pojo with its own free-field
		// map. For a new item the previous side is null.
		Inventar neu = PojoConverter.convertToPojo(inv, new Inventar());
		Inventar vorher = alt == null ? null : PojoConverter.convertToPojo(alt, new Inventar());
		s.validateInvData(user, buckr, neu, freifelder(s, user, neu), vorher, vorher == null ? null : freifelder(s, user, vorher),
				ValidateMode.SAVE, false, false, true);
	}

	/**
	 * Keys the free fields by name in a sorted TreeMap. On duplicate names the first field wins.
	 */
	private static Map<String, Freifeld> freifelder(InventarService s, User user, Inventar inv) {
		return s.getFreifelder(user, inv, Boolean.FALSE, Boolean.FALSE).stream()
				.collect(Collectors.toMap(Freifeld::getName, f -> f, (f1, f2) -> f1, TreeMap::new));
	}

	/**
	 * Rewrites the foreign-key row of this mandant and number. The old row is always deleted
	 * first, so an emptied foreign key simply removes it.
	 */
	private static void fremdschluessel(AppAnfrage a, DtaInv inv) throws Exception {
		DtaInvFremd f = new DtaInvFremd();
		f.mandant.copyFrom(inv.pKey.manHH.mandant);
		f.nummer.copyFrom(inv.pKey.nummer);
		f.fremdschluessel.copyFrom(inv.data.fremdschluessel);
		a.sql.executeUpdate("delete from inventarfremd where mandant=? and nummer=?", new Object[] { f.mandant, f.nummer });
		if (f.fremdschluessel.isContentEmpty())
			return;
		// The foreign key must be unique within the mandant. This item's own row was just deleted,
		// so any hit belongs to another item and aborts with RC 99.
		ResultSet rs = a.sql.executeQuery("select nummer from inventarfremd where mandant=? and fremdschluessel=?",
				new Object[] { f.mandant, f.fremdschluessel });
		try {
			if (rs.next())
				throw fehler(AppAnfrage.RC_FEHLER, "Fremdschlüssel wird bereits für Inventar " + rs.getString(1).trim() + " verwendet.");
		} finally {
			// Closing in finally releases the result set even when the duplicate abort is thrown.
			a.sql.close(rs);
		}
		a.sql.executeUpdate("insert into inventarfremd " + f.getInsertString(), new Object[] { f });
	}

	/**
	 * Die Suchfelder (suchfeld1..30 der inventar_view) aus den Freifeldern mit Suchfeld-Nummer neu
	 * schreiben, wie der InventarService sie liest; nur wenn der Server seinen ServiceProvider
	 * hinterlegt hat.
	 */
	private static void suchfelder(AppAnfrage a, DtaInv inv) throws Exception {
		// Without a ServiceProvider or InventarService, suchfelder is left as it is.
		InventarService s = a.app.serviceProvider == null ? null : a.app.serviceProvider.getInventarService();
		if (s == null)
			return;
		DtaSuchFelder sf = new DtaSuchFelder();
		sf.mandant.copyFrom(inv.pKey.manHH.mandant);
		sf.nummer.copyFrom(inv.pKey.nummer);
		// Each item has one suchfelder row, replaced by delete and insert.
		a.sql.executeUpdate("delete from suchfelder where mandant=? and nummer=?", new Object[] { sf.mandant, sf.nummer });
		for (Freifeld f : s.getFreifelder(a.getUser(), PojoConverter.convertToPojo(inv, new Inventar()), Boolean.FALSE, Boolean.FALSE)) {
			// Search-field numbers start at 1: number 3 goes to suchfeld[2]. A null or
			// non-positive number leaves the field out. The stored value is the free field's
			// compare value.
			Integer nr = f.getFreifeldDef().getSuchfeldnr();
			if (nr != null && nr > 0)
				sf.data.suchfeld[nr - 1].fromExternalString(f.getCompareValue());
		}
		// The row is inserted even when no free field has a number, and then its search fields
		// stay unset.
		a.sql.executeUpdate("insert into suchfelder " + sf.getInsertString(), new Object[] { sf });
	}

	/**
	 * Ein Historiensatz; bei einer Änderung mit je einem Detailsatz für jede geänderte Spalte (ohne
	 * Fotokennzeichen) und je geändertem freien Feld ("#NAME"). Eine Änderung ohne Detailsatz (auch
	 * nur das Fotokennzeichen: das Foto schreibt seinen eigenen Satz) schreibt nichts.
	 */
	static void historie(AppAnfrage a, DtaInvPKey key, DtaInvData alt, DtaInvData neu, String text1) throws Exception {
		// The history key is the item key plus the current timestamp.
		DtaHis his = new DtaHis();
		his.pKey.invPKey.copyFrom(key);
		his.pKey.zeitstempel.fromExternalString(Methods.getCurrentDateTime());
		his.data.userid.fromExternalString(a.user);
		his.data.text1.fromExternalString(text1);
		List<DtaHisDetail> details = new ArrayList<>();
		// alt null marks a creation or photo event, which always writes one history row without
		// details.
		if (alt != null) {
			// Both lists come from DtaInvData groups and are compared by index, so spalten must
			// list the columns in the same order for both.
			List<B2DataElementItem> vorher = AppStammdaten.spalten(alt), nachher = AppStammdaten.spalten(neu);
			for (int i = 0; i < vorher.size(); i++) {
				String spalte = vorher.get(i).getDbFieldName().toUpperCase();
				String v = vorher.get(i).toString().trim(), n = nachher.get(i).toString().trim();
				// The compressed free-field column is split into one detail per changed field
				// instead of one detail for the whole column.
				if (spalte.equals("FREEITEMSDATA"))
					freifeldDetails(his, details, v, n);
				else if (!v.equals(n) && !spalte.equals("WITHFOTO"))
					detail(his, details, spalte, v, n);
			}
			// An update that changed nothing except WITHFOTO writes no history at all.
			if (details.isEmpty())
				return;
		}
		// text2 is "+" when detail rows follow and blank otherwise. The list kind "Änderung" in
		// zeitraum selects exactly the history rows with a non-blank text2.
		his.data.text2.fromExternalString(details.isEmpty() ? "" : "+");
		a.sql.executeUpdate("insert into historie " + his.getInsertString(), new Object[] { his });
		for (DtaHisDetail d : details)
			a.sql.executeUpdate("insert into hisdetail " + d.getInsertString(), new Object[] { d });
	}

	/**
	 * lfdnr is the detail's position, 0 for the first. The field name is cut to 15 characters, and
	 * the old and new values to 50.
	 */
	private static void detail(DtaHis his, List<DtaHisDetail> details, String feldname, String alt, String neu) {
		DtaHisDetail d = new DtaHisDetail();
		d.pKey.hisPKey.copyFrom(his.pKey);
		d.pKey.lfdnr.setContent(details.size());
		d.data.feldname.fromExternalString(Methods.truncate(feldname, 15));
		d.data.oldvalue.fromExternalString(Methods.truncate(alt, 50));
		d.data.newvalue.fromExternalString(Methods.truncate(neu, 50));
		details.add(d);
	}

	/**
	 * Die freien Felder stehen komprimiert als &lt;NAME&gt;Wert&lt;/NAME&gt; in freeitemsdata; je
	 * geändertem Feld ein Detailsatz "#NAME", wie ihn die Leser der Historie erwarten.
	 */
	private static void freifeldDetails(DtaHis his, List<DtaHisDetail> details, String alt, String neu) {
		// The TreeMap keeps names sorted, so the details come out in name order.
		Map<String, String[]> felder = new TreeMap<>();
		// Index 0 holds the old text and index 1 the new one, both decompressed.
		String[] xml = { B2Utils.decompress(alt), B2Utils.decompress(neu) };
		for (int j = 0; j < 2; j++) {
			// The backreference \1 matches only a closing tag with the same name. DOTALL lets
			// values span lines, and the reluctant .*? stops at the first matching close tag.
			Matcher m = Pattern.compile("<([^/>]+)>(.*?)</\\1>", Pattern.DOTALL).matcher(xml[j]);
			while (m.find())
				felder.computeIfAbsent(m.group(1), k -> new String[] { "", "" })[j] = m.group(2);
		}
		felder.forEach((name, w) -> {
			if (!w[0].equals(w[1]))
				detail(his, details, "#" + name, w[0], w[1]);
		});
	}

	/**
	 * Ein Inventargut mit allem, was an seinem Schlüssel hängt.
	 */
	private static void loeschen(AppAnfrage a, DtaInvPKey key) throws Exception {
		// Tables keyed by mandant and number alone take those two parameters. The other tables use
		// the full item key's where string.
		Object[] mandantNummer = { key.manHH.mandant, key.nummer };
		for (String t : new String[] { "inventarfremd", "suchfelder", "stapel" })
			a.sql.executeUpdate("delete from " + t + " where mandant=? and nummer=?", mandantNummer);
		// The dependent rows go first and the inventar row last.
		for (String t : new String[] { "bewcolvalue", "bewegungen", "hisdetail", "historie", "inventarfoto", "inventar" })
			a.sql.executeUpdate("delete from " + t + " where " + key.getWhereString(), new Object[] { key });
		// Deleting also invalidates the number cache or template cache.
		a.app.cacheGeaendert(a.getMandantKz(), Methods.isInTemplateRange(key.nummer.getContent()) ? "MusterCache" : Application.INVNUM_CACHENAME);
	}

	/**
	 * IQRY/CNT: Suche des Clients (Join- und Where-Klausel mit Alias i, Listenart, Datum, Status),
	 * Buchungskreis "0000" = alle; IQRA: die Inventargüter einer Inventur.
	 */
	static B2DataGroupItem invQry(AppAnfrage a) throws Exception {
		// IQRA builds its condition from the request key with AppStammdaten.bedingung under the
		// IQRY rules and pages the view.
		List<Object> params = new ArrayList<>();
		if (a.ope.equals("IQRA"))
			return AppStammdaten.seite(a, MessageFactory.qryInvResp, "i", "inventar_view i",
					AppStammdaten.bedingung(a.schluessel, "IQRY", "i", params), " order by i.nummer", params, null);
		DtaInvSKey01 s = (DtaInvSKey01) a.schluessel;
		StringBuilder where = new StringBuilder("i.mandant=?");
		params.add(s.manHH.mandant);
		// Haushalt "0000" means all booking circles, so no haushalt filter is added.
		if (!s.manHH.haushalt.toString().trim().equals("0000")) {
			where.append(" and i.haushalt=?");
			params.add(s.manHH.haushalt);
		}
		where.append(" ").append(s.whereKlausel.toString().trim());
		// A status beginning with "keine" selects items with no disposal flag (blank, empty or
		// null). A status such as "A ...", "U ..." or "L ..." filters on its first letter.
		String status = s.status.toString().trim();
		if (status.startsWith("keine"))
			where.append(" and (i.kzabgang=' ' or i.kzabgang='' or i.kzabgang is null)");
		else if (status.matches("[AUL] .*")) {
			where.append(" and i.kzabgang=?");
			params.add(status.substring(0, 1));
		}
		zeitraum(s, where, params);
		String from = "inventar_view i " + s.joinKlausel.toString().trim();
		// CNT answers with the row count for the same from and where clauses instead of a page.
		if (a.ope.equals("CNT"))
			return AppStammdaten.anzahlAntwort(AppStammdaten.anzahl(a.sql, "select count(*) from " + from + " where " + where, params.toArray()));
		return AppStammdaten.seite(a, MessageFactory.qryInvResp, "i", from, where.toString(), " order by i.nummer", params, null);
	}

	/**
	 * Zeitraum der Listenart: "=" ein Tag, "von" ab, "bis" bis zum Datum, mit Bis-Kennzeichen von/bis.
	 */
	private static void zeitraum(DtaInvSKey01 s, StringBuilder where, List<Object> params) {
		// Works out a lower bound ab and an upper bound hoechstens. With kennzDatumBis "bis" and
		// both dates given, the range runs from von to bis; otherwise kennzDatumVon decides using
		// datumVon alone. Example: "=" with date D sets both bounds to D, and "bis" with D sets
		// only the upper bound.
		String von = s.datumVon.getContent().trim(), bis = s.datumBis.getContent().trim();
		String ab = null, hoechstens = null;
		if (s.kennzDatumBis.toString().trim().equals("bis") && !von.isEmpty() && !bis.isEmpty()) {
			ab = von;
			hoechstens = bis;
		} else if (!von.isEmpty()) {
			switch (s.kennzDatumVon.toString().trim()) {
			case "=" -> ab = hoechstens = von;
			case "von" -> ab = von;
			case "bis" -> hoechstens = von;
			default -> {
			}
			}
		}
		// Without any bound no date filter is added.
		if (ab == null && hoechstens == null)
			return;
		String art = s.listArt.toString().trim();
		// Bestand selects items received by the upper bound and not yet disposed at the lower
		// bound. A blank receipt date never matches, and a blank or null disposal date counts as
		// still present.
		if (art.equals("Bestand")) {
			if (hoechstens != null) {
				where.append(" and i.datumzugang<>' ' and i.datumzugang<=?");
				params.add(hoechstens);
			}
			if (ab != null) {
				where.append(" and (i.datumabgang=' ' or i.datumabgang is null or i.datumabgang>?)");
				params.add(ab);
			}
			return;
		}
		// The other list kinds filter a single date column. An unknown kind adds no filter.
		String spalte = switch (art) {
		case "Zugang" -> "i.datumzugang";
		case "Abgang" -> "i.datumabgang";
		case "Erfasst" -> "i.datumerfassung";
		case "Letzte Inventur" -> "i.datumletzteinvent";
		case "Letzte Statusänderung" -> "i.datumstatusaenderung";
		case "Änderung" -> "h.zeitstempel";
		default -> null;
		};
		if (spalte == null)
			return;
		// "Änderung" checks history through an exists subquery over history rows that have details
		// (text2 not blank).
		boolean aenderung = art.equals("Änderung");
		where.append(aenderung ? " and exists (select 1 from historie h where h.mandant=i.mandant and h.haushalt=i.haushalt"
				+ " and h.nummer=i.nummer and h.text2<>' '" : "");
		if (ab != null) {
			where.append(" and ").append(spalte).append(">=?");
			// History timestamps are longer than a date, so the lower bound is padded with
			// "0000000000" and the upper one with "9999999999" to cover the whole day.
			params.add(ab + (aenderung ? "0000000000" : ""));
		}
		if (hoechstens != null) {
			where.append(" and ").append(spalte).append("<>' ' and ").append(spalte).append("<=?");
			params.add(hoechstens + (aenderung ? "9999999999" : ""));
		}
		where.append(aenderung ? ")" : "");
	}

	/**
	 * Muster (Nummern im Vorlagenbereich) zu Haupt- und Untertyp.
	 */
	static B2DataGroupItem musQry(AppAnfrage a) throws Exception {
		List<Object> params = new ArrayList<>();
		// Adds the template number range. Its two bounds are appended as the last parameters,
		// matching the two placeholders.
		String where = AppStammdaten.bedingung(a.schluessel, "IQRE", "i", params) + " and i.nummer>=? and i.nummer<=?";
		params.addAll(Arrays.asList((Object[]) Methods.getTemplateRange()));
		return AppStammdaten.seite(a, MessageFactory.qryInvResp, "i", "inventar_view i", where, " order by i.nummer", params, null);
	}

	/**
	 * Historie eines Inventarguts, neueste zuerst; die Marke ist der letzte gelieferte Zeitstempel.
	 */
	static B2DataGroupItem hisQry(AppAnfrage a) throws Exception {
		DtaHisSKey01 s = (DtaHisSKey01) a.schluessel;
		// A client where clause is rejected here with RC 99.
		if (!s.whereKlausel.toString().trim().isEmpty())
			throw fehler(AppAnfrage.RC_FEHLER, "Eine SQL-Bedingung wird für " + a.tran + " nicht unterstützt.");
		List<Object> params = new ArrayList<>(List.of(s.invPkey));
		// The token is the timestamp of the last row sent, so the next page continues with older
		// rows.
		String where = s.invPkey.getWhereString() + (a.token.isEmpty() ? "" : " and zeitstempel<?");
		if (!a.token.isEmpty())
			params.add(a.token);
		// The lambda gives seite each row's token, and the last row's value becomes the next
		// page's token.
		return AppStammdaten.seite(a, MessageFactory.qryHisResp, null, "historie", where, " order by zeitstempel desc", params,
				z -> ((DtaHis) z).pKey.zeitstempel.toString().trim());
	}

	/**
	 * Details eines Historiensatzes, von der Marke (laufende Nummer) abwärts.
	 */
	static B2DataGroupItem hidQry(AppAnfrage a) throws Exception {
		// The token is the lfdnr of the last detail sent, parsed with Integer.valueOf. A
		// non-numeric token throws NumberFormatException.
		List<Object> params = new ArrayList<>(List.of(a.schluessel));
		String where = a.schluessel.getWhereString() + (a.token.isEmpty() ? "" : " and lfdnr<?");
		if (!a.token.isEmpty())
			params.add(Integer.valueOf(a.token));
		return AppStammdaten.seite(a, MessageFactory.qryHisDetailResp, null, "hisdetail", where, " order by lfdnr desc", params,
				z -> "" + ((DtaHisDetail) z).pKey.lfdnr.getContent());
	}

	/**
	 * Bewegungen einer Rubrik unterhalb der laufenden Nummer im Element "_bewegungen"; jede Zeile
	 * trägt die Freifelder der Anfrage mit den Werten aus bewcolvalue und "_DTA_BEWEGUNGEN_".
	 */
	static B2DataGroupItem bewQry(AppAnfrage a) throws Exception {
		// The key's "_bewegungen" element carries the item key, the rubrik and the lfdnr to read
		// below. To get the newest movements, that lfdnr must lie above the highest one stored.
		DtaBewegungen letzte = new DtaBewegungen();
		letzte.copyFrom(a.schluessel.getItemByFieldName("_bewegungen"));
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryBewResp);
		ResultSet rs = a.sql.executeQuery("select " + letzte.pKey.getSelectString() + " from bewegungen where "
				+ letzte.pKey.invPKey.getWhereString() + " and rubrik=? and lfdnr<? order by lfdnr desc",
				new Object[] { letzte.pKey.invPKey, letzte.pKey.rubrik, letzte.pKey.lfdnr });
		List<DtaBewegungen> bewegungen = new ArrayList<>();
		try {
			// Reads no more movements than the response has lines. This result set is closed
			// before the per-row value queries run.
			while (bewegungen.size() < resp.zeile.length && rs.next()) {
				DtaBewegungen b = new DtaBewegungen();
				b.pKey.setContent(rs);
				bewegungen.add(b);
			}
		} finally {
			a.sql.close(rs);
		}
		for (DtaBewegungen b : bewegungen) {
			// count points to the next free response line.
			B3AbstractDataGroupItem zeile = resp.getZeile(resp.count.getContent());
			// Each line gets clones of the request's element fields, so every row has the same
			// free fields. Values from bewcolvalue then overwrite the fields with matching names,
			// and names without a field are ignored.
			for (B2DataItem feld : a.schluessel.getFields())
				if (feld instanceof B2DataElementItem)
					zeile.registerItem(feld.getFieldName(), (B2DataItem) feld.clone());
			rs = a.sql.executeQuery("select name, value from bewcolvalue where " + b.pKey.getWhereString(), new Object[] { b.pKey });
			try {
				while (rs.next()) {
					B2DataItem feld = zeile.getItemByFieldName(rs.getString(1).trim());
					if (feld instanceof B2DataElementItem)
						((B2DataElementItem) feld).fromCompareString(rs.getString(2));
				}
			} finally {
				a.sql.close(rs);
			}
			// The movement key is attached to the line under "_DTA_BEWEGUNGEN_".
			zeile.registerItem("_DTA_BEWEGUNGEN_", b);
			resp.count.setContent(resp.count.getContent() + 1);
		}
		return resp;
	}

	/**
	 * IWRT neue Bewegung (nächste laufende Nummer), IUPD Werte ersetzen, IDEL löschen.
	 */
	static B2DataGroupItem bewPut(AppAnfrage a) throws Exception {
		DtaBewegungen b = new DtaBewegungen();
		b.copyFrom(a.schluessel);
		if (a.ope.equals("IWRT")) {
			// IWRT takes the next lfdnr above the highest one for this item and rubrik. Example:
			// stored 1, 2 and 5 give 6.
			b.pKey.lfdnr.setContent(AppStammdaten.anzahl(a.sql, "select max(lfdnr) from bewegungen where "
					+ b.pKey.invPKey.getWhereString() + " and rubrik=?", b.pKey.invPKey, b.pKey.rubrik) + 1);
			a.sql.executeUpdate("insert into bewegungen " + b.pKey.getInsertString(), new Object[] { b.pKey });
		} else if (!a.ope.equals("IUPD") && !a.ope.equals("IDEL"))
			throw fehler(AppAnfrage.RC_FEHLER, "Operation " + a.ope + " wird für BEWPUT nicht unterstützt.");
		// The values are always deleted first, so IUPD replaces the whole set rather than merging
		// into it.
		a.sql.executeUpdate("delete from bewcolvalue where " + b.pKey.getWhereString(), new Object[] { b.pKey });
		if (a.ope.equals("IDEL"))
			a.sql.executeUpdate("delete from bewegungen where " + b.pKey.getWhereString(), new Object[] { b.pKey });
		else
			for (B2DataItem feld : a.daten.get(0).getFields())
				if (feld instanceof B2DataElementItem e && !e.isContentEmpty())
					a.sql.executeUpdate("insert into bewcolvalue (" + b.pKey.getSelectString() + ", name, value) values("
							+ b.pKey.getSQLParams() + ", ?, ?)", new Object[] { b.pKey, e.getFieldName(), e.toCompareString().trim() });
		return MessageFactory.newPutResp(MessageFactory.putBewResp);
	}

	/**
	 * Returns the photo bytes of the first matching row, or null when there is none.
	 */
	private static byte[] fotoLesen(AppAnfrage a, String tabelle, B3AbstractDataGroupItem key) throws Exception {
		ResultSet rs = a.sql.executeQuery("select daten from " + tabelle + " where " + key.getWhereString(), new Object[] { key });
		try {
			return rs.next() ? rs.getBytes(1) : null;
		} finally {
			a.sql.close(rs);
		}
	}

	/**
	 * Ein Teil des Fotos ab der Position "pos"; ein leerer Teil beendet das Lesen, RC 1 = kein Foto.
	 */
	static B2DataGroupItem fotoGet(AppAnfrage a, String tabelle) throws Exception {
		byte[] foto = fotoLesen(a, tabelle, (B3AbstractDataGroupItem) a.schluessel.getItemByFieldName("pKey"));
		if (foto == null)
			throw fehler(AppAnfrage.RC_NICHT_VORHANDEN, "Kein Foto vorhanden.");
		// pos is the byte offset of the requested part, and empty means the start. It is clamped
		// to the photo length, so a pos at the end yields an empty part. Example: for 70000 bytes,
		// pos 0 and 32767 each give 32767 bytes, pos 65534 gives 4466, and pos 70000 gives 0.
		String pos = a.schluessel.getItemByFieldName("pos").toString().trim();
		int von = Math.min(foto.length, pos.isEmpty() ? 0 : Integer.parseInt(pos));
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getFotoResp);
		DtaInvFotoGetResp teil = (DtaInvFotoGetResp) resp.data;
		// The file name from the request is echoed in the response.
		teil.fileName.copyFrom(a.schluessel.getItemByFieldName("fileName"));
		teil.data.daten.setByteContent(Arrays.copyOfRange(foto, von, Math.min(foto.length, von + FOTO_TEIL)));
		return resp;
	}

	/**
	 * IPUT: Teile in einer Datei des Servers sammeln (ihr Name geht mit der Antwort zurück); mit dem
	 * letzten, kürzeren Teil wird das Foto gespeichert. IDEL: Foto löschen.
	 */
	static B2DataGroupItem fotoPut(AppAnfrage a, String tabelle) throws Exception {
		B3AbstractDataGroupItem key = a.schluessel;
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFotoResp);
		// inventarfototmp is the inventory-count variant: it sets the flag in zaehlliste and
		// inventartmp and writes no history.
		boolean inventur = tabelle.equals("inventarfototmp");
		// Whether a photo existed before decides the history text and, on delete, whether history
		// is written at all.
		boolean vorhanden = fotoLesen(a, tabelle, key) != null;
		if (a.ope.equals("IDEL")) {
			a.sql.executeUpdate("delete from " + tabelle + " where " + key.getWhereString(), new Object[] { key });
			mitFoto(a, key, inventur, " ");
			if (vorhanden && !inventur)
				historie(a, invKey(key), null, null, "Foto wurde gelöscht.");
			return resp;
		}
		if (!a.ope.equals("IPUT"))
			throw fehler(AppAnfrage.RC_FEHLER, "Operation " + a.ope + " wird für " + a.tran + " nicht unterstützt.");
		// The first part comes without a file name and creates a new temp file. Later parts must
		// name a file "kaifoto*.tmp", and only its last path segment is used, inside the temp
		// directory.
		String name = a.daten.get(0).getItemByFieldName("fileName").toString().trim();
		String kurz = new File(name).getName();
		if (!name.isEmpty() && !(kurz.startsWith("kaifoto") && kurz.endsWith(".tmp")))
			throw fehler(AppAnfrage.RC_FEHLER, "Ungültiger Dateiname " + kurz + ".");
		File datei = name.isEmpty() ? File.createTempFile("kaifoto", ".tmp")
				: new File(System.getProperty("java.io.tmpdir"), kurz);
		byte[] teil = ((B2DataElementByteBufferItem) a.daten.get(0).deepSearchItemByName("daten")).getByteContent();
		// Each part is appended, so the parts must arrive in order.
		Files.write(datei.toPath(), teil, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		((DtaInvFotoPutResp) resp.data).fileName.fromExternalString(datei.getPath());
		// A full-size part means more will follow; the client gets the file path back to send with
		// the next part. Example: 70000 bytes go as 32767, 32767 and 4466, and the third part
		// triggers the save. A size that is an exact multiple of 32767 needs a final empty part.
		if (teil.length >= FOTO_TEIL)
			return resp;
		// The collected file is read and deleted, and then the photo row is replaced by delete and
		// insert.
		byte[] foto = Files.readAllBytes(datei.toPath());
		Files.delete(datei.toPath());
		a.sql.executeUpdate("delete from " + tabelle + " where " + key.getWhereString(), new Object[] { key });
		a.sql.executeUpdate("insert into " + tabelle + " (" + key.getSelectString() + ", daten) values(" + key.getSQLParams() + ", ?)",
				new Object[] { key, foto });
		// Marks the owning rows as having a photo.
		mitFoto(a, key, inventur, "X");
		if (!inventur)
			historie(a, invKey(key), null, null, vorhanden ? "Foto wurde geändert." : "Foto wurde eingefügt.");
		return resp;
	}

	/**
	 * Sets withfoto to "X" for a photo and to blank for none, in inventar or, for the count
	 * variant, in zaehlliste and inventartmp. The rows are matched by the photo key's where
	 * string.
	 */
	private static void mitFoto(AppAnfrage a, B3AbstractDataGroupItem key, boolean inventur, String x) throws Exception {
		for (String t : inventur ? new String[] { "zaehlliste", "inventartmp" } : new String[] { "inventar" })
			a.sql.executeUpdate("update " + t + " set withfoto=? where " + key.getWhereString(), new Object[] { x, key });
	}

	/**
	 * IQRA: Fotos der Inventargüter einer Inventur; IQRM: Fotos der Muster.
	 */
	static B2DataGroupItem fotoQry(AppAnfrage a) throws Exception {
		List<Object> params = new ArrayList<>();
		// IQRM selects template photos by the number range on the photo table alone. Otherwise the
		// photos are joined to inventar, so the condition can use inventory columns through alias
		// i.
		if (a.ope.equals("IQRM")) {
			String where = AppStammdaten.bedingung(a.schluessel, "IQRY", "f", params) + " and f.nummer>=? and f.nummer<=?";
			params.addAll(Arrays.asList((Object[]) Methods.getTemplateRange()));
			return AppStammdaten.seite(a, MessageFactory.qryFotoResp, "f", "inventarfoto f", where, " order by f.nummer", params, null);
		}
		return AppStammdaten.seite(a, MessageFactory.qryFotoResp, "f",
				"inventarfoto f inner join inventar i on i.mandant=f.mandant and i.haushalt=f.haushalt and i.nummer=f.nummer",
				AppStammdaten.bedingung(a.schluessel, "IQRY", "i", params), " order by f.nummer", params, null);
	}

	/**
	 * Kontrollzahl eines Inventur-Gangs (Methods.getKontrollZahl).
	 */
	static B2DataGroupItem gangKontrollzahl(AppAnfrage a) throws Exception {
		// The request key is copied into a gang key. Methods.getKontrollZahl computes the number,
		// which is returned as text.
		DtaGang gang = new DtaGang();
		gang.pKey.copyFrom(a.schluessel);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);
		((DtaGangChkSum) resp.data).checkSum.fromExternalString(Methods.getKontrollZahl(a.sql, gang));
		return resp;
	}

	/**
	 * Vor dem Hochladen eines Gangs: Zähldaten zurücksetzen, neu gefundene Inventare und die
	 * temporären Inventare und Fotos des Gangs löschen.
	 */
	static B2DataGroupItem gangZaehldatenLoeschen(AppAnfrage a) throws Exception {
		Object[] gang = { a.schluessel };
		String where = " where " + a.schluessel.getWhereString();
		// Removes the rows the count added as new (neu='X'), then blanks the counting fields of
		// the remaining rows and clears the gang's temporary inventories and photos.
		a.sql.executeUpdate("delete from zaehlliste" + where + " and neu='X'", gang);
		a.sql.executeUpdate("update zaehlliste set istgebaeude=' ', istetage=' ', istraum=' ', istmenge=0, userid=' ', zeitstempel=' ',"
				+ " bemerkung1=' ', bemerkung2=' ', withfoto=' '" + where, gang);
		a.sql.executeUpdate("delete from inventartmp" + where, gang);
		a.sql.executeUpdate("delete from inventarfototmp" + where, gang);
		return MessageFactory.newPutResp(MessageFactory.putGangResp);
	}

	/**
	 * Copies a photo key into an inventory key, the key type that historie takes.
	 */
	private static DtaInvPKey invKey(B3AbstractDataGroupItem key) {
		DtaInvPKey k = new DtaInvPKey();
		k.copyFrom(key);
		return k;
	}
}
