/*
 * Settings per bucKr, held as text and flag items: description, barcode head and foot, the four
 * short names conname, dialogtab, importtab and exporttab, inventory-number settings, export
 * directory, label settings, display labels for buildings, floors, rooms, org units and areas, and
 * the flags autoinvnum and noanlbu.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Parameter eines Buchungskreises (Tabelle buchungskreise)
 */
public class DtaMandantData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementStringItem barcodehead;
	public B2DataElementStringItem barcodefoot;
	public B2DataElementStringItem conname;
	public B2DataElementStringItem dialogtab;
	public B2DataElementStringItem importtab;
	public B2DataElementStringItem exporttab;
	/**
	 * invnumformatclass, autoinvnum and invnummervorb form the inventory-number settings.
	 * invnummervorb is built with 30, the same argument used for the inventory-number items in
	 * other records.
	 */
	public B2DataElementStringItem invnumformatclass;
	public B2DataElementStringItem exportdir;
	public B2DataElementBooleanItem autoinvnum;
	public B2DataElementStringItem etityp;
	public B2DataElementStringItem etilay;
	public B2DataElementStringItem invnummervorb;
	/**
	 * The labels come in singular and plural pairs: Etage/Etagen, Raum/Raeume,
	 * Orgeinheit/Orgeinheiten and Bereich/Bereiche. The building pair is named bezeichnungGebaeude
	 * and bezeichnungGebaeude2 instead, and each label is built with 50.
	 */
	public B2DataElementStringItem bezeichnungGebaeude;
	public B2DataElementStringItem bezeichnungGebaeude2;
	public B2DataElementStringItem bezeichnungEtage;
	public B2DataElementStringItem bezeichnungEtagen;
	public B2DataElementStringItem bezeichnungRaum;
	public B2DataElementStringItem bezeichnungRaeume;
	public B2DataElementStringItem bezeichnungOrgeinheiten;
	public B2DataElementStringItem bezeichnungOrgeinheit;
	public B2DataElementStringItem bezeichnungBereich;
	public B2DataElementStringItem bezeichnungBereiche;
	public B2DataElementBooleanItem noanlbu;

	public DtaMandantData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(255);
		barcodehead = new B2DataElementStringItem(255);
		barcodefoot = new B2DataElementStringItem(255);
		// These four items are built with 8, the smallest argument of any text item here.
		conname = new B2DataElementStringItem(8);
		dialogtab = new B2DataElementStringItem(8);
		importtab = new B2DataElementStringItem(8);
		exporttab = new B2DataElementStringItem(8);
		invnumformatclass = new B2DataElementStringItem(255);
		exportdir = new B2DataElementStringItem(255);
		autoinvnum = new B2DataElementBooleanItem();
		etityp = new B2DataElementStringItem(20);
		etilay = new B2DataElementStringItem(20);
		invnummervorb = new B2DataElementStringItem(30);
		bezeichnungGebaeude = new B2DataElementStringItem(50);
		bezeichnungGebaeude2 = new B2DataElementStringItem(50);
		bezeichnungEtage = new B2DataElementStringItem(50);
		bezeichnungEtagen = new B2DataElementStringItem(50);
		bezeichnungRaum = new B2DataElementStringItem(50);
		bezeichnungRaeume = new B2DataElementStringItem(50);
		bezeichnungOrgeinheiten = new B2DataElementStringItem(50);
		bezeichnungOrgeinheit = new B2DataElementStringItem(50);
		bezeichnungBereich = new B2DataElementStringItem(50);
		bezeichnungBereiche = new B2DataElementStringItem(50);
		noanlbu = new B2DataElementBooleanItem();
		registerItems(true);
	}
}
