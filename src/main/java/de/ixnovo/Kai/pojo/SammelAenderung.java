/*
 * Holds twelve nullable values: eight Long ids, two Timestamps and two Strings. Callers fill it
 * through setters; nothing is validated or defaulted, so each field stays null until it is set.
 * Equality and hashing take in all twelve fields, so two instances match only when every value
 * matches.
 */
package de.ixnovo.Kai.pojo;

import java.sql.Timestamp;
import java.util.Objects;

public class SammelAenderung{
	private Long bereichid;
	private Timestamp datumabgang;
	private Timestamp datumzugang;
	private Long dstbuckrid;
	private String grundabgang;
	private Long haupttypid;
	private Long orgeinheitid;
	private Long standort1id;
	private Long standort2id;
	private Long standort3id;
	private String status;
	private Long untertypid;

	public Long getDstbuckrid() {
		return dstbuckrid;
	}
	public void setDstbuckrid(Long dstbuckrid) {
		this.dstbuckrid = dstbuckrid;
	}
	public Long getStandort1id() {
		return standort1id;
	}
	public void setStandort1id(Long standort1id) {
		this.standort1id = standort1id;
	}
	public Long getStandort2id() {
		return standort2id;
	}
	public void setStandort2id(Long standort2id) {
		this.standort2id = standort2id;
	}
	public Long getStandort3id() {
		return standort3id;
	}
	public void setStandort3id(Long standort3id) {
		this.standort3id = standort3id;
	}
	public Long getHaupttypid() {
		return haupttypid;
	}
	public void setHaupttypid(Long haupttypid) {
		this.haupttypid = haupttypid;
	}
	public Long getUntertypid() {
		return untertypid;
	}
	public void setUntertypid(Long untertypid) {
		this.untertypid = untertypid;
	}
	public Long getOrgeinheitid() {
		return orgeinheitid;
	}
	public void setOrgeinheitid(Long orgeinheitid) {
		this.orgeinheitid = orgeinheitid;
	}
	public Long getBereichid() {
		return bereichid;
	}
	public void setBereichid(Long bereichid) {
		this.bereichid = bereichid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Timestamp getDatumabgang() {
		return datumabgang;
	}
	public void setDatumabgang(Timestamp datumabgang) {
		this.datumabgang = datumabgang;
	}
	public String getGrundabgang() {
		return grundabgang;
	}
	public void setGrundabgang(String grundabgang) {
		this.grundabgang = grundabgang;
	}
	public Timestamp getDatumzugang() {
		return datumzugang;
	}
	public void setDatumzugang(Timestamp datumzugang) {
		this.datumzugang = datumzugang;
	}
	/**
	 * Objects.hash feeds all twelve fields, in alphabetical order, into the 31-based hash, with
	 * null counting as 0. Every field is mutable, so changing one while the object sits in a
	 * HashSet, or serves as a HashMap key, leaves it stored under its old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(bereichid, datumabgang, datumzugang, dstbuckrid,
				grundabgang, haupttypid, orgeinheitid, standort1id,
				standort2id, standort3id, status, untertypid);
	}
	/**
	 * Matches only objects of exactly this class, so a subclass instance never equals a
	 * SammelAenderung and equals stays symmetric. Timestamp.equals also compares nanoseconds, so
	 * two dates that differ only below the millisecond are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SammelAenderung other = (SammelAenderung) obj;
		return Objects.equals(bereichid, other.bereichid)
				&& Objects.equals(datumabgang, other.datumabgang)
				&& Objects.equals(datumzugang, other.datumzugang)
				&& Objects.equals(dstbuckrid, other.dstbuckrid)
				&& Objects.equals(grundabgang, other.grundabgang)
				&& Objects.equals(haupttypid, other.haupttypid)
				&& Objects.equals(orgeinheitid, other.orgeinheitid)
				&& Objects.equals(standort1id, other.standort1id)
				&& Objects.equals(standort2id, other.standort2id)
				&& Objects.equals(standort3id, other.standort3id)
				&& Objects.equals(status, other.status)
				&& Objects.equals(untertypid, other.untertypid);
	}

	/**
	 * Lists the fields in a different order from their declarations, starting with dstbuckrid.
	 * Null values print as null.
	 */
	@Override
	public String toString() {
		return "SammelAenderung ["
				+ "dstbuckrid=" + dstbuckrid + ", "
				+ "standort1id=" + standort1id + ", "
				+ "standort2id=" + standort2id + ", "
				+ "standort3id=" + standort3id + ", "
				+ "haupttypid=" + haupttypid + ", "
				+ "untertypid=" + untertypid + ", "
				+ "orgeinheitid=" + orgeinheitid + ", "
				+ "bereichid=" + bereichid + ", "
				+ "status=" + status + ", "
				+ "datumabgang=" + datumabgang + ", "
				+ "grundabgang=" + grundabgang + ", "
				+ "datumzugang=" + datumzugang + "]";
	}

}
