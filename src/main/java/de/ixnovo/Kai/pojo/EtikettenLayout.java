/*
 * Holds one row of the table etilay as a mutable bean. It has an identity id, the key fields
 * mandant, buckr, etityp and etilay, a description, four Boolean flags and folder, file-name and
 * extension parts. The class and every field except id, mandant and buckr carry @Excel. equals and
 * hashCode compare only mandant, buckr, etityp and etilay.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Entität der Tabelle etilay (Etikettenlayouts).
 */
@AutoProperty
@Table("etilay")
@Excel(value="Etikettenlayouts")
public class EtikettenLayout implements Serializable, Id, MaBu {

	/**
	 * SKEY_MANDANT_BUCKR_ETITYP covers mandant, buckr and etityp; SKEY_MANDANT_BUCKR_ETITYP_ETILAY
	 * adds etilay, which gives the four fields that equals compares.
	 */
	public static final String SKEY_MANDANT_BUCKR_ETITYP = "SKEY_MANDANT_BUCKR_ETITYP";
	public static final String SKEY_MANDANT_BUCKR_ETITYP_ETILAY = "SKEY_MANDANT_BUCKR_ETITYP_ETILAY";

	@DB(jdbcType = Types.BIGINT)
	@PKey(identity=true) 
	private Long id;

	@DB(jdbcType=Types.VARCHAR,len=3)
	@SKey(namen= {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP,SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String mandant;
	/**
	 * The annotation gives the name haushalt, while the property and its accessors are called
	 * buckr.
	 */
	@DB(jdbcType= Types.VARCHAR, len=4,name="haushalt")
	@SKey(namen= {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_ETITYP,SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String buckr;
	@DB(len=20,jdbcType=Types.VARCHAR)
	@Excel
	@SKey(namen= {SKEY_MANDANT_BUCKR_ETITYP, SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String etityp;
	@DB(len=20,jdbcType=Types.VARCHAR)
	@Excel
	@SKey(namen= {SKEY_MANDANT_BUCKR_ETITYP_ETILAY})
	private String etilay;
	@DB(len=30,jdbcType=Types.VARCHAR)
	@Excel
	private String bezeichnung;
	/**
	 * These four flags map to BOOLEAN columns with no converter, unlike the VARCHAR-backed flags
	 * in Ergebnisliste; as wrapper types they can be null.
	 */
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean invetikett;
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean anlagenetikett;
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean raumetikett;
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean veraenderbar;
	/**
	 * ordner, dateiname and dateiendung are kept as separate fields, and nothing here joins them
	 * into a path. dateiendung is declared with length 3.
	 */
	@DB(len=255,jdbcType=Types.VARCHAR)
	@Excel
	private String ordner;
	@DB(len=255,jdbcType=Types.VARCHAR)
	@Excel
	private String dateiname;
	@DB(len=3,jdbcType=Types.VARCHAR)
	@Excel
	private String dateiendung;
	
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
	public String getEtityp() {
		return etityp;
	}
	public void setEtityp(String etityp) {
		this.etityp = etityp;
	}
	public String getEtilay() {
		return etilay;
	}
	public void setEtilay(String etilay) {
		this.etilay = etilay;
	}
	public String getBezeichnung() {
		return bezeichnung;
	}
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	public Boolean getInvetikett() {
		return invetikett;
	}
	public void setInvetikett(Boolean invetikett) {
		this.invetikett = invetikett;
	}
	public Boolean getAnlagenetikett() {
		return anlagenetikett;
	}
	public void setAnlagenetikett(Boolean anlagenetikett) {
		this.anlagenetikett = anlagenetikett;
	}
	public Boolean getRaumetikett() {
		return raumetikett;
	}
	public void setRaumetikett(Boolean raumetikett) {
		this.raumetikett = raumetikett;
	}
	public Boolean getVeraenderbar() {
		return veraenderbar;
	}
	public void setVeraenderbar(Boolean veraenderbar) {
		this.veraenderbar = veraenderbar;
	}
	public String getOrdner() {
		return ordner;
	}
	public void setOrdner(String ordner) {
		this.ordner = ordner;
	}
	public String getDateiname() {
		return dateiname;
	}
	public void setDateiname(String dateiname) {
		this.dateiname = dateiname;
	}
	public String getDateiendung() {
		return dateiendung;
	}
	public void setDateiendung(String dateiendung) {
		this.dateiendung = dateiendung;
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the four fields that equals compares; the order inside Objects.hash
		// differs from the order in equals, but that does not matter for consistency. If a key
		// field changes while the object is in a hash-based collection, it can no longer be found
		// there.
		return Objects.hash(buckr, etilay, etityp, mandant);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rules out equality with subclass instances.
		if (getClass() != obj.getClass())
			return false;
		EtikettenLayout other = (EtikettenLayout) obj;
		// Two layouts with the same mandant, buckr, etityp and etilay are equal even if
		// bezeichnung, the flags or the file fields differ, and a null matches only another null.
		return Objects.equals(buckr, other.buckr) && Objects.equals(etilay, other.etilay)
				&& Objects.equals(etityp, other.etityp) && Objects.equals(mandant, other.mandant);
	}
	@Override
	public String toString() {
		// Includes id and every other field, so two objects that are equal can still print
		// differently.
		return "EtikettenLayout [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp
				+ ", etilay=" + etilay + ", bezeichnung=" + bezeichnung + ", invetikett=" + invetikett
				+ ", anlagenetikett=" + anlagenetikett + ", raumetikett=" + raumetikett + ", veraenderbar="
				+ veraenderbar + ", ordner=" + ordner + ", dateiname=" + dateiname + ", dateiendung=" + dateiendung
				+ "]";
	}
	
}
