/*
 * Holds one row of the bewcolvalue table: a name and value pair keyed by mandant, buckr, nummer
 * and rubrik, plus lfdnr. Two named keys nest on these fields, the second adding lfdnr. The key
 * fields plus name decide equals and hashCode, while value and id do not. buckr, nummer and lfdnr
 * carry Excel captions for export.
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

@Table("bewcolvalue")
@AutoProperty
public class BewColValue implements Serializable, Id, MaBu { 

    /**
     * Key over mandant, buckr, nummer and rubrik. The second constant names the same key extended
     * by lfdnr.
     */
    public static final String SKEY_MANDANT_BUCKR_NUMMER_RUBRIK = "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK";
    public static final String SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR = "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR";

    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)    
    private Long id; 

    @DB(jdbcType = Types.VARCHAR, len = 3)
    @SKey(namen = {
            "SKEY_MANDANT",
            "SKEY_MANDANT_BUCKR",
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR
    })
    private String mandant;

    /**
     * Stored in the column haushalt, and shown under the caption BucKr in Excel.
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    @SKey(namen = {
            "SKEY_MANDANT_BUCKR",
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR
    })
    @Excel(caption="BucKr")
    private String buckr; 
    
    @DB(jdbcType = Types.VARCHAR, len = 30)
    @SKey(namen = {
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR
    })
    @Excel(caption="nummer")
    private String nummer;
    
    /**
     * Eight characters wide, the same as name.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8)
    @SKey(namen = {
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR
    })
    private String rubrik;
    
    @DB(jdbcType = Types.BIGINT)
    @SKey(namen = SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR)
    @Excel(caption="lfdnr")
    private Long lfdnr;

    /**
     * name belongs to neither SKey but does take part in equals and hashCode. Two entries that
     * differ only in name are therefore distinct objects.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8)
    private String name;
    
    /**
     * value is left out of equals and hashCode. Changing it does not alter the hash, so an entry
     * stays findable in a HashSet after its value is edited.
     */
    @DB(jdbcType = Types.VARCHAR, len = 255)
    private String value;

    public BewColValue() {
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

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    public String getRubrik() {
        return rubrik;
    }

    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }

    public Long getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(Long lfdnr) {
        this.lfdnr = lfdnr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Objects.hash over the five key fields and name; null fields hash as 0 inside it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(buckr, lfdnr, mandant, name, nummer, rubrik);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BewColValue other = (BewColValue) obj;
        // Compares null-safely with Objects.equals over the same six fields used in the hash.
        return Objects.equals(buckr, other.buckr) && Objects.equals(lfdnr, other.lfdnr)
                && Objects.equals(mandant, other.mandant) && Objects.equals(name, other.name)
                && Objects.equals(nummer, other.nummer) && Objects.equals(rubrik, other.rubrik);
    }

    @Override
    public String toString() {
        // Copies all fields into locals; any null prints as null.
        Long id = this.id;
        String mandant = this.mandant;
        String buckr = this.buckr;
        String nummer = this.nummer;
        String rubrik = this.rubrik;
        Long lfdnr = this.lfdnr;
        String name = this.name;
        String value = this.value;
        //@formatter:off
        return "BewColValue [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr 
                + ", nummer=" + nummer + ", rubrik=" + rubrik + ", lfdnr=" + lfdnr 
                + ", name=" + name + ", value=" + value + "]";
        //@formatter:on
    }

}
