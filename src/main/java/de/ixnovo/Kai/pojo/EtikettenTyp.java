/*
 * Holds one row of the etityp table as a mutable bean. mandant, buckr and etityp identify it, and
 * the other fields hold a description, paper size, orientation, four margins, column and row
 * counts, two spacing values and a changeability flag. The three identifying fields form the
 * SKEY_MANDANT_BUCKR_ETITYP key and are exactly what equals and hashCode compare.
 * EtikettenPosition uses the same key name over the same three fields, so a position's first three
 * key fields match one EtikettenTyp's full key.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Excel(value = "Etikettentypen")
@Table(value = "etityp")
@AutoProperty
public class EtikettenTyp implements Serializable, Id, MaBu {
	
	/**
	 * Same string as EtikettenPosition.SKEY_MANDANT_BUCKR_ETITYP; if one changes, the two key
	 * names no longer line up.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";
	
	/**
	 * Identity primary key, null until set and left out of equals and hashCode, so a copy without
	 * an id and one with an id but the same key compare equal.
	 */
	@PKey(identity = true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	/**
	 * Member of all three key names, so every key starts with mandant; the two wider-scoped names
	 * are written as literals rather than constants.
	 */
	@SKey(namen = {"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_ETITYP})
	@DB(jdbcType=Types.VARCHAR, len=3)
	private String mandant;
	
	@SKey(namen = {"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_ETITYP})
	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	private String buckr;

	/**
	 * Last component of the key and the only key field with an Excel annotation, since mandant and
	 * buckr carry none.
	 */
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP})
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=20)
	private String etityp;
	
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=30)
	private String bezeichnung;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer papierbreite;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer papierhoehe;
	
	/**
	 * Stored as a one-character VARCHAR, unlike the other layout values, which are INTEGER
	 * columns.
	 */
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=1)
	private String papierausrichtung;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer papierrandoben;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer papierrandunten;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer papierrandlinks;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer papierrandrechts;
	
	/**
	 * Column and row counts, like the spacing fields below, are plain nullable integers; nothing
	 * here checks them for zero or negative values.
	 */
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer anzahlspalten;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer anzahlzeilen;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer etikettenzeilenabstand;

	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer etikettenspaltenabstand;
	
	/**
	 * Nullable Boolean, so it has three states: true, false and unset.
	 */
	@Excel
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean veraenderbar;
	
	/**
	 * Leaves every field null; since no other constructor exists, instances are filled only
	 * through the setters.
	 */
	public EtikettenTyp() {
		
	}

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

	public String getEtityp() {
		return etityp;
	}

	public void setEtityp(String etityp) {
		this.etityp = etityp;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Integer getPapierbreite() {
		return papierbreite;
	}

	public void setPapierbreite(Integer papierbreite) {
		this.papierbreite = papierbreite;
	}

	public Integer getPapierhoehe() {
		return papierhoehe;
	}

	public void setPapierhoehe(Integer papierhoehe) {
		this.papierhoehe = papierhoehe;
	}

	public String getPapierausrichtung() {
		return papierausrichtung;
	}

	public void setPapierausrichtung(String papierausrichtung) {
		this.papierausrichtung = papierausrichtung;
	}

	public Integer getPapierrandoben() {
		return papierrandoben;
	}

	public void setPapierrandoben(Integer papierrandoben) {
		this.papierrandoben = papierrandoben;
	}

	public Integer getPapierrandunten() {
		return papierrandunten;
	}

	public void setPapierrandunten(Integer papierrandunten) {
		this.papierrandunten = papierrandunten;
	}

	public Integer getPapierrandlinks() {
		return papierrandlinks;
	}

	public void setPapierrandlinks(Integer papierrandlinks) {
		this.papierrandlinks = papierrandlinks;
	}

	public Integer getPapierrandrechts() {
		return papierrandrechts;
	}

	public void setPapierrandrechts(Integer papierrandrechts) {
		this.papierrandrechts = papierrandrechts;
	}

	public Integer getAnzahlspalten() {
		return anzahlspalten;
	}

	public void setAnzahlspalten(Integer anzahlspalten) {
		this.anzahlspalten = anzahlspalten;
	}

	public Integer getAnzahlzeilen() {
		return anzahlzeilen;
	}

	public void setAnzahlzeilen(Integer anzahlzeilen) {
		this.anzahlzeilen = anzahlzeilen;
	}

	public Integer getEtikettenzeilenabstand() {
		return etikettenzeilenabstand;
	}

	public void setEtikettenzeilenabstand(Integer etikettenzeilenabstand) {
		this.etikettenzeilenabstand = etikettenzeilenabstand;
	}

	public Integer getEtikettenspaltenabstand() {
		return etikettenspaltenabstand;
	}

	public void setEtikettenspaltenabstand(Integer etikettenspaltenabstand) {
		this.etikettenspaltenabstand = etikettenspaltenabstand;
	}

	public Boolean getVeraenderbar() {
		return veraenderbar;
	}

	public void setVeraenderbar(Boolean veraenderbar) {
		this.veraenderbar = veraenderbar;
	}

	/**
	 * Hashes only buckr, etityp and mandant, matching equals; editing one of them on an instance
	 * used as a HashSet entry or HashMap key strands it under its old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etityp, mandant);
	}

	/**
	 * Requires the identical runtime class and compares the three key fields with Objects.equals,
	 * so two null etityp values match. id and all layout fields are ignored, for example
	 * papierbreite 210 versus 100 on the same key still gives equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EtikettenTyp other = (EtikettenTyp) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(etityp, other.etityp)
				&& Objects.equals(mandant, other.mandant);
	}

	/**
	 * Prints id and all layout fields, so its output tells apart instances that equals treats as
	 * the same.
	 */
	@Override
	public String toString() {
		return "EtikettenTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", bezeichnung=" + bezeichnung + ", papierbreite=" + papierbreite + ", papierhoehe=" + papierhoehe
				+ ", papierausrichtung=" + papierausrichtung + ", papierrandoben=" + papierrandoben
				+ ", papierrandunten=" + papierrandunten + ", papierrandlinks=" + papierrandlinks
				+ ", papierrandrechts=" + papierrandrechts + ", anzahlspalten=" + anzahlspalten + ", anzahlzeilen="
				+ anzahlzeilen + ", etikettenzeilenabstand=" + etikettenzeilenabstand + ", etikettenspaltenabstand="
				+ etikettenspaltenabstand + ", veraenderbar=" + veraenderbar + "]";
	}
	
	
}
