package de.ixnovo.dav2;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jdom2.Element;

/**
 * Stand-in (stubs/) für die Anlagenbuchhaltung mit der Anwendungs-ID "dav2" (Const.anlBuNames), die
 * diese Rechner nicht haben. Sie hält ihren Anlagenstamm und die übrigen Spiegeltabellen im Speicher
 * und beantwortet die Transaktionen, die Kai sendet: ANLQRY IQRY/ICNT, ANLGET IANZ, ANLPUT
 * IWRT/IUPD/IDEL, ANLDLG STAT, ANLBOX &lt;Werteliste&gt;, ANLIMP IMP/DEL/ADEL. Ihre Felder beschreibt
 * /anlbu/dav2/dialog.xml; dbfieldname nennt Tabelle.Spalte. Kai erreicht sie im Prozess (Verbindung
 * "Client"/"Local" über den IpLen10Service) oder über TCP, wenn main() sie als IpLen10-Host auf
 * 127.0.0.1 startet (Port aus -Danlbu.port).
 */
public class Application extends AbstractApplication {

	private static final String APPLID = "dav2";
	/** Tabelle des Anlagenstamms */
	private static final String STAMM = "InventarStamm";
	/** Sätze je Seite einer Anlagensuche (so viele Zeilen liest Kai je Antwort) */
	private static final int SEITE = 40;
	/** Einträge je Seite einer Werteliste */
	private static final int SEITE_WERTE = 1000;
	private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	/** Reihenfolge der Anlagennummern (Ziffern ohne führende Nullen: erst nach Länge) */
	private static final Comparator<String> NUMMERN = Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder());

	/** Spiegeltabellen: Tabellenname -> Sätze (Spalte -> Wert) */
	private final Map<String, List<Map<String, String>>> tabellen = new TreeMap<>();

	// Fähigkeiten, die Kai (AnlbuMetaData) abfragt; eine fehlende Methode gilt als "nicht vorhanden".
	public static boolean canDialogNeuanlage() { return true; }
	public static boolean canAnlagenAbgleich() { return true; }
	public static boolean canVerschrottung() { return true; }
	public static boolean canDialogVerbinden() { return true; }
	public static boolean canDirektUeberleitung() { return true; }
	public static boolean canDateiUeberleitung() { return true; }
	public static boolean canGDPdUImport() { return true; }
	public static boolean supportsNummernKreis() { return true; }
	public static boolean canStatistik() { return true; }
	public static boolean canReimport() { return true; }

	/**
	 * Status einer Anlage für den Abgleich: "abgegangen", wenn ihr Abgangsdatum gefüllt ist, sonst "".
	 */
	public static String getAbgangText(Map<String, Object> anlage) {
		Object datum = anlage.get(feld("Dialog", "Abgangsdatum"));
		return datum == null || datum.toString().isBlank() ? "" : "abgegangen";
	}

	/**
	 * Kopfzeile der Überleitungsdatei: die Spalten der Export-Felder.
	 */
	public static String getExportHeaderString() {
		return String.join(";", spalten("Export").values());
	}

	/**
	 * Eine Zeile der Überleitungsdatei (Satzart 1 = Neuanlage) mit den Werten der Export-Felder; die
	 * Spalte Koppelnummer nimmt den Wert des Feldes, das Kai als Kopplungsnummer führt.
	 */
	public static String[] getExportString(int satzart, Map<String, AnlTabField> satz, String koppelFeld) {
		if (satzart != 1)
			throw new IllegalArgumentException("Satzart " + satzart + " wird nicht unterstützt.");
		List<String> werte = new ArrayList<>();
		spalten("Export").forEach((name, spalte) -> {
			AnlTabField f = satz.get(spalte.equals("Koppelnummer") && koppelFeld != null ? koppelFeld : name);
			String w = f == null ? "" : f.getStringValue();
			werte.add(w.contains(";") || w.contains("\"") ? "\"" + w.replace("\"", "\"\"") + "\"" : w);
		});
		return new String[] { String.join(";", werte) };
	}

	@Override
	public void init(Properties parameter) {
	}

	@Override
	public void reset() {
	}

	@Override
	public synchronized B2ByteBuffer converse(B2ByteBuffer anfrage) {
		MsgPrefix3 prefix = new MsgPrefix3();
		prefix.liesDich(anfrage);
		String tran = prefix.tranZustand.toString().trim();
		String ope = prefix.opeCode.toString().trim();
		B2DataGroupItem antwort;
		try {
			antwort = switch (tran) {
				case "ANLQRY" -> suchen(ope, anfrage);
				case "ANLGET" -> lesen(ope, anfrage);
				case "ANLPUT" -> schreiben(ope, anfrage);
				case "ANLDLG" -> statistik(ope, anfrage);
				case "ANLBOX" -> werteliste(ope, anfrage);
				case "ANLIMP" -> spiegeln(ope, anfrage);
				default -> throw new Fehler(99, "Transaktion " + tran + " wird nicht unterstützt.");
			};
			prefix.returnCode.setContent("0");
			prefix.fehlermeldung.setContent("");
		} catch (Fehler f) {
			antwort = null;
			prefix.returnCode.setContent(String.valueOf(f.rc));
			prefix.fehlermeldung.setContent(f.getMessage());
		}
		B2ByteBuffer out = new B2ByteBuffer();
		prefix.schreibDich(out);
		if (antwort != null)
			antwort.schreibDich(out);
		return out;
	}

	/** ANLQRY: IQRY eine Seite passender Anlagen (Schlüssel und Anzeigefelder), ICNT ihre Anzahl */
	private B2DataGroupItem suchen(String ope, B2ByteBuffer anfrage) {
		B3MessageQryRequest req = new B3MessageQryRequest(DtaReqContainer.class);
		req.liesDich(anfrage);
		List<Map<String, String>> saetze = finden(req.sKey);
		if (ope.equals("ICNT")) {
			B3MessageQryResponse resp = new B3MessageQryResponse(DtaCountData.class, 1);
			((DtaCountData) resp.getZeile(0)).count.setContent(saetze.size());
			resp.count.setContent(1);
			return resp;
		}
		pruefen(ope, "IQRY");
		String schluessel = spalte(schluesselFeld());
		String token = req.token.toString().trim();
		if (!token.isEmpty())
			saetze.removeIf(s -> NUMMERN.compare(s.get(schluessel), token) <= 0);
		int n = Math.min(SEITE, saetze.size());
		B3MessageQryResponse resp = new B3MessageQryResponse(B3DataGroupItem.class, n);
		for (int i = 0; i < n; i++) {
			B3DataGroupItem zeile = resp.getZeile(i);
			XML.registerItemsFromResource(APPLID, "Dialog", zeile, true, false, false, true);
			fuellen(zeile, saetze.get(i));
		}
		resp.count.setContent(n);
		if (n > 0)
			resp.token.setContent(saetze.get(n - 1).get(schluessel));
		return resp;
	}

	/** ANLGET IANZ: die Datenfelder einer Anlage */
	private B2DataGroupItem lesen(String ope, B2ByteBuffer anfrage) {
		pruefen(ope, "IANZ");
		B3MessageGetRequest req = new B3MessageGetRequest(DtaReqContainer.class);
		req.liesDich(anfrage);
		Map<String, String> satz = satz(req.pKey);
		B3MessageGetResponse resp = new B3MessageGetResponse(B3DataGroupItem.class);
		XML.registerItemsFromResource(APPLID, "Dialog", resp.data, false, false, true);
		fuellen(resp.data, satz);
		return resp;
	}

	/**
	 * ANLPUT: IWRT legt eine Anlage an (ohne Nummer mit der nächsten freien), IUPD ändert die
	 * übergebenen Felder, IDEL bucht den Abgang (Abgangsdatum heute, falls leer). Antwort: die Anlage.
	 */
	private B2DataGroupItem schreiben(String ope, B2ByteBuffer anfrage) {
		B3MessagePutRequest req = new B3MessagePutRequest(DtaReqContainer.class, B3DataGroupItem.class);
		req.liesDich(anfrage);
		B3DataGroupItem daten = req.getDataZeile(0);
		Map<String, String> satz;
		switch (ope) {
			case "IWRT" -> {
				String nummer = wert(req.getPKeyZeile(0), schluesselFeld());
				if (leer(schluesselFeld(), nummer))
					nummer = normal(schluesselFeld(), String.valueOf(stamm().stream()
							.mapToLong(s -> Long.parseLong(s.get(spalte(schluesselFeld())))).max().orElse(0) + 1));
				else if (gefunden(nummer) != null)
					throw new Fehler(1, "Anlage " + nummer + " ist bereits vorhanden.");
				satz = new TreeMap<>();
				satz.put(spalte(schluesselFeld()), nummer);
				uebernehmen(daten, satz, false);
				stamm().add(satz);
			}
			case "IUPD" -> uebernehmen(daten, satz = satz(req.getPKeyZeile(0)), false);
			case "IDEL" -> {
				uebernehmen(daten, satz = satz(req.getPKeyZeile(0)), true);
				String abgang = feld("Dialog", "Abgangsdatum");
				if (satz.getOrDefault("Abgangsdatum", "").isEmpty())
					satz.put("Abgangsdatum", normal(abgang, LocalDate.now().format(DATUM)));
			}
			default -> throw new Fehler(99, "Operation ANLPUT " + ope + " wird nicht unterstützt.");
		}
		B3MessagePutResponse resp = new B3MessagePutResponse(B3DataGroupItem.class);
		XML.registerItemsFromResource(APPLID, "Dialog", resp.data, true, false, true);
		fuellen(resp.data, satz);
		return resp;
	}

	/**
	 * ANLDLG STAT: Anzahl der Anlagen (ohne Schlüssel alle, sonst die eine), davon abgegangen, und die
	 * Summen der Zahlenfelder.
	 */
	private B2DataGroupItem statistik(String ope, B2ByteBuffer anfrage) {
		pruefen(ope, "STAT");
		B3MessagePutRequest req = new B3MessagePutRequest(DtaReqContainer.class, B3DataGroupItem.class);
		req.liesDich(anfrage);
		List<Map<String, String>> saetze = leer(schluesselFeld(), wert(req.getPKeyZeile(0), schluesselFeld()))
				? stamm() : List.of(satz(req.getPKeyZeile(0)));
		B3MessageGetResponse resp = new B3MessageGetResponse(B3DataGroupItem.class);
		B2DataElementIntegerItem anzahl = new B2DataElementIntegerItem(9);
		anzahl.setContent(saetze.size());
		resp.data.registerItem("ANZAHL", anzahl);
		B2DataElementIntegerItem abgaenge = new B2DataElementIntegerItem(9);
		abgaenge.setContent((int) saetze.stream().filter(s -> !s.getOrDefault("Abgangsdatum", "").isEmpty()).count());
		resp.data.registerItem("ABGAENGE", abgaenge);
		for (Element e : felder("Dialog", "//feld[@isData='X'][definition/datatyp='Zahlen']")) {
			String name = e.getAttributeValue("name");
			AnlTabField summe = new AnlTabField(e);
			long s = 0;
			for (Map<String, String> satz : saetze) {
				AnlTabField f = new AnlTabField(e);
				f.setStringValue(satz.getOrDefault(spalte(name), ""));
				s += ((B2DataElementNumericItem) f.getDataItem()).getContentUnscaled();
			}
			((B2DataElementNumericItem) summe.getDataItem()).setContentUnscaled(s);
			resp.data.registerItem(summe.getDataItem());
		}
		return resp;
	}

	/**
	 * ANLBOX &lt;Liste&gt;: die Werte des Dialogfeldes, das die Liste mit &lt;ref lookup&gt; nennt, mit der
	 * Zahl ihrer Anlagen; P1 schränkt auf Werte mit diesem Anfang ein.
	 */
	private B2DataGroupItem werteliste(String liste, B2ByteBuffer anfrage) {
		B3MessageQryRequest req = new B3MessageQryRequest(DtaComboBoxSKey.class);
		req.liesDich(anfrage);
		List<Element> ref = felder("Dialog", "//feld[ref/@lookup='" + liste + "']");
		if (ref.isEmpty())
			throw new Fehler(1, "Werteliste " + liste + " ist unbekannt.");
		String spalte = spalte(ref.get(0).getAttributeValue("name"));
		String anfang = wert(req.sKey, "P1");
		String token = req.token.toString().trim();
		TreeMap<String, Long> werte = stamm().stream()
				.map(s -> s.getOrDefault(spalte, ""))
				.filter(w -> !w.isEmpty() && w.startsWith(anfang) && w.compareTo(token) > 0)
				.collect(Collectors.groupingBy(w -> w, TreeMap::new, Collectors.counting()));
		int n = Math.min(SEITE_WERTE, werte.size());
		B3MessageQryResponse resp = new B3MessageQryResponse(DtaComboBox.class, n);
		int i = 0;
		for (Map.Entry<String, Long> w : werte.entrySet()) {
			if (i == n)
				break;
			DtaComboBox zeile = (DtaComboBox) resp.getZeile(i++);
			zeile.pKey.iD.setContent(w.getKey());
			zeile.data.bez.setContent(w.getKey() + " (" + w.getValue() + (w.getValue() == 1 ? " Anlage)" : " Anlagen)"));
			resp.token.setContent(w.getKey());
		}
		resp.count.setContent(n);
		return resp;
	}

	/**
	 * ANLIMP (Spiegel-Import): IMP übernimmt einen Satz (TABLEDATA) in die Tabelle TABLENAME, DEL
	 * löscht deren Sätze zu den übergebenen Spalten (Berater, Mandant), ADEL die Sätze aller Tabellen
	 * zu den übergebenen Dialogfeldern.
	 */
	private B2DataGroupItem spiegeln(String ope, B2ByteBuffer anfrage) {
		B3MessagePutRequest req = new B3MessagePutRequest(DtaReqContainer.class, B3DataGroupItem.class);
		req.liesDich(anfrage);
		B3DataGroupItem zeile = req.getPKeyZeile(0);
		String tabelle = wert(zeile, "TABLENAME");
		Map<String, String> bedingung = new TreeMap<>();
		for (B2DataItem item : zeile.getFields()) {
			String spalte = ope.equals("ADEL") ? spalte(item.getFieldName()) : item.getFieldName();
			if (!(item instanceof B3DataGroupItem) && spalte != null && !spalte.equalsIgnoreCase("configParams") && !spalte.equals("TABLENAME"))
				bedingung.put(spalte, item.toString().trim());
		}
		switch (ope) {
			case "IMP" -> {
				Map<String, String> satz = new TreeMap<>();
				for (B2DataItem item : ((B3DataGroupItem) zeile.getItemByFieldName("TABLEDATA")).getFields())
					satz.put(item.getFieldName(), item.toString().trim());
				if (tabelle.equals(STAMM)) {
					spalten("Dialog").forEach((name, spalte) -> satz.computeIfPresent(spalte, (k, w) -> normal(name, w)));
					stamm().removeIf(s -> s.get(spalte(schluesselFeld())).equals(satz.get(spalte(schluesselFeld()))));
				}
				tabelle(tabelle).add(satz);
			}
			case "DEL" -> tabelle(tabelle).removeIf(s -> passt(s, bedingung));
			case "ADEL" -> tabellen.values().forEach(t -> t.removeIf(s -> passt(s, bedingung)));
			default -> throw new Fehler(99, "Operation ANLIMP " + ope + " wird nicht unterstützt.");
		}
		return null;
	}

	/** ein leerer Wert schränkt nicht ein */
	private static boolean passt(Map<String, String> satz, Map<String, String> bedingung) {
		return bedingung.entrySet().stream().allMatch(b -> b.getValue().isEmpty() || b.getValue().equals(satz.get(b.getKey())));
	}

	/**
	 * Sätze des Anlagenstamms, deren Spalten zu den gefüllten Suchfeldern passen, nach Schlüssel. Ein
	 * Suchwert mit * ist ein Muster, sonst muss der Wert gleich sein (Groß-/Kleinschreibung egal); ein
	 * leeres Feld schränkt nicht ein.
	 */
	private List<Map<String, String>> finden(B3DataGroupItem kriterien) {
		Map<String, Pattern> muster = new LinkedHashMap<>();
		for (B2DataItem item : kriterien.getFields()) {
			String spalte = spalten("Dialog").get(item.getFieldName());
			String wert = item.toString().trim();
			if (spalte != null && !leer(item.getFieldName(), wert)) {
				String m = wert.contains("*") ? wert : normal(item.getFieldName(), wert);
				muster.put(spalte, Pattern.compile(Pattern.quote(m).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
			}
		}
		String schluessel = spalte(schluesselFeld());
		return stamm().stream()
				.filter(s -> muster.entrySet().stream().allMatch(m -> m.getValue().matcher(s.getOrDefault(m.getKey(), "")).matches()))
				.sorted(Comparator.comparing(s -> s.get(schluessel), NUMMERN))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/** der Satz zur Anlagennummer der Gruppe, sonst Fehler 1 */
	private Map<String, String> satz(B3DataGroupItem gruppe) {
		String nummer = wert(gruppe, schluesselFeld());
		Map<String, String> satz = gefunden(nummer);
		if (satz == null)
			throw new Fehler(1, "Anlage " + nummer + " ist nicht vorhanden.");
		return satz;
	}

	private Map<String, String> gefunden(String nummer) {
		String n = normal(schluesselFeld(), nummer);
		return stamm().stream().filter(s -> n.equals(s.get(spalte(schluesselFeld())))).findFirst().orElse(null);
	}

	/** Werte der Dialogfelder in den Satz; nurGefuellte: leere Felder lassen den Wert stehen */
	private void uebernehmen(B3DataGroupItem daten, Map<String, String> satz, boolean nurGefuellte) {
		for (B2DataItem item : daten.getFields()) {
			String spalte = spalten("Dialog").get(item.getFieldName());
			String wert = item.toString().trim();
			if (spalte != null && !spalte.equals(spalte(schluesselFeld())) && !(nurGefuellte && leer(item.getFieldName(), wert)))
				satz.put(spalte, normal(item.getFieldName(), wert));
		}
	}

	/** Werte des Satzes in die Felder der Gruppe, die eine Spalte haben */
	private static void fuellen(B3DataGroupItem gruppe, Map<String, String> satz) {
		for (B2DataItem item : gruppe.getFields()) {
			String spalte = spalten("Dialog").get(item.getFieldName());
			if (spalte != null)
				((de.ixnovo.DataItems.B2DataElementItem) item).fromExternalString(satz.getOrDefault(spalte, ""));
		}
	}

	/** der Wert so, wie ihn das Dialogfeld schreibt (z. B. Nummer mit führenden Nullen) */
	private static String normal(String feld, String wert) {
		List<Element> e = felder("Dialog", "//feld[@name='" + feld + "']");
		if (e.isEmpty())
			return wert;
		AnlTabField f = new AnlTabField(e.get(0));
		f.setStringValue(wert);
		return f.getStringValue();
	}

	/** leer oder so, wie das Feld "leer" schreibt */
	private static boolean leer(String feld, String wert) {
		return wert.isEmpty() || wert.equals(normal(feld, ""));
	}

	private static String wert(B3DataGroupItem gruppe, String feld) {
		B2DataItem item = gruppe.getItemByFieldName(feld);
		return item == null ? "" : item.toString().trim();
	}

	private static void pruefen(String ope, String erwartet) {
		if (!ope.equals(erwartet))
			throw new Fehler(99, "Operation " + ope + " wird nicht unterstützt.");
	}

	private List<Map<String, String>> stamm() {
		return tabelle(STAMM);
	}

	private List<Map<String, String>> tabelle(String name) {
		return tabellen.computeIfAbsent(name, n -> new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	private static List<Element> felder(String modus, String auswahl) {
		List<Element> l = XML.getResultList(APPLID, modus, auswahl);
		return l == null ? List.of() : l;
	}

	/** Feld -> Spalte des Anlagenstamms (aus dbfieldname "InventarStamm.Spalte") in Feldreihenfolge */
	private static Map<String, String> spalten(String modus) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element e : felder(modus, "//feld[starts-with(dbfieldname,'" + STAMM + ".')]"))
			m.put(e.getAttributeValue("name"), e.getChildText("dbfieldname").substring(STAMM.length() + 1));
		return m;
	}

	private static String spalte(String feld) {
		return spalten("Dialog").get(feld);
	}

	/** das Feld zur Spalte */
	private static String feld(String modus, String spalte) {
		return spalten(modus).entrySet().stream().filter(e -> e.getValue().equals(spalte)).map(Map.Entry::getKey).findFirst().orElse(null);
	}

	private static String schluesselFeld() {
		return felder("Dialog", "//feld[@isPKey='X']").get(0).getAttributeValue("name");
	}

	private static class Fehler extends RuntimeException {
		final int rc;

		Fehler(int rc, String meldung) {
			super(meldung);
			this.rc = rc;
		}
	}

	/**
	 * Startet die Anwendung als IpLen10-Host auf 127.0.0.1, Port aus -Danlbu.port (0: ein freier).
	 */
	public static void main(String[] args) throws IOException {
		ServerSocket server = starten(Integer.getInteger("anlbu.port", 0));
		B2Protocol.getInstance().severe(APPLID + ": IpLen10 auf 127.0.0.1:" + server.getLocalPort());
	}

	/**
	 * IpLen10-Host: je Nachricht 10 Ziffern Länge, dann [DtaApplID|MsgPrefix3|Daten] komprimiert;
	 * Antwort ebenso [MsgPrefix3|Daten]. Schließen des Sockets beendet ihn.
	 */
	public static ServerSocket starten(int port) throws IOException {
		Application anwendung = new Application();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread t = new Thread(() -> anwendung.bedienen(socket), APPLID + "-" + socket.getPort());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					if (!server.isClosed())
						B2Protocol.getInstance().printError(e);
				}
			}
		}, APPLID + "-host").start();
		return server;
	}

	private void bedienen(Socket socket) {
		try (socket; DataInputStream ein = new DataInputStream(socket.getInputStream()); OutputStream aus = socket.getOutputStream()) {
			byte[] laenge = new byte[10];
			while (true) {
				try {
					ein.readFully(laenge);
				} catch (EOFException e) {
					return;
				}
				byte[] daten = new byte[Integer.parseInt(new String(laenge, StandardCharsets.US_ASCII).trim())];
				ein.readFully(daten);
				B2ByteBuffer anfrage = new B2ByteBuffer(0);
				anfrage.add(daten);
				anfrage = B2Utils.decompress(anfrage);
				new DtaApplID().liesDich(anfrage);
				B2ByteBuffer antwort = B2Utils.compress(converse(anfrage));
				aus.write(String.format("%010d", antwort.len).getBytes(StandardCharsets.US_ASCII));
				aus.write(antwort.buf, 0, antwort.len);
				aus.flush();
			}
		} catch (IOException e) {
			B2Protocol.getInstance().printError(e);
		}
	}
}
