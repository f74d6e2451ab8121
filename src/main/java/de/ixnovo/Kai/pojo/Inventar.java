/*
 * Holds one inventory record as a mutable bean whose annotations describe how each field maps to
 * database columns, Excel columns and JSON. Reads name the relation inventar_view and updates name
 * inventar, and several @SKey lists group fields into named composite keys. The id is the primary
 * key, but equals and hashCode look only at mandant, buckr and nummer. So two records with the
 * same triple are equal whatever their id or other fields hold. Getters and setters are plain
 * field access, apart from a few aliases that return a field under its column name.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.pojomatic.annotations.AutoProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@Excel("Inventare")
@Table(name = "inventar_view", updateName = "inventar")
@AutoProperty
public class Inventar implements Serializable, Id, MaBu
{
	public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
	public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
	/**
	 * The value here is "SKEY_MANDANT_BUCKR_ORGEINHEIT", which is longer than the constant name. A
	 * search for "SKEY_MANDANT_BUCKR_OE" as a literal would not match it.
	 */
	public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";
	/**
	 * This key combines mandant and nummer without buckr. Two records with the same mandant and
	 * nummer but different buckr therefore collide on this key, even though equals treats them as
	 * different.
	 */
	public static final String SKEY_MANDANT_NUMMER = "SKEY_MANDANT_NUMMER";

	/**
	 * The primary key is left out of equals, hashCode and the Excel columns. An unsaved record
	 * with a null id still compares by its business triple.
	 */
	@PKey(identity = true)
	@DB(jdbcType = java.sql.Types.BIGINT)
	private Long id;

	// === FELDER ===

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 3)
	@SKey(namen =
	{ "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_NUMMER, SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_OE,
			SKEY_MANDANT_BUCKR_ABINUMMER })
	private String mandant;

	/**
	 * Stored in column haushalt, and the deprecated getHaushalt returns the same value. It belongs
	 * to four of the six key lists that mandant also carries. Those two literal key names,
	 * SKEY_MANDANT and SKEY_MANDANT_BUCKR, have no constant.
	 */
	@DB(name = "haushalt", jdbcType = java.sql.Types.VARCHAR, len = 4)
	@Excel(caption = "BucKr", sort = "010", upperCase = true)
	@SKey(namen =
	{ "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_ABINUMMER })
	private String buckr;

	/**
	 * Part of the equals and hashCode triple and of two composite keys. nullIfEmpty is false here,
	 * as on most text columns, whereas the date columns below other than datumzugang and the
	 * Boolean columns leave it at the annotation's default.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 30)
	@Excel(caption = "nummer", sort = "020", nullIfEmpty = false)
	@SKey(namen =
	{ SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_NUMMER })
	private String nummer;

	/**
	 * readOnly is set, so the column is marked as not written back, yet it still appears in Excel
	 * at position "030".
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 50, readOnly = true)
	@Excel(caption = "fremdschluessel", sort = "030", nullIfEmpty = false)
	private String fremdschluessel;

	/**
	 * The Excel sort strings are zero-padded to three digits, so text order matches numeric order.
	 * Columns follow sort rather than declaration order: bezeichnung "040" and beschreibung "050"
	 * come before haupttyp "060", although both are declared later.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 3)
	@Excel(caption = "haupttyp", sort = "060", nullIfEmpty = false, upperCase = true)
	private String haupttyp;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 3)
	@Excel(caption = "untertyp", sort = "070", nullIfEmpty = false, upperCase = true)
	private String untertyp;

	/**
	 * orgeinheit is the third field of SKEY_MANDANT_BUCKR_OE, together with mandant and buckr.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 10)
	@Excel(caption = "orgeinheit", sort = "090", nullIfEmpty = false, upperCase = true)
	@SKey(namen =
	{ SKEY_MANDANT_BUCKR_OE })
	private String orgeinheit;

	/**
	 * The Excel caption UEinheit differs from the field name, so spreadsheet headers must use the
	 * caption.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 4)
	@Excel(caption = "UEinheit", sort = "100", nullIfEmpty = false, upperCase = true)
	private String bereich;

	/**
	 * The column name is given explicitly in mixed case while the Java field is all lower case.
	 */
	@DB(name = "invMuster", jdbcType = java.sql.Types.VARCHAR, len = 30)
	@Excel(caption = "invMuster", sort = "080", nullIfEmpty = false)
	private String invmuster;

	/**
	 * Stored in column bezeichnung. getBezeichnung returns the same value, so a getter-based
	 * serializer sees it under both names.
	 */
	@DB(name = "bezeichnung", jdbcType = java.sql.Types.VARCHAR, len = 50)
	@Excel(caption = "bezeichnung", sort = "040", nullIfEmpty = false)
	private String bez;

	@DB(name = "beschreibung", jdbcType = java.sql.Types.VARCHAR, len = 255)
	@Excel(caption = "beschreibung", sort = "050", nullIfEmpty = false)
	private String beschreib;

	/**
	 * The three location fields are stored in columns gebaeude, etage and raum. The deprecated
	 * getters at the end of the class return them under those column names.
	 */
	@DB(name = "gebaeude", jdbcType = java.sql.Types.VARCHAR, len = 10)
	@Excel(caption = "Standort1", sort = "110", nullIfEmpty = false, upperCase = true)
	private String standort1;

	@DB(name = "etage", jdbcType = java.sql.Types.VARCHAR, len = 4)
	@Excel(caption = "Standort2", sort = "120", nullIfEmpty = false, upperCase = true)
	private String standort2;

	@DB(name = "raum", jdbcType = java.sql.Types.VARCHAR, len = 6)
	@Excel(caption = "Standort3", sort = "130", nullIfEmpty = false, upperCase = true)
	private String standort3;

	/**
	 * At most one character. upperCase is set, so a lower-case entry from Excel would be stored in
	 * upper case under the usual meaning of that flag.
	 */
	@DB(name = "kzAbgang", jdbcType = java.sql.Types.VARCHAR, len = 1)
	@Excel(caption = "kzAbgang", sort = "140", nullIfEmpty = false, upperCase = true)
	private String kzabgang;

	/**
	 * The column is text of length 8, not a date type, so TimestampConverter translates between
	 * that text and a Timestamp. Excel reads and writes dd.MM.yyyy, and JSON output goes through
	 * JSONTimestampConverter.
	 */
	@DB(name = "datumZugang", jdbcType = java.sql.Types.VARCHAR, len = 8, converter = TimestampConverter.class)
	@Excel(caption = "datumZugang", sort = "150", inputFormatString = "dd.MM.yyyy", outputFormatString = "dd.MM.yyyy", nullIfEmpty = false)
	@JsonSerialize(using = JSONTimestampConverter.class)
	private Timestamp datumzugang;

	/**
	 * Same mapping as datumzugang, but nullIfEmpty is left at the annotation's default instead of
	 * false.
	 */
	@DB(name = "datumAbgang", jdbcType = java.sql.Types.VARCHAR, len = 8, converter = TimestampConverter.class)
	@Excel(caption = "datumAbgang", sort = "160", inputFormatString = "dd.MM.yyyy", outputFormatString = "dd.MM.yyyy")
	@JsonSerialize(using = JSONTimestampConverter.class)
	private Timestamp datumabgang;

	/**
	 * The Excel output pattern #,##0.00 always shows two decimals with grouping. For example,
	 * 1234.5 becomes 1,234.50 with English symbols.
	 */
	@DB(jdbcType = java.sql.Types.DECIMAL)
	@Excel(caption = "menge", sort = "170", nullIfEmpty = false, outputFormatString = "#,##0.00")
	private BigDecimal menge;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 3)
	@Excel(caption = "einheit", sort = "180", nullIfEmpty = false, upperCase = true)
	private String einheit;

	/**
	 * A Boolean kept in a VARCHAR column with no length given, and BooleanConverter translates the
	 * stored text.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, converter = BooleanConverter.class)
	@Excel(caption = "noaanlbu", sort = "190")
	private Boolean noaanlbu;

	/**
	 * Column aapplid, and the Excel caption is also aapplid, while the Java field drops the
	 * leading a.
	 */
	@DB(name = "aapplid", jdbcType = java.sql.Types.VARCHAR, len = 4)
	@Excel(caption = "aapplid", sort = "200", nullIfEmpty = false)
	private String applid;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 40)
	@Excel(caption = "anlkey", sort = "210", nullIfEmpty = false)
	private String anlkey;

	/**
	 * Sort "230" places batchnum after iskoppelnummer at "220", although it is declared first.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 18)
	@Excel(caption = "batchnum", sort = "230", nullIfEmpty = false)
	private String batchnum;

	@DB(jdbcType = java.sql.Types.VARCHAR, converter = BooleanConverter.class)
	@Excel(caption = "iskoppelnummer", sort = "220")
	private Boolean iskoppelnummer;

	/**
	 * A CLOB with no Excel mapping, so it is neither imported nor exported through the spreadsheet
	 * and toString leaves it out.
	 */
	@DB(jdbcType = java.sql.Types.CLOB)
	private String freeitemsdata;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 50)
	@Excel(caption = "grundabgang", sort = "240", nullIfEmpty = false)
	private String grundabgang;

	/**
	 * No Excel mapping. It is used only as the last field of SKEY_MANDANT_BUCKR_ABINUMMER, after
	 * mandant and buckr.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 10)
	@SKey(namen =
	{ SKEY_MANDANT_BUCKR_ABINUMMER })
	private String abinummer;

	/**
	 * Column datumletzteinvent is shorter than the field name. Its sort "260" puts it after
	 * datumerfassung at "250", even though it is declared earlier.
	 */
	@DB(name = "datumletzteinvent", jdbcType = java.sql.Types.VARCHAR, len = 8, converter = TimestampConverter.class)
	@Excel(caption = "datumletzteinvent", sort = "260", inputFormatString = "dd.MM.yyyy", outputFormatString = "dd.MM.yyyy")
	@JsonSerialize(using = JSONTimestampConverter.class)
	private Timestamp datumletzteinventur;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 8, converter = TimestampConverter.class)
	@Excel(caption = "datumerfassung", sort = "250", inputFormatString = "dd.MM.yyyy", outputFormatString = "dd.MM.yyyy")
	@JsonSerialize(using = JSONTimestampConverter.class)
	private Timestamp datumerfassung;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 8, converter = TimestampConverter.class)
	@Excel(caption = "datumstatusaenderung", sort = "270", inputFormatString = "dd.MM.yyyy", outputFormatString = "dd.MM.yyyy")
	@JsonSerialize(using = JSONTimestampConverter.class)
	private Timestamp datumstatusaenderung;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 50)
	@Excel(caption = "useridstatusaenderung", sort = "280")
	private String useridstatusaenderung;

	/**
	 * Persisted through BooleanConverter but has no Excel column.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, converter = BooleanConverter.class)
	private Boolean withfoto;


	/**
	 * The thirty suchfeld columns are all read-only, 255 characters long and absent from Excel and
	 * toString, so they can be read from the database but are not written back.
	 */
	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld1;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld2;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld3;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld4;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld5;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld6;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld7;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld8;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld9;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld10;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld11;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld12;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld13;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld14;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld15;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld16;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld17;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld18;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld19;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld20;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld21;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld22;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld23;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld24;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld25;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld26;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld27;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld28;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld29;

	@DB(jdbcType = java.sql.Types.VARCHAR, len = 255, readOnly = true)
	private String suchfeld30;


	private String historycomment;

	/**
	 * Likewise unannotated, so it is carried on the object only and is not mapped to a column.
	 */
	private String finamewitherror;

	// === FUNKTIONEN ===

	@Override
	public Long getId()
	{
		// getId and setId implement Id, and the mandant and buckr accessors below implement MaBu.
		return id;
	}

	@Override
	public void setId(Long id)
	{
		this.id = id;
	}

	@Override
	public String getMandant()
	{
		return mandant;
	}

	@Override
	public void setMandant(String mandant)
	{
		// mandant, buckr and nummer feed hashCode. Changing any of them on an instance already
		// held in a HashSet or used as a HashMap key leaves it under the old hash, where lookups
		// no longer find it.
		this.mandant = mandant;
	}

	@Override
	public String getBuckr()
	{
		return buckr;
	}

	@Override
	public void setBuckr(String buckr)
	{
		this.buckr = buckr;
	}

	public String getNummer()
	{
		return nummer;
	}

	public void setNummer(String nummer)
	{
		// Setting nummer changes equality and the hash, just as the mandant and buckr setters do.
		this.nummer = nummer;
	}

	public String getFremdschluessel()
	{
		return fremdschluessel;
	}

	public void setFremdschluessel(String fremdschluessel)
	{
		this.fremdschluessel = fremdschluessel;
	}

	public String getHaupttyp()
	{
		return haupttyp;
	}

	public void setHaupttyp(String haupttyp)
	{
		this.haupttyp = haupttyp;
	}

	public String getUntertyp()
	{
		return untertyp;
	}

	public void setUntertyp(String untertyp)
	{
		this.untertyp = untertyp;
	}

	public String getOrgeinheit()
	{
		return orgeinheit;
	}

	public void setOrgeinheit(String orgeinheit)
	{
		this.orgeinheit = orgeinheit;
	}

	public String getBereich()
	{
		return bereich;
	}

	public void setBereich(String bereich)
	{
		this.bereich = bereich;
	}

	public String getInvmuster()
	{
		return invmuster;
	}

	public void setInvmuster(String invmuster)
	{
		this.invmuster = invmuster;
	}

	public String getBez()
	{
		return bez;
	}

	public String getBezeichnung()
	{
		// Delegates to getBez rather than reading the field, so both getters return the same
		// value.
		return getBez();
	}

	public void setBez(String bez)
	{
		this.bez = bez;
	}

	public String getBeschreib()
	{
		return beschreib;
	}

	public void setBeschreib(String beschreib)
	{
		this.beschreib = beschreib;
	}

	public String getStandort1()
	{
		return standort1;
	}

	public void setStandort1(String standort1)
	{
		this.standort1 = standort1;
	}

	public String getStandort2()
	{
		return standort2;
	}

	public void setStandort2(String standort2)
	{
		this.standort2 = standort2;
	}

	public String getStandort3()
	{
		return standort3;
	}

	public void setStandort3(String standort3)
	{
		this.standort3 = standort3;
	}

	public String getKzabgang()
	{
		return kzabgang;
	}

	public void setKzabgang(String kzabgang)
	{
		this.kzabgang = kzabgang;
	}

	public Timestamp getDatumzugang()
	{
		return datumzugang;
	}

	public void setDatumzugang(Timestamp datumzugang)
	{
		this.datumzugang = datumzugang;
	}

	public Timestamp getDatumabgang()
	{
		return datumabgang;
	}

	public void setDatumabgang(Timestamp datumabgang)
	{
		this.datumabgang = datumabgang;
	}

	public BigDecimal getMenge()
	{
		return menge;
	}

	public void setMenge(BigDecimal menge)
	{
		this.menge = menge;
	}

	public String getEinheit()
	{
		return einheit;
	}

	public void setEinheit(String einheit)
	{
		this.einheit = einheit;
	}

	public Boolean getNoaanlbu()
	{
		return noaanlbu;
	}

	public void setNoaanlbu(Boolean noaanlbu)
	{
		this.noaanlbu = noaanlbu;
	}

	public String getApplid()
	{
		return applid;
	}

	public void setApplid(String applid)
	{
		this.applid = applid;
	}

	public String getAnlkey()
	{
		return anlkey;
	}

	public void setAnlkey(String anlkey)
	{
		this.anlkey = anlkey;
	}

	public String getBatchnum()
	{
		return batchnum;
	}

	public void setBatchnum(String batchnum)
	{
		this.batchnum = batchnum;
	}

	public Boolean getIskoppelnummer()
	{
		return iskoppelnummer;
	}

	public void setIskoppelnummer(Boolean iskoppelnummer)
	{
		this.iskoppelnummer = iskoppelnummer;
	}

	public String getFreeitemsdata()
	{
		return freeitemsdata;
	}

	public void setFreeitemsdata(String freeitemsdata)
	{
		this.freeitemsdata = freeitemsdata;
	}

	public String getGrundabgang()
	{
		return grundabgang;
	}

	public void setGrundabgang(String grundabgang)
	{
		this.grundabgang = grundabgang;
	}

	public String getAbinummer()
	{
		return abinummer;
	}

	public void setAbinummer(String abinummer)
	{
		this.abinummer = abinummer;
	}

	public Timestamp getDatumletzteinventur()
	{
		return datumletzteinventur;
	}

	public void setDatumletzteinventur(Timestamp datumletzteinventur)
	{
		this.datumletzteinventur = datumletzteinventur;
	}

	public Timestamp getDatumerfassung()
	{
		return datumerfassung;
	}

	public void setDatumerfassung(Timestamp datumerfassung)
	{
		this.datumerfassung = datumerfassung;
	}

	public Timestamp getDatumstatusaenderung()
	{
		return datumstatusaenderung;
	}

	public void setDatumstatusaenderung(Timestamp datumstatusaenderung)
	{
		this.datumstatusaenderung = datumstatusaenderung;
	}

	public String getUseridstatusaenderung()
	{
		return useridstatusaenderung;
	}

	public void setUseridstatusaenderung(String useridstatusaenderung)
	{
		this.useridstatusaenderung = useridstatusaenderung;
	}

	public Boolean getWithfoto()
	{
		return withfoto;
	}

	public void setWithfoto(Boolean withfoto)
	{
		this.withfoto = withfoto;
	}

	public String getSuchfeld1()
	{
		return suchfeld1;
	}

	public void setSuchfeld1(String suchfeld1)
	{
		this.suchfeld1 = suchfeld1;
	}

	public String getSuchfeld2()
	{
		return suchfeld2;
	}

	public void setSuchfeld2(String suchfeld2)
	{
		this.suchfeld2 = suchfeld2;
	}

	public String getSuchfeld3()
	{
		return suchfeld3;
	}

	public void setSuchfeld3(String suchfeld3)
	{
		this.suchfeld3 = suchfeld3;
	}

	public String getSuchfeld4()
	{
		return suchfeld4;
	}

	public void setSuchfeld4(String suchfeld4)
	{
		this.suchfeld4 = suchfeld4;
	}

	public String getSuchfeld5()
	{
		return suchfeld5;
	}

	public void setSuchfeld5(String suchfeld5)
	{
		this.suchfeld5 = suchfeld5;
	}

	public String getSuchfeld6()
	{
		return suchfeld6;
	}

	public void setSuchfeld6(String suchfeld6)
	{
		this.suchfeld6 = suchfeld6;
	}

	public String getSuchfeld7()
	{
		return suchfeld7;
	}

	public void setSuchfeld7(String suchfeld7)
	{
		this.suchfeld7 = suchfeld7;
	}

	public String getSuchfeld8()
	{
		return suchfeld8;
	}

	public void setSuchfeld8(String suchfeld8)
	{
		this.suchfeld8 = suchfeld8;
	}

	public String getSuchfeld9()
	{
		return suchfeld9;
	}

	public void setSuchfeld9(String suchfeld9)
	{
		this.suchfeld9 = suchfeld9;
	}

	public String getSuchfeld10()
	{
		return suchfeld10;
	}

	public void setSuchfeld10(String suchfeld10)
	{
		this.suchfeld10 = suchfeld10;
	}

	public String getSuchfeld11()
	{
		return suchfeld11;
	}

	public void setSuchfeld11(String suchfeld11)
	{
		this.suchfeld11 = suchfeld11;
	}

	public String getSuchfeld12()
	{
		return suchfeld12;
	}

	public void setSuchfeld12(String suchfeld12)
	{
		this.suchfeld12 = suchfeld12;
	}

	public String getSuchfeld13()
	{
		return suchfeld13;
	}

	public void setSuchfeld13(String suchfeld13)
	{
		this.suchfeld13 = suchfeld13;
	}

	public String getSuchfeld14()
	{
		return suchfeld14;
	}

	public void setSuchfeld14(String suchfeld14)
	{
		this.suchfeld14 = suchfeld14;
	}

	public String getSuchfeld15()
	{
		return suchfeld15;
	}

	public void setSuchfeld15(String suchfeld15)
	{
		this.suchfeld15 = suchfeld15;
	}

	public String getSuchfeld16()
	{
		return suchfeld16;
	}

	public void setSuchfeld16(String suchfeld16)
	{
		this.suchfeld16 = suchfeld16;
	}

	public String getSuchfeld17()
	{
		return suchfeld17;
	}

	public void setSuchfeld17(String suchfeld17)
	{
		this.suchfeld17 = suchfeld17;
	}

	public String getSuchfeld18()
	{
		return suchfeld18;
	}

	public void setSuchfeld18(String suchfeld18)
	{
		this.suchfeld18 = suchfeld18;
	}

	public String getSuchfeld19()
	{
		return suchfeld19;
	}

	public void setSuchfeld19(String suchfeld19)
	{
		this.suchfeld19 = suchfeld19;
	}

	public String getSuchfeld20()
	{
		return suchfeld20;
	}

	public void setSuchfeld20(String suchfeld20)
	{
		this.suchfeld20 = suchfeld20;
	}

	public String getSuchfeld21()
	{
		return suchfeld21;
	}

	public void setSuchfeld21(String suchfeld21)
	{
		this.suchfeld21 = suchfeld21;
	}

	public String getSuchfeld22()
	{
		return suchfeld22;
	}

	public void setSuchfeld22(String suchfeld22)
	{
		this.suchfeld22 = suchfeld22;
	}

	public String getSuchfeld23()
	{
		return suchfeld23;
	}

	public void setSuchfeld23(String suchfeld23)
	{
		this.suchfeld23 = suchfeld23;
	}

	public String getSuchfeld24()
	{
		return suchfeld24;
	}

	public void setSuchfeld24(String suchfeld24)
	{
		this.suchfeld24 = suchfeld24;
	}

	public String getSuchfeld25()
	{
		return suchfeld25;
	}

	public void setSuchfeld25(String suchfeld25)
	{
		this.suchfeld25 = suchfeld25;
	}

	public String getSuchfeld26()
	{
		return suchfeld26;
	}

	public void setSuchfeld26(String suchfeld26)
	{
		this.suchfeld26 = suchfeld26;
	}

	public String getSuchfeld27()
	{
		return suchfeld27;
	}

	public void setSuchfeld27(String suchfeld27)
	{
		this.suchfeld27 = suchfeld27;
	}

	public String getSuchfeld28()
	{
		return suchfeld28;
	}

	public void setSuchfeld28(String suchfeld28)
	{
		this.suchfeld28 = suchfeld28;
	}

	public String getSuchfeld29()
	{
		return suchfeld29;
	}

	public void setSuchfeld29(String suchfeld29)
	{
		this.suchfeld29 = suchfeld29;
	}

	public String getSuchfeld30()
	{
		return suchfeld30;
	}

	public void setSuchfeld30(String suchfeld30)
	{
		this.suchfeld30 = suchfeld30;
	}

	public String getHistorycomment()
	{
		return historycomment;
	}

	public void setHistorycomment(String historycomment)
	{
		this.historycomment = historycomment;
	}

	public String getFinamewitherror()
	{
		return finamewitherror;
	}

	public void setFinamewitherror(String finamewitherror)
	{
		this.finamewitherror = finamewitherror;
	}

	@Override
	public int hashCode()
	{
		// Only the business triple is hashed, which keeps hashCode consistent with equals. With
		// all three fields null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 = 29791. Large
		// string hashes simply wrap around in int arithmetic.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((nummer == null) ? 0 : nummer.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Same reference is equal at once, and null is never equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass is never equal to a plain
		// Inventar, even with the same triple.
		if (getClass() != obj.getClass())
			return false;
		Inventar other = (Inventar) obj;
		// Each field is compared null-safely: two nulls count as equal, and null against a value
		// does not. The order buckr, mandant, nummer only decides which mismatch returns first.
		if (buckr == null)
		{
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (mandant == null)
		{
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (nummer == null)
		{
			if (other.nummer != null)
				return false;
		} else if (!nummer.equals(other.nummer))
			return false;
		// Reached only when all three fields match, so id and every other field are ignored.
		return true;
	}

	@Override
	public String toString()
	{
		// Lists most fields but leaves out freeitemsdata and all thirty suchfeld values.
		// Timestamps print in their own toString form, not in the dd.MM.yyyy format used for
		// Excel.
		return "Inventar [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer
				+ ", fremdschluessel=" + fremdschluessel + ", haupttyp=" + haupttyp + ", untertyp=" + untertyp
				+ ", orgeinheit=" + orgeinheit + ", bereich=" + bereich + ", invmuster=" + invmuster + ", bez=" + bez
				+ ", beschreib=" + beschreib + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3="
				+ standort3 + ", kzabgang=" + kzabgang + ", datumzugang=" + datumzugang + ", datumabgang=" + datumabgang
				+ ", menge=" + menge + ", einheit=" + einheit + ", noaanlbu=" + noaanlbu + ", applid=" + applid
				+ ", anlkey=" + anlkey + ", batchnum=" + batchnum + ", iskoppelnummer=" + iskoppelnummer
				+ ", grundabgang=" + grundabgang + ", abinummer=" + abinummer + ", datumletzteinventur="
				+ datumletzteinventur + ", datumerfassung=" + datumerfassung + ", datumstatusaenderung="
				+ datumstatusaenderung + ", useridstatusaenderung=" + useridstatusaenderung + ", withfoto=" + withfoto
				+ ", historycomment=" + historycomment + ", finamewitherror=" + finamewitherror + "]";
	}

	// === HILFSMETHODEN ===

	@Deprecated
	public String getHaushalt()
	{
		// Deprecated alias that returns buckr under its column name haushalt.
		return buckr;
	}

	@Deprecated
	public String getGebaeude()
	{
		// Deprecated alias for standort1, named after its column gebaeude.
		return standort1;
	}

	@Deprecated
	public String getEtage()
	{
		// Deprecated alias for standort2, named after its column etage.
		return standort2;
	}

	@Deprecated
	public String getRaum()
	{
		// Deprecated alias for standort3, named after its column raum.
		return standort3;
	}

}
