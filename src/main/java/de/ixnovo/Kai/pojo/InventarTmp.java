/*
 * Holds one inventory record for the inventartmp table and also serves as a Jackson JSON bean. DB
 * annotations map each field to a column, several under a different column name. Converters store
 * the two Timestamp fields and three Boolean flags as VARCHAR. The fields mandant, buckr,
 * abinummer, gangnr and nummer form nested secondary keys and are the only fields equals and
 * hashCode read. Unknown JSON properties are skipped on reading, and the two dates are written
 * through JSONTimestampConverter.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * ignoreUnknown makes Jackson skip JSON properties that have no matching field instead of failing,
 * so payloads may carry extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Table("inventartmp")
@AutoProperty
public class InventarTmp implements Serializable, Id, MaBu {
    // SKey
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
    /**
     * Both key names have the same string values as the ones InventarFotoTmp declares.
     */
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER";

    /**
     * Identity primary key. It is left out of equals and hashCode, so in collections a record is
     * identified by its key fields alone.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant is in all four secondary keys, and each wider key adds fields: buckr from
     * SKEY_MANDANT_BUCKR on, abinummer in the three-field key, and gangnr and nummer in the
     * five-field key.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    /**
     * Stored in the column haushalt although the property is buckr.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String abinummer;

    /**
     * A single key name without braces is the same as a one-element array, so this matches the
     * braced form used above.
     */
    @SKey(namen = SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER)
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String gangnr;

    @SKey(namen = SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER)
    @DB(jdbcType = Types.VARCHAR, len = 30)
    private String nummer;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String fremdschluessel;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String haupttyp;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String untertyp;

    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String orgeinheit;

    @DB(jdbcType = Types.VARCHAR, len = 4)
    private String bereich;

    /**
     * From here to standort3 the name attribute gives column names that differ from the
     * properties: invMuster, bezeichnung, beschreibung, gebaeude, etage and raum.
     */
    @DB(jdbcType = Types.VARCHAR, len = 30, name = "invMuster")
    private String invmuster;

    @DB(jdbcType = Types.VARCHAR, len = 50, name = "bezeichnung")
    private String bez;

    @DB(jdbcType = Types.VARCHAR, len = 255, name = "beschreibung")
    private String beschreib;

    @DB(jdbcType = Types.VARCHAR, len = 10, name = "gebaeude")
    private String standort1;

    @DB(jdbcType = Types.VARCHAR, len = 4, name = "etage")
    private String standort2;

    @DB(jdbcType = Types.VARCHAR, len = 6, name = "raum")
    private String standort3;

    @DB(jdbcType = Types.VARCHAR, len = 1, name = "kzAbgang")
    private String kzabgang;

    /**
     * Two separate converters set the formats for this Timestamp. JSONTimestampConverter writes it
     * to JSON, and TimestampConverter stores it in an 8-character VARCHAR column named
     * datumZugang.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    @DB(converter = TimestampConverter.class, jdbcType = Types.VARCHAR, len = 8, name = "datumZugang")
    private Timestamp datumzugang;

    /**
     * Uses the same converter pair and length as datumzugang, stored in the column datumAbgang.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    @DB(converter = TimestampConverter.class, jdbcType = Types.VARCHAR, len = 8, name = "datumAbgang")
    private Timestamp datumabgang;

    /**
     * DECIMAL with no declared length; as a BigDecimal the quantity keeps its exact digits and
     * scale.
     */
    @DB(jdbcType = Types.DECIMAL)
    private BigDecimal menge;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String einheit;

    /**
     * Mapped to a CLOB, so unlike the other strings it declares no len.
     */
    @DB(jdbcType = Types.CLOB)
    private String freeitemsdata;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String grundabgang;

    /**
     * The property applid is stored in the column aapplid.
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "aapplid")
    private String applid;

    @DB(jdbcType = Types.VARCHAR, len = 40)
    private String anlkey;

    /**
     * noaanlbu, iskoppelnummer and withfoto are Boolean wrappers stored as VARCHAR through
     * BooleanConverter; as wrappers they can also be null, which is distinct from true and false.
     */
    @DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR)
    private Boolean noaanlbu;

    @DB(jdbcType = Types.VARCHAR, len = 18)
    private String batchnum;

    @DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR)
    private Boolean iskoppelnummer;

    @DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR)
    private Boolean withfoto;

    /**
     * The id, mandant and buckr accessors override methods of the implemented interfaces; the
     * other accessors are plain bean properties.
     */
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

    public String getAbinummer() {
        return this.abinummer;
    }

    public void setAbinummer(String abinummer) {
        this.abinummer = abinummer;
    }

    public String getGangnr() {
        return this.gangnr;
    }

    public void setGangnr(String gangnr) {
        this.gangnr = gangnr;
    }

    public String getNummer() {
        return this.nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    public String getFremdschluessel() {
        return this.fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    public String getHaupttyp() {
        return this.haupttyp;
    }

    public void setHaupttyp(String haupttyp) {
        this.haupttyp = haupttyp;
    }

    public String getUntertyp() {
        return this.untertyp;
    }

    public void setUntertyp(String untertyp) {
        this.untertyp = untertyp;
    }

    public String getOrgeinheit() {
        return this.orgeinheit;
    }

    public void setOrgeinheit(String orgeinheit) {
        this.orgeinheit = orgeinheit;
    }

    public String getBereich() {
        return this.bereich;
    }

    public void setBereich(String bereich) {
        this.bereich = bereich;
    }

    public String getInvmuster() {
        return this.invmuster;
    }

    public void setInvmuster(String invmuster) {
        this.invmuster = invmuster;
    }

    public String getBez() {
        return this.bez;
    }

    public void setBez(String bez) {
        this.bez = bez;
    }

    public String getBeschreib() {
        return this.beschreib;
    }

    public void setBeschreib(String beschreib) {
        this.beschreib = beschreib;
    }

    public String getStandort1() {
        return this.standort1;
    }

    public void setStandort1(String standort1) {
        this.standort1 = standort1;
    }

    public String getStandort2() {
        return this.standort2;
    }

    public void setStandort2(String standort2) {
        this.standort2 = standort2;
    }

    public String getStandort3() {
        return this.standort3;
    }

    public void setStandort3(String standort3) {
        this.standort3 = standort3;
    }

    public String getKzabgang() {
        return this.kzabgang;
    }

    public void setKzabgang(String kzabgang) {
        this.kzabgang = kzabgang;
    }

    /**
     * Returns the stored Timestamp itself; Timestamp is mutable, so calling setTime on the result
     * alters this record, and the same holds for datumabgang.
     */
    public Timestamp getDatumzugang() {
        return this.datumzugang;
    }

    public void setDatumzugang(Timestamp datumzugang) {
        this.datumzugang = datumzugang;
    }

    public Timestamp getDatumabgang() {
        return this.datumabgang;
    }

    public void setDatumabgang(Timestamp datumabgang) {
        this.datumabgang = datumabgang;
    }

    public BigDecimal getMenge() {
        return this.menge;
    }

    public void setMenge(BigDecimal menge) {
        this.menge = menge;
    }

    public String getEinheit() {
        return this.einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public String getFreeitemsdata() {
        return this.freeitemsdata;
    }

    public void setFreeitemsdata(String freeitemsdata) {
        this.freeitemsdata = freeitemsdata;
    }

    public String getGrundabgang() {
        return this.grundabgang;
    }

    public void setGrundabgang(String grundabgang) {
        this.grundabgang = grundabgang;
    }

    public String getApplid() {
        return this.applid;
    }

    public void setApplid(String applid) {
        this.applid = applid;
    }

    public String getAnlkey() {
        return this.anlkey;
    }

    public void setAnlkey(String anlkey) {
        this.anlkey = anlkey;
    }

    public Boolean getNoaanlbu() {
        return this.noaanlbu;
    }

    public void setNoaanlbu(Boolean noaanlbu) {
        this.noaanlbu = noaanlbu;
    }

    public String getBatchnum() {
        return this.batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    public Boolean getIskoppelnummer() {
        return this.iskoppelnummer;
    }

    public void setIskoppelnummer(Boolean iskoppelnummer) {
        this.iskoppelnummer = iskoppelnummer;
    }

    public Boolean getWithfoto() {
        return this.withfoto;
    }

    public void setWithfoto(Boolean withfoto) {
        this.withfoto = withfoto;
    }

    /**
     * Hashes the same five key fields that equals compares; changing any of them while the record
     * sits in a hashed collection leaves it under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(abinummer, buckr, gangnr, mandant, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing with getClass means a subclass instance is never equal to an InventarTmp.
        if (getClass() != obj.getClass())
            return false;
        InventarTmp other = (InventarTmp) obj;
        // Only the five key fields count. Two records that differ in bez, menge or any other data
        // field but share mandant, buckr, abinummer, gangnr and nummer are equal, and records
        // whose key fields are all null also match each other.
        return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
                && Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
                && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // Copies every field into a local, then joins them in declaration order under their Java
        // property names, so buckr prints as buckr rather than haushalt.
        var id = this.id;
        var mandant = this.mandant;
        var buckr = this.buckr;
        var abinummer = this.abinummer;
        var gangnr = this.gangnr;
        var nummer = this.nummer;
        var fremdschluessel = this.fremdschluessel;
        var haupttyp = this.haupttyp;
        var untertyp = this.untertyp;
        var orgeinheit = this.orgeinheit;
        var bereich = this.bereich;
        var invmuster = this.invmuster;
        var bez = this.bez;
        var beschreib = this.beschreib;
        var standort1 = this.standort1;
        var standort2 = this.standort2;
        var standort3 = this.standort3;
        var kzabgang = this.kzabgang;
        // String.valueOf gives null for an unset date or quantity and otherwise the object's own
        // toString; e.g. a menge of 2.50 prints as 2.50 with its scale kept.
        var datumzugang = String.valueOf(this.datumzugang);
        var datumabgang = String.valueOf(this.datumabgang);
        var menge = String.valueOf(this.menge);
        var einheit = this.einheit;
        var freeitemsdata = this.freeitemsdata;
        var grundabgang = this.grundabgang;
        var applid = this.applid;
        var anlkey = this.anlkey;
        var noaanlbu = this.noaanlbu;
        var batchnum = this.batchnum;
        var iskoppelnummer = this.iskoppelnummer;
        var withfoto = this.withfoto;

        return "InventarTmp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer
                + ", gangnr=" + gangnr + ", nummer=" + nummer + ", fremdschluessel=" + fremdschluessel + ", haupttyp="
                + haupttyp + ", untertyp=" + untertyp + ", orgeinheit=" + orgeinheit + ", bereich=" + bereich
                + ", invmuster=" + invmuster + ", bez=" + bez + ", beschreib=" + beschreib + ", standort1=" + standort1
                + ", standort2=" + standort2 + ", standort3=" + standort3 + ", kzabgang=" + kzabgang + ", datumzugang="
                + datumzugang + ", datumabgang=" + datumabgang + ", menge=" + menge + ", einheit=" + einheit
                + ", freeitemsdata=" + freeitemsdata + ", grundabgang=" + grundabgang + ", applid=" + applid
                + ", anlkey=" + anlkey + ", noaanlbu=" + noaanlbu + ", batchnum=" + batchnum + ", iskoppelnummer="
                + iskoppelnummer + ", withfoto=" + withfoto + "]";
    }

}
