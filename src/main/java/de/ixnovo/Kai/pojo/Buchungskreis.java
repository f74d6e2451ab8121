/*
 * Buchungskreis is a mutable row bean for the buchungskreise table and is also tagged for an Excel
 * sheet named Buchungskreise. mandant and buckr form its key, and the other fields hold labels,
 * label-printing settings, tableau and connection names, a directory and two flags. Each field
 * carries @DB column data and an @Excel entry. The accessors are plain except setEtityp and
 * setEtilay, which trim their input, and the deprecated haushalt pair, which forwards to buckr.
 * equals and hashCode look only at mandant and buckr.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.InvNumFormatterExcelConverter;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Excel("Buchungskreise")
@Table(value = "buchungskreise")
@AutoProperty
public class Buchungskreis implements Serializable, Id, MaBu {

    /**
     * Not part of equals or hashCode, so two records that differ only in id are equal.
     */
    @DB(jdbcType = Types.BIGINT)
    @PKey(identity = true)
    private Long id;

    /**
     * Belongs to both SKEY_MANDANT and SKEY_MANDANT_BUCKR, the same group names that Bewegung uses
     * on its mandant field.
     */
    @DB(
            len = 3, jdbcType = Types.VARCHAR
    )
    @SKey(
            namen =
                    {
                            "SKEY_MANDANT",
                            "SKEY_MANDANT_BUCKR"
                    }
    )
    @Excel(
            upperCase = true
    )
    private String mandant;

    /**
     * Uses b2name = haushalt where Bewegung's buckr uses name = haushalt. getHaushalt and
     * setHaushalt at the end of this class expose the same value under that name.
     */
    @DB(
            len = 4, jdbcType = Types.VARCHAR,
            b2name = "haushalt"
    )
    @SKey(
            namen =
                    {"SKEY_MANDANT_BUCKR"}
    )
    @Excel(
            upperCase = true
    )
    private String buckr;

    @DB(
            len = 255, jdbcType = Types.VARCHAR
    )
    @Excel
    private String bezeichnung;

    @DB(
            len = 255, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Etikettenkopf"
    )
    private String barcodehead;

    @DB(
            len = 255, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Etikettenfu\u00df"
    )
    private String barcodefoot;

    @DB(
            len = 8, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Verbindung"
    )
    private String conname;

    @DB(
            len = 8, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Dialogtableau"
    )
    private String dialogtab;

    @DB(
            len = 8, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Importtableau"
    )
    private String importtab;

    @DB(
            len = 8, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Exporttableau"
    )
    private String exporttab;

    @DB(
            len = 255, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Format Inventarnummer",
            converter = InvNumFormatterExcelConverter.class
    )
    private String invnumformatclass;

    @DB(
            len = 255, jdbcType = Types.VARCHAR
    )
    @Excel(
            caption = "Import/Export-Verzeichnis"
    )
    private String exportdir;

    /**
     * A boxed Boolean, so it is null until set, unlike noanlbu, which starts as false.
     */
    @DB(jdbcType = Types.BOOLEAN)
    @Excel(
            caption = "Autom.Nummervergabe"
    )
    private Boolean autoinvnum;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(caption = "Etikettentyp")
    private String etityp;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(caption = "Etikettenlayout")
    private String etilay;

    @DB(len = 30, jdbcType = Types.VARCHAR)
    @Excel(caption = "Inventarnummer-Vorbelegung")
    private String invnummervorb;

    /**
     * These ten label fields each give an explicit camel-case column name such as
     * bezeichnungGebaeude while the Java field is all lower case. When renaming either the column
     * or the field, keep the other in step.
     */
    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungGebaeude")
    @Excel(caption = "Bezeichnung Standort 1 Einzahl")
    private String bezeichnunggebaeude;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungGebaeude2")
    @Excel(caption = "Bezeichnung Standort 1 Mehrzahl")
    private String bezeichnunggebaeude2;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungEtage")
    @Excel(caption = "Bezeichnung Standort 2 Einzahl")
    private String bezeichnungetage;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungEtagen")
    @Excel(caption = "Bezeichnung Standort 2 Mehrzahl")
    private String bezeichnungetagen;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungRaum")
    @Excel(caption = "Bezeichnung Standort 3 Einzahl")
    private String bezeichnungraum;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungRaeume")
    @Excel(caption = "Bezeichnung Standort 3 Mehrzahl")
    private String bezeichnungraeume;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungOrgeinheiten")
    @Excel(caption = "Bezeichnung Org.-Einheit Mehrzahl")
    private String bezeichnungorgeinheiten;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungOrgeinheit")
    @Excel(caption = "Bezeichnung Org.-Einheit Einzahl")
    private String bezeichnungorgeinheit;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungBereich")
    @Excel(caption = "Bezeichnung U.-Einheit Einzahl")
    private String bezeichnungbereich;

    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnungBereiche")
    @Excel(caption = "Bezeichnung U.-Einheit Mehrzahl")
    private String bezeichnungbereiche;

    /**
     * A primitive boolean, so a new instance starts as false and the field has no null state.
     */
    @DB(jdbcType = Types.BOOLEAN)
    @Excel(caption = "Keine AnlBu")
    private boolean noanlbu;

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

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getBarcodehead() {
        return barcodehead;
    }

    public void setBarcodehead(String barcodehead) {
        this.barcodehead = barcodehead;
    }

    public String getBarcodefoot() {
        return barcodefoot;
    }

    public void setBarcodefoot(String barcodefoot) {
        this.barcodefoot = barcodefoot;
    }

    public String getConname() {
        return conname;
    }

    public void setConname(String conname) {
        this.conname = conname;
    }

    public String getDialogtab() {
        return dialogtab;
    }

    public void setDialogtab(String dialogtab) {
        this.dialogtab = dialogtab;
    }

    public String getImporttab() {
        return importtab;
    }

    public void setImporttab(String importtab) {
        this.importtab = importtab;
    }

    public String getExporttab() {
        return exporttab;
    }

    public void setExporttab(String exporttab) {
        this.exporttab = exporttab;
    }

    public String getInvnumformatclass() {
        return invnumformatclass;
    }

    public void setInvnumformatclass(String invnumformatclass) {
        this.invnumformatclass = invnumformatclass;
    }

    public String getExportdir() {
        return exportdir;
    }

    public void setExportdir(String exportdir) {
        this.exportdir = exportdir;
    }

    public Boolean getAutoinvnum() {
        return autoinvnum;
    }

    public void setAutoinvnum(Boolean autoinvnum) {
        this.autoinvnum = autoinvnum;
    }

    public String getEtityp() {
        return etityp;
    }

    /**
     * Trims surrounding whitespace on the way in, so " A4 " becomes "A4". A null stays null, and a
     * string of only spaces becomes the empty string, not null.
     */
    public void setEtityp(String value) {
        this.etityp = value == null ? null : value.trim();
    }

    public String getEtilay() {
        return etilay;
    }

    /**
     * Trims its input the same way as setEtityp. These two are the only setters here that change
     * the value passed to them.
     */
    public void setEtilay(String value) {
        this.etilay = value == null ? null : value.trim();
    }

    public String getInvnummervorb() {
        return invnummervorb;
    }

    public void setInvnummervorb(String invnummervorb) {
        this.invnummervorb = invnummervorb;
    }

    public String getBezeichnunggebaeude() {
        return bezeichnunggebaeude;
    }

    public void setBezeichnunggebaeude(String bezeichnunggebaeude) {
        this.bezeichnunggebaeude = bezeichnunggebaeude;
    }

    public String getBezeichnunggebaeude2() {
        return bezeichnunggebaeude2;
    }

    public void setBezeichnunggebaeude2(String bezeichnunggebaeude2) {
        this.bezeichnunggebaeude2 = bezeichnunggebaeude2;
    }

    public String getBezeichnungetage() {
        return bezeichnungetage;
    }

    public void setBezeichnungetage(String bezeichnungetage) {
        this.bezeichnungetage = bezeichnungetage;
    }

    public String getBezeichnungetagen() {
        return bezeichnungetagen;
    }

    public void setBezeichnungetagen(String bezeichnungetagen) {
        this.bezeichnungetagen = bezeichnungetagen;
    }

    public String getBezeichnungraum() {
        return bezeichnungraum;
    }

    public void setBezeichnungraum(String bezeichnungraum) {
        this.bezeichnungraum = bezeichnungraum;
    }

    public String getBezeichnungraeume() {
        return bezeichnungraeume;
    }

    public void setBezeichnungraeume(String bezeichnungraeume) {
        this.bezeichnungraeume = bezeichnungraeume;
    }

    public String getBezeichnungorgeinheiten() {
        return bezeichnungorgeinheiten;
    }

    public void setBezeichnungorgeinheiten(String bezeichnungorgeinheiten) {
        this.bezeichnungorgeinheiten = bezeichnungorgeinheiten;
    }

    public String getBezeichnungorgeinheit() {
        return bezeichnungorgeinheit;
    }

    public void setBezeichnungorgeinheit(String bezeichnungorgeinheit) {
        this.bezeichnungorgeinheit = bezeichnungorgeinheit;
    }

    public String getBezeichnungbereich() {
        return bezeichnungbereich;
    }

    public void setBezeichnungbereich(String bezeichnungbereich) {
        this.bezeichnungbereich = bezeichnungbereich;
    }

    public String getBezeichnungbereiche() {
        return bezeichnungbereiche;
    }

    public void setBezeichnungbereiche(String bezeichnungbereiche) {
        this.bezeichnungbereiche = bezeichnungbereiche;
    }

    /**
     * Returns the primitive value, so callers never see null, and a value that was never set reads
     * false.
     */
    public boolean getNoanlbu() {
        return noanlbu;
    }

    public void setNoanlbu(boolean noanlbu) {
        this.noanlbu = noanlbu;
    }

    @Override
    public int hashCode() {
        // The same scheme as Objects.hash(buckr, mandant): start at 1, then multiply by 31 and add
        // each field's hash, with null counting as 0. With both fields null the result is 31 * (31
        // * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match, so a subclass instance never equals a Buchungskreis, even when it
        // has the same key.
        if (getClass() != obj.getClass()) return false;
        Buchungskreis other = (Buchungskreis) obj;
        // A null-aware comparison: two null buckr values count as equal, but a null against a
        // non-null value does not.
        if (buckr == null) {
            if (other.buckr != null) return false;
        } else if (!buckr.equals(other.buckr)) return false;
        if (mandant == null) {
            if (other.mandant != null) return false;
        } else if (!mandant.equals(other.mandant)) return false;
        // Only buckr and mandant are compared, so every other field, including id, bezeichnung and
        // noanlbu, can change without affecting equality or the hash.
        return true;
    }

    @Override
    public String toString() {
        // Lists id and every field in declaration order, so a new field needs adding here to
        // appear in the output.
        return "Buchungskreis [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", bezeichnung=" + bezeichnung
                + ", barcodehead=" + barcodehead + ", barcodefoot=" + barcodefoot + ", conname=" + conname + ", dialogtab="
                + dialogtab + ", importtab=" + importtab + ", exporttab=" + exporttab + ", invnumformatclass="
                + invnumformatclass + ", exportdir=" + exportdir + ", autoinvnum=" + autoinvnum + ", etityp=" + etityp
                + ", etilay=" + etilay + ", invnummervorb=" + invnummervorb + ", bezeichnunggebaeude="
                + bezeichnunggebaeude + ", bezeichnunggebaeude2=" + bezeichnunggebaeude2 + ", bezeichnungetage="
                + bezeichnungetage + ", bezeichnungetagen=" + bezeichnungetagen + ", bezeichnungraum=" + bezeichnungraum
                + ", bezeichnungraeume=" + bezeichnungraeume + ", bezeichnungorgeinheiten=" + bezeichnungorgeinheiten
                + ", bezeichnungorgeinheit=" + bezeichnungorgeinheit + ", bezeichnungbereich=" + bezeichnungbereich
                + ", bezeichnungbereiche=" + bezeichnungbereiche + ", noanlbu=" + noanlbu + "]";
    }

    /**
     * The older name for buckr. It reads through getBuckr, so both names show the same value.
     */
    @Deprecated
    public String getHaushalt() {
        return this.getBuckr();
    }

    /**
     * Writes through setBuckr rather than the field, so any change made to that setter also
     * applies here.
     */
    @Deprecated
    public void setHaushalt(String haushalt) {
        this.setBuckr(haushalt);
    }

}
