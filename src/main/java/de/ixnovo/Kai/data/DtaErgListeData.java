/*
 * Holds the non-key columns of one result-list position. These cover origin bucKr, foreign key and
 * description, location, quantity and unit, who recorded it and when, remarks, an exit reason, and
 * the check flags. The location sizes (gebaeude 10, etage 4, raum 6) match the same codes in
 * DtaInvData and DtaGangSKey01.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Position der Ergebnisliste (Tabelle ergebnisliste)
 */
public class DtaErgListeData extends B3DataGroupItem {
	public B2DataElementStringItem origbuckr;
	public B2DataElementStringItem fremdschluessel;
	public B2DataElementStringItem bezeichnung;
	public B2DataElementStringItem gebaeude;
	public B2DataElementStringItem etage;
	public B2DataElementStringItem raum;
	public B2DataElementDecimalItem menge;
	public B2DataElementStringItem einheit;
	public B2DataElementStringItem userid;
	public B2DataElementStringItem zeitstempel;
	public B2DataElementStringItem zaehlbemerkung1;
	public B2DataElementStringItem zaehlbemerkung2;
	public B2DataElementStringItem raumbemerkung;
	public B2DataElementStringItem nachbemerkung;
	public B2DataElementStringItem grundabgang;
	public B2DataElementBooleanItem neu;
	public B2DataElementBooleanItem chkfertig;
	public B2DataElementStringItem chkabgang;
	public B2DataElementBooleanItem chkignore;
	public B2DataElementBooleanItem chkauswahl;

	public DtaErgListeData() {
		// default ctor für Serialisierung
		origbuckr = new B2DataElementStringItem(4);
		fremdschluessel = new B2DataElementStringItem(50);
		bezeichnung = new B2DataElementStringItem(50);
		gebaeude = new B2DataElementStringItem(10);
		etage = new B2DataElementStringItem(4);
		raum = new B2DataElementStringItem(6);
		// Built with the same (15, 3, 1) arguments as menge in DtaInvData, so both classes
		// describe quantity identically.
		menge = new B2DataElementDecimalItem(15, 3, 1);
		einheit = new B2DataElementStringItem(3);
		userid = new B2DataElementStringItem(50);
		// A plain string of 18, the same size as the zeitstempel key item in DtaHisPKey.
		zeitstempel = new B2DataElementStringItem(18);
		zaehlbemerkung1 = new B2DataElementStringItem(50);
		zaehlbemerkung2 = new B2DataElementStringItem(100);
		raumbemerkung = new B2DataElementStringItem(100);
		nachbemerkung = new B2DataElementStringItem(100);
		grundabgang = new B2DataElementStringItem(100);
		// The four boolean flags of this class get no setDbNativeType call, unlike the boolean
		// columns of the label and free-field data.
		neu = new B2DataElementBooleanItem();
		chkfertig = new B2DataElementBooleanItem();
		// chkabgang is a one-character string, not a boolean item. Unlike the neighbouring flags,
		// it carries a character rather than true or false.
		chkabgang = new B2DataElementStringItem(1);
		chkignore = new B2DataElementBooleanItem();
		chkauswahl = new B2DataElementBooleanItem();
		registerItems(true);
	}
}
