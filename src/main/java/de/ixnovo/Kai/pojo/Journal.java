/*
 * Holds one journal entry for the journal table as a mutable bean. mandant and buckr scope it,
 * zeitstempel is an 8-character text value, and the other fields carry userid, tac, opc, the
 * integer rc, a message of up to 255 characters and a hasdetail flag. It declares no secondary
 * keys. equals and hashCode use only mandant, buckr and zeitstempel, the same three fields that
 * JournalDetail groups under SKEY_MANDANT_BUCKR_ZEITSTEMPEL.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("journal")
@AutoProperty
public class Journal implements Serializable, Id, MaBu {
    /**
     * Identity primary key, left out of equality, so two entries with the same mandant, buckr and
     * zeitstempel are equal even when their ids differ.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    /**
     * Kept as a String, not a Timestamp, with no converter, so it is compared and hashed as plain
     * text.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8)
    private String zeitstempel;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String userid;

    @DB(jdbcType = Types.VARCHAR, len = 12)
    private String tac;

    @DB(jdbcType = Types.VARCHAR, len = 4)
    private String opc;

    /**
     * An Integer wrapper, so null is a value distinct from 0.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer rc;

    @DB(jdbcType = Types.VARCHAR, len = 255)
    private String msg;

    /**
     * A Boolean stored as VARCHAR through BooleanConverter in the column hasDetail; null is
     * distinct from true and false.
     */
    @DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR, name = "hasDetail")
    private Boolean hasdetail;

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

    public String getUserid() {
        return this.userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTac() {
        return this.tac;
    }

    public void setTac(String tac) {
        this.tac = tac;
    }

    public String getOpc() {
        return this.opc;
    }

    public void setOpc(String opc) {
        this.opc = opc;
    }

    public Integer getRc() {
        return this.rc;
    }

    public void setRc(Integer rc) {
        this.rc = rc;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Boolean getHasdetail() {
        return this.hasdetail;
    }

    public void setHasdetail(Boolean hasdetail) {
        this.hasdetail = hasdetail;
    }

    /**
     * Hashes exactly the three fields that equals compares, so equal entries share a hash;
     * changing them while the entry is in a hashed collection strands it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(buckr, mandant, zeitstempel);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Journal other = (Journal) obj;
        // Entries that differ only in userid, msg, rc or any other non-key field count as equal,
        // so a HashSet keeps just one of them.
        return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
                && Objects.equals(zeitstempel, other.zeitstempel);
    }

    @Override
    public String toString() {
        var id = this.id;
        var mandant = this.mandant;
        var buckr = this.buckr;
        var zeitstempel = this.zeitstempel;
        var userid = this.userid;
        var tac = this.tac;
        var opc = this.opc;
        var rc = this.rc;
        var msg = this.msg;
        var hasdetail = this.hasdetail;

        return "Journal [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", zeitstempel=" + zeitstempel
                + ", userid=" + userid + ", tac=" + tac + ", opc=" + opc + ", rc=" + rc + ", msg=" + msg
                + ", hasdetail=" + hasdetail + "]";
    }
}
