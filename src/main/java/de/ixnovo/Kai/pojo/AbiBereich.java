/*
 * Maps one row of the abibereich table to a mutable bean whose fields carry @DB column metadata
 * (length, JDBC type and sometimes a column name) and @SKey key-group memberships. Four fields,
 * mandant, buckr, abinummer and bernummer, make up nested key groups, and the same four alone
 * decide equals and hashCode. As a result, identity in collections follows those values rather
 * than the id, and every other field is plain data that only shows up in toString.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * <b>Beschreibung</b> Annotierter Datensatz mit Id
 */
@Table("abibereich")
@AutoProperty
public class AbiBereich implements Serializable, Id, MaBu {

	/**
	 * Both values spell their own constant names, and the annotations below cite them through the
	 * constants; the two shorter groups, SKEY_MANDANT and SKEY_MANDANT_BUCKR, are written there as
	 * literals instead.
	 */
	public final static String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
	public final static String SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER";


	/**
	 * The primary key takes no part in equals or hashCode, so a bean not yet inserted (id null)
	 * and the stored row with the same four key fields compare equal.
	 */
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	/**
	 * mandant is listed in four key groups, buckr in three, abinummer in two and bernummer in one,
	 * so each group extends the one before it by a single column.
	 */
	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER })
	private String mandant;

	/** Haushalt bzw. Buchungskreis */
	@DB(len = 4, name = "haushalt", jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER })
	private String buckr;

	/** Inventurbezeichnung */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER })
	private String abinummer;

	/** Bereichsnummer */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER })
	private String bernummer;
	
	/** Organisationseinheit */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String orgeinheit;

	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String bereich;

	/** z.B. Gebäude-Nr. */
	@DB(len = 10, name = "gebaeude", jdbcType = Types.VARCHAR)
	private String standort1;

	/** z.B. Etage: EG, OG, KG */
	@DB(len = 4, name = "etage", jdbcType = Types.VARCHAR)
	private String standort2;

	/** z.B. Raum-Nr. */
	@DB(len = 6, name = "raum", jdbcType = Types.VARCHAR)
	private String standort3;

	/**
	 * haupttyp and untertyp are three-character columns outside every key group, so changing them
	 * never affects equality or hashing.
	 */
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String haupttyp;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String untertyp;

	@DB(len = 255, jdbcType = Types.VARCHAR)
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

	public String getAbinummer() {
		return abinummer;
	}

	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}

	public String getBernummer() {
		return bernummer;
	}

	public void setBernummer(String bernummer) {
		this.bernummer = bernummer;
	}

	public String getOrgeinheit() {
		return orgeinheit;
	}

	public void setOrgeinheit(String orgeinheit) {
		this.orgeinheit = orgeinheit;
	}

	public String getBereich() {
		return bereich;
	}

	public void setBereich(String bereich) {
		this.bereich = bereich;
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

	public String getHaupttyp() {
		return haupttyp;
	}

	public void setHaupttyp(String haupttyp) {
		this.haupttyp = haupttyp;
	}

	public String getUntertyp() {
		return untertyp;
	}

	public void setUntertyp(String untertyp) {
		this.untertyp = untertyp;
	}

	public String getFormel() {
		return formel;
	}

	public void setFormel(String formel) {
		this.formel = formel;
	}

	/**
	 * Hashes exactly the fields equals compares, keeping the two consistent. For example, mandant
	 * "001", buckr "1000", abinummer "A1" and bernummer "B1" give the same hash for ids 5 and 7.
	 * Changing any of these four while the bean sits in a HashSet or serves as a HashMap key
	 * leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(abinummer, bernummer, buckr, mandant);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass is never equal to an AbiBereich, even
		// with identical key fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AbiBereich other = (AbiBereich) obj;
		// Objects.equals counts two nulls as equal, so two beans whose four key fields are all
		// unset compare equal.
		return Objects.equals(abinummer, other.abinummer)
				&& Objects.equals(bernummer, other.bernummer)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString() {
		// Includes id and every non-key field, so, unlike equals, the output tells two beans with
		// the same key apart.
		return "AbiBereich [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", bernummer=" + bernummer
				+ ", orgeinheit=" + orgeinheit + ", bereich=" + bereich + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3="
				+ standort3 + ", haupttyp=" + haupttyp + ", untertyp=" + untertyp + ", formel=" + formel + "]";
	}
	
}
