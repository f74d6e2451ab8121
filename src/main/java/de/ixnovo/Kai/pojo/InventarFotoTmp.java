/*
 * Holds one photo row for the inventarfototmp table as a mutable bean. The DB annotations tie each
 * field to a column. The SKey names group mandant, buckr, abinummer, gangnr and nummer into nested
 * secondary keys, and daten carries the raw bytes. equals and hashCode read only those five key
 * fields, so id and daten never affect equality.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Arrays;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("inventarfototmp")
@AutoProperty
public class InventarFotoTmp implements Serializable, Id, MaBu {
    // SKEY
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
    /**
     * The constant name reads GANGR while its string value spells GANGNR, the same text
     * InventarTmp uses for its five-field key name.
     */
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER";

    /**
     * Marked as the identity primary key and left out of equals and hashCode, so a stored and an
     * unstored copy with the same five key fields compare equal.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant is named in all four secondary keys, from the one-field SKEY_MANDANT up to the
     * five-field key, so every key this class declares includes it.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    /**
     * The column is named haushalt while the Java property is buckr; the name attribute links the
     * two.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String abinummer;

    /**
     * gangnr and nummer belong only to the five-field key, which adds these two fields to the ones
     * named by SKEY_MANDANT_BUCKR_ABINUMMER.
     */
    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String gangnr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 30)
    private String nummer;

    /**
     * The length is Integer.MAX_VALUE, the largest int, so no practical size limit is declared for
     * the byte column.
     */
    @DB(jdbcType = Types.VARBINARY, len = Integer.MAX_VALUE)
    private byte[] daten;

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

    /**
     * Returns the stored array itself, not a copy, so writes into it change this object's bytes.
     */
    public byte[] getDaten() {
        return this.daten;
    }

    /**
     * Keeps the caller's array reference, so later changes the caller makes to that array show up
     * here.
     */
    public void setDaten(byte[] daten) {
        this.daten = daten;
    }

    /**
     * Hashes the same five fields that equals compares, keeping equal objects on equal hashes;
     * changing one of them while the object is in a HashSet or is a HashMap key leaves it filed
     * under its old hash.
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
        // The getClass check, rather than instanceof, means an instance of a subclass never equals
        // an InventarFotoTmp, even with identical key fields.
        if (getClass() != obj.getClass())
            return false;
        InventarFotoTmp other = (InventarFotoTmp) obj;
        // Objects.equals treats two nulls as equal, so two fresh objects with all five key fields
        // unset are equal whatever their daten holds.
        return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
                && Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
                && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        final var id = this.id;
        final var mandant = this.mandant;
        final var buckr = this.buckr;
        final var abinummer = this.abinummer;
        final var gangnr = this.gangnr;
        final var nummer = this.nummer;
        // Arrays.toString lists every byte as a signed number, e.g. [12, -3, 7], or gives null
        // when daten is unset, so a full photo produces a very long string.
        final var daten = Arrays.toString(this.daten);

        return "InventarFotoTmp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer
                + ", gangnr=" + gangnr + ", nummer=" + nummer + ", daten=" + daten + "]";
    }
}
