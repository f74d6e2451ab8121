/*
 * Holds one row of abiuebersicht_view as a mutable bean: each column is a private field with a
 * getter and setter, and the field annotations record its JDBC type, length and the named key
 * groups it belongs to. Identity rests on the seven fields of the combined key group, so equals
 * and hashCode ignore uuid, zyklus, inventurleiter, resourceid and the three status values.
 * toString prints every field except uuid.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("abiuebersicht_view")
@AutoProperty
public class AbiUebersicht implements Serializable, MaBu {
	
	/**
	 * Name of the key group made of mandant, buckr, the three standort fields, abinummer and
	 * gangnr. Keeping it in a constant gives the annotations below and any callers one shared
	 * spelling.
	 */
	public static final String SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR ="SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR";
	
	private String uuid;
	
	/**
	 * mandant is the only field that belongs to all three key groups in this file, so a lookup by
	 * mandant alone, by mandant plus buckr, or by the full seven-field key always includes it.
	 */
	@DB(jdbcType=Types.VARCHAR,len=3)
	@SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR})
	private String mandant;
	
	@DB(jdbcType=Types.VARCHAR,len=4)
	@SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR})
	private String buckr;
	
	@DB(jdbcType=Types.VARCHAR,len=10)
	@SKey(namen=SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR)
	private String standort1;
	
	@DB(jdbcType=Types.VARCHAR,len=4)
	@SKey(namen=SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR)
	private String standort2;
	
	@DB(jdbcType=Types.VARCHAR,len=6)
	@SKey(namen=SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR)
	private String standort3;
	
	@DB(jdbcType=Types.VARCHAR,len=10)
	@SKey(namen=SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR)
	private String abinummer;
	
	@DB(jdbcType=Types.VARCHAR,len=3)
	@SKey(namen=SKEY_MANDANT_BUCKR_S1_S2_S3_ABINUMMER_GANGNR)
	private String gangnr;
	
	@DB(jdbcType=Types.VARCHAR,len=12)
	private String zyklus;
	
	@DB(jdbcType=Types.VARCHAR,len=50)
	private String inventurleiter;
	
	@DB(jdbcType=Types.VARCHAR,len=8)
	private String resourceid;
	
	/**
	 * The status columns are Integer rather than int, so a missing value stays null and callers
	 * must check it before unboxing.
	 */
	@DB(jdbcType=Types.INTEGER)
	private Integer abistatus;
	
	@DB(jdbcType=Types.INTEGER)
	private Integer gangstatus;
	
	@DB(jdbcType=Types.INTEGER)
	private Integer standortstatus;
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getStandort1() {
		return standort1;
	}

	public void setStandort1(String standort1) {
		this.standort1 = standort1;
	}

	public String getStandort2() {
		return standort2;
	}

	public void setStandort2(String standort2) {
		this.standort2 = standort2;
	}

	public String getStandort3() {
		return standort3;
	}

	public void setStandort3(String standort3) {
		this.standort3 = standort3;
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

	public String getZyklus() {
		return zyklus;
	}

	public void setZyklus(String zyklus) {
		this.zyklus = zyklus;
	}

	public String getInventurleiter() {
		return inventurleiter;
	}

	public void setInventurleiter(String inventurleiter) {
		this.inventurleiter = inventurleiter;
	}

	public String getResourceid() {
		return resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}

	public Integer getAbistatus() {
		return abistatus;
	}

	public void setAbistatus(Integer abistatus) {
		this.abistatus = abistatus;
	}

	public Integer getGangstatus() {
		return gangstatus;
	}

	public void setGangstatus(Integer gangstatus) {
		this.gangstatus = gangstatus;
	}

	public Integer getStandortstatus() {
		return standortstatus;
	}

	public void setStandortstatus(Integer standortstatus) {
		this.standortstatus = standortstatus;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal objects always get equal
		// hash codes. Changing any of them while the object is a HashMap key or sits in a HashSet
		// leaves it stored under its old hash.
		return Objects.hash(abinummer, buckr, gangnr, mandant, standort1, standort2, standort3);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check rather than instanceof means a subclass instance is never equal to
		// an AbiUebersicht, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		AbiUebersicht other = (AbiUebersicht) obj;
		// Objects.equals counts two nulls as equal. For example, two rows that differ only in
		// abistatus, 1 against 2, compare equal.
		return Objects.equals(abinummer, other.abinummer) && Objects.equals(buckr, other.buckr)
				&& Objects.equals(gangnr, other.gangnr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(standort1, other.standort1) && Objects.equals(standort2, other.standort2)
				&& Objects.equals(standort3, other.standort3);
	}

	@Override
	public String toString() {
		return "AbiUebersicht [" + "mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2="
				+ standort2 + ", standort3=" + standort3 + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", zyklus="
				+ zyklus + ", inventurleiter=" + inventurleiter + ", resourceid=" + resourceid + ", abistatus="
				+ abistatus + ", gangstatus=" + gangstatus + ", standortstatus=" + standortstatus + "]";
	}

}
