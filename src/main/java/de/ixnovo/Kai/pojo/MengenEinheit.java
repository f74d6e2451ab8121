/*
 * A unit of measure scoped to a mandant and a buckr, with annotations read by other code. The
 * fields mandant, buckr and einheit each list SKEY_MANDANT_BUCKR_MENGENEINHEIT, and equals and
 * hashCode compare exactly those three, so id and bezeichnung don't count.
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

@Excel("Mengeneinheiten")
@Table("mengeneinheit")
@AutoProperty
public class MengenEinheit implements Serializable, Id, MaBu
{
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	/**
	 * Listed under all three key names; buckr is listed under the last two and einheit only under
	 * the unit key.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = { SKEY_MANDANT, SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_MENGENEINHEIT })
	private String mandant;

	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = { SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_MENGENEINHEIT })
	private String buckr;

	/**
	 * A compile-time constant, so the annotations above may use it before its declaration.
	 */
	public static final String SKEY_MANDANT_BUCKR_MENGENEINHEIT = "SKEY_MANDANT_BUCKR_MENGENEINHEIT";
	
	@DB(jdbcType = Types.VARCHAR, len = 10)
	@Excel(upperCase = true)
	@SKey(namen = SKEY_MANDANT_BUCKR_MENGENEINHEIT )
	private String einheit;
	
	@DB(jdbcType = Types.VARCHAR, len = 100)
	@Excel
	private String bezeichnung;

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

	public String getEinheit()
	{
		return this.einheit;
	}

	public void setEinheit( String einheit )
	{
		this.einheit = einheit;
	}

	public String getBezeichnung()
	{
		return this.bezeichnung;
	}

	public void setBezeichnung( String bezeichnung )
	{
		this.bezeichnung = bezeichnung;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Example: units "KG" under mandant "M01" and buckr "B1" with ids 7 and 9 are equal and
		// hash alike, so a set or map keeps only one.
		result = prime * result + ( ( this.buckr == null ) ? 0 : this.buckr.hashCode( ) );
		result = prime * result + ( ( this.einheit == null ) ? 0 : this.einheit.hashCode( ) );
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
		// Each field pair is checked with null equal to null, so two units with all three fields
		// null also compare equal.
		MengenEinheit other = (MengenEinheit) obj;
		if ( this.buckr == null )
		{
			if ( other.buckr != null )
				return false;
		}
		else if ( !this.buckr.equals( other.buckr ) )
			return false;
		if ( this.einheit == null )
		{
			if ( other.einheit != null )
				return false;
		}
		else if ( !this.einheit.equals( other.einheit ) )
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
		return "MengenEinheit [id=" + this.id + ", mandant=" + this.mandant + ", buckr=" + this.buckr + ", einheit=" + this.einheit + ", bezeichnung=" + this.bezeichnung + "]";
	}

}
