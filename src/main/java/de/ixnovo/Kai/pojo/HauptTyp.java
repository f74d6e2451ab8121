/*
 * Maps one row of the table haupttypen onto a mutable bean, and its annotations give each column's
 * JDBC type, its length and the key groups it belongs to. Equality and hashing use only mandant,
 * buckr and haupttyp, which are exactly the fields grouped under SKEY_MANDANT_BUCKR_HT. The
 * generated id, bezeichnung and fremdschluessel therefore never affect equality, while toString
 * prints every field.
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
 * Das POJO für Hauptnummerntypen
 */
@Table("haupttypen")
@AutoProperty
public class HauptTyp implements Serializable, Id, MaBu {

    public static final String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";
    
	/**
	 * Immer vergeben, autogeneriert
	 */
    @DB(jdbcType=Types.BIGINT)
    @PKey(identity=true)
	private Long id;

	@DB(jdbcType=Types.VARCHAR, len=3)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_HT})
	private String mandant;

	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_HT})
	private String buckr;

	/**
	 * Last member of SKEY_MANDANT_BUCKR_HT, the only group that holds all three equality fields.
	 */
	@DB(jdbcType=Types.VARCHAR, len=3)
	@Excel(upperCase=true)
	@SKey(namen = SKEY_MANDANT_BUCKR_HT)
	private String haupttyp;

	@DB(jdbcType=Types.VARCHAR, len=100)
	@Excel
	private String bezeichnung;

	@DB(jdbcType=Types.VARCHAR, len=50)
	private String fremdschluessel;

    /**
     * Uses the same three fields as equals, so equal objects always hash alike. Changing one of
     * them while the object sits in a HashSet or is a HashMap key leaves it filed under its old
     * hash.
     */
    @Override
    public int hashCode() {
        // Classic 31-multiplier fold. With all three fields null it runs 1, then 31, then 961,
        // then 29791, and int overflow simply wraps.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((haupttyp == null) ? 0 : haupttyp.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a HauptTyp, even when all three fields match.
        if (getClass() != obj.getClass())
            return false;
        HauptTyp other = (HauptTyp) obj;
        // Each field is compared null-safely: two nulls count as equal, while null against a value
        // counts as a difference and returns false at once.
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        }
        else if (!buckr.equals(other.buckr)) {
            return false;
        }
        if (haupttyp == null) {
            if (other.haupttyp != null)
                return false;
        }
        else if (!haupttyp.equals(other.haupttyp)) {
            return false;
        }
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        }
        else if (!mandant.equals(other.mandant)) {
            return false;
        }
        return true;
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
	public String getBezeichnung() {
		return bezeichnung;
	}
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	public String getFremdschluessel() {
		return fremdschluessel;
	}
	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}

	@Override
	public String toString() {
		return "HauptTyp ["
			    + "id=" + id
			    + ", mandant=" + mandant
			    + ", buckr=" + buckr
				+ ", haupttyp=" + haupttyp
				+ ", bezeichnung=" + bezeichnung
				+ ", fremdschluessel=" + fremdschluessel
				+ "]";
	}

}
