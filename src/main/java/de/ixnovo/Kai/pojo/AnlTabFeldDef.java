/*
 * Holds one row of the anltabfields table: a field definition identified by mandant, buckr,
 * tabname and fieldname, plus the type, length, scale, formatting, formula, value and mode
 * settings that describe that field. Annotations on the class and on most fields give each column
 * a JDBC type and length, name the secondary key groups a field belongs to, and mark fields for
 * the Excel mapping, while a later block of flags and mode strings carries no annotation.
 * Instances are mutable beans filled through setters, and equals and hashCode compare only the
 * four key fields, so id and every descriptive setting play no part in identity.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.ApplModeExcelConverter;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table ("anltabfields")
@Excel("Anlagen-Tableaus")
@AutoProperty
public class AnlTabFeldDef implements Serializable, Id, MaBu, FeldDef {
	// Its value matches the group name listed in the @SKey annotations of mandant, buckr and
	// tabname, so this constant refers to the group made of those three fields.
	public static final String SKEY_MANDANT_BUCKR_TABNAME = "SKEY_MANDANT_BUCKR_TABNAME";
	// Names the group listed on all four key fields; the same four fields are the ones equals and
	// hashCode compare.
	public static final String SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME = "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME";
	
	// Marked as an identity primary key of JDBC type BIGINT, yet left out of equals and hashCode,
	// so a new bean with a null id equals a stored one that has the same four key values.
	@PKey(identity=true)
	@DB (jdbcType=Types.BIGINT)
	private Long id;

	// The key groups nest, each adding one field to the one before: SKEY_MANDANT holds mandant,
	// SKEY_MANDANT_BUCKR adds buckr, SKEY_MANDANT_BUCKR_TABNAME adds tabname, and
	// SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME adds fieldname, which is why mandant is listed in four
	// groups and fieldname in one.
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_TABNAME", "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME"})
	@DB(jdbcType=Types.VARCHAR,len=3)
	private String mandant;

	// The @DB annotation gives the name haushalt, which differs from the Java field name buckr;
	// code that goes by the annotation name sees haushalt here.
	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	@SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_TABNAME", "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME"})
	private String buckr;

	@DB(jdbcType=Types.VARCHAR,len=8)
	@SKey(namen = {"SKEY_MANDANT_BUCKR_TABNAME", "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME"})
	private String tabname; 

	// Completes the four-field key and is the only field whose @Excel annotation sets upperCase;
	// its declared length is 5.
	@DB(jdbcType=Types.VARCHAR,len=5)
	@SKey(namen = "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME")
	@Excel(upperCase=true)
	private String fieldname;
	
	@DB(jdbcType=Types.VARCHAR, len=50)
	@Excel
	private String bezeichnung;
	
	@DB (jdbcType=Types.VARCHAR,len=10)
	@Excel
	private String datatyp;
	
	// Integer wrapper, so an unset length is null rather than 0.
	@DB(jdbcType=Types.INTEGER)
	@Excel
	private Integer len;

	@DB(jdbcType=Types.INTEGER)
	@Excel
	private Integer scale;
	
	// This and the other Boolean flags stay null until set, and unboxing a null getter result into
	// a boolean throws NullPointerException.
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean withthousandseparator;

	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean withleadingzeroes;

	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean blankwhenzeroes;
	
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean withsign;
	
	@DB(jdbcType=Types.VARCHAR,len=12)
	@Excel
	private String keyformat;
	
	// Declared with length 1, so the column holds a single character.
	@DB(jdbcType=Types.VARCHAR,len=1)
	@Excel
	private String fillchar;
	
	@DB(jdbcType=Types.VARCHAR,len=12)
	@Excel
	private String alignment;
	
	@DB(jdbcType=Types.VARCHAR, len=10)
	@Excel
	private String dateformat;
	
	@DB(jdbcType=Types.VARCHAR, len=8)
	@Excel
	private String modus;
	
	@DB(jdbcType=Types.VARCHAR, len=8)
	@Excel
	private String kategorie;

	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel
	private String formel;
	
	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel
	private String werte;

	@DB(jdbcType=Types.VARCHAR, len=8)
	@Excel
	private String source;
	
	@DB(jdbcType=Types.VARCHAR, len=1)
	@Excel
	private String updatemode;
	
	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel
	private String bemerkung;
	
	// From here to action the fields have no @DB or @Excel annotation, except applMode and applId,
	// which are marked @Excel only.
	private Boolean ispkey;
	private Boolean isadditiv;
	
	private Boolean isquerydisplay;
	
	private Boolean isvirtualmarker;
	private Boolean onlyadmin;
	private Boolean ismodeprotected;
	private Boolean isquelleprotected;
	private Boolean ispredefined;
	
	private String modusskey;
	private String moduspkeyzuord;
	private String moduspkeyinv;
	private String moduspkeyanl;
	
	// Names ApplModeExcelConverter as its Excel converter, since this field is an ApplMode value
	// rather than a String.
	@Excel(converter = ApplModeExcelConverter.class)
	private ApplMode applMode;
	@Excel
	private String applId;
	
	private String dbfieldname;
	
	private String action;
	
	public String getApplId() {
		return applId;
	}
	
	public void setApplId(String applId) {
		this.applId = applId;
	}
	
	public ApplMode getApplMode() {
		return applMode;
	}

	public void setApplMode(ApplMode applMode) {
		this.applMode = applMode;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getMandant() {
		return mandant;
	}
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	public String getBuckr() {
		return buckr;
	}
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	public String getTabname() {
		return tabname;
	}
	public void setTabname(String tabname) {
		this.tabname = tabname;
	}
	public String getFieldname() {
		return fieldname;
	}
	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}
	public String getBezeichnung() {
		return bezeichnung;
	}
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	public String getDatatyp() {
		return datatyp;
	}
	public void setDatatyp(String datatyp) {
		this.datatyp = datatyp;
	}
	public Integer getLen() {
		return len;
	}
	public void setLen(Integer len) {
		this.len = len;
	}
	public Integer getScale() {
		return scale;
	}
	public void setScale(Integer scale) {
		this.scale = scale;
	}
	public Boolean getWiththousandseparator() {
		return withthousandseparator;
	}
	public void setWiththousandseparator(Boolean withthousandseparator) {
		this.withthousandseparator = withthousandseparator;
	}
	public Boolean getWithleadingzeroes() {
		return withleadingzeroes;
	}
	public void setWithleadingzeroes(Boolean withleadingzeroes) {
		this.withleadingzeroes = withleadingzeroes;
	}
	public Boolean getBlankwhenzeroes() {
		return blankwhenzeroes;
	}
	public void setBlankwhenzeroes(Boolean blankwhenzeroes) {
		this.blankwhenzeroes = blankwhenzeroes;
	}
	public Boolean getWithsign() {
		return withsign;
	}
	public void setWithsign(Boolean withsign) {
		this.withsign = withsign;
	}
	public String getKeyformat() {
		return keyformat;
	}
	public void setKeyformat(String keyformat) {
		this.keyformat = keyformat;
	}
	public String getFillchar() {
		return fillchar;
	}
	public void setFillchar(String fillchar) {
		this.fillchar = fillchar;
	}
	public String getAlignment() {
		return alignment;
	}
	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}
	public String getDateformat() {
		return dateformat;
	}
	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}
	public String getModus() {
		return modus;
	}
	public void setModus(String modus) {
		this.modus = modus;
	}
	public String getKategorie() {
		return kategorie;
	}
	public void setKategorie(String kategorie) {
		this.kategorie = kategorie;
	}
	public String getFormel() {
		return formel;
	}
	public void setFormel(String formel) {
		this.formel = formel;
	}
	public String getWerte() {
		return werte;
	}
	public void setWerte(String werte) {
		this.werte = werte;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getUpdatemode() {
		return updatemode;
	}
	public void setUpdatemode(String updatemode) {
		this.updatemode = updatemode;
	}
	public String getBemerkung() {
		return bemerkung;
	}
	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}
	public Boolean getIspkey() {
		return ispkey;
	}
	public void setIspkey(Boolean ispkey) {
		this.ispkey = ispkey;
	}
	public Boolean getIsadditiv() {
		return isadditiv;
	}
	public void setIsadditiv(Boolean isadditiv) {
		this.isadditiv = isadditiv;
	}
	public Boolean getIsquerydisplay() {
		return isquerydisplay;
	}
	public void setIsquerydisplay(Boolean isquerydisplay) {
		this.isquerydisplay = isquerydisplay;
	}
	public Boolean getIsvirtualmarker() {
		return isvirtualmarker;
	}
	public void setIsvirtualmarker(Boolean isvirtualmarker) {
		this.isvirtualmarker = isvirtualmarker;
	}
	public Boolean getOnlyadmin() {
		return onlyadmin;
	}
	public void setOnlyadmin(Boolean onlyadmin) {
		this.onlyadmin = onlyadmin;
	}
	public Boolean getIsmodeprotected() {
		return ismodeprotected;
	}
	public void setIsmodeprotected(Boolean ismodeprotected) {
		this.ismodeprotected = ismodeprotected;
	}
	public Boolean getIsquelleprotected() {
		return isquelleprotected;
	}
	public void setIsquelleprotected(Boolean isquelleprotected) {
		this.isquelleprotected = isquelleprotected;
	}
	public Boolean getIspredefined() {
		return ispredefined;
	}
	public void setIspredefined(Boolean ispredefined) {
		this.ispredefined = ispredefined;
	}
	public String getModuspkeyzuord() {
		return moduspkeyzuord;
	}
	public void setModuspkeyzuord(String moduspkeyzuord) {
		this.moduspkeyzuord = moduspkeyzuord;
	}
	public String getModuspkeyinv() {
		return moduspkeyinv;
	}
	public void setModuspkeyinv(String moduspkeyinv) {
		this.moduspkeyinv = moduspkeyinv;
	}
	public String getModuspkeyanl() {
		return moduspkeyanl;
	}
	public void setModuspkeyanl(String moduspkeyanl) {
		this.moduspkeyanl = moduspkeyanl;
	}
	public String getModusskey() {
		return modusskey;
	}
	public void setModusskey(String modusskey) {
		this.modusskey = modusskey;
	}
	public String getDbfieldname() {
		return dbfieldname;
	}
	public void setDbfieldname(String dbfieldname) {
		this.dbfieldname = dbfieldname;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	// Hashes only the four key fields, so it agrees with equals; because they are mutable,
	// changing any of them after the bean is stored as a HashSet element or HashMap key leaves it
	// under the old hash, where lookups no longer find it.
	@Override
	public int hashCode() {
		return Objects.hash(buckr, fieldname, mandant, tabname);
	}

	// The getClass comparison makes an instance of a subclass never equal to this class;
	// Objects.equals treats two nulls as a match, so two fresh beans with none of the four key
	// fields set are equal.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AnlTabFeldDef other = (AnlTabFeldDef) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(fieldname, other.fieldname)
				&& Objects.equals(mandant, other.mandant) && Objects.equals(tabname, other.tabname);
	}

	// Copies every field into a local and joins them in declaration order; null values print as
	// null, and the label written for isvirtualmarker is isvirtual.
	@Override
	public String toString() {
		final Long id = this.id;
		final String mandant = this.mandant;
		final String buckr = this.buckr;
		final String tabname = this.tabname;
		final String fieldname = this.fieldname;
		final String bezeichnung = this.bezeichnung;
		final String datatyp = this.datatyp;
		final Integer len = this.len;
		final Integer scale = this.scale;
		final Boolean withthousandseparator = this.withthousandseparator;
		final Boolean withleadingzeroes = this.withleadingzeroes;
		final Boolean blankwhenzeroes = this.blankwhenzeroes;
		final Boolean withsign = this.withsign;
		final String keyformat = this.keyformat;
		final String fillchar = this.fillchar;
		final String alignment = this.alignment;
		final String dateformat = this.dateformat;
		final String modus = this.modus;
		final String kategorie = this.kategorie;
		final String formel = this.formel;
		final String werte = this.werte;
		final String source = this.source;
		final String updatemode = this.updatemode;
		final String bemerkung = this.bemerkung;
		final Boolean ispkey = this.ispkey;
		final Boolean isadditiv = this.isadditiv;
		final Boolean isquerydisplay = this.isquerydisplay;
		final Boolean isvirtualmarker = this.isvirtualmarker;
		final Boolean onlyadmin = this.onlyadmin;
		final Boolean ismodeprotected = this.ismodeprotected;
		final Boolean isquelleprotected = this.isquelleprotected;
		final Boolean ispredefined = this.ispredefined;
		final String modusskey = this.modusskey;
		final String moduspkeyzuord = this.moduspkeyzuord;
		final String moduspkeyinv = this.moduspkeyinv;
		final String moduspkeyanl = this.moduspkeyanl;
		final String dbfieldname = this.dbfieldname;
		final String action = this.action;
		return "AnlTabFeldDef [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", tabname=" + tabname
				+ ", fieldname=" + fieldname + ", bezeichnung=" + bezeichnung + ", datatyp=" + datatyp + ", len="
				+ len + ", scale=" + scale + ", withthousandseparator=" + withthousandseparator + ", withleadingzeroes="
				+ withleadingzeroes + ", blankwhenzeroes=" + blankwhenzeroes + ", withsign=" + withsign + ", keyformat="
				+ keyformat + ", fillchar=" + fillchar + ", alignment=" + alignment + ", dateformat=" + dateformat
				+ ", modus=" + modus + ", kategorie=" + kategorie + ", formel=" + formel + ", werte=" + werte
				+ ", source=" + source + ", updatemode=" + updatemode + ", bemerkung=" + bemerkung + ", ispkey="
				+ ispkey + ", isadditiv=" + isadditiv + ", isquerydisplay=" + isquerydisplay + ", isvirtual="
				+ isvirtualmarker + ", onlyadmin=" + onlyadmin + ", ismodeprotected=" + ismodeprotected
				+ ", isquelleprotected=" + isquelleprotected + ", ispredefined=" + ispredefined + ", modusskey="
				+ modusskey + ", moduspkeyzuord=" + moduspkeyzuord + ", moduspkeyinv=" + moduspkeyinv
				+ ", moduspkeyanl=" + moduspkeyanl + ", dbfieldname=" + dbfieldname + ", action=" + action + "]";
	}
	
}
