/*
 * Maps one row of inventarfoto: mandant, buckr and nummer identify the entry, while daten holds
 * raw bytes. equals and hashCode use java.util.Objects over those three fields only, so id and
 * daten never affect equality. toString leaves daten out, so printing an instance never outputs
 * the byte array.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * POJO für Inventarfotos
 */
@Table("inventarfoto")
@AutoProperty
public class InventarFoto implements Serializable, Id, MaBu {

    /**
     * This group combines all three fields that equals compares.
     */
    public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
    
	/**
	 * Immer vergeben, autogeneriert
	 */
    @DB(jdbcType=Types.BIGINT)
    @PKey(identity=true)
	private Long id;
	
	@DB(jdbcType=Types.VARCHAR, len=3)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER})
	private String mandant;
	
	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER})
	private String buckr;

	@DB(jdbcType=Types.VARCHAR, len=30)
	@SKey(namen = SKEY_MANDANT_BUCKR_NUMMER)
	private String nummer;

	/**
	 * setDaten keeps the reference it is given and getDaten returns that same array, so changing
	 * the array outside the object changes its content.
	 */
	@DB(jdbcType=Types.VARBINARY, len=2147483647)
	private byte[] daten;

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
	public String getNummer() {
		return nummer;
	}
	public void setNummer(String nummer) {
		this.nummer = nummer;
	}
	public byte[] getDaten() {
		return daten;
	}
	public void setDaten(byte[] daten) {
		this.daten = daten;
	}
	
    /**
     * Uses the same three fields as equals, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        // Objects.hash applies the same 31-based fold as the hand-written versions in the other
        // classes. With all three fields null it gives 29791.
        return Objects.hash(buckr, mandant, nummer);
    }
    
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InventarFoto other = (InventarFoto) obj;
		// Objects.equals treats two nulls as equal and a null against a value as different.
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(nummer, other.nummer);
	}
	
    @Override
    public String toString() {
        return "InventarFoto ["
                + "id=" + id
                + ", mandant=" + mandant
                + ", buckr=" + buckr
                + ", nummer=" + nummer
                + "]";
    }
	
}
