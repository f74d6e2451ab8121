package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import de.ixnovo.spring.SQLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Nachricht an die Kai-Anwendung: Kopf (MsgPrefix3) und Anfrage, so gelesen, wie der Aufrufer
 * sie geschrieben hat. Die Gruppen entstehen aus ihren Metadaten (Klasse des Aufrufers):
 * GET = [pKey], QRY = [sKey][token], PUT = [count][pKey data]... . Return-Code und Meldung der
 * Antwort werden hier gesammelt.
 */
public class AppAnfrage {

	public static final int RC_NICHT_VORHANDEN = 1;
	public static final int RC_UNTEREINTRAEGE = 2;
	public static final int RC_WARNUNG = 91;
	public static final int RC_GESPERRT = 95;
	public static final int RC_FEHLER = 99;

	/**
	 * Abbruch einer Transaktion mit Return-Code und Meldung für den Aufrufer.
	 */
	public static class Fehler extends RuntimeException {
		final int rc;

		public Fehler(int rc, String meldung) {
			super(meldung);
			this.rc = rc;
		}
	}

	final Application app;
	final AbstractSql sql;
	final MsgPrefix3 prefix = new MsgPrefix3();
	final String tran, ope, user;
	/** GET: pKey, QRY: sKey, PUT: pKey der ersten Zeile */
	B3AbstractDataGroupItem schluessel;
	/** QRY: Fortsetzungsmarke der vorigen Seite */
	String token = "";
	final List<B3AbstractDataGroupItem> keys = new ArrayList<>();
	final List<B3AbstractDataGroupItem> daten = new ArrayList<>();
	int rc = 0;
	String meldung = "";
	private Mandant mandant;

	AppAnfrage(Application app, AbstractSql sql, B2ByteBuffer in) {
		this.app = app;
		this.sql = sql;
		prefix.liesDich(in);
		tran = prefix.tranZustand.toString().trim();
		ope = prefix.opeCode.toString().trim();
		user = prefix.userID.toString().trim();
	}

	/**
	 * Liest die Anfrage hinter dem Kopf.
	 */
	void lies(B2ByteBuffer in) {
		if (in.position >= in.len)
			return;
		if (tran.endsWith("PUT")) {
			B2DataElementIntegerItem count = new B2DataElementIntegerItem(3);
			count.liesDich(in);
			for (int i = 0; i < count.getContent(); i++) {
				keys.add((B3AbstractDataGroupItem) B2DataItem.createFromBuf(in));
				daten.add((B3AbstractDataGroupItem) B2DataItem.createFromBuf(in));
			}
			schluessel = keys.isEmpty() ? null : keys.get(0);
		} else {
			schluessel = (B3AbstractDataGroupItem) B2DataItem.createFromBuf(in);
			if (tran.endsWith("QRY")) {
				// wie B3MessageQryRequest: ohne Attribut-Bytes
				B2DataElementKeyItem t = new B2DataElementKeyItem(100);
				t.setWithAttributes(false);
				t.liesDich(in);
				token = t.toString().trim();
			}
		}
	}

	/**
	 * Ein Testlauf (Return-Code "T..." in der Anfrage) wird am Ende zurückgerollt.
	 */
	boolean isTestlauf() {
		return prefix.returnCode.toString().trim().startsWith("T");
	}

	User getUser() {
		User u = new User();
		u.setUserid(user);
		return u;
	}

	/**
	 * Mandant der Anfrage (Element "mandant" im Schlüssel), "" wenn keiner mitkommt.
	 */
	String getMandantKz() {
		B2DataElementItem m = schluessel == null ? null : schluessel.deepSearchItemByName("mandant");
		return m == null ? "" : m.toString().trim();
	}

	String getHaushalt() {
		B2DataElementItem h = schluessel == null ? null : schluessel.deepSearchItemByName("haushalt");
		return h == null ? "" : h.toString().trim();
	}

	/**
	 * Der Mandantensatz zum Mandanten der Anfrage, null wenn es keinen gibt.
	 */
	Mandant getMandant() {
		if (mandant == null && !getMandantKz().isEmpty()) {
			Mandant m = new Mandant();
			m.setMandant(getMandantKz());
			mandant = SQLHelper.selectSearchKey(sql, m, Mandant.SKEY_MANDANT);
		}
		return mandant;
	}

	/**
	 * Ein durch einen anderen Benutzer gesperrter Mandant weist die Anfrage mit RC 95 ab.
	 */
	void pruefeSperre() {
		Mandant m = getMandant();
		if (m != null && m.getSperruser() != null && !m.getSperruser().isBlank() && !m.getSperruser().trim().equals(user))
			throw new Fehler(RC_GESPERRT, "Mandant " + m.getMandant() + " ist durch Benutzer " + m.getSperruser().trim() + " gesperrt."
					+ (m.getSperrtext() == null || m.getSperrtext().isBlank() ? "" : " " + m.getSperrtext().trim()));
	}

	void setRc(int rc, String meldung) {
		this.rc = rc;
		this.meldung = meldung;
	}
}
