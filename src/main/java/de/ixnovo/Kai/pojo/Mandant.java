/*
 * A Mandant record identified by its three-character mandant code, with @Table, @DB, @Excel and
 * @SKey annotations for code that reads them. It fulfils MaBu but holds no buckr: getBuckr returns
 * null and setBuckr discards its argument. equals and hashCode use the mandant code alone, so id
 * and the descriptive fields never affect equality.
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

@Excel("Mandanten")
@Table("mandanten")
@AutoProperty
public class Mandant implements MaBu, Serializable, Id
{
	/**
	 * Marked as identity primary key, yet left out of equals and hashCode.
	 */
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	/**
	 * Belongs to the key named SKEY_MANDANT, the constant inherited from MaBu.
	 */
	@DB(jdbcType=Types.VARCHAR, len=3)
	@Excel(upperCase=true)
	@SKey(namen = SKEY_MANDANT)
	private String mandant;

	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel
	private String bezeichnung;

	@DB(jdbcType=Types.CLOB)
	@Excel
	private String beschreibung;

	@DB(jdbcType=Types.VARCHAR, len=50)
	@Excel(upperCase=true)
	private String sperruser;

	@DB(jdbcType=Types.CLOB)
	@Excel
	private String sperrtext;

	@DB(jdbcType=Types.CLOB)
	@Excel(caption="URL-Pfade")
	private String allowedfilepaths;

	@Override
	public Long getId()
	{
		return this.id;
	}

	@Override
	public void setId(final Long id )
	{
		this.id = id;
	}

	@Override
	public String getMandant()
	{
		return this.mandant;
	}

	@Override
	public void setMandant(final String mandant )
	{
		this.mandant = mandant;
	}

	public String getBezeichnung() 
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) 
	{
		this.bezeichnung = bezeichnung;
	}

	public String getBeschreibung() 
	{
		return beschreibung;
	}

	public void setBeschreibung(String beschreibung) 
	{
		this.beschreibung = beschreibung;
	}

	public String getSperruser() 
	{
		return sperruser;
	}

	public void setSperruser(String sperruser) 
	{
		this.sperruser = sperruser;
	}

	public String getSperrtext() 
	{
		return sperrtext;
	}

	public void setSperrtext(String sperrtext) 
	{
		this.sperrtext = sperrtext;
	}

	public String getAllowedfilepaths() 
	{
		return allowedfilepaths;
	}

	public void setAllowedfilepaths(String allowedfilepaths) 
	{
		this.allowedfilepaths = allowedfilepaths;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Hash uses only mandant, matching equals: two objects with code "M01" and ids 1 and 2 are
		// equal and hash alike, so a set keeps one of them.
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
		Mandant other = (Mandant) obj;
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
		// allowedfilepaths is left out of the string.
		return "Mandant [id=" + this.id + ", mandant=" + this.mandant + ", bezeichnung=" + this.bezeichnung + ", beschreibung=" + this.beschreibung + ", sperruser=" + this.sperruser + ", sperrtext=" + this.sperrtext + "]";
	}

	/**
	 * Always null, since Mandant has no buckr field.
	 */
	@Override
	public String getBuckr() 
	{
		return null;
	}

	/**
	 * Ignores the value; getBuckr keeps returning null.
	 */
	@Override
	public void setBuckr(String buckr) 
	{
		
	}

}
