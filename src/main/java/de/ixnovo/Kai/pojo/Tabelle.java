/*
 * Holds one row of table "tabellen": a mandant, a buckr stored in column "haushalt", six key
 * levels key1 to key6 and a daten value. It also keeps an in-memory map of child entries by name.
 * The field annotations give each column's JDBC type, length, optional column name, Excel caption
 * and the secondary key groups it belongs to. Equality and hashing use only mandant, buckr and the
 * six keys, so id, daten and children never affect them.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.pojomatic.annotations.AutoProperty;

/**
 * Tabellen-Entity
 */
@Table("tabellen")
@AutoProperty
@Excel("Tabellen")
public class Tabelle implements Serializable, Id, MaBu {
	public static final String SKEY_MANDANT_BUCKR_KEY1 = "SKEY_MANDANT_BUCKR_KEY1";
	public static final String SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6 = "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6";
	public static final String SKEY_MANDANT_BUCKR_KEY2 = "SKEY_MANDANT_BUCKR_KEY2";
	public static final String SKEY_MANDANT_BUCKR_KEY3 = "SKEY_MANDANT_BUCKR_KEY3";
	public static final String SKEY_MANDANT_BUCKR_KEY4 = "SKEY_MANDANT_BUCKR_KEY4";
	public static final String SKEY_MANDANT_BUCKR_KEY5 = "SKEY_MANDANT_BUCKR_KEY5";
	public static final String SKEY_MANDANT_BUCKR_KEY6 = "SKEY_MANDANT_BUCKR_KEY6";

	/**
	 * Identity primary key; it stays null on a new entity until a value is assigned, and it is not
	 * used by equals or hashCode.
	 */
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String mandant;

	/**
	 * The field is buckr but the column is "haushalt". It belongs to every group that mandant
	 * belongs to except "SKEY_MANDANT".
	 */
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String buckr;

	/**
	 * Excel captions run one step behind the field numbers: key1 is shown as "Tabelle", key2 as
	 * "Schlüssel 1", and so on up to key6 as "Schlüssel 5". All six keys carry upperCase = true.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key1")
	@Excel(caption = "Tabelle", upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String key1;

	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key2")
	@Excel(caption = "Schlüssel 1", upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String key2;

	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key3")
	@Excel(caption = "Schlüssel 2", upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String key3;

	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key4")
	@Excel(caption = "Schlüssel 3", upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String key4;

	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key5")
	@Excel(caption = "Schlüssel 4", upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String key5;

	@DB(jdbcType = Types.VARCHAR, len = 50, name = "key6")
	@Excel(caption = "Schlüssel 5", upperCase = true)
	@SKey(namen = {SKEY_MANDANT_BUCKR_KEY1, SKEY_MANDANT_BUCKR_KEY2, SKEY_MANDANT_BUCKR_KEY3, SKEY_MANDANT_BUCKR_KEY4, SKEY_MANDANT_BUCKR_KEY5, SKEY_MANDANT_BUCKR_KEY6, SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6})
	private String key6;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	@Excel(caption = "Inhalt")
	private String daten;

	// TreeMap because of alphabetic sort
	@JsonIgnore
	private volatile Map<String, Tabelle> childMap;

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

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getKey3() {
		return key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	public String getKey4() {
		return key4;
	}

	public void setKey4(String key4) {
		this.key4 = key4;
	}

	public String getKey5() {
		return key5;
	}

	public void setKey5(String key5) {
		this.key5 = key5;
	}

	public String getKey6() {
		return key6;
	}

	public void setKey6(String key6) {
		this.key6 = key6;
	}

	public String getDaten() {
		return daten;
	}

	public void setDaten(String daten) {
		this.daten = daten;
	}

	/**
	 * Creates the map on first use, then stores value under name, replacing any child already
	 * stored under that name. The map is a TreeMap with natural ordering, so a null name throws
	 * NullPointerException.
	 */
	public void putChild(String name, Tabelle value) {
		if (childMap == null)
			childMap = new TreeMap<String, Tabelle>();

		childMap.put(name, value);
	}
	
	/**
	 * Returns null when no child has that name; even this lookup creates the empty map if none
	 * exists yet.
	 */
	public Tabelle getChild(String name) {
		if (childMap == null)
			childMap = new TreeMap<String, Tabelle>();

		return childMap.get(name);
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it change this entity's children;
	 * iteration follows the alphabetical order of names.
	 */
	public Map<String, Tabelle> getChildren() {
		if (childMap == null)
			childMap = new TreeMap<String, Tabelle>();

		return childMap;
	}
	
	/**
	 * Folds in the eight identity fields in a fixed order, multiplying the running result by 31
	 * before each one and counting null as 0; int overflow wraps silently. Because order matters,
	 * swapping the values of key1 and key2 usually changes the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((key1 == null) ? 0 : key1.hashCode());
		result = prime * result + ((key2 == null) ? 0 : key2.hashCode());
		result = prime * result + ((key3 == null) ? 0 : key3.hashCode());
		result = prime * result + ((key4 == null) ? 0 : key4.hashCode());
		result = prime * result + ((key5 == null) ? 0 : key5.hashCode());
		result = prime * result + ((key6 == null) ? 0 : key6.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		return result;
	}

	/**
	 * Compares the same eight fields as hashCode, with two nulls counted as equal. The getClass
	 * check means a subclass instance never equals a Tabelle.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tabelle other = (Tabelle) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (key1 == null) {
			if (other.key1 != null)
				return false;
		} else if (!key1.equals(other.key1))
			return false;
		if (key2 == null) {
			if (other.key2 != null)
				return false;
		} else if (!key2.equals(other.key2))
			return false;
		if (key3 == null) {
			if (other.key3 != null)
				return false;
		} else if (!key3.equals(other.key3))
			return false;
		if (key4 == null) {
			if (other.key4 != null)
				return false;
		} else if (!key4.equals(other.key4))
			return false;
		if (key5 == null) {
			if (other.key5 != null)
				return false;
		} else if (!key5.equals(other.key5))
			return false;
		if (key6 == null) {
			if (other.key6 != null)
				return false;
		} else if (!key6.equals(other.key6))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}

	/**
	 * Lists every column, including id and daten, under the label "Tabellen", but leaves out the
	 * children.
	 */
	@Override
	public String toString() {
		return "Tabellen [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", key1=" + key1 + ", key2=" + key2 + ", key3=" + key3 + ", key4=" + key4 + ", key5=" + key5 + ", key6=" + key6 + ", daten=" + daten + "]";
	}

}
