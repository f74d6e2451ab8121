/*
 * Fields of an inventory recorded during counting: type and organisational keys, the location keys
 * gebaeude, etage and raum, entry and disposal dates, quantity with unit, free-item text and
 * several flags. The constructor first builds every item, then registers them, then renames three
 * database fields and turns on trimming for one.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Daten eines während der Inventur erfassten Inventars (Tabelle inventartmp)
 */
public class DtaInvTmpData extends B3DataGroupItem {
	public B2DataElementStringItem fremdschluessel;
	public B2DataElementKeyItem hauptTyp;
	public B2DataElementKeyItem unterTyp;
	public B2DataElementKeyItem orgEinheit;
	public B2DataElementKeyItem bereich;
	/**
	 * Uses the inventory-number formatter with the same arguments as DtaInvPKey.nummer, so a
	 * pattern is formatted the same way an inventory number is.
	 */
	public B2DataElementFormatItem invMuster;
	public B2DataElementStringItem bez;
	public B2DataElementStringItem beschreib;
	public B2DataElementKeyItem gebaeude;
	public B2DataElementKeyItem etage;
	public B2DataElementKeyItem raum;
	public B2DataElementStringItem kzAbgang;
	public B2DataElementDateItem datumZugang;
	public B2DataElementDateItem datumAbgang;
	public B2DataElementDecimalItem menge;
	public B2DataElementKeyItem einheit;
	public B2DataElementStringItem freeItemsData;
	public B2DataElementStringItem grundabgang;
	public B2DataElementStringItem applid;
	public B2DataElementStringItem anlkey;
	public B2DataElementBooleanItem noaAnlBu;
	public B2DataElementStringItem batchnum;
	public B2DataElementBooleanItem iskoppelnummer;
	public B2DataElementBooleanItem withFoto;

	public DtaInvTmpData() {
		// default ctor für Serialisierung
		fremdschluessel = new B2DataElementStringItem(50);
		hauptTyp = new B2DataElementKeyItem(3);
		unterTyp = new B2DataElementKeyItem(3);
		orgEinheit = new B2DataElementKeyItem(10);
		bereich = new B2DataElementKeyItem(4);
		invMuster = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		bez = new B2DataElementStringItem(50);
		beschreib = new B2DataElementStringItem(255);
		gebaeude = new B2DataElementKeyItem(10);
		etage = new B2DataElementKeyItem(4);
		raum = new B2DataElementKeyItem(6);
		kzAbgang = new B2DataElementStringItem(1);
		datumZugang = new B2DataElementDateItem();
		datumAbgang = new B2DataElementDateItem();
		// menge is the only decimal item in this record and is built with 15, 3 and 1.
		menge = new B2DataElementDecimalItem(15, 3, 1);
		einheit = new B2DataElementKeyItem(3);
		// Built with 32000, by far the largest text item in this record.
		freeItemsData = new B2DataElementStringItem(32000);
		grundabgang = new B2DataElementStringItem(50);
		applid = new B2DataElementStringItem(4);
		anlkey = new B2DataElementStringItem(40);
		noaAnlBu = new B2DataElementBooleanItem();
		batchnum = new B2DataElementStringItem(18);
		iskoppelnummer = new B2DataElementBooleanItem();
		withFoto = new B2DataElementBooleanItem();
		registerItems(true);
		// These calls come after registerItems and give bez, beschreib and applid the database
		// names bezeichnung, beschreibung and aapplid. Renaming another field means adding another
		// call here.
		bez.setDbFieldName("bezeichnung");
		beschreib.setDbFieldName("beschreibung");
		applid.setDbFieldName("aapplid");
		// Only freeItemsData has database string trimming switched on.
		freeItemsData.setDBTrimStrings(true);
	}
}
