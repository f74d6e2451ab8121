/*
 * Bewegung is a mutable row bean for the bewegungen table: a Long id plus the key fields mandant,
 * buckr, nummer, rubrik and lfdnr, each with a plain getter and setter. Each key field lists the
 * @SKey group names it belongs to, and the groups nest: SKEY_MANDANT holds mandant,
 * SKEY_MANDANT_BUCKR adds buckr, the NUMMER_RUBRIK group adds nummer and rubrik, and the _LFDNR
 * group adds lfdnr. equals and hashCode use the five key fields and never id.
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

@Table("bewegungen")
@AutoProperty
public class Bewegung implements Serializable, Id, MaBu
{
    public static final String SKEY_MANDANT_BUCKR_NUMMER_RUBRIK =
        "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK";
    /**
     * Extends the group above by lfdnr, the only field in this group that is not also in that one.
     */
    public static final String SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR =
        "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR";

    /**
     * Not part of equals or hashCode, so a new instance with a null id equals a stored one with
     * the same key fields.
     */
    @DB(jdbcType = Types.BIGINT)
    @PKey(identity = true)
    private Long id;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    @SKey(
        namen = 
        { 
            "SKEY_MANDANT",
            "SKEY_MANDANT_BUCKR",
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR,
        }
    )
    private String mandant;

    /**
     * The column is given as haushalt while the field is buckr, the same pairing that the
     * deprecated haushalt accessors in Buchungskreis expose.
     */
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    @SKey(
        namen = 
        { 
            "SKEY_MANDANT_BUCKR",
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR,
        }
    )
    private String buckr;

    @DB(len = 30, jdbcType = Types.VARCHAR)
    @SKey(
            namen = 
            {
                SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
                SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR,
            }
        )
    private String nummer;

    @DB(len = 8, jdbcType = Types.VARCHAR)
    @SKey(
            namen = 
            {
                SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
                SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR,
            }
        )
    private String rubrik;

    @DB(jdbcType = Types.BIGINT)
    @SKey(
            namen = 
            {
                SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR,
            }
        )
    private Long lfdnr;

    /**
     * @return the id
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the mandant
     */
    @Override
    public String getMandant() {
        return mandant;
    }

    /**
     * @param mandant the mandant to set
     */
    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    /**
     * @return the buckr
     */
    @Override
    public String getBuckr() {
        return buckr;
    }

    /**
     * @param buckr the buckr to set
     */
    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    /**
     * @return the nummer
     */
    public String getNummer() {
        return nummer;
    }

    /**
     * @param nummer the nummer to set
     */
    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    /**
     * @return the rubrik
     */
    public String getRubrik() {
        return rubrik;
    }

    /**
     * @param rubrik the rubrik to set
     */
    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }

    /**
     * @return the lfdnr
     */
    public Long getLfdnr() {
        return lfdnr;
    }

    /**
     * @param lfdnr the lfdnr to set
     */
    public void setLfdnr(Long lfdnr) {
        this.lfdnr = lfdnr;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Bewegung [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer
                + ", rubrik=" + rubrik + ", lfdnr=" + lfdnr + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects hash alike, and a
        // null field adds 0. Changing a key field while the object is in a hash set or used as a
        // map key leaves it in the wrong bucket.
        return Objects.hash( buckr, lfdnr, mandant, nummer, rubrik );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) return true;
        if ( obj == null ) return false;
        // An exact class match, so a subclass instance never equals a Bewegung.
        if ( getClass() != obj.getClass() ) return false;
        Bewegung other = (Bewegung) obj;
        // Objects.equals treats two nulls as equal, so two fresh instances with every key field
        // unset compare equal.
        return Objects.equals( buckr, other.buckr )
            && Objects.equals( lfdnr, other.lfdnr )
            && Objects.equals( mandant, other.mandant )
            && Objects.equals( nummer, other.nummer )
            && Objects.equals( rubrik, other.rubrik );
    }

    
    
}
