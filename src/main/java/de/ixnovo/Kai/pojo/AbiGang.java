/*
 * Maps one row of the gangliste table to a mutable bean, identified for equals and hashCode by
 * mandant, buckr, abinummer and gangnr, which also form its widest @SKey group. Start and end
 * timestamps go through TimestampConverter into 8-character VARCHAR columns and through
 * JSONTimestampConverter when Jackson writes the bean. The other columns hold names, an integer
 * status and free text, all outside the key. The id is carried for persistence but never compared.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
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
@Table("gangliste")
@AutoProperty
public class AbiGang implements Serializable, Id, MaBu {

	/**
	 * Holds the same string as the equally named constant in AbiBereich and AbiStamm. In each of
	 * those beans the group it names spans mandant, buckr and abinummer.
	 */
	public final static String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";
	public final static String SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR = "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR";

	/**
	 * Ignored by equals and hashCode, so two rows differing only in id are treated as the same
	 * gang.
	 */
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String mandant;

	/** Haushalt bzw. Buchungskreis */
	@DB(len = 4, name = "haushalt", jdbcType = Types.VARCHAR)
	@SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String buckr;

	/** Inventurbezeichnung */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String abinummer;

	/** Gangnummer */
	@DB(len = 3, jdbcType = Types.VARCHAR)
	@SKey(namen = { SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR })
	private String gangnr;

	/**
	 * ansager, aufschreiber, kontrolleur and inventurleiter are 50-character text columns in no
	 * key group, so they can change freely without affecting equality.
	 */
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String ansager;

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String aufschreiber;

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String kontrolleur;

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String inventurleiter;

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
	 * numvon and numbis are kept as text of up to 30 characters; the bean neither parses them nor
	 * checks one against the other.
	 */
	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String numvon;		// Anfangsnummer für Nummernkreis

	@DB(len = 30, jdbcType = Types.VARCHAR)
	private String numbis;		// Endnummer für Nummernkreis

	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String bemerkung;	// evtl. Kommentar zur Inventur

	@DB(len = 8, jdbcType = Types.VARCHAR)
	private String resourceid;	// Ressourceid
	
	
	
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

	public String getGangnr() {
		return gangnr;
	}

	public void setGangnr(String gangnr) {
		this.gangnr = gangnr;
	}

	public String getAnsager() {
		return ansager;
	}

	public void setAnsager(String ansager) {
		this.ansager = ansager;
	}

	public String getAufschreiber() {
		return aufschreiber;
	}

	public void setAufschreiber(String aufschreiber) {
		this.aufschreiber = aufschreiber;
	}

	public String getKontrolleur() {
		return kontrolleur;
	}

	public void setKontrolleur(String kontrolleur) {
		this.kontrolleur = kontrolleur;
	}

	public String getInventurleiter() {
		return inventurleiter;
	}

	public void setInventurleiter(String inventurleiter) {
		this.inventurleiter = inventurleiter;
	}

	/**
	 * Returns the stored Timestamp itself, not a copy; because Timestamp is mutable, a caller
	 * changing it changes this bean as well. The same holds for datumende.
	 */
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

	public String getNumvon() {
		return numvon;
	}

	public void setNumvon(String numvon) {
		this.numvon = numvon;
	}

	public String getNumbis() {
		return numbis;
	}

	public void setNumbis(String numbis) {
		this.numbis = numbis;
	}

	public String getBemerkung() {
		return bemerkung;
	}

	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}

	public String getResourceid() {
		return resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}

	/**
	 * Uses the same four fields as equals. For example, abinummer "A1", buckr "1000", gangnr "007"
	 * and mandant "001" hash alike whatever the people, dates or status hold, so none of these
	 * four should change while the bean is stored in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(abinummer, buckr, gangnr, mandant);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		// Requires the exact class, so subclasses are never equal to an AbiGang.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AbiGang other = (AbiGang) obj;
		// Two nulls in the same key field count as a match, so gangs whose key fields are all
		// unset compare equal.
		return Objects.equals(abinummer, other.abinummer)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(gangnr, other.gangnr)
				&& Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString() {
		// The output begins with the table name "gangliste" rather than the class name, and
		// includes id and every data field.
		return "gangliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr
				+ ", ansager=" + ansager + ", aufschreiber=" + aufschreiber + ", kontrolleur=" + kontrolleur + ", inventurleiter=" + inventurleiter
				+ ", datumstart=" + datumstart + ", datumende=" + datumende + ", status=" + status + ", numvon=" + numvon + ", numbis=" + numbis
				+ ", bemerkung=" + bemerkung + ", resourceid=" + resourceid + "]";
	}
	
}
