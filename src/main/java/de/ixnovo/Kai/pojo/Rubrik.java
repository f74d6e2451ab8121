/*
 * Holds one row of the annotated rubrik table, identified by mandant, buckr and rubrik, with a
 * bezeichnung, a position, two Boolean flags and an fsichtbar String. The class and every field
 * from rubrik onward carry @Excel, while id, mandant and buckr do not. equals and hashCode rely
 * only on buckr, mandant and rubrik.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Excel("Rubriken")
@Table("rubrik")
@SuppressWarnings("serial")
public class Rubrik implements Serializable,Id,MaBu {
	public static final String SKEY_MANDANT_BUCKR_RUBRIK = "SKEY_MANDANT_BUCKR_RUBRIK";

    @DB(jdbcType=Types.BIGINT)
	@PKey(identity=true)
	private Long id;

	@DB(jdbcType=Types.VARCHAR,len = 3)
	@SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_RUBRIK"})
	private String mandant;

	@DB(jdbcType=Types.VARCHAR,len = 4,name="haushalt")
	@SKey(namen={"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_RUBRIK"})
	private String buckr;

	@DB(jdbcType=Types.VARCHAR,len = 8)
	@SKey(namen="SKEY_MANDANT_BUCKR_RUBRIK")
	@Excel(upperCase=true)
	private String rubrik;

	@DB(jdbcType=Types.VARCHAR,len = 255)
	@Excel
	private String bezeichnung;

	@DB(jdbcType=Types.INTEGER)
	@Excel
	private Integer pos;

	/**
	 * Boxed Boolean, so it may be null. isBewegung and isAenderbar return the Boolean as stored,
	 * and a caller that unboxes a null result gets a NullPointerException.
	 */
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean bewegung;

	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	private Boolean aenderbar;

	@DB(jdbcType=Types.VARCHAR,len=255)
	@Excel
	private String fsichtbar;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id=id;
	}

	@Override
	public String getMandant() {
		return mandant;
	}

	@Override
	public void setMandant(String mandant) {
		this.mandant=mandant;
	}

	@Override
	public String getBuckr() {
		return buckr;
	}

	@Override
	public void setBuckr(String buckr) {
		this.buckr=buckr;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung=bezeichnung;
	}

	public String getRubrik() {
		return rubrik;
	}

	public void setRubrik(String rubrik) {
		this.rubrik = rubrik;
	}

	public Integer getPos() {
		return pos;
	}

	public void setPos(Integer pos) {
		this.pos = pos;
	}

	public Boolean isBewegung() {
		return bewegung;
	}

	public void setBewegung(Boolean bewegung) {
		this.bewegung = bewegung;
	}

	public Boolean isAenderbar() {
		return aenderbar;
	}

	public void setAenderbar(Boolean aenderbar) {
		this.aenderbar = aenderbar;
	}

	public String getFsichtbar() {
		return this.fsichtbar;
	}

	public void setFsichtbar(String fsichtbar) {
		this.fsichtbar = fsichtbar;
	}

	@Override
	public int hashCode() {
		// Folds buckr, mandant and rubrik in that order with multiplier 31, counting a null as 0,
		// so three null fields give 29791. Two rows that differ only in bezeichnung, pos or the
		// flags keep the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((rubrik == null) ? 0 : rubrik.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares getClass, so an instance of a subclass is never equal to a plain Rubrik.
		if (getClass() != obj.getClass())
			return false;
		Rubrik other = (Rubrik) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (rubrik == null) {
			if (other.rubrik != null)
				return false;
		} else if (!rubrik.equals(other.rubrik))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists every field including id and fsichtbar, in the order they are declared.
		return "Rubrik ["
				+ "id=" + id + ", "
				+ "mandant=" + mandant + ", "
				+ "buckr=" + buckr + ", "
				+ "rubrik=" + rubrik + ", "
				+ "bezeichnung=" + bezeichnung + ", "
				+ "pos=" + pos + ", "
				+ "bewegung=" + bewegung + ", "
				+ "aenderbar=" + aenderbar + ", "
				+ "fsichtbar=" + fsichtbar
				+ "]";
	}


}
