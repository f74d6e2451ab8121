/*
 * Holds one journaldetail row as a mutable bean: a field name plus an old and a new value, each up
 * to 100 characters, and an integer lfdnr. mandant, buckr and zeitstempel form the single
 * secondary key SKEY_MANDANT_BUCKR_ZEITSTEMPEL, the same three fields Journal compares in its
 * equals. equals and hashCode add lfdnr to those three, so detail rows sharing the key stay
 * distinct as long as their lfdnr values differ.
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

@Table("journaldetail")
@AutoProperty
public class JournalDetail implements Serializable, Id, MaBu {
    /**
     * The key is made of every field that names it: mandant, buckr and zeitstempel, with lfdnr not
     * among them.
     */
    public static final String SKEY_MANDANT_BUCKR_ZEITSTEMPEL = "SKEY_MANDANT_BUCKR_ZEITSTEMPEL";

    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = SKEY_MANDANT_BUCKR_ZEITSTEMPEL)
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    /**
     * The column is named haushalt while the property is buckr.
     */
    @SKey(namen = SKEY_MANDANT_BUCKR_ZEITSTEMPEL)
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    @SKey(namen = SKEY_MANDANT_BUCKR_ZEITSTEMPEL)
    @DB(jdbcType = Types.VARCHAR, len = 8)
    private String zeitstempel;

    /**
     * lfdnr is not part of the secondary key but is part of equality. For example, rows with
     * mandant A, buckr B, the same zeitstempel and lfdnr 1 and 2 share the key yet are unequal.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer lfdnr;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String feldname;

    /**
     * alterwert and neuerwert are both plain text of at most 100 characters, whatever type the
     * named field has.
     */
    @DB(jdbcType = Types.VARCHAR, len = 100)
    private String alterwert;

    @DB(jdbcType = Types.VARCHAR, len = 100)
    private String neuerwert;

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getMandant() {
        return this.mandant;
    }

    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    @Override
    public String getBuckr() {
        return this.buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    public String getZeitstempel() {
        return this.zeitstempel;
    }

    public void setZeitstempel(String zeitstempel) {
        this.zeitstempel = zeitstempel;
    }

    public Integer getLfdnr() {
        return this.lfdnr;
    }

    public void setLfdnr(Integer lfdnr) {
        this.lfdnr = lfdnr;
    }

    public String getFeldname() {
        return this.feldname;
    }

    public void setFeldname(String feldname) {
        this.feldname = feldname;
    }

    public String getAlterwert() {
        return this.alterwert;
    }

    public void setAlterwert(String alterwert) {
        this.alterwert = alterwert;
    }

    public String getNeuerwert() {
        return this.neuerwert;
    }

    public void setNeuerwert(String neuerwert) {
        this.neuerwert = neuerwert;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, lfdnr included, so equal rows share a
        // hash.
        return Objects.hash(buckr, lfdnr, mandant, zeitstempel);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JournalDetail other = (JournalDetail) obj;
        // Objects.equals treats two nulls as equal, so two fresh rows with all four fields unset
        // are equal.
        return Objects.equals(buckr, other.buckr) && Objects.equals(lfdnr, other.lfdnr)
                && Objects.equals(mandant, other.mandant) && Objects.equals(zeitstempel, other.zeitstempel);
    }

    @Override
    public String toString() {
        var id = this.id;
        var mandant = this.mandant;
        var buckr = this.buckr;
        var zeitstempel = this.zeitstempel;
        var lfdnr = this.lfdnr;
        var feldname = this.feldname;
        var alterwert = this.alterwert;
        var neuerwert = this.neuerwert;

        return "JournalDetail [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", zeitstempel=" + zeitstempel
                + ", lfdnr=" + lfdnr + ", feldname=" + feldname + ", alterwert=" + alterwert + ", neuerwert="
                + neuerwert + "]";
    }
}
