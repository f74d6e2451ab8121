/*
 * Holds one first-level location. Its business key is mandant, buckr and standort1, and it also
 * carries an id marked @PKey(identity=true), a description and a fremdschluessel string.
 * Annotations from de.ixnovo.Annotations attach mapping metadata that other code reads; the class
 * itself only stores values. Equality ignores id, bezeichnung and fremdschluessel, so a record
 * with an id and one built from key values alone compare equal. Standort3 has a constructor that
 * copies this key and bezeichnung.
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
@Table("gebaeude")
@AutoProperty
public class Standort1 implements Serializable,Id,MaBu {

    public static final String SKEY_MANDANT_BUCKR_S1 = "SKEY_MANDANT_BUCKR_S1";
    
    @PKey(identity=true)
    @DB(jdbcType=-5)
    private Long id;
    
    /**
     * mandant belongs to all three key groups listed here, including the two string-literal groups
     * that Standort2 and Standort3 also use.
     */
    @SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1})
    @DB(jdbcType=12,len=3)
    private String mandant;
    
    @SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1})
    @DB(name="haushalt",jdbcType=12,len=4)
    private String buckr;
    
    @SKey(namen={SKEY_MANDANT_BUCKR_S1})
    @Excel(upperCase=true)
    @DB(name="gebaeude",jdbcType=12,len=10)
    private String standort1;
    
    @Excel
    @DB(jdbcType=12,len=100)
    private String bezeichnung;
    
    @DB(jdbcType=12,len=50)
    private String fremdschluessel;

    /*
     * (non-Javadoc)
     * 
     * @see de.ixnovo.Kai.pojo.Id#getId()
     */
    @Override
    public Long getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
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

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    public String getStandort1() {
        return standort1;
    }

    public void setStandort1(String standort1) {
        this.standort1 = standort1;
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
     * Hashes exactly the three fields that equals compares, in the order buckr, mandant,
     * standort1, with each null counting as 0. Example: mandant "A" with the other two null gives
     * 31*1+0 = 31, then 31*31+65 = 1026, then 31*1026+0 = 31806.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((standort1 == null) ? 0 : standort1.hashCode());
        return result;
    }

    /**
     * Compares only the business key. Two records with different ids or descriptions are equal
     * when mandant, buckr and standort1 match, so a HashSet keeps just one of them. A null field
     * matches only null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Standort1 other = (Standort1) obj;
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
        return true;
    }

    /**
     * Prints every field, including id and fremdschluessel, which equals ignores.
     */
    @Override
    public String toString() {
        return "Standort1 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", bezeichnung="
                + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }

}
