/*
 * Maps one row of historie: mandant, buckr, nummer and zeitstempel, together with a userid and two
 * free text columns. equals and hashCode use exactly the four fields of
 * SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL and, unlike Hisdetail, have no lfdnr. Two objects with the
 * same four values therefore collapse into one entry in a HashSet. id, userid, text1 and text2
 * never affect equality, and all fields stay mutable through their setters.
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
@Table("historie")
@AutoProperty
public class Historie implements Serializable, Id, MaBu {

   
    /**
     * The string values match Hisdetail's constants one for one, so both tables use the same group
     * names.
     */
    public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
    public static final String SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL = "SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL";
    
	/**
	 * Immer vergeben, autogeneriert
	 */
    @DB(jdbcType=Types.BIGINT)
    @PKey(identity=true)
	private Long id;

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
	 * zeitstempel is only text, so equality depends on its exact characters.
	 */
	@DB(jdbcType=Types.VARCHAR, len=18)
	@SKey(namen = SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL)
	private String zeitstempel;
	
	/**
	 * userid, text1 and text2 are plain 50-character columns outside every key group.
	 */
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String userid;
	
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String text1;
	
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String text2;
	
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
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getText1() {
		return text1;
	}
	public void setText1(String text1) {
		this.text1 = text1;
	}
	public String getText2() {
		return text2;
	}
	public void setText2(String text2) {
		this.text2 = text2;
	}

    /**
     * Changing one of the four key fields while the object is stored as a HashMap key or in a
     * HashSet leaves it under its old bucket.
     */
    @Override
    public int hashCode() {
        // Fold over buckr, mandant, nummer and zeitstempel. With all four null it yields 1, 31,
        // 961, 29791 and then 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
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
        // Requires the exact class, so a subclass instance is never equal even when all four key
        // fields match.
        if (getClass() != obj.getClass())
            return false;
        Historie other = (Historie) obj;
        // Null-safe comparison per field, stopping at the first mismatch. null equals only null.
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        }
        else if (!buckr.equals(other.buckr)) {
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
        // Lists every field, including those that equals leaves out.
        return "Historie ["
                + "id=" + id
                + ", mandant=" + mandant
                + ", buckr=" + buckr
                + ", nummer=" + nummer
                + ", zeitstempel=" + zeitstempel
                + ", userid=" + userid
                + ", text1=" + text1
                + ", text2=" + text2
                + "]";
    }

}
