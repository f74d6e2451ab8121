/*
 * Holds one row of table "untertypen": a subtype code under a main type code, scoped by mandant
 * and buckr, with a description and an external key. Equality uses only mandant, buckr, haupttyp
 * and untertyp, so id, bezeichnung and fremdschluessel never affect equals or hashCode.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * bean of table "untertypen"
 */
@Table("untertypen")
@AutoProperty
@Excel("Typen")
public class UnterTyp implements Serializable, Id, MaBu {
	public static final String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";
	public static final String SKEY_MANDANT_BUCKR_HT_UT = "SKEY_MANDANT_BUCKR_HT_UT";

	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;
	
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_HT, SKEY_MANDANT_BUCKR_HT_UT})
	private String mandant;

	/**
	 * The field is buckr but the column is named "haushalt"; it belongs to every group except
	 * "SKEY_MANDANT".
	 */
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_HT, SKEY_MANDANT_BUCKR_HT_UT})
	private String buckr;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	@Excel(upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_HT, SKEY_MANDANT_BUCKR_HT_UT})
	private String haupttyp;

	/**
	 * Three characters like haupttyp; only the HT_UT group includes it, and the constructor from a
	 * HauptTyp sets it to the empty string rather than null.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@Excel(upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_HT_UT})
	private String untertyp;

	@DB(jdbcType = Types.VARCHAR, len = 100)
	@Excel
	private String bezeichnung;

	@DB (jdbcType = Types.VARCHAR, len = 50)
	private String fremdschluessel;

	public UnterTyp() {
		super();
	}

	/**
	 * Builds the blank subtype of a main type by copying mandant, buckr, the haupttyp code and
	 * bezeichnung from it. It sets untertyp to "" and leaves id null. Because equals tells "" from
	 * null, this entry differs from one whose untertyp was never set. A null argument throws
	 * NullPointerException.
	 */
	public UnterTyp(HauptTyp haupttyp) {
		super();
		this.mandant = haupttyp.getMandant();
		this.buckr = haupttyp.getBuckr();
		this.haupttyp = haupttyp.getHaupttyp();
		this.untertyp = "";
		this.bezeichnung = haupttyp.getBezeichnung();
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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getFremdschluessel() {
		return fremdschluessel;
	}

	public void setFremdschluessel(String fs) {
		this.fremdschluessel = fs;
	}

	/**
	 * Folds in the four identity fields in the order buckr, haupttyp, mandant, untertyp,
	 * multiplying by 31 before each and counting null as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((haupttyp == null) ? 0 : haupttyp.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((untertyp == null) ? 0 : untertyp.hashCode());
		return result;
	}

	/**
	 * Checks the same four fields as hashCode, so equal objects hash alike. A null field matches
	 * only null, and the getClass check keeps subclasses unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UnterTyp other = (UnterTyp) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (haupttyp == null) {
			if (other.haupttyp != null)
				return false;
		} else if (!haupttyp.equals(other.haupttyp))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (untertyp == null) {
			if (other.untertyp != null)
				return false;
		} else if (!untertyp.equals(other.untertyp))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UnterTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", haupttyp=" + haupttyp + ", untertyp=" + untertyp + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
	}

}
