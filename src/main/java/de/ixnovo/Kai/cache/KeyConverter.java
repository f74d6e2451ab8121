package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumListeSKey;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaTabellenSKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.data.DtaZaehlListeSKey;

/**
 * Hilfsklasse zur Erzeugung von Schlüsselobjekten
 */
public class KeyConverter {
	/**
	 * Erzeugt einen DtaMandantPKey
	 * @param mandant Mandant
	 * @param bucKr BUCHUNGSKREIS
	 * @return DtaMandantPKey
	 */
	public static DtaMandantPKey getMandantKey(String mandant, String bucKr) {
		// Each call builds a new key object, so callers may change the result without affecting
		// keys built earlier. Unlike the other builders, this one fills the fields through
		// setters.
		DtaMandantPKey key = new DtaMandantPKey();
		key.setMandant(mandant);
		key.setBucKr(bucKr);
		return key;
	}

	/**
	 * Erzeugt einen DtaGebaeudePKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param gebaeude Gebäude
	 * @return de.ixnovo.Kai.data.DtaGebaeudePKey
	 */
	public static DtaGebaeudePKey getGebaudeKey(DtaMandantPKey mdt, String gebaeude) {
		DtaGebaeudePKey key = new DtaGebaeudePKey();
		// The mandant is copied into the key's own manHH field rather than assigned by reference,
		// so the new key does not hold on to the caller's mdt object.
		key.manHH.copyFrom(mdt);
		key.gebaeude.fromExternalString(gebaeude);
		return key;
	}

	/**
	 * Erzeugt einen DtaGebaeudePKey
	 * @param aist ABI-Bereichs-Daten (de.ixnovo.Kai.data.DtaAbiBereich)
	 * @return de.ixnovo.Kai.data.DtaGebaeudePKey
	 */
	public static DtaGebaeudePKey getGebaudeKey(DtaAbiBereich aist) {
		// The convenience overloads all go through the string-based builder, so every Gebäude key
		// gets its text through fromExternalString in the same way. The mandant comes from the ABI
		// master key, and the building comes from the data part.
		return getGebaudeKey(aist.pKey.abistammPKey.manHH, aist.data.gebaeude.toString());
	}

	/**
	 * Erzeugt einen DtaGebaeudePKey
	 * @param raumliste Raumliste (de.ixnovo.Kai.data.DtaRaumListe)
	 * @return de.ixnovo.Kai.data.DtaGebaeudePKey
	 */
	public static DtaGebaeudePKey getGebaudeKey(DtaRaumListe raumliste) {
		DtaRaumListePKey pk = raumliste.pKey;
		// A Raumliste carries building, floor and room in its primary key. The mandant sits two
		// levels down, inside the gang key's ABI key.
		return getGebaudeKey(pk.gangkey.abikey.manHH, pk.gebaeude.toString());
	}

	/**
	 * Erzeugt einen DtaGebaeudePKey
	 * @param inv Inventardaten (de.ixnovo.Kai.data.DtaInv)
	 * @return de.ixnovo.Kai.data.DtaGebaeudePKey
	 */
	public static DtaGebaeudePKey getGebaudeKey(DtaInv inv) {
		// For inventory records, the mandant is taken from the primary key and the building from
		// the data part.
		return getGebaudeKey(inv.pKey.manHH, inv.data.gebaeude.toString());
	}

	/**
	 * Erzeugt einen DtaEtagePKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param gebaeude Gebäude
	 * @param etage Etage
	 * @return de.ixnovo.Kai.data.DtaEtagePKey
	 */
	public static DtaEtagePKey getEtageKey(DtaMandantPKey mdt, String gebaeude, String etage) {
		DtaEtagePKey key = new DtaEtagePKey();
		key.gebaeudeKey.manHH.copyFrom(mdt);
		key.gebaeudeKey.gebaeude.fromExternalString(gebaeude);
		key.etage.fromExternalString(etage);
		return key;
	}

	/**
	 * Erzeugt einen DtaEtagePKey
	 * @param aist ABI-Bereichs-Daten (de.ixnovo.Kai.data.DtaAbiBereich)
	 * @return de.ixnovo.Kai.data.DtaEtagePKey
	 */
	public static DtaEtagePKey getEtageKey(DtaAbiBereich aist) {
		// Building and floor are both read from the data part of the ABI range. The floor key
		// repeats the building inside its gebaeudeKey.
		return getEtageKey(aist.pKey.abistammPKey.manHH, aist.data.gebaeude.toString(), aist.data.etage.toString());
	}

	/**
	 * Erzeugt einen DtaEtagePKey
	 * @param raumliste Raumliste (de.ixnovo.Kai.data.DtaRaumListe)
	 * @return de.ixnovo.Kai.data.DtaEtagePKey
	 */
	public static DtaEtagePKey getEtageKey(DtaRaumListe raumliste) {
		DtaRaumListePKey pk = raumliste.pKey;
		return getEtageKey(pk.gangkey.abikey.manHH, pk.gebaeude.toString(), raumliste.pKey.etage.toString());
	}

	/**
	 * Same as the other floor overloads: mandant from the inventory primary key, building and
	 * floor from its data part.
	 */
	public static DtaEtagePKey getEtageKey(DtaInv inv) {
		return getEtageKey(inv.pKey.manHH, inv.data.gebaeude.toString(), inv.data.etage.toString());
	}

	/**
	 * Erzeugt einen DtaRaumPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param gebaeude Gebäude
	 * @param etage Etage
	 * @param raum Raum
	 * @return de.ixnovo.Kai.data.DtaRaumPKey
	 */
	public static DtaRaumPKey getRaumKey(DtaMandantPKey mdt, String gebaeude, String etage, String raum) {
		DtaRaumPKey key = new DtaRaumPKey();
		key.etageKey.gebaeudeKey.manHH.copyFrom(mdt);
		key.etageKey.gebaeudeKey.gebaeude.fromExternalString(gebaeude);
		key.etageKey.etage.fromExternalString(etage);
		key.raum.fromExternalString(raum);
		return key;
	}

	/**
	 * Erzeugt einen DtaRaumPKey
	 * @param raumliste Raumliste (de.ixnovo.Kai.data.DtaRaumListe)
	 * @return de.ixnovo.Kai.data.DtaRaumPKey
	 */
	public static DtaRaumPKey getRaumKey(DtaRaumListe raumliste) {
		DtaRaumListePKey pk = raumliste.pKey;
		// All three location parts come from the Raumliste primary key, not from its data part.
		return getRaumKey(pk.gangkey.abikey.manHH, pk.gebaeude.toString(), raumliste.pKey.etage.toString(), raumliste.pKey.raum.toString());
	}

	/**
	 * Erzeugt einen DtaRaumPKey
	 * @param inv Inventardaten (de.ixnovo.Kai.data.DtaInv)
	 * @return de.ixnovo.Kai.data.DtaRaumPKey
	 */
	public static DtaRaumPKey getRaumKey(DtaInv inv) {
		// Room keys nest etageKey inside, which nests gebaeudeKey, so building, floor and room
		// must all be given together.
		return getRaumKey(inv.pKey.manHH, inv.data.gebaeude.toString(), inv.data.etage.toString(), inv.data.raum.toString());
	}

	/**
	 * Erzeugt einen DtaRubrikPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param rubrik Rubrik
	 * @return de.ixnovo.Kai.data.DtaRubrikPKey
	 */
	public static DtaRubrikPKey getRubrikKey(DtaMandantPKey mdt, String rubrik) {
		DtaRubrikPKey key = new DtaRubrikPKey();
		key.manHH.copyFrom(mdt);
		key.rubrik.fromExternalString(rubrik);
		return key;
	}

	/**
	 * Erzeugt einen DtaRubrikPKey
	 * @param freeItem de.ixnovo.Kai.data.DtaFreeItem
	 * @return de.ixnovo.Kai.data.DtaRubrikPKey
	 */
	public static DtaRubrikPKey getRubrikKey(DtaFreeItem freeItem) {
		// The mandant of a free item is found in the Haupttyp key nested in its type key.
		return getRubrikKey(freeItem.pKey.typeKey.hauptTypeKey.manHH, freeItem.data.rubrik.toString());
	}

	/**
	 * Erzeugt einen DtaOrgEinheitPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param orgeinheit OrgEinheit
	 * @return de.ixnovo.Kai.data.DtaOrgEinheitPKey
	 */
	public static DtaOrgEinheitPKey getOrgeinheitKey(DtaMandantPKey mdt, String orgeinheit) {
		DtaOrgEinheitPKey key = new DtaOrgEinheitPKey();
		key.manHH.copyFrom(mdt);
		key.orgeinheit.fromExternalString(orgeinheit);
		return key;
	}

	/**
	 * @param inv Inventardaten (de.ixnovo.Kai.data.DtaInv)
	 * @return de.ixnovo.Kai.data.DtaOrgEinheitPKey
	 */
	public static DtaOrgEinheitPKey getOrgeinheitKey(DtaInv inv) {
		// Org unit is read with getContent() here, while the location overloads above read their
		// fields with toString().
		return getOrgeinheitKey(inv.pKey.manHH, inv.data.orgEinheit.getContent());
	}

	/**
	 * @param aist ABI-Bereichs-Daten (de.ixnovo.Kai.data.DtaAbiBereich)
	 * @return de.ixnovo.Kai.data.DtaOrgEinheitPKey
	 */
	public static DtaOrgEinheitPKey getOrgeinheitKey(DtaAbiBereich aist) {
		return getOrgeinheitKey(aist.pKey.abistammPKey.manHH, aist.data.orgeinheit.getContent());
	}

	/**
	 * Erzeugt einen DtaBereichPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param orgeinheit OrgEinheit
	 * @param bereich Bereich
	 * @return de.ixnovo.Kai.data.DtaBereichPKey
	 */
	public static DtaBereichPKey getBereichKey(DtaMandantPKey mdt, String orgeinheit, String bereich) {
		DtaBereichPKey key = new DtaBereichPKey();
		key.orgEinheitKey.manHH.copyFrom(mdt);
		key.orgEinheitKey.orgeinheit.fromExternalString(orgeinheit);
		key.bereich.fromExternalString(bereich);
		return key;
	}

	/**
	 * Erzeugt einen DtaBereichPKey
	 * @param inv Inventardaten (de.ixnovo.Kai.data.DtaInv)
	 * @return de.ixnovo.Kai.data.DtaBereichPKey
	 */
	public static DtaBereichPKey getBereichKey(DtaInv inv) {
		// Org unit and area must both come from the same inventory record, because the area key
		// nests the org unit key.
		return getBereichKey(inv.pKey.manHH, inv.data.orgEinheit.getContent(), inv.data.bereich.getContent());
	}

	/**
	 * Erzeugt einen DtaHTypePKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param haupttyp Haupttyp
	 * @return de.ixnovo.Kai.data.DtaHTypePKey
	 */
	public static DtaHTypePKey getHTypeKey(DtaMandantPKey mdt, String haupttyp) {
		DtaHTypePKey key = new DtaHTypePKey();
		key.manHH.copyFrom(mdt);
		key.haupttyp.fromExternalString(haupttyp);
		return key;
	}

	/**
	 * Erzeugt einen DtaHTypePKey
	 * @param freeItem de.ixnovo.Kai.data.DtaFreeItem
	 * @return de.ixnovo.Kai.data.DtaHTypePKey
	 */
	public static DtaHTypePKey getHTypeKey(DtaFreeItem freeItem) {
		// The Haupttyp key is rebuilt from its parts rather than returned directly, so the caller
		// gets a separate object from the one inside freeItem.
		DtaHTypePKey k = freeItem.pKey.typeKey.hauptTypeKey;
		return getHTypeKey(k.manHH, k.haupttyp.getContent());
	}

	/**
	 * Erzeugt einen DtaHTypePKey
	 * @param inv Inventardaten (de.ixnovo.Kai.data.DtaInv)
	 * @return de.ixnovo.Kai.data.DtaHTypePKey
	 */
	public static DtaHTypePKey getHTypeKey(DtaInv inv) {
		return getHTypeKey(inv.pKey.manHH, inv.data.hauptTyp.getContent());
	}

	/**
	 * Erzeugt einen DtaHTypePKey
	 * @param aist ABI-Bereichs-Daten (de.ixnovo.Kai.data.DtaAbiBereich)
	 * @return de.ixnovo.Kai.data.DtaHTypePKey
	 */
	public static DtaHTypePKey getHTypeKey(DtaAbiBereich aist) {
		return getHTypeKey(aist.pKey.abistammPKey.manHH, aist.data.hauptTyp.getContent());
	}

	/**
	 * Erzeugt einen DtaUTypePKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param haupttyp Haupttyp
	 * @param untertyp Untertyp
	 * @return de.ixnovo.Kai.data.DtaUTypePKey
	 */
	public static DtaUTypePKey getUTypeKey(DtaMandantPKey mdt, String haupttyp, String untertyp) {
		DtaUTypePKey key = new DtaUTypePKey();
		key.hauptTypeKey.manHH.copyFrom(mdt);
		key.hauptTypeKey.haupttyp.fromExternalString(haupttyp);
		key.untertyp.fromExternalString(untertyp);
		return key;
	}

	/**
	 * Erzeugt einen DtaUTypePKey
	 * @param freeItem de.ixnovo.Kai.data.DtaFreeItem
	 * @return de.ixnovo.Kai.data.DtaUTypePKey
	 */
	public static DtaUTypePKey getUTypeKey(DtaFreeItem freeItem) {
		DtaHTypePKey k = freeItem.pKey.typeKey.hauptTypeKey;
		// Haupttyp comes from the nested Haupttyp key and Untertyp from the type key of the same
		// free item.
		return getUTypeKey(k.manHH, k.haupttyp.getContent(), freeItem.pKey.typeKey.untertyp.getContent());
	}

	/**
	 * Erzeugt einen DtaUTypePKey
	 * @param inv Inventardaten (de.ixnovo.Kai.data.DtaInv)
	 * @return de.ixnovo.Kai.data.DtaUTypePKey
	 */
	public static DtaUTypePKey getUTypeKey(DtaInv inv) {
		return getUTypeKey(inv.pKey.manHH, inv.data.hauptTyp.getContent(), inv.data.unterTyp.getContent());
	}

	/**
	 * Erzeugt einen DtaMengenEinheitPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param einheit Einheit
	 * @return de.ixnovo.Kai.data.DtaMengenEinheitPKey
	 */
	public static DtaMengenEinheitPKey getMengeneinheitKey(DtaMandantPKey mdt, String einheit) {
		DtaMengenEinheitPKey key = new DtaMengenEinheitPKey();
		key.manHH.copyFrom(mdt);
		key.einheit.fromExternalString(einheit);
		return key;
	}

	/**
	 * Erzeugt einen DtaTabellenSKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param key1 Key 1
	 * @param key2 Key 2
	 * @param key3 Key 3
	 * @param key4 Key 4
	 * @param key5 Key 5
	 * @param key6 Key 6
	 * @param filtermodus Filtermodus
	 * @return de.ixnovo.Kai.data.DtaTabellenSKey
	 */
	public static DtaTabellenSKey getTabelleSKey(DtaMandantPKey mdt, String key1, String key2, String key3, String key4, String key5, String key6, int filtermodus) {
		DtaTabellenSKey key = new DtaTabellenSKey();
		key.manHH.copyFrom(mdt);
		// A null key part is replaced by an empty string before conversion, so callers may pass
		// null for any of key1 to key6.
		key.key1.fromExternalString(key1 == null ? "" : key1);
		key.key2.fromExternalString(key2 == null ? "" : key2);
		key.key3.fromExternalString(key3 == null ? "" : key3);
		key.key4.fromExternalString(key4 == null ? "" : key4);
		key.key5.fromExternalString(key5 == null ? "" : key5);
		key.key6.fromExternalString(key6 == null ? "" : key6);
		// The filter mode is stored as given, with no range check.
		key.filtermodus = filtermodus;
		return key;
	}

	/**
	 * Erzeugt einen DtaTabellenPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param key1 Key 1
	 * @param key2 Key 2
	 * @param key3 Key 3
	 * @param key4 Key 4
	 * @param key5 Key 5
	 * @param key6 Key 6
	 * @return de.ixnovo.Kai.data.DtaTabellenPKey
	 */
	public static DtaTabellenPKey getTabelleKey(DtaMandantPKey mdt, String key1, String key2, String key3, String key4, String key5, String key6) {
		DtaTabellenPKey key = new DtaTabellenPKey();
		key.manHH.copyFrom(mdt);
		// Same null handling as getTabelleSKey. This primary key has no filter mode.
		key.key1.fromExternalString(key1 == null ? "" : key1);
		key.key2.fromExternalString(key2 == null ? "" : key2);
		key.key3.fromExternalString(key3 == null ? "" : key3);
		key.key4.fromExternalString(key4 == null ? "" : key4);
		key.key5.fromExternalString(key5 == null ? "" : key5);
		key.key6.fromExternalString(key6 == null ? "" : key6);
		return key;
	}

	/**
	 * Erzeugt einen DtaAnlTabPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param tabname Tabellenname
	 * @return de.ixnovo.Kai.data.DtaAnlTabPKey
	 */
	public static DtaAnlTabPKey getAnlTableauKey(DtaMandantPKey mdt, String tabname) {
		DtaAnlTabPKey key = new DtaAnlTabPKey();
		key.manHH.copyFrom(mdt);
		key.tabname.fromExternalString(tabname);
		return key;
	}

	/**
	 * Erzeugt einen DtaAnlTabFieldPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param tabname Tabellenname
	 * @param fieldName Feldname
	 * @return de.ixnovo.Kai.data.DtaAnlTabFieldPKey
	 */
	public static DtaAnlTabFieldPKey getAnlTableauFieldKey(DtaMandantPKey mdt, String tabname, String fieldName) {
		DtaAnlTabFieldPKey key = new DtaAnlTabFieldPKey();
		key.tabKey.manHH.copyFrom(mdt);
		key.tabKey.tabname.fromExternalString(tabname);
		key.fieldName.fromExternalString(fieldName);
		return key;
	}

	/**
	 * Erzeugt einen DtaGangPKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param abiNummer ABI-Nummer
	 * @param gang Gangnr.
	 * @return de.ixnovo.Kai.data.DtaGangPKey
	 */
	public static DtaGangPKey getGangKey(DtaMandantPKey mdt, String abiNummer, String gang) {
		DtaGangPKey key = new DtaGangPKey();
		key.abikey.manHH.copyFrom(mdt);
		key.abikey.abinummer.fromExternalString(abiNummer);
		key.gangnr.fromExternalString(gang);
		return key;
	}

	/**
	 * Erzeugt einen DtaGangPKey
	 * @param key DtaErgListePKey
	 * @return de.ixnovo.Kai.data.DtaGangPKey
	 */
	public static DtaGangPKey getGangKey(DtaErgListePKey key) {
		DtaAbiStammPKey abienh = key.abikey;
		// The ABI number and gang are turned back into external strings so they go through the
		// same fromExternalString path as every other gang key.
		return getGangKey(abienh.manHH, abienh.abinummer.toExternalString(), key.gangnr.toExternalString());
	}

	/**
	 * Erzeugt einen DtaRaumListePKey
	 * @param mdt de.ixnovo.Kai.data.DtaMandantPKey
	 * @param abiNummer ABI-Nummer
	 * @param gang Gangnr.
	 * @param gebaeude Raumlistendaten Gebäude
	 * @param etage Raumlistendaten Etage
	 * @param raum Raumlistendaten Raum
	 * @return de.ixnovo.Kai.data.DtaRaumListePKey
	 */
	public static DtaRaumListePKey getRaumListeKey(
			DtaMandantPKey mdt, String abiNummer, String gang,
			String gebaeude, String etage, String raum) {
		DtaRaumListePKey key = new DtaRaumListePKey();
		key.gangkey.abikey.manHH.copyFrom(mdt);
		key.gangkey.abikey.abinummer.fromExternalString(abiNummer);
		key.gangkey.gangnr.fromExternalString(gang);
		key.gebaeude.fromExternalString(gebaeude);
		key.etage.fromExternalString(etage);
		key.raum.fromExternalString(raum);
		return key;
	}

	/**
	 * Erzeugt einen DtaRaumListePKey
	 * @param ist true: Ist-Daten verwenden, false: Soll-Daten verwenden
	 * @param zaehlliste Zählliste
	 * @return de.ixnovo.Kai.data.DtaRaumListePKey
	 */
	public static DtaRaumListePKey getRaumListeKey(DtaZaehlListe zaehlliste, boolean ist) {
		// ist selects the actual location fields (istgebaeude, istetage, istraum); false selects
		// the planned ones. ABI number and gang come from the primary key in both cases.
		if(ist) {
			DtaAbiStammPKey abienh = zaehlliste.pKey.gangkey.abikey;
			return getRaumListeKey(abienh.manHH, abienh.abinummer.toExternalString(),
					zaehlliste.pKey.gangkey.gangnr.toExternalString(),
					zaehlliste.data.istgebaeude.toExternalString(),
					zaehlliste.data.istetage.toExternalString(),
					zaehlliste.data.istraum.toExternalString());
		}
		else {
			DtaAbiStammPKey abienh = zaehlliste.pKey.gangkey.abikey;
			return getRaumListeKey(abienh.manHH, abienh.abinummer.toExternalString(),
					zaehlliste.pKey.gangkey.gangnr.toExternalString(),
					zaehlliste.data.sollgebaeude.toExternalString(),
					zaehlliste.data.solletage.toExternalString(),
					zaehlliste.data.sollraum.toExternalString());
		}
	}

	/**
	 * Erzeugt einen DtaRaumListePKey
	 * @param raumliste Ergebnisliste
	 * @return de.ixnovo.Kai.data.DtaRaumListePKey
	 */
	public static DtaRaumListePKey getRaumListeKey(DtaErgListe raumliste) {
		DtaAbiStammPKey abienh = raumliste.pKey.abikey;
		// ABI number and gang come from the primary key of the result list; building, floor and
		// room come from its data part.
		return getRaumListeKey(abienh.manHH, abienh.abinummer.toExternalString(),
				raumliste.pKey.gangnr.toExternalString(),
				raumliste.data.gebaeude.toExternalString(),
				raumliste.data.etage.toExternalString(),
				raumliste.data.raum.toExternalString());
	}

	/**
	 * Erzeugt einen DtaRaumListePKey
	 * @param gangkey DtaGangPKey
	 * @param keyObject Objekt (de.ixnovo.Kai.data.DtaGebaeude, de.ixnovo.Kai.data.DtaEtage, de.ixnovo.Kai.data.DtaRaum)
	 * @return de.ixnovo.Kai.data.DtaRaumListePKey
	 */
	public static DtaRaumListePKey getRaumListeKey(DtaGangPKey gangkey, CacheableData keyObject) {
		// Only the gang key is always set. For an object that is neither Gebäude, Etage nor Raum,
		// including null (instanceof is false for null), the location fields stay as the new key
		// leaves them.
		DtaRaumListePKey key = new DtaRaumListePKey();
		key.gangkey.copyFrom(gangkey);
		if(keyObject instanceof DtaGebaeude) {
			// A building sets only gebaeude. Etage and raum keep their initial content, so the key
			// addresses the building as a whole.
			key.gebaeude.copyFrom(((DtaGebaeude)keyObject).pKey.gebaeude);
		}
		else if(keyObject instanceof DtaEtage) {
			key.gebaeude.copyFrom(((DtaEtage)keyObject).pKey.gebaeudeKey.gebaeude);
			// A floor supplies building and floor; raum keeps its initial content.
			key.etage.copyFrom(((DtaEtage)keyObject).pKey.etage);
		}
		else if(keyObject instanceof DtaRaum) {
			key.gebaeude.copyFrom(((DtaRaum)keyObject).pKey.etageKey.gebaeudeKey.gebaeude);
			key.etage.copyFrom(((DtaRaum)keyObject).pKey.etageKey.etage);
			key.raum.copyFrom(((DtaRaum)keyObject).pKey.raum);
		}
		return key;
	}

	/**
	 * Erzeugt einen DtaRaumListeSKey
	 * @param gangkey Gang-Schlüssel
	 * @param suchModus Modus
	 * @param filterStati Stati
	 * @return de.ixnovo.Kai.data.DtaRaumListeSKey
	 */
	public static DtaRaumListeSKey getRaumListeSKey(DtaGangPKey gangkey, int suchModus, Integer... filterStati) {
		DtaRaumListeSKey key = new DtaRaumListeSKey();
		key.gangkey.copyFrom(gangkey);
		key.suchModus = suchModus;
		// The varargs array is stored by reference. With no status arguments it is an empty array,
		// but it is null if the caller passes null explicitly.
		key.filterStati = filterStati;
		return key;
	}

	/**
	 * Erzeugt einen DtaZaehlListeSKey
	 * @param raumlistekey Raumliste-Schlüssel
	 * @param suchModus Modus
	 * @return de.ixnovo.Kai.data.DtaZaehlListeSKey
	 */
	public static DtaZaehlListeSKey getZaehlListeSKey(DtaRaumListePKey raumlistekey, String suchModus) {
		DtaZaehlListeSKey key = new DtaZaehlListeSKey();
		key.raumListeKey.copyFrom(raumlistekey);
		// The search mode is given as a string and converted like the other key fields.
		key.suchModus.fromExternalString(suchModus);
		return key;
	}

	/**
	 * Erzeugt einen DtaZaehlListePKey
	 * @param raumlistekey Raumliste-Schlüssel
	 * @param nummer Nummer
	 * @return de.ixnovo.Kai.data.DtaZaehlListePKey
	 */
	public static DtaZaehlListePKey getZaehlListePKey(DtaRaumListePKey raumlistekey, String nummer) {
		DtaZaehlListePKey key = new DtaZaehlListePKey();
		// Only the gang key is taken from the Raumliste key. Building, floor and room are not part
		// of a Zählliste primary key.
		key.gangkey.copyFrom(raumlistekey.gangkey);
		key.nummer.fromExternalString(nummer);
		return key;
	}

	public static DtaConnectionPKey getConnectionPkey(DtaMandantPKey mdt, String connName) {
		DtaConnectionPKey key = new DtaConnectionPKey();
		key.manHH.copyFrom(mdt);
		// The connection name is stored per mandant, so the same name under another mandant gives
		// a different key.
		key.name.fromExternalString(connName);
		return key;
	}

}
