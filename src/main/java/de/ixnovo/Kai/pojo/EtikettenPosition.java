/*
 * Holds one row of the etipos table as a mutable bean with a nullable wrapper field for each
 * column. Six fields, mandant, buckr, etityp, etilay, xpos and ypos, together make up the widest
 * secondary-key name. The same six fields are exactly what equals and hashCode compare, so two
 * instances with the same values there are equal whatever their id or other attributes. The
 * annotations only carry table, column, key and export metadata; the class itself does no
 * validation or conversion.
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

@Excel(value = "Darstellungselemente")
@Table(value = "etipos")
@AutoProperty
public class EtikettenPosition implements Serializable, Id, MaBu {

	/**
	 * Key names are shared strings: each field lists in its SKey annotation every key it belongs
	 * to, so a key consists of the fields naming it. This one covers mandant, buckr and etityp,
	 * the same name and fields EtikettenTyp uses for its own key.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";
	
	public static final String SKEY_MANDANT_BUCKR_ETITYP_ETILAY = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY";
	
	/**
	 * Covers all six identifying fields; equals and hashCode use this same set, so keep the three
	 * in step if the key changes.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS";
	
	/**
	 * Identity primary key; it stays null until set and takes no part in equals or hashCode.
	 */
	@PKey(identity = true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
		
	/**
	 * mandant appears in all five key names, including the two written as literals, so every key
	 * starts with it; like buckr it carries no Excel annotation.
	 */
	@SKey(namen = {
			"SKEY_MANDANT",
			"SKEY_MANDANT_BUCKR",
			SKEY_MANDANT_BUCKR_ETITYP,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS}
	)
	@DB(jdbcType=Types.VARCHAR, len=3)
	private String mandant;
	
	@SKey(namen = {
			"SKEY_MANDANT_BUCKR",
			SKEY_MANDANT_BUCKR_ETITYP,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS}
	)
	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	private String buckr;

	@SKey(namen = {
			SKEY_MANDANT_BUCKR_ETITYP,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS}
	)
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=20)
	private String etityp;
	
	@SKey(namen = {
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY,
			SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS
	})
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=20)
	private String etilay;
	
	/**
	 * xpos and ypos belong only to the widest key, so within one mandant, buckr, etityp and etilay
	 * the coordinate pair is what tells entries apart.
	 */
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer xpos;
	
	@SKey(namen = {SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS})
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer ypos;
	
	/**
	 * From here on no field is in any key, and equals and hashCode ignore them, so they may differ
	 * between equal instances.
	 */
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer breite;

	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer ausrichtung;
	
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=30)
	private String schrift;
	
	@Excel
	@DB(jdbcType=Types.INTEGER)
	private Integer groesse;
	
	/**
	 * Boolean wrappers have three states, and null is distinct from false; callers that unbox must
	 * handle null.
	 */
	@Excel
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean fett;
	
	@Excel
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean kursiv;
	
	@Excel
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean unterstrichen;
	
	@Excel
	@DB(jdbcType=Types.VARCHAR, len=255)
	private String formel;
	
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

	public String getEtilay() {
		return etilay;
	}

	public void setEtilay(String etilay) {
		this.etilay = etilay;
	}

	public Integer getXpos() {
		return xpos;
	}

	public void setXpos(Integer xpos) {
		this.xpos = xpos;
	}

	public Integer getYpos() {
		return ypos;
	}

	public void setYpos(Integer ypos) {
		this.ypos = ypos;
	}

	public Integer getBreite() {
		return breite;
	}

	public void setBreite(Integer breite) {
		this.breite = breite;
	}

	public Integer getAusrichtung() {
		return ausrichtung;
	}

	public void setAusrichtung(Integer ausrichtung) {
		this.ausrichtung = ausrichtung;
	}

	public String getSchrift() {
		return schrift;
	}

	public void setSchrift(String schrift) {
		this.schrift = schrift;
	}

	public Integer getGroesse() {
		return groesse;
	}

	public void setGroesse(Integer groesse) {
		this.groesse = groesse;
	}

	public Boolean getFett() {
		return fett;
	}

	public void setFett(Boolean fett) {
		this.fett = fett;
	}

	public Boolean getKursiv() {
		return kursiv;
	}

	public void setKursiv(Boolean kursiv) {
		this.kursiv = kursiv;
	}

	public Boolean getUnterstrichen() {
		return unterstrichen;
	}

	public void setUnterstrichen(Boolean unterstrichen) {
		this.unterstrichen = unterstrichen;
	}

	public String getFormel() {
		return formel;
	}

	public void setFormel(String formel) {
		this.formel = formel;
	}

	/**
	 * Hashes the same six fields equals compares; changing any of them while the instance sits in
	 * a hash-based collection leaves it stored under the old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, etilay, etityp, mandant, xpos, ypos);
	}

	/**
	 * Equal only for the exact same runtime class, and null fields match each other through
	 * Objects.equals. Example: two positions with xpos 10 and ypos 20 whose other four key fields
	 * also match are equal even with different schrift or id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EtikettenPosition other = (EtikettenPosition) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(etilay, other.etilay)
				&& Objects.equals(etityp, other.etityp) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(xpos, other.xpos) && Objects.equals(ypos, other.ypos);
	}

	/**
	 * Unlike equals, prints every field including id and the styling attributes.
	 */
	@Override
	public String toString() {
		return "EtikettenPosition [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", etilay=" + etilay + ", xpos=" + xpos + ", ypos=" + ypos + ", breite=" + breite + ", ausrichtung="
				+ ausrichtung + ", schrift=" + schrift + ", groesse=" + groesse + ", fett=" + fett + ", kursiv="
				+ kursiv + ", unterstrichen=" + unterstrichen + ", formel=" + formel + "]";
	}
	
}
