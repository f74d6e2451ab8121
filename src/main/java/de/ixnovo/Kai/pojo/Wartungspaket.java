/*
 * Holds the descriptive data of one maintenance package: owner mandant and buckr through MaBu,
 * version, creating userid, resourceid, creation time, file name and size, comment, target
 * mandant, ten primitive selection flags, a flag for deleting links to asset accounting and an
 * invalid marker. Nothing here validates values; each setter stores what it gets. Equality and
 * hash code rest on creationtime, mandant, userid and version, so id, file data and flags do not
 * count.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Eine Instanz dieser Klasse repräsentiert ein Wartungspaket.
 */
@AutoProperty
public class Wartungspaket implements Serializable, MaBu, Id
{
	/**
	 * Leaves every reference field null and every boolean false, so a new package selects no
	 * content.
	 */
	public Wartungspaket()
	{
		
	}
	/**
	 * id is not part of equals or hashCode, so a stored package and an unsaved copy with the same
	 * four key fields compare equal.
	 */
	private Long id;
	private String mandant;
	private String buckr;
	private String version;
	private String userid;
	private String resourceid;
	
	/**
	 * Serialized to JSON through JSONTimestampConverter; creationtime is one of the four fields
	 * that make up equality.
	 */
	@JsonSerialize(using=JSONTimestampConverter.class)
	private Timestamp creationtime;
	
	private String filename;
	private Long filesize;
	private String comment;
	/**
	 * Kept apart from mandant; no code here relates or compares the two.
	 */
	private String targetMandant;
	
	/**
	 * These ten flags are primitives, so they are never null and default to false.
	 */
	private boolean flagConfig;
	private boolean flagLogfiles;
	private boolean flagStammdaten;
	private boolean flagInventare;
	private boolean flagFotos;
	private boolean flagHistorie;
	private boolean flagInventuren;
	private boolean flagEreignisprotokoll;
	private boolean flagBenutzer;
	private boolean flagBerechtigungen;
	
	/**
	 * Verbindungen von Inventar mit Anlagenbuchhaltung löschen.
	 */
	private boolean deleteAnlbuVerbindung;
	
	/**
	 * Markiert das Wartungspaket als ungültig.
	 */
	private boolean isInvalid;
	
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	@Override
	public String getMandant() 
	{
		return mandant;
	}
	@Override
	public void setMandant(String mandant) 
	{
		this.mandant = mandant;
	}
	@Override
	public String getBuckr() 
	{
		return buckr;
	}
	@Override
	public void setBuckr(String buckr) 
	{
		this.buckr = buckr;
	}
	public String getVersion() 
	{
		return version;
	}
	public void setVersion(String version) 
	{
		this.version = version;
	}
	public String getUserid() 
	{
		return userid;
	}
	public void setUserid(String userid) 
	{
		this.userid = userid;
	}
	public String getResourceid() {
		return resourceid;
	}
	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}
	public Timestamp getCreationtime() 
	{
		return creationtime;
	}
	public void setCreationtime(Timestamp creationtime) 
	{
		this.creationtime = creationtime;
	}
	public String getFilename() 
	{
		return filename;
	}
	public void setFilename(String filename) 
	{
		this.filename = filename;
	}
	public Long getFilesize() 
	{
		return filesize;
	}
	public void setFilesize(Long filesize) 
	{
		this.filesize = filesize;
	}
	public String getComment() 
	{
		return comment;
	}
	public void setComment(String comment) 
	{
		this.comment = comment;
	}
	public String getTargetMandant() 
	{
		return targetMandant;
	}
	public void setTargetMandant(String targetMandant) 
	{
		this.targetMandant = targetMandant;
	}
	public boolean isFlagConfig() 
	{
		return flagConfig;
	}
	public void setFlagConfig(boolean flagConfig) 
	{
		this.flagConfig = flagConfig;
	}
	public boolean isFlagLogfiles() 
	{
		return flagLogfiles;
	}
	public void setFlagLogfiles(boolean flagLogfiles) 
	{
		this.flagLogfiles = flagLogfiles;
	}
	public boolean isFlagStammdaten() 
	{
		return flagStammdaten;
	}
	public void setFlagStammdaten(boolean flagStammdaten) 
	{
		this.flagStammdaten = flagStammdaten;
	}
	public boolean isFlagInventare()
	{
		return flagInventare;
	}
	public void setFlagInventare(boolean flagInventare)
	{
		this.flagInventare = flagInventare;
	}
	public boolean isFlagFotos()
	{
		return flagFotos;
	}
	public void setFlagFotos(boolean flagFotos)
	{
		this.flagFotos = flagFotos;
	}
	public boolean isFlagHistorie()
	{
		return flagHistorie;
	}
	public void setFlagHistorie(boolean flagHistorie)
	{
		this.flagHistorie = flagHistorie;
	}
	public boolean isFlagInventuren()
	{
		return flagInventuren;
	}
	public void setFlagInventuren(boolean flagInventuren)
	{
		this.flagInventuren = flagInventuren;
	}
	public boolean isFlagEreignisprotokoll()
	{
		return flagEreignisprotokoll;
	}
	public void setFlagEreignisprotokoll(boolean flagEreignisprotokoll)
	{
		this.flagEreignisprotokoll = flagEreignisprotokoll;
	}
	public boolean isFlagBenutzer()
	{
		return flagBenutzer;
	}
	public void setFlagBenutzer(boolean flagBenutzer)
	{
		this.flagBenutzer = flagBenutzer;
	}
	public boolean isFlagBerechtigungen()
	{
		return flagBerechtigungen;
	}
	public void setFlagBerechtigungen(boolean flagBerechtigungen)
	{
		this.flagBerechtigungen = flagBerechtigungen;
	}
	public boolean isDeleteAnlbuVerbindung()
	{
		return deleteAnlbuVerbindung;
	}
	public void setDeleteAnlbuVerbindung(boolean deleteAnlbuVerbindung)
	{
		this.deleteAnlbuVerbindung = deleteAnlbuVerbindung;
	}
	/**
	 * The getter is isInvalid and the setter setInvalid, so by JavaBeans naming the property is
	 * called invalid rather than isInvalid.
	 */
	public boolean isInvalid()
	{
		return isInvalid;
	}
	public void setInvalid(boolean isInvalid)
	{
		this.isInvalid = isInvalid;
	}
	/**
	 * Objects.hash over the same four fields as equals, with null values allowed, keeps hash codes
	 * equal for equal packages.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(creationtime, mandant, userid, version);
	}
	/**
	 * Two packages that differ only in filename, flags or id still compare equal here.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Wartungspaket other = (Wartungspaket) obj;
		return Objects.equals(creationtime, other.creationtime) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(userid, other.userid) && Objects.equals(version, other.version);
	}
	/**
	 * Unlike User.toString, this lists every field, including all flags.
	 */
	@Override
	public String toString() {
		return "Wartungspaket [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", version=" + version
				+ ", userid=" + userid + ", resourceid=" + resourceid + ", creationtime=" + creationtime + ", filename="
				+ filename + ", filesize=" + filesize + ", comment=" + comment + ", targetMandant=" + targetMandant
				+ ", flagConfig=" + flagConfig + ", flagLogfiles=" + flagLogfiles + ", flagStammdaten=" + flagStammdaten
				+ ", flagInventare=" + flagInventare + ", flagFotos=" + flagFotos + ", flagHistorie=" + flagHistorie
				+ ", flagInventuren=" + flagInventuren + ", flagEreignisprotokoll=" + flagEreignisprotokoll
				+ ", flagBenutzer=" + flagBenutzer + ", flagBerechtigungen=" + flagBerechtigungen
				+ ", deleteAnlbuVerbindung=" + deleteAnlbuVerbindung + ", isInvalid=" + isInvalid + "]";
	}

}
