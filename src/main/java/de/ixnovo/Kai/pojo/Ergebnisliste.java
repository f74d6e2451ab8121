/*
 * Holds one row of the table ergebnisliste as a mutable bean. It has an identity id, a five-part
 * business key (mandant, buckr, abinummer, nummer, gangnr), location and quantity fields, remarks
 * and several flags. The annotations on each field give its JDBC type, its length and sometimes a
 * different name, and @SKey puts fields into named key groups whose constants are declared at the
 * top. equals and hashCode compare only the five business-key fields, so id and all other data
 * play no part. The setters do no checks, so declared lengths are not enforced here.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Entität der Tabelle ergebnisliste
 */
@Table("ergebnisliste")
@AutoProperty
public class Ergebnisliste implements Serializable, Id, MaBu {

	public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
	/**
	 * Covers mandant, buckr, abinummer and gangnr; nummer is the one business-key field it leaves
	 * out.
	 */
	public static final String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR";
	/**
	 * Covers all five fields that equals and hashCode compare, so this key name matches the full
	 * business key.
	 */
	public static final String SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR = "SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR";

	@DB(jdbcType = Types.BIGINT)
	@PKey(identity=true) private Long id;
	/**
	 * mandant is the only field in SKEY_MANDANT and appears in every key name of this class.
	 */
	@DB(jdbcType= Types.VARCHAR,len=3)
	@SKey(namen = { 
			"SKEY_MANDANT", 
			"SKEY_MANDANT_BUCKR", 
			SKEY_MANDANT_BUCKR_ABINUMMER, 
			SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, 
			SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR})
	private String mandant;
	/**
	 * The annotation gives the name haushalt, while the property and its accessors are called
	 * buckr; keep both names in mind when tracing this value.
	 */
	@DB(jdbcType= Types.VARCHAR,len=4,name="haushalt")
	@SKey(namen = { 
			"SKEY_MANDANT_BUCKR", 
			SKEY_MANDANT_BUCKR_ABINUMMER, 
			SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, 
			SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR})
	private String buckr;
	@DB(jdbcType= Types.VARCHAR,len=10)
	@SKey(namen = { 
			SKEY_MANDANT_BUCKR_ABINUMMER, 
			SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, 
			SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR})
	private String abinummer;
	/**
	 * nummer belongs only to the full five-part key.
	 */
	@DB(jdbcType= Types.VARCHAR,len=30)
	@SKey(namen = { 
			SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR})
	private String nummer;
	@DB(jdbcType= Types.VARCHAR,len=3)
	@SKey(namen = { 
			SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, 
			SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR})	
	private String gangnr;
	/**
	 * origbuckr has no key annotation and is not compared in equals.
	 */
	@DB(jdbcType= Types.VARCHAR,len=4)
	private String origbuckr;
	@DB(jdbcType= Types.VARCHAR,len=50)
	private String fremdschluessel;
	@DB(jdbcType= Types.VARCHAR,len=50)
	private String bezeichnung;
	/**
	 * The annotations name standort1, standort2 and standort3 as gebaeude, etage and raum, with
	 * lengths 10, 4 and 6.
	 */
	@DB(jdbcType= Types.VARCHAR,len=10, name="gebaeude")
	private String standort1;
	@DB(jdbcType= Types.VARCHAR,len=4, name="etage")
	private String standort2;
	@DB(jdbcType= Types.VARCHAR,len=6, name="raum")
	private String standort3;
	/**
	 * Declared DECIMAL with no length; the BigDecimal keeps the quantity exact instead of passing
	 * it through a double.
	 */
	@DB(jdbcType= Types.DECIMAL)
	private BigDecimal menge;
	@DB(jdbcType= Types.VARCHAR,len=3)
	private String einheit;
	@DB(jdbcType= Types.VARCHAR,len=50)
	private String userid;
	/**
	 * Declared as VARCHAR of length 18 and mapped through TimestampConverter2 rather than as a SQL
	 * timestamp type. JSON output uses JSONTimestampConverter instead of Jackson's default
	 * Timestamp handling.
	 */
	@DB(converter=TimestampConverter2.class, jdbcType=Types.VARCHAR,len=18)
	@JsonSerialize(using = JSONTimestampConverter.class)
	private Timestamp zeitstempel;
	@DB(jdbcType= Types.VARCHAR,len=50)	
	private String zaehlbemerkung1;
	@DB(jdbcType= Types.VARCHAR,len=100)
	private String zaehlbemerkung2;
	@DB(jdbcType= Types.VARCHAR,len=100)
	private String raumbemerkung;
	@DB(jdbcType= Types.VARCHAR,len=100)
	private String nachbemerkung;
	@DB(jdbcType= Types.VARCHAR,len=100)
	private String grundabgang;
	/**
	 * neu, chkfertig, chkignore and chkauswahl go through BooleanConverter into VARCHAR columns
	 * with no length given; because they are wrapper types, each can also be null.
	 */
	@DB(converter=BooleanConverter.class,jdbcType=Types.VARCHAR)
	private Boolean neu;
	@DB(converter=BooleanConverter.class,jdbcType=Types.VARCHAR)
	private Boolean chkfertig;
	/**
	 * Unlike the other chk fields, chkabgang is a plain one-character String with no converter.
	 */
	@DB(jdbcType= Types.VARCHAR,len=1)
	private String chkabgang;
	@DB(converter=BooleanConverter.class,jdbcType=Types.VARCHAR)
	private Boolean chkignore;
	@DB(converter=BooleanConverter.class,jdbcType=Types.VARCHAR)
	private Boolean chkauswahl;
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	@Override
	public String getMandant() {
		return mandant;
	}
	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	@Override
	public String getBuckr() {
		return buckr;
	}
	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	public String getAbinummer() {
		return abinummer;
	}
	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}
	public String getNummer() {
		return nummer;
	}
	public void setNummer(String nummer) {
		this.nummer = nummer;
	}
	public String getGangnr() {
		return gangnr;
	}
	public void setGangnr(String gangnr) {
		this.gangnr = gangnr;
	}
	public String getOrigbuckr() {
		return origbuckr;
	}
	public void setOrigbuckr(String origbuckr) {
		this.origbuckr = origbuckr;
	}
	public String getFremdschluessel() {
		return fremdschluessel;
	}
	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}
	public String getBezeichnung() {
		return bezeichnung;
	}
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	public String getStandort1() {
		return standort1;
	}
	public void setStandort1(String standort1) {
		this.standort1 = standort1;
	}
	public String getStandort2() {
		return standort2;
	}
	public void setStandort2(String standort2) {
		this.standort2 = standort2;
	}
	public String getStandort3() {
		return standort3;
	}
	public void setStandort3(String standort3) {
		this.standort3 = standort3;
	}
	public BigDecimal getMenge() {
		return menge;
	}
	public void setMenge(BigDecimal menge) {
		this.menge = menge;
	}
	public String getEinheit() {
		return einheit;
	}
	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public Timestamp getZeitstempel() {
		return zeitstempel;
	}
	public void setZeitstempel(Timestamp zeitstempel) {
		this.zeitstempel = zeitstempel;
	}
	public String getZaehlbemerkung1() {
		return zaehlbemerkung1;
	}
	public void setZaehlbemerkung1(String zaehlbemerkung1) {
		this.zaehlbemerkung1 = zaehlbemerkung1;
	}
	public String getZaehlbemerkung2() {
		return zaehlbemerkung2;
	}
	public void setZaehlbemerkung2(String zaehlbemerkung2) {
		this.zaehlbemerkung2 = zaehlbemerkung2;
	}
	public String getRaumbemerkung() {
		return raumbemerkung;
	}
	public void setRaumbemerkung(String raumbemerkung) {
		this.raumbemerkung = raumbemerkung;
	}
	public String getNachbemerkung() {
		return nachbemerkung;
	}
	public void setNachbemerkung(String nachbemerkung) {
		this.nachbemerkung = nachbemerkung;
	}
	public String getGrundabgang() {
		return grundabgang;
	}
	public void setGrundabgang(String grundabgang) {
		this.grundabgang = grundabgang;
	}
	public Boolean getNeu() {
		return neu;
	}
	public void setNeu(Boolean neu) {
		this.neu = neu;
	}
	public Boolean getChkfertig() {
		return chkfertig;
	}
	public void setChkfertig(Boolean chkfertig) {
		this.chkfertig = chkfertig;
	}
	public String getChkabgang() {
		return chkabgang;
	}
	public void setChkabgang(String chkabgang) {
		this.chkabgang = chkabgang;
	}
	public Boolean getChkignore() {
		return chkignore;
	}
	public void setChkignore(Boolean chkignore) {
		this.chkignore = chkignore;
	}
	public Boolean getChkauswahl() {
		return chkauswahl;
	}
	public void setChkauswahl(Boolean chkauswahl) {
		this.chkauswahl = chkauswahl;
	}
	/*
	 * Gleichheit über den fachlichen Schlüssel:
	 * mandant buckr abinummer nummer gangnr
	 */
	
	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, which keeps the two consistent. If any
		// of them changes while the object is in a HashSet or is a HashMap key, it can no longer
		// be found there.
		return Objects.hash(abinummer, buckr, gangnr, mandant, nummer);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so an instance of a subclass never equals an
		// Ergebnisliste, even with the same key.
		if (getClass() != obj.getClass())
			return false;
		Ergebnisliste other = (Ergebnisliste) obj;
		// Objects.equals treats two nulls as equal. For example, rows with id 1 and id 2 but the
		// same mandant, buckr, abinummer, nummer and gangnr are equal, and so are two new objects
		// whose key fields are all still null.
		return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
				&& Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(nummer, other.nummer);
	}
	@Override
	public String toString() {
		// Lists every field, including id, unlike equals; null values print as null.
		return "Ergebnisliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer
				+ ", nummer=" + nummer + ", gangnr=" + gangnr + ", origbuckr=" + origbuckr + ", fremdschluessel="
				+ fremdschluessel + ", bezeichnung=" + bezeichnung + ", standort1=" + standort1 + ", standort2="
				+ standort2 + ", standort3=" + standort3 + ", menge=" + menge + ", einheit=" + einheit + ", userid="
				+ userid + ", zeitstempel=" + zeitstempel + ", zaehlbemerkung1=" + zaehlbemerkung1
				+ ", zaehlbemerkung2=" + zaehlbemerkung2 + ", raumbemerkung=" + raumbemerkung + ", nachbemerkung="
				+ nachbemerkung + ", grundabgang=" + grundabgang + ", neu=" + neu + ", chkfertig=" + chkfertig
				+ ", chkabgang=" + chkabgang + ", chkignore=" + chkignore + ", chkauswahl=" + chkauswahl + "]";
	}
}
