/*
 * Holds one row of the table "zaehlliste", with each field mapped to a column by its @DB
 * annotation giving the JDBC type, length and, where it differs, the column name. The five string
 * fields mandant, buckr, abinummer, gangnr and nummer form a chain of nested secondary keys, each
 * adding one field to the one before. equals and hashCode use only those five fields and ignore id
 * and the data columns. zeitstempel is stored as a VARCHAR through TimestampConverter2 and written
 * to JSON through JSONTimestampConverter, while neu and withfoto are stored through
 * BooleanConverter. Lombok's @Data supplies the getters and setters but does not generate equals,
 * hashCode or toString here, because this class declares its own.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.pojomatic.annotations.AutoProperty;

@Data
@NoArgsConstructor
@AutoProperty
@Table(value = "zaehlliste")
public class Zaehlliste implements Serializable, Id, MaBu {

    /**
     * The identity primary key. It is not part of equals or hashCode, so two rows with the same
     * five key fields compare equal even when their ids differ.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant appears in all five secondary keys, and each field below drops the shortest key from
     * its list. The first two key names are literals, and the other three refer to the constants
     * declared further down.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String abinummer;

    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String gangnr;

    @SKey(namen = {SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 30)
    private String nummer;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String fremdschluessel;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String bezeichnung;

    /**
     * The six standort fields map to columns whose names differ from the field names, so queries
     * must use the column names given in "name".
     */
    @DB(jdbcType = Types.VARCHAR, len = 10, name = "sollgebaeude")
    private String sollstandort1;

    @DB(jdbcType = Types.VARCHAR, len = 10, name = "istgebaeude")
    private String iststandort1;

    @DB(jdbcType = Types.VARCHAR, len = 4, name = "solletage")
    private String sollstandort2;

    @DB(jdbcType = Types.VARCHAR, len = 4, name = "istetage")
    private String iststandort2;

    @DB(jdbcType = Types.VARCHAR, len = 6, name = "sollraum")
    private String sollstandort3;

    @DB(jdbcType = Types.VARCHAR, len = 6, name = "istraum")
    private String iststandort3;

    @DB(jdbcType = Types.DECIMAL)
    private BigDecimal sollmenge;

    @DB(jdbcType = Types.DECIMAL)
    private BigDecimal istmenge;

    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String einheit;

    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String userid;

    /**
     * Stored as a VARCHAR of up to 18 characters that holds the epoch milliseconds as decimal
     * text, and written to JSON as an ISO instant in UTC.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    @DB(converter = TimestampConverter2.class, jdbcType = Types.VARCHAR, len = 18)
    private Timestamp zeitstempel;

    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String bemerkung1;

    @DB(jdbcType = Types.VARCHAR, len = 100)
    private String bemerkung2;

    /**
     * BooleanConverter writes both false and null as an empty string, which reads back as false,
     * so a null here does not survive a save and reload.
     */
    @DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR)
    private Boolean neu;

    @DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR)
    private Boolean withfoto;

    public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR";
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER";

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal objects in the same
        // hash bucket.
        return Objects.hash(abinummer, buckr, gangnr, mandant, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Compares exact classes, so an instance of a subclass is never equal to a Zaehlliste.
        if (getClass() != obj.getClass()) return false;
        Zaehlliste other = (Zaehlliste) obj;
        return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
                && Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
                && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // Unlike equals, includes id and every data field.
        return "Zaehlliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer
                + ", gangnr=" + gangnr + ", nummer=" + nummer + ", fremdschluessel=" + fremdschluessel
                + ", bezeichnung=" + bezeichnung + ", sollstandort1=" + sollstandort1 + ", iststandort1=" + iststandort1
                + ", sollstandort2=" + sollstandort2 + ", iststandort2=" + iststandort2 + ", sollstandort3="
                + sollstandort3 + ", iststandort3=" + iststandort3 + ", sollmenge=" + sollmenge + ", istmenge=" + istmenge
                + ", einheit=" + einheit + ", userid=" + userid + ", zeitstempel=" + zeitstempel + ", bemerkung1=" + bemerkung1
                + ", bemerkung2=" + bemerkung2 + ", neu=" + neu + ", withfoto=" + withfoto + "]";
    }
}
