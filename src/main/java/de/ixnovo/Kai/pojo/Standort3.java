/*
 * Holds one third-level location. Its business key is mandant, buckr and standort1 to standort3,
 * and it also carries an id, a description and a fremdschluessel string. Two constructors lift a
 * Standort1 or Standort2 into this shape: they copy key parts and bezeichnung and fill the missing
 * lower levels with empty strings, so one type can carry values from any of the three levels.
 * Equality and hashing cover only the five key fields, written in the same style as in Standort1
 * and Standort2.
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
@Table("raeume")
@AutoProperty
public class Standort3 implements Serializable,Id,MaBu {

    public static final String SKEY_MANDANT_S1_S2 = "SKEY_MANDANT_S1_S2";
    public static final String SKEY_MANDANT_BUCKR_S1 = "SKEY_MANDANT_BUCKR_S1";
    public static final String SKEY_MANDANT_BUCKR_S1_S2 = "SKEY_MANDANT_BUCKR_S1_S2";
    /**
     * Spans all five key fields, the same set that equals and hashCode compare.
     */
    public static final String SKEY_MANDANT_BUCKR_S1_S2_S3 = "SKEY_MANDANT_BUCKR_S1_S2_S3";
    
    @PKey(identity=true)
    @DB(jdbcType=-5)
    private Long id;
    
    @SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1,
            SKEY_MANDANT_S1_S2,SKEY_MANDANT_BUCKR_S1_S2,SKEY_MANDANT_BUCKR_S1_S2_S3})
    @DB(jdbcType=12,len=3)
    private String mandant;
    
    @SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1,SKEY_MANDANT_BUCKR_S1_S2,SKEY_MANDANT_BUCKR_S1_S2_S3})
    @DB(name="haushalt",jdbcType=12,len=4)
    private String buckr;
    
    @SKey(namen={SKEY_MANDANT_BUCKR_S1,SKEY_MANDANT_S1_S2,SKEY_MANDANT_BUCKR_S1_S2,SKEY_MANDANT_BUCKR_S1_S2_S3})
    @Excel(upperCase=true)
    @DB(name="gebaeude",jdbcType=12,len=10)
    private String standort1;
    
    @SKey(namen={SKEY_MANDANT_BUCKR_S1_S2,SKEY_MANDANT_S1_S2,SKEY_MANDANT_BUCKR_S1_S2_S3})
    @Excel(upperCase=true)
    @DB(name="etage",jdbcType=12,len=4)
    private String standort2;
    
    @SKey(namen={SKEY_MANDANT_BUCKR_S1_S2_S3})
    @Excel(upperCase=true)
    @DB(name="raum",jdbcType=12,len=6)
    private String standort3;
    
    @Excel
    @DB(jdbcType=12,len=100)
    private String bezeichnung;
    
    @DB(jdbcType=12,len=50)
    private String fremdschluessel;

    /**
     * Leaves every field null. Until standort2 and standort3 are set, an instance made here never
     * equals one built by the other two constructors, because equals treats null and "" as
     * different.
     */
    public Standort3() {
    }
    
    /**
     * Copies mandant, buckr, standort1 and bezeichnung, and sets standort2 and standort3 to ""
     * rather than null; id and fremdschluessel stay null. A null argument throws
     * NullPointerException at the first getter call. Example: a Standort1 with mandant "A", buckr
     * "B" and standort1 "C" gives the key A, B, C, "", "".
     */
    public Standort3(Standort1 standort) {
        mandant = standort.getMandant();
        buckr = standort.getBuckr();
        standort1 = standort.getStandort1();
        standort2 = "";
        standort3 = "";
        bezeichnung = standort.getBezeichnung();
    }

    /**
     * Works like the Standort1 constructor but also copies standort2, so only standort3 becomes
     * "". id is not copied, so the new object has no id until one is set.
     */
    public Standort3(Standort2 standort) {
        mandant = standort.getMandant();
        buckr = standort.getBuckr();
        standort1 = standort.getStandort1();
        standort2 = standort.getStandort2();
        standort3 = "";
        bezeichnung = standort.getBezeichnung();
    }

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
     * Uses the same 31-based scheme over buckr, mandant, standort1, standort2 and standort3. An
     * empty string hashes to 0 just as null does, so "" and null give the same hash while equals
     * still keeps them apart.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((standort1 == null) ? 0 : standort1.hashCode());
        result = prime * result + ((standort2 == null) ? 0 : standort2.hashCode());
        result = prime * result + ((standort3 == null) ? 0 : standort3.hashCode());
        return result;
    }

    /**
     * Requires exactly this class and, in all five key fields, equal values or both null. A
     * Standort3 built from a Standort1 therefore never equals that Standort1, because the classes
     * differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Standort3 other = (Standort3) obj;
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
        if (standort3 == null) {
            if (other.standort3 != null)
                return false;
        } else if (!standort3.equals(other.standort3))
            return false;
        return true;
    }

    /**
     * Prints every field, including id and fremdschluessel, which equals ignores.
     */
    @Override
    public String toString() {
        return "Standort3 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2
                + ", standort3=" + standort3 + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }


}
