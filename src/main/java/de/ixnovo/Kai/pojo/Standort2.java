/*
 * Holds one second-level location. Its business key is mandant, buckr, standort1 and standort2,
 * and it also carries an id marked @PKey(identity=true), a description and a fremdschluessel
 * string. Its standort1 field has the same @DB name, gebaeude, as Standort1.standort1, and both
 * hold the same kind of key value. Equality and hashing use only the four key fields. Standort3
 * offers a constructor that copies these key fields and bezeichnung.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;

import org.pojomatic.annotations.AutoProperty;

@Excel("Standorte")
@Table("etagen")
@AutoProperty
public class Standort2 implements Serializable,Id,MaBu {

    public static final String SKEY_MANDANT_S1 = "SKEY_MANDANT_S1";
    /**
     * Same string as Standort1.SKEY_MANDANT_BUCKR_S1, and here too it spans mandant, buckr and
     * standort1.
     */
    public static final String SKEY_MANDANT_BUCKR_S1 = "SKEY_MANDANT_BUCKR_S1";
    /**
     * Spans all four key fields, the same set that equals and hashCode use.
     */
    public static final String SKEY_MANDANT_BUCKR_S1_S2 = "SKEY_MANDANT_BUCKR_S1_S2";
    
    @PKey(identity=true)
    @DB(jdbcType=-5)
    private Long id;
    
    /**
     * mandant is in all five groups, so every key group named in this class includes it.
     */
    @SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_S1,SKEY_MANDANT_BUCKR_S1,SKEY_MANDANT_BUCKR_S1_S2})
    @DB(jdbcType=12,len=3)
    private String mandant;
    
    @SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1,SKEY_MANDANT_BUCKR_S1_S2})
    @DB(name="haushalt",jdbcType=12,len=4)
    private String buckr;
    
    @SKey(namen={SKEY_MANDANT_S1,SKEY_MANDANT_BUCKR_S1,SKEY_MANDANT_BUCKR_S1_S2})
    @Excel(upperCase=true)
    @DB(name="gebaeude",jdbcType=12,len=10)
    private String standort1;
    
    /**
     * standort2 appears only in the widest group, the one whose fields equals compares.
     */
    @SKey(namen={SKEY_MANDANT_BUCKR_S1_S2})
    @Excel(upperCase=true)
    @DB(name="etage",jdbcType=12,len=4)
    private String standort2;
    
    @Excel
    @DB(jdbcType=12,len=100)
    private String bezeichnung;
    
    @DB(jdbcType=12,len=50)
    private String fremdschluessel;

    /* (non-Javadoc)
     * @see de.ixnovo.Kai.pojo.Id#getId()
     */
    @Override
    public Long getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see de.ixnovo.Kai.pojo.Id#setId(java.lang.Long)
     */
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

    /**
     * The capitalised parameter name Buckr still writes the buckr field through this.
     */
    @Override
    public void setBuckr(String Buckr) {
        this.buckr = Buckr;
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

    /**
     * Combines buckr, mandant, standort1 and standort2 in that order, each step taking 31 times
     * the running result plus the field's hash, or 0 for null. The hash stays stable only while no
     * key field changes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((standort1 == null) ? 0 : standort1.hashCode());
        result = prime * result + ((standort2 == null) ? 0 : standort2.hashCode());
        return result;
    }

    /**
     * Returns true only for an object of exactly this class whose four key fields are all equal or
     * both null; id, bezeichnung and fremdschluessel play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Standort2 other = (Standort2) obj;
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        if (standort1 == null) {
            if (other.standort1 != null)
                return false;
        } else if (!standort1.equals(other.standort1))
            return false;
        if (standort2 == null) {
            if (other.standort2 != null)
                return false;
        } else if (!standort2.equals(other.standort2))
            return false;
        return true;
    }

    /**
     * Prints every field, including id and fremdschluessel, which equals ignores.
     */
    @Override
    public String toString() {
        return "Standort2 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2
                + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }

}
