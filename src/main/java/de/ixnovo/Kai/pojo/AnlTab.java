/*
 * Maps one row of the anltab table to a mutable bean with a numeric id, the mandant and buckr
 * fields, a table name and descriptive columns. Equality and hashing use only mandant, buckr and
 * tabname, the fields of SKEY_MANDANT_BUCKR_TABNAME. An object built with id still null therefore
 * equals a row carrying the same three values whatever its id.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("anltab")
@AutoProperty
public class AnlTab implements Serializable,Id,MaBu {
	
	public static final String SKEY_MANDANT_TABNAME = "SKEY_MANDANT_TABNAME";
	public static final String SKEY_MANDANT_BUCKR_TABNAME = "SKEY_MANDANT_BUCKR_TABNAME";
	
	@PKey(identity=true)
    @DB(jdbcType=Types.BIGINT) 
	private Long		id;
		
	@SKey(namen={"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_TABNAME,SKEY_MANDANT_BUCKR_TABNAME})
	@DB(jdbcType=Types.VARCHAR,len=3)
	private String		mandant;
	
	@SKey(namen={"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_TABNAME})
	@DB(name="haushalt", jdbcType=Types.VARCHAR, len=4)
	private String		buckr;
	
	@SKey(namen={SKEY_MANDANT_TABNAME,SKEY_MANDANT_BUCKR_TABNAME})
	@DB(jdbcType=Types.VARCHAR,len=8)
	private String		tabname;
	
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String		applid;
	
	@DB(jdbcType=Types.VARCHAR,len=6)
	private ApplMode	applmode;
	
	@DB(jdbcType=Types.VARCHAR,len=30)
	private String		bezeichnung;
	
	@DB(jdbcType=Types.INTEGER)
	private Integer		version;
	
	public AnlTab() {
		super();
	}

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

	public String getTabname() {
		return tabname;
	}

	public void setTabname(String tabname) {
		this.tabname=tabname;
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public ApplMode getApplmode() {
		return applmode;
	}

	public void setApplmode(ApplMode applmode) {
		this.applmode = applmode;
	}
	
	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields that equals compares, so equal objects always hash alike. The
		// id, version and the other columns do not affect the hash.
		return Objects.hash(buckr, mandant, tabname);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so a subclass instance never equals an AnlTab, and equals stays
		// symmetric.
		if (getClass() != obj.getClass())
			return false;
		AnlTab other = (AnlTab) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(tabname, other.tabname);
	}

	@Override
	public String toString() {
		return "AnlTab [" + "id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", tabname=" + tabname + ", applid="
				+ applid + ", applmode=" + applmode + ", bezeichnung=" + bezeichnung + ", version="
				+ version + "]";
	}

}
