/*
 * An organisational unit scoped to a mandant and a buckr, with a bezeichnung and a
 * fremdschluessel, described by annotations read by other code. mandant, buckr and orgeinheit
 * carry the key SKEY_MANDANT_BUCKR_OE, and equals and hashCode compare exactly those three,
 * leaving id, bezeichnung and fremdschluessel out.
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

@Excel("OrgEinheiten")
@Table("orgeinheit")
@AutoProperty
public class OrgEinheit implements Serializable, Id, MaBu
{
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = { SKEY_MANDANT, SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_OE })
	private String mandant;

	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = { SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_OE })
	private String buckr;

	/**
	 * The constant's name ends in OE but its value spells ORGEINHEIT; the value, not the
	 * constant's name, is the key string the annotations carry.
	 */
	public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";
	
	@DB(jdbcType = Types.VARCHAR, len = 10)
	@Excel(upperCase = true)
	@SKey(namen = SKEY_MANDANT_BUCKR_OE )
	private String orgeinheit;
	
	@DB(jdbcType = Types.VARCHAR, len = 100)
	@Excel
	private String bezeichnung;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	private String fremdschluessel;

	@Override
	public Long getId( )
	{
		return this.id;
	}

	@Override
	public void setId( final Long id )
	{
		this.id = id;
	}

	@Override
	public String getMandant()
	{
		return this.mandant;
	}

	@Override
	public void setMandant( final String mandant )
	{
		this.mandant = mandant;
	}

	@Override
	public String getBuckr()
	{
		return this.buckr;
	}

	@Override
	public void setBuckr( final String buckr )
	{
		this.buckr = buckr;
	}

	public String getOrgeinheit()
	{
		return this.orgeinheit;
	}

	public void setOrgeinheit( String orgeinheit )
	{
		this.orgeinheit = orgeinheit;
	}

	public String getBezeichnung()
	{
		return this.bezeichnung;
	}

	public void setBezeichnung( String bezeichnung )
	{
		this.bezeichnung = bezeichnung;
	}

	public String getFremdschluessel()
	{
		return this.fremdschluessel;
	}

	public void setFremdschluessel( String fremdschluessel )
	{
		this.fremdschluessel = fremdschluessel;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Order is buckr, orgeinheit, mandant; changing it changes the hash values but not which
		// objects are equal.
		result = prime * result + ( ( this.buckr == null ) ? 0 : this.buckr.hashCode( ) );
		result = prime * result + ( ( this.orgeinheit == null ) ? 0 : this.orgeinheit.hashCode( ) );
		result = prime * result + ( ( this.mandant == null ) ? 0 : this.mandant.hashCode( ) );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass( ) != obj.getClass( ) )
			return false;
		// Example: orgeinheit "OE1" under mandant "M01" and buckr "B1" with different ids and
		// fremdschluessel values compares equal.
		OrgEinheit other = (OrgEinheit) obj;
		if ( this.buckr == null )
		{
			if ( other.buckr != null )
				return false;
		}
		else if ( !this.buckr.equals( other.buckr ) )
			return false;
		if ( this.orgeinheit == null )
		{
			if ( other.orgeinheit != null )
				return false;
		}
		else if ( !this.orgeinheit.equals( other.orgeinheit ) )
			return false;
		if ( this.mandant == null )
		{
			if ( other.mandant != null )
				return false;
		}
		else if ( !this.mandant.equals( other.mandant ) )
			return false;
		return true;
	}

	@Override
	public String toString( )
	{
		return "OrgEinheit [id=" + this.id + ", mandant=" + this.mandant + ", buckr=" + this.buckr + ", Orgeinheit=" + this.orgeinheit + ", bezeichnung=" + this.bezeichnung + ", fremdschluessel=" + this.fremdschluessel + "]";
	}

}
