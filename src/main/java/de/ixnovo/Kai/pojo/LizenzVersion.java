/*
 * Defines the fixed release versions as constants, each with its own list of LizenzFeature
 * objects, and gathers the four in VERSIONEN. The static block fills the lists through addFeature,
 * which stores the object returned by PojoHelper.createPojoCloneBySerialization and sets that
 * object's parent to the version. getFeature and removeFeature match features by id, and
 * getFeatureList hands out a sorted copy. equals and hashCode reach the parent only through its
 * name.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.ixnovo.Kai.shared.comparator.LizenzFeatureComparator;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Beschreibt die Releaseversionen von KAI und welche Lizenzfeatures im Standard darin enthalten sind
 */
public class LizenzVersion implements Serializable 
{
	public static final LizenzVersion BASIS = new LizenzVersion( 1L, "BASIS", "Basis" );
	public static final LizenzVersion STANDARD = new LizenzVersion( 2L, "STANDARD", "Standard" );
	public static final LizenzVersion ERWEITERUNG = new LizenzVersion( 4L, "ERWEITERUNG", "Erweiterung" );
	public static final LizenzVersion DEPRECATED = new LizenzVersion( 5L, "VERALTET", "Veraltete Features" );
	
	public static final List<LizenzVersion> VERSIONEN = new ArrayList<>();
	
	/**
	 * Static initializers run in textual order, so the four constants and VERSIONEN already exist
	 * here; BASIS gets MAIN, STANDARD gets four features, and ERWEITERUNG and DEPRECATED get none.
	 */
	static
	{
		BASIS.addFeature(LizenzFeature.MAIN);
		STANDARD.addFeature(LizenzFeature.MAIN);
		STANDARD.addFeature(LizenzFeature.ANLBU);
		STANDARD.addFeature(LizenzFeature.BEWEG);
		STANDARD.addFeature(LizenzFeature.KAIDROID);
		VERSIONEN.add(BASIS);
		VERSIONEN.add(STANDARD);
		VERSIONEN.add(ERWEITERUNG);
		VERSIONEN.add(DEPRECATED);
	}
	
	@JsonBackReference
	private LizenzMandant parent;
	
	@JsonManagedReference	
	@JacksonXmlElementWrapper( localName = "featureList" )
	@JacksonXmlProperty( localName = "LizenzFeature" )
	private final List<LizenzFeature> featureList;

	private Long id;
	private String name;
	private String bezeichnung;

	/**
	 * featureList is final, so both constructors must create it.
	 */
	private LizenzVersion()
	{
    	this.featureList = new ArrayList<>();
	}
	private LizenzVersion( Long id, String name, String bezeichnung )
	{
		this.id = id;
		this.name = name;
		this.bezeichnung = bezeichnung;
		
    	this.featureList = new ArrayList<>();
	}
	public Long getId( ) 
	{
		return this.id;
	}
	public String getName( ) 
	{
		return this.name;
	}
	public String getBezeichnung( ) 
	{
		return this.bezeichnung;
	}
	public LizenzMandant getParent() 
	{
		return this.parent;
	}
	public void setParent(LizenzMandant parent) 
	{
		this.parent = parent;
	}	
	/**
	 * Stores and returns the object from the clone call, not the argument, so later changes must
	 * go to the returned instance; there is no duplicate check, so adding a feature twice gives
	 * two entries with the same id.
	 */
	public LizenzFeature addFeature( LizenzFeature feature )
	{
		feature = (LizenzFeature) PojoHelper.createPojoCloneBySerialization(feature);
		feature.setParent(this);
		this.featureList.add(feature);	
		return feature;
	}
	/**
	 * Removes the first element equal to what getFeature finds; with no id match it passes null,
	 * which removes nothing unless the list holds null.
	 */
	public void removeFeature( LizenzFeature feature )
	{
		this.featureList.remove(getFeature(feature));
	}
	/**
	 * Returns the first entry whose id equals the argument's id, or null for a null argument or no
	 * match; an entry with a null id throws NullPointerException.
	 */
	public LizenzFeature getFeature( LizenzFeature feature ) 
	{
		if ( feature != null )
		{
			for ( LizenzFeature f : this.featureList )
			{
				if ( f.getId( ).equals( feature.getId( ) ) )
					return f;
			}
		}
		return null;
	}
	/**
	 * Sorts a copy, so featureList keeps insertion order and changes callers make to the result
	 * don't reach it.
	 */
	public List<LizenzFeature> getFeatureList( )
	{
        List<LizenzFeature> result = new ArrayList<>( this.featureList );
        Collections.sort( result, LizenzFeatureComparator.getInstance( ) );
        return result;
	}

	/**
	 * Compares ids only, so any instance with id 4 counts as ERWEITERUNG; a null id throws
	 * NullPointerException.
	 */
	@JsonIgnore
	public boolean isExtension()
	{
		return this.getId().equals(ERWEITERUNG.getId());
	}

	@JsonIgnore
	public boolean isDeprecated()
	{
		return this.getId().equals(DEPRECATED.getId());
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( this.bezeichnung == null ) ? 0 : this.bezeichnung.hashCode( ) );
		// Because featureList is hashed, adding or removing a feature changes hashCode while the
		// version sits in a hash set or map.
		result = prime * result + ( ( this.featureList == null ) ? 0 : this.featureList.hashCode( ) );
		result = prime * result + ( ( this.id == null ) ? 0 : this.id.hashCode( ) );
		result = prime * result + ( ( this.name == null ) ? 0 : this.name.hashCode( ) );
		// Only the parent's name is hashed, matching equals; a parent with a null name throws
		// NullPointerException.
		result = prime * result + ( ( this.parent == null ) ? 0 : this.parent.getName( ).hashCode( ) );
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
		LizenzVersion other = (LizenzVersion) obj;
		if ( this.bezeichnung == null ) 
		{
			if ( other.bezeichnung != null )
				return false;
		} 
		else if ( !this.bezeichnung.equals( other.bezeichnung ) )
			return false;
		if ( this.featureList == null ) 
		{
			if ( other.featureList != null )
				return false;
		} 
		else if ( !this.featureList.equals( other.featureList ) )
			return false;
		if ( this.id == null ) 
		{
			if ( other.id != null )
				return false;
		} 
		else if ( !this.id.equals( other.id ) )
			return false;
		if ( this.name == null ) 
		{
			if ( other.name != null )
				return false;
		} 
		else if ( !this.name.equals( other.name ) )
			return false;
		if ( this.parent == null ) 
		{
			if ( other.parent != null )
				return false;
		} 
		else if ( other.parent == null || !this.parent.getName( ).equals( other.parent.getName( ) ) )
			return false;
		return true;
	}

	@Override
	public String toString( )
	{
		return "LizenzVersion [id=" + this.id + ", name=" + this.name + ", bezeichnung=" + this.bezeichnung + ", parent=" + this.parent + "]";
	}

}
