/*
 * Holds one row of the bereich table: a bereich code under an orgeinheit, within a mandant and
 * buckr, with a Bezeichnung and an optional foreign key. The class is also marked for Excel as
 * OrgEinheiten, with orgeinheit and bereich flagged upperCase and bezeichnung included. Named keys
 * nest from mandant through buckr and orgeinheit to bereich, and these four fields alone define
 * equals and hashCode. The OrgEinheit constructor builds the entry for a unit itself, with an
 * empty bereich.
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
 * Eine Bereichsbezeichnung.
 */
@Excel("OrgEinheiten")
@Table("bereich")
@AutoProperty
public class Bereich implements Serializable, Id, MaBu {

    /**
     * Key over mandant, buckr and orgeinheit. The second constant names the same key extended by
     * the bereich field.
     */
    public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_OE";
    public static final String SKEY_MANDANT_BUCKR_OE_BE = "SKEY_MANDANT_BUCKR_OE_BE";

    @DB(jdbcType = Types.BIGINT)
    @PKey(identity = true)
    private Long id;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    @SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
    private String mandant;

    /**
     * Stored in the column haushalt, per the name attribute, not in a column called buckr.
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    @SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
    private String buckr;

    /**
     * Up to ten characters, and part of both OE keys.
     */
    @DB(jdbcType = Types.VARCHAR, len = 10)
    @SKey(namen = { SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
    @Excel(upperCase = true)
    private String orgeinheit;

    @DB(jdbcType = Types.VARCHAR, len = 4)
    @SKey(namen = { SKEY_MANDANT_BUCKR_OE_BE })
    @Excel(upperCase = true)
    private String bereich;

    /**
     * Die Bezeichnung des Bereichs.
     */
    @DB(jdbcType = Types.VARCHAR, len = 100)
    @Excel
    private String bezeichnung;

    /**
     * Ein Fremdschlüssel.
     */
    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String fremdschluessel;

    public Bereich() {
    }

    /**
     * Creates the entry for the unit as a whole. bereich is the empty string, not null, so it
     * counts as a real value in keys and equals and differs from a Bereich whose bereich is null.
     * id and fremdschluessel stay null.
     */
    public Bereich(OrgEinheit orgeinheit) {
        this.mandant = orgeinheit.getMandant();
        this.buckr = orgeinheit.getBuckr();
        this.orgeinheit = orgeinheit.getOrgeinheit();
        this.bereich = "";
        this.bezeichnung = orgeinheit.getBezeichnung();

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
     * Uses the 31-multiplier hash over buckr, orgeinheit, mandant and bereich, with null counting
     * as 0. For example, with all four null the result goes 1, 31, 961, 29791, 923521.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((orgeinheit == null) ? 0 : orgeinheit.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((bereich == null) ? 0 : bereich.hashCode());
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
        Bereich other = (Bereich) obj;
        // Each of the four key fields is compared null-safely: both null counts as a match, and
        // only one null as a mismatch. bezeichnung, fremdschluessel and id are ignored.
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (orgeinheit == null) {
            if (other.orgeinheit != null)
                return false;
        } else if (!orgeinheit.equals(other.orgeinheit))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        if (bereich == null) {
            if (other.bereich != null)
                return false;
        } else if (!bereich.equals(other.bereich))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Copies all fields into locals before concatenating; any null prints as null.
        Long id = this.id;
        String mandant = this.mandant;
        String buckr = this.buckr;
        String orgeinheit = this.orgeinheit;
        String bereich = this.bereich;
        String bezeichnung = this.bezeichnung;
        String fremdschluessel = this.fremdschluessel;
        //@formatter:off
        return "Bereich [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr 
                + ", orgeinheit=" + orgeinheit + ", bereich=" + bereich
                + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
        //@formatter:on
    }

}
