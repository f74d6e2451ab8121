/*
 * Maps one row of hisdetail, which holds a feldname with an oldvalue and a newvalue under a
 * mandant, buckr, nummer and zeitstempel. The key groups nest: SKEY_MANDANT, then
 * SKEY_MANDANT_BUCKR, then SKEY_MANDANT_BUCKR_NUMMER, then SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL,
 * each adding one field. equals and hashCode use those four fields plus lfdnr, so two rows sharing
 * a timestamp stay distinct when lfdnr differs. id, feldname, oldvalue and newvalue never take
 * part.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * Das POJO für Inventarhistorie
 */
@Table("hisdetail")
@AutoProperty
public class Hisdetail implements Serializable, Id, MaBu {

    /**
     * The same string values as the constants in Historie, although each class declares its own
     * copy.
     */
    public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
    public static final String SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL = "SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL";

	/**
	 * Immer vergeben, autogeneriert
	 */
    @DB(jdbcType=Types.BIGINT)
    @PKey(identity=true)
	private Long id;

	/**
	 * mandant belongs to all four key groups and so takes part in every lookup those groups
	 * define.
	 */
	@DB(jdbcType=Types.VARCHAR, len=3)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	private String mandant;

	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	private String buckr;

	@DB(jdbcType=Types.VARCHAR, len=30)
	@SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	private String nummer;
	
	/**
	 * Stored as text of at most 18 characters. equals compares it with String.equals, so two
	 * spellings of the same moment are not equal.
	 */
	@DB(jdbcType=Types.VARCHAR, len=18)
	@SKey(namen = SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL)
	private String zeitstempel;
	
	@DB(jdbcType=Types.INTEGER)
	private Integer lfdnr;
	
	@DB(jdbcType=Types.VARCHAR, len=15)
	private String feldname;
	
	/**
	 * oldvalue and newvalue share the same 50-character limit and play no part in equality.
	 */
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String oldvalue;
	
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String newvalue;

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
	public String getNummer() {
		return nummer;
	}
	public void setNummer(String nummer) {
		this.nummer = nummer;
	}
	public String getZeitstempel() {
		return zeitstempel;
	}
	public void setZeitstempel(String zeitstempel) {
		this.zeitstempel = zeitstempel;
	}
	public Integer getLfdnr() {
		return lfdnr;
	}
	public void setLfdnr(Integer lfdnr) {
		this.lfdnr = lfdnr;
	}
	public String getFeldname() {
		return feldname;
	}
	public void setFeldname(String feldname) {
		this.feldname = feldname;
	}
	public String getOldvalue() {
		return oldvalue;
	}
	public void setOldvalue(String oldvalue) {
		this.oldvalue = oldvalue;
	}
	public String getNewvalue() {
		return newvalue;
	}
	public void setNewvalue(String newvalue) {
		this.newvalue = newvalue;
	}

    /**
     * Any change to one of the five hashed fields after the object has been stored in a hash-based
     * collection loses it there.
     */
    @Override
    public int hashCode() {
        // Fold over buckr, lfdnr, mandant, nummer and zeitstempel, in that order. With all five
        // null the result is 31 to the fifth power, 28629151. Integer.hashCode is the value
        // itself, so lfdnr 2 adds 2 times 31 cubed, which is 59582.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((lfdnr == null) ? 0 : lfdnr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((nummer == null) ? 0 : nummer.hashCode());
        result = prime * result + ((zeitstempel == null) ? 0 : zeitstempel.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Hisdetail other = (Hisdetail) obj;
        // The fields are checked in the same order as in hashCode, and the method returns false at
        // the first one that differs. Two nulls count as a match.
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        }
        else if (!buckr.equals(other.buckr)) {
            return false;
        }
        if (lfdnr == null) {
            if (other.lfdnr != null)
                return false;
        }
        else if (!lfdnr.equals(other.lfdnr)) {
            return false;
        }
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        }
        else if (!mandant.equals(other.mandant)) {
            return false;
        }
        if (nummer == null) {
            if (other.nummer != null)
                return false;
        }
        else if (!nummer.equals(other.nummer)) {
            return false;
        }
        if (zeitstempel == null) {
            if (other.zeitstempel != null)
                return false;
        }
        else if (!zeitstempel.equals(other.zeitstempel)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints all nine fields, including id and the values that equals ignores.
        return "Hisdetail ["
                + "id=" + id
                + ", mandant=" + mandant
                + ", buckr=" + buckr
                + ", nummer=" + nummer
                + ", zeitstempel=" + zeitstempel
                + ", lfdnr=" + lfdnr
                + ", feldname=" + feldname
                + ", oldvalue=" + oldvalue
                + ", newvalue=" + newvalue
                + "]";
    }
	
	
}
