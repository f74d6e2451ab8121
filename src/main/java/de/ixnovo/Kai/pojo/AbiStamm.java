/*
 * Maps one row of the abistamm table to a mutable bean, identified for equals and hashCode by
 * mandant, buckr and abinummer, the same three fields that make up its widest @SKey group. Its
 * three timestamps are written as 8-character VARCHAR through TimestampConverter and to JSON
 * through JSONTimestampConverter. ersterf is a Boolean stored as VARCHAR through BooleanConverter,
 * and the remaining text and integer fields sit outside the key. The id is carried for persistence
 * but never compared.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * <b>Beschreibung</b> Annotierter Datensatz mit Id
 */
@Table("abistamm")
@AutoProperty
public class AbiStamm implements Serializable, Id, MaBu {

	/**
	 * Has the same value as the equally named constant in AbiBereich and AbiGang, and here too the
	 * group covers mandant, buckr and abinummer.
	 */
	public final static String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";

	/**
	 * Excluded from equality, so a not-yet-inserted bean with null id equals a stored one with the
	 * same three key fields.
	 */
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	/**
	 * mandant is in three key groups, buckr in two and abinummer only in the widest.
	 */
	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER })
	private String mandant;

	/** Haushalt bzw. Buchungskreis */
	@DB(len = 4, name = "haushalt", jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER })
	private String buckr;

	/** Inventurbezeichnung */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER })
	private String abinummer;

	/** labelt die Inventurzählung */
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	/** Startdatum Inventurzählung */
	@JsonSerialize(using = JSONTimestampConverter.class)
	@DB(converter = TimestampConverter.class, len = 8, jdbcType = Types.VARCHAR)
	private Timestamp datumstart;

	/** Enddatum der Inventurzählung */
	@JsonSerialize(using = JSONTimestampConverter.class)
	@DB(converter = TimestampConverter.class, len = 8, jdbcType = Types.VARCHAR)
	private Timestamp datumende;

	/** Status der Inventurzählung */
	@DB(jdbcType = Types.INTEGER)
	private Integer status;

	/**
	 * datumstatus uses the same converter pair as datumstart and datumende: TimestampConverter for
	 * the 8-character column and JSONTimestampConverter for JSON output.
	 */
	@JsonSerialize(using = JSONTimestampConverter.class)
	@DB(converter = TimestampConverter.class, len = 8, jdbcType = Types.VARCHAR)
	private Timestamp datumstatus;

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String inventurleiter;
	
	/**
	 * A Boolean wrapper that may be null; unboxing it as boolean then throws NullPointerException,
	 * so Boolean.TRUE.equals(getErsterf()) is the null-tolerant test. Unlike the other VARCHAR
	 * fields it gives no len.
	 */
	@DB(converter = BooleanConverter.class, jdbcType = Types.VARCHAR)
	private Boolean ersterf;
	
	/** Zyklus der Inventurzählung */
	@DB(len = 12, jdbcType = Types.VARCHAR)
	private String zyklus;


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

	public String getAbinummer() {
		return abinummer;
	}

	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Timestamp getDatumstart() {
		return datumstart;
	}

	public void setDatumstart(Timestamp datumstart) {
		this.datumstart = datumstart;
	}

	public Timestamp getDatumende() {
		return datumende;
	}

	public void setDatumende(Timestamp datumende) {
		this.datumende = datumende;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Timestamp getDatumstatus() {
		return datumstatus;
	}

	public void setDatumstatus(Timestamp datumstatus) {
		this.datumstatus = datumstatus;
	}

	public String getInventurleiter() {
		return inventurleiter;
	}

	public void setInventurleiter(String inventurleiter) {
		this.inventurleiter = inventurleiter;
	}

	public Boolean getErsterf() {
		return ersterf;
	}

	public void setErsterf(Boolean ersterf) {
		this.ersterf = ersterf;
	}

	public String getZyklus() {
		return zyklus;
	}

	public void setZyklus(String zyklus) {
		this.zyklus = zyklus;
	}

	/**
	 * Hashes the three key fields in a fixed order. For example, abinummer "A1", buckr "1000" and
	 * mandant "001" yield one value whatever bezeichnung, status or the dates hold.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(abinummer, buckr, mandant);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		// Requires the exact class, so no subclass instance equals an AbiStamm.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AbiStamm other = (AbiStamm) obj;
		// Compares only the key fields; Objects.equals lets null match null, so beans with all
		// three unset are equal.
		return Objects.equals(abinummer, other.abinummer)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString() {
		// Includes id and every data field, so output can differ between beans that equals treats
		// as the same.
		return "AbiStamm [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", bezeichnung=" + bezeichnung
				+ ", datumstart=" + datumstart + ", datumende=" + datumende + ", status=" + status + ", datumstatus=" + datumstatus
				+ ", inventurleiter=" + inventurleiter + ", ersterf=" + ersterf + ", zyklus=" + zyklus + "]";
	}
	
}
