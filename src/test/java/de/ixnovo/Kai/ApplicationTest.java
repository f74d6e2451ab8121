package de.ixnovo.Kai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10ServiceImpl;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Der Nachrichtenweg des Servers: Anfragen wie die Aufrufer sie bauen (MessageFactory,
 * B2Connection.anfragen3) gehen über IpLen10ServiceImpl an de.ixnovo.Kai.Application, gegen eine
 * eigene MariaDB-Datenbank, die KaiSQLBean mit /db/create.sql anlegt.
 */
class ApplicationTest {

	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	private static final String DB = "kai_test_dispatch";

	private static KaiSQLBean bean;
	private static B2Connection con;

	@BeforeAll
	static void datenbank() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		bean = new KaiSQLBean(Map.of("dbClass", "ApplicationManagedDB", "dbName", SERVER + DB, "dbUser", "root", "dbPassword", "",
				"dbScriptRes", "/db/create.sql"));
		bean.get();
		IpLen10ServiceImpl service = new IpLen10ServiceImpl();
		service.setSqlBean(bean);
		con = new B2Connection(service, "TESTER", "Kai", "03.00");
	}

	@AfterAll
	static void aufraeumen() throws Exception {
		bean.invalidate();
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE " + DB);
		}
	}

	private static int put(String tran, String ope, B3MessagePutRequest proto, B3MessagePutResponse resp, B3AbstractDataGroupItem zeile) {
		B3MessagePutRequest req = MessageFactory.newPutReq(proto);
		req.getPKeyZeile(0).copyFrom(zeile.getItemByFieldName("pKey"));
		req.getDataZeile(0).copyFrom(zeile.getItemByFieldName("data"));
		return con.anfragen3(tran, ope, req, resp);
	}

	private static DtaGebaeude gebaeude(String mandant, String gebaeude) {
		DtaGebaeude g = new DtaGebaeude();
		g.pKey.manHH.setMandant(mandant);
		g.pKey.manHH.setBucKr("1000");
		g.pKey.gebaeude.fromExternalString(gebaeude);
		g.data.bezeichnung.fromExternalString("Gebäude " + gebaeude);
		return g;
	}

	private static DtaRaum raum(String mandant, String raum) {
		DtaRaum r = new DtaRaum();
		r.pKey.etageKey.gebaeudeKey.copyFrom(gebaeude(mandant, "G1").pKey);
		r.pKey.etageKey.etage.fromExternalString("E1");
		r.pKey.raum.fromExternalString(raum);
		r.data.bezeichnung.fromExternalString("Raum " + raum);
		return r;
	}

	/** Gebäude G1, Etage E1 und Raum R1 des Mandanten */
	private static DtaRaum standort(String mandant) {
		DtaEtage e = new DtaEtage();
		e.pKey.gebaeudeKey.copyFrom(gebaeude(mandant, "G1").pKey);
		e.pKey.etage.fromExternalString("E1");
		assertEquals(0, put("GEBPUT", "IWRT", MessageFactory.putGebReq, MessageFactory.newPutResp(MessageFactory.putGebResp), gebaeude(mandant, "G1")));
		assertEquals(0, put("ETAPUT", "IWRT", MessageFactory.putEtaReq, MessageFactory.newPutResp(MessageFactory.putEtaResp), e));
		DtaRaum r = raum(mandant, "R1");
		assertEquals(0, put("RAUPUT", "IWRT", MessageFactory.putRauReq, MessageFactory.newPutResp(MessageFactory.putRauResp), r));
		return r;
	}

	private static DtaInv inventar(String mandant, String nummer, String bez) {
		DtaInv inv = new DtaInv();
		inv.pKey.manHH.setMandant(mandant);
		inv.pKey.manHH.setBucKr("1000");
		inv.pKey.nummer.fromInternalString(nummer);
		inv.data.bez.fromExternalString(bez);
		return inv;
	}

	private static B3MessageQryResponse raeume(String mandant) {
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryRauReq);
		req.sKey.copyFrom(raum(mandant, "").pKey.etageKey);
		B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryRauResp);
		assertEquals(0, con.anfragen3("RAUQRY", "IQRE", req, resp));
		return resp;
	}

	private static void sql(String stmt, Object... params) throws Exception {
		bean.get().executeUpdate(stmt, params);
	}

	@Test
	void stammdatenAnlegenAendernListenLoeschen() throws Exception {
		DtaRaum r = standort("S1");
		// doppelter Schlüssel
		assertEquals(99, put("RAUPUT", "IWRT", MessageFactory.putRauReq, MessageFactory.newPutResp(MessageFactory.putRauResp), r));
		assertTrue(con.getMessage().contains("bereits vorhanden"), con.getMessage());
		// ändern: die Antwort trägt den gespeicherten Satz
		r.data.bezeichnung.fromExternalString("Besprechung");
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putRauResp);
		assertEquals(0, put("RAUPUT", "IUPD", MessageFactory.putRauReq, resp, r));
		assertEquals("Besprechung", ((DtaRaumData) resp.data).bezeichnung.toString().trim());
		B3MessageQryResponse liste = raeume("S1");
		assertEquals(1, liste.count.getContent());
		assertEquals("Besprechung", ((DtaRaum) liste.getZeile(0)).data.bezeichnung.toString().trim());
		// ein Gebäude mit Etagen: IDEL meldet RC 2, ADEL löscht mit
		DtaGebaeude g = gebaeude("S1", "G1");
		assertEquals(2, put("GEBPUT", "IDEL", MessageFactory.putGebReq, MessageFactory.newPutResp(MessageFactory.putGebResp), g));
		assertEquals(1, raeume("S1").count.getContent());
		assertEquals(0, put("GEBPUT", "ADEL", MessageFactory.putGebReq, MessageFactory.newPutResp(MessageFactory.putGebResp), g));
		assertEquals(0, raeume("S1").count.getContent());
		// Änderungen stehen im Ereignisprotokoll und zählen die Cache-Version hoch
		assertEquals(2, AppStammdaten.anzahl(bean.get(), "select count(*) from journal where mandant=? and tac=?", "S1", "RAUPUT"));
		// das Anlegen steht je Feld einmal in den Details
		assertEquals(1, AppStammdaten.anzahl(bean.get(), "select count(*) from journaldetail d join journal j using (mandant, haushalt, zeitstempel)"
				+ " where j.mandant=? and j.tac=? and j.opc=? and d.neuerwert=?", "S1", "RAUPUT", "IWRT", "Raum R1"));
		B3MessageGetRequest cacheReq = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
		((DtaMandantPKey) cacheReq.pKey).setMandant("S1");
		B3MessageGetResponse cacheResp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		assertEquals(0, con.anfragen3("CACHE", "GET", cacheReq, cacheResp));
		assertEquals("3", cacheResp.data.getItemByFieldName(Application.RAUM_CACHENAME).toString().trim());
		// ein durch einen anderen Benutzer gesperrter Mandant weist ab
		sql("insert into mandanten (mandant, bezeichnung, sperruser) values (?, ?, ?)", "S1", "Sperrtest", "ANDERER");
		assertEquals(95, put("GEBPUT", "IWRT", MessageFactory.putGebReq, MessageFactory.newPutResp(MessageFactory.putGebResp), g));
	}

	@Test
	void raumMitInventarWirdNichtGeloescht() {
		DtaRaum r = standort("S2");
		DtaInv inv = inventar("S2", "0000000027", "Schrank");
		inv.data.gebaeude.fromExternalString("G1");
		inv.data.etage.fromExternalString("E1");
		inv.data.raum.fromExternalString("R1");
		assertEquals(0, put("INVPUT", "IWRT", MessageFactory.putInvReq, MessageFactory.newPutResp(MessageFactory.putInvResp), inv));
		assertEquals(99, put("RAUPUT", "IDEL", MessageFactory.putRauReq, MessageFactory.newPutResp(MessageFactory.putRauResp), r));
		assertTrue(con.getMessage().contains("verwendet"), con.getMessage());
		assertEquals(1, raeume("S2").count.getContent());
	}

	@Test
	void leererSchluesselUndUntereintraege() throws Exception {
		// ohne eigenen Schlüssel wird nichts geschrieben
		DtaTabellen t = new DtaTabellen();
		t.pKey.manHH.setMandant("S6");
		t.pKey.manHH.setBucKr("1000");
		assertEquals(99, put("TABPUT", "IWRT", MessageFactory.putTabReq, MessageFactory.newPutResp(MessageFactory.putTabResp), t));
		assertEquals("Tabelleneintrag erforderlich.", con.getMessage().trim());
		assertEquals(99, put("GEBPUT", "IWRT", MessageFactory.putGebReq, MessageFactory.newPutResp(MessageFactory.putGebResp), gebaeude("S6", "")));
		// ältere Sätze ohne Schlüssel nehmen beim Löschen keine fremden Sätze mit
		for (String k : new String[] { "", "A", "B" })
			sql("insert into tabellen (mandant, haushalt, key1, key2, key3, key4, key5, key6) values ('S6', '1000', ?, '', '', '', '', '')", k);
		sql("insert into haupttypen (mandant, haushalt, haupttyp) values ('S6', '1000', '')");
		sql("insert into freeitemsdef (mandant, haushalt, haupttyp, untertyp, name) values ('S6', '1000', '', '', 'SERIE')");
		assertEquals(0, put("TABPUT", "ADEL", MessageFactory.putTabReq, MessageFactory.newPutResp(MessageFactory.putTabResp), t));
		assertEquals(2, AppStammdaten.anzahl(bean.get(), "select count(*) from tabellen where mandant=?", "S6"));
		DtaHType h = new DtaHType();
		h.pKey.manHH.copyFrom(t.pKey.manHH);
		assertEquals(0, put("HTYPUT", "ADEL", MessageFactory.putHTypeReq, MessageFactory.newPutResp(MessageFactory.putHTypeResp), h));
		assertEquals(1, AppStammdaten.anzahl(bean.get(), "select count(*) from freeitemsdef where mandant=?", "S6"));
		// IDEL eines Etikettenlayouts löscht seine Positionen mit
		sql("insert into etilay (mandant, haushalt, etityp, etilay) values ('S6', '1000', 'T1', 'L1')");
		sql("insert into etipos (mandant, haushalt, etityp, etilay, xpos, ypos) values ('S6', '1000', 'T1', 'L1', 1, 1)");
		DtaEtiLay l = new DtaEtiLay();
		l.pKey.etiTypPKey.manHH.copyFrom(t.pKey.manHH);
		l.pKey.etiTypPKey.etityp.fromExternalString("T1");
		l.pKey.etilay.fromExternalString("L1");
		assertEquals(0, put("ETLPUT", "IDEL", MessageFactory.putEtlReq, MessageFactory.newPutResp(MessageFactory.putEtlResp), l));
		assertEquals(0, AppStammdaten.anzahl(bean.get(), "select count(*) from etipos where mandant=?", "S6"));
	}

	@Test
	void inventarAnlegenLesenAendernLoeschen() throws Exception {
		DtaInv inv = inventar("S3", "0000000035", "Schreibtisch");
		inv.data.fremdschluessel.fromExternalString("FS-1");
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
		assertEquals(0, put("INVPUT", "IWRT", MessageFactory.putInvReq, resp, inv));
		assertEquals("FS-1", ((DtaInv) resp.data).data.fremdschluessel.toString().trim());
		assertEquals(99, put("INVPUT", "IWRT", MessageFactory.putInvReq, MessageFactory.newPutResp(MessageFactory.putInvResp), inv));
		// derselbe Fremdschlüssel an einem zweiten Inventargut
		DtaInv zweites = inventar("S3", "0000000043", "Stuhl");
		zweites.data.fremdschluessel.fromExternalString("FS-1");
		assertEquals(99, put("INVPUT", "IWRT", MessageFactory.putInvReq, MessageFactory.newPutResp(MessageFactory.putInvResp), zweites));
		assertTrue(con.getMessage().contains("0000000035"), con.getMessage());

		// geändert wird, was der Client zuletzt vom Server bekam
		inv.copyFrom(resp.data);
		inv.data.bez.fromExternalString("Stehpult");
		inv.data.freeItemsData.fromExternalString(B2Utils.compress("<SERIE>SN-1</SERIE>"));
		assertEquals(0, put("INVPUT", "IUPD", MessageFactory.putInvReq, MessageFactory.newPutResp(MessageFactory.putInvResp), inv));
		B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getInvReq);
		get.pKey.copyFrom(inv.pKey);
		B3MessageGetResponse gelesen = MessageFactory.newGetResp(MessageFactory.getInvResp);
		assertEquals(0, con.anfragen3("INVGET", "IANZ", get, gelesen));
		assertEquals("Stehpult", ((DtaInv) gelesen.data).data.bez.toString().trim());

		// Historie: neuester Satz zuerst, seine Details nennen den alten und den neuen Wert, ein
		// freies Feld als "#NAME"
		B3MessageQryRequest his = MessageFactory.newQryReq(MessageFactory.qryHisReq);
		((DtaHisSKey01) his.sKey).invPkey.copyFrom(inv.pKey);
		B3MessageQryResponse historie = MessageFactory.newQryResp(MessageFactory.qryHisResp);
		assertEquals(0, con.anfragen3("HISQRY", "IQRY", his, historie));
		assertEquals(2, historie.count.getContent());
		DtaHis aenderung = (DtaHis) historie.getZeile(0);
		assertEquals("Inventargut geändert", aenderung.data.text1.toString().trim());
		assertEquals("Inventargut angelegt", ((DtaHis) historie.getZeile(1)).data.text1.toString().trim());
		B3MessageQryRequest hid = MessageFactory.newQryReq(MessageFactory.qryHisDetailReq);
		hid.sKey.copyFrom(aenderung.pKey);
		B3MessageQryResponse details = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
		assertEquals(0, con.anfragen3("HIDQRY", "IQRY", hid, details));
		assertEquals(2, details.count.getContent());
		DtaHisDetail d = (DtaHisDetail) details.getZeile(0);
		assertEquals("#SERIE", d.data.feldname.toString().trim());
		assertEquals("SN-1", d.data.newvalue.toString().trim());
		d = (DtaHisDetail) details.getZeile(1);
		assertEquals("BEZEICHNUNG", d.data.feldname.toString().trim());
		assertEquals("Schreibtisch", d.data.oldvalue.toString().trim());
		assertEquals("Stehpult", d.data.newvalue.toString().trim());

		assertEquals(0, con.anfragen3("INVPUT", "IDEL", messageFor(inv), null));
		assertEquals(1, con.anfragen3("INVGET", "IANZ", get, MessageFactory.newGetResp(MessageFactory.getInvResp)));
		assertEquals(0, AppStammdaten.anzahl(bean.get(), "select count(*) from historie where mandant=?", "S3"));
	}

	private static B3MessagePutRequest messageFor(DtaInv inv) {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
		req.getPKeyZeile(0).copyFrom(inv.pKey);
		req.getDataZeile(0).copyFrom(inv.data);
		return req;
	}

	@Test
	void inventarSucheInSeiten() throws Exception {
		AbstractSql sql = bean.get();
		for (int i = 0; i < 150; i++)
			sql.executeUpdate("insert into inventar (mandant, haushalt, nummer, bezeichnung, kzabgang) values (?, ?, ?, ?, ?)",
					new Object[] { "S4", "1000", String.format("%010d", 100 + i), "Stuhl " + i, i % 3 == 0 ? "A" : " " });
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		DtaInvSKey01 sKey = (DtaInvSKey01) req.sKey;
		sKey.manHH.setMandant("S4");
		sKey.manHH.setBucKr("1000");
		sKey.whereKlausel.fromExternalString("and i.bezeichnung like 'Stuhl%'");
		int gelesen = 0, seiten = 0;
		B3MessageQryResponse resp;
		do {
			resp = MessageFactory.newQryResp(MessageFactory.qryInvResp);
			assertEquals(0, con.anfragen3("INVQRY", "IQRY", req, resp));
			for (int i = 0; i < resp.count.getContent(); i++)
				assertEquals(String.format("%010d", 100 + gelesen++), ((DtaInv) resp.getZeile(i)).pKey.nummer.getContent().trim());
			req.token.copyFrom(resp.token);
			seiten++;
		} while (resp.count.getContent() == resp.zeile.length);
		assertEquals(150, gelesen);
		assertEquals(2, seiten);
		// Zählung mit Status "A - abgegangen"
		sKey.status.fromExternalString("A - abgegangen");
		resp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
		assertEquals(0, con.anfragen3("INVQRY", "CNT", req, resp));
		assertEquals(50, ((DtaCountData) resp.getZeile(0)).count.getContent());
	}

	@Test
	void fotoInTeilenSpeichernUndLesen() throws Exception {
		DtaInv inv = inventar("S5", "0000000051", "Bild");
		B3MessagePutResponse angelegt = MessageFactory.newPutResp(MessageFactory.putInvResp);
		assertEquals(0, put("INVPUT", "IWRT", MessageFactory.putInvReq, angelegt, inv));
		// nur das Foto, wie KaiDroidInv.setFotoDaten: kein leerer Änderungssatz, das Foto hat seinen eigenen
		inv.copyFrom(angelegt.data);
		inv.data.withFoto.setContent(true);
		assertEquals(0, put("INVPUT", "IUPD", MessageFactory.putInvReq, MessageFactory.newPutResp(MessageFactory.putInvResp), inv));
		byte[] foto = new byte[2 * AppInventar.FOTO_TEIL + 4466];
		new Random(7).nextBytes(foto);
		DtaInvFotoPKey key = new DtaInvFotoPKey();
		key.copyFrom(inv.pKey);
		// Teile wie KaiDroidInv.saveFoto: volle Teile, dann der kürzere letzte
		String fileName = "";
		for (int ofs = 0; ofs <= foto.length; ofs += AppInventar.FOTO_TEIL) {
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFotoReq);
			req.getPKeyZeile(0).copyFrom(key);
			DtaInvFotoPutReq teil = (DtaInvFotoPutReq) req.getDataZeile(0);
			teil.fileName.setContent(fileName);
			byte[] daten = Arrays.copyOfRange(foto, ofs, Math.min(foto.length, ofs + AppInventar.FOTO_TEIL));
			teil.dtaInvFoto.data.daten.setByteContent(daten, daten.length);
			B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFotoResp);
			assertEquals(0, con.anfragen3("FOTOPUT", "IPUT", req, resp));
			fileName = ((DtaInvFotoPutResp) resp.data).fileName.toString().trim();
		}
		assertEquals(1, AppStammdaten.anzahl(bean.get(), "select count(*) from inventar where mandant=? and withfoto=?", "S5", "X"));
		assertEquals(0, AppStammdaten.anzahl(bean.get(), "select count(*) from historie where mandant=? and text1=?", "S5", "Inventargut geändert"));
		assertEquals(1, AppStammdaten.anzahl(bean.get(), "select count(*) from historie where mandant=? and text1=?", "S5", "Foto wurde eingefügt."));
		assertArrayEquals(foto, fotoLesen(key));
		// ohne Foto: RC 1
		DtaInvFotoPKey ohne = new DtaInvFotoPKey();
		ohne.copyFrom(inventar("S5", "0000000060", "").pKey);
		assertEquals(null, fotoLesen(ohne));
		B3MessagePutRequest del = MessageFactory.newPutReq(MessageFactory.putFotoReq);
		del.getPKeyZeile(0).copyFrom(key);
		assertEquals(0, con.anfragen3("FOTOPUT", "IDEL", del, MessageFactory.newPutResp(MessageFactory.putFotoResp)));
		assertEquals(null, fotoLesen(key));
	}

	@Test
	void anwendungNachFehlgeschlagenemInitNeuGeladen() {
		// die erste Anfrage trifft eine noch nicht erreichbare Datenbank, die zweite die richtige
		KaiSQLBean spaet = new KaiSQLBean(Map.of("dbClass", "ApplicationManagedDB", "dbName", SERVER + DB + "_fehlt", "dbUser", "root", "dbPassword", ""));
		IpLen10ServiceImpl service = new IpLen10ServiceImpl();
		service.setSqlBean(spaet);
		B2Connection c = new B2Connection(service, "TESTER", "Kai", "03.00");
		B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryRauReq);
		req.sKey.copyFrom(raum("S7", "").pKey.etageKey);
		assertEquals(99, c.anfragen3("RAUQRY", "IQRE", req, MessageFactory.newQryResp(MessageFactory.qryRauResp)));
		spaet.setDbName(SERVER + DB);
		assertEquals(0, c.anfragen3("RAUQRY", "IQRE", req, MessageFactory.newQryResp(MessageFactory.qryRauResp)), c.getMessage());
	}

	/** Liest ein Foto wie AbstractSync: Teil für Teil ab der Position, bis ein leerer Teil kommt. */
	private static byte[] fotoLesen(DtaInvFotoPKey key) throws Exception {
		ByteArrayOutputStream foto = new ByteArrayOutputStream();
		String fileName = "";
		while (true) {
			B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getFotoReq);
			((DtaInvFotoGetReq) req.pKey).pKey.copyFrom(key);
			((DtaInvFotoGetReq) req.pKey).fileName.fromExternalString(fileName);
			((DtaInvFotoGetReq) req.pKey).pos.setContent(foto.size() == 0 ? "" : "" + foto.size());
			B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getFotoResp);
			int rc = con.anfragen3("FOTOGET", "IGET", req, resp);
			if (rc == 1)
				return null;
			assertEquals(0, rc, con.getMessage());
			byte[] teil = ((DtaInvFotoGetResp) resp.data).data.daten.getByteContent();
			if (teil.length == 0)
				return foto.toByteArray();
			foto.write(teil);
			fileName = ((DtaInvFotoGetResp) resp.data).fileName.toString();
		}
	}
}
