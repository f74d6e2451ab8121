/*
 * Describes one document template of a mandant and buckr: its templateid, name, descriptive texts,
 * type and category enums, file metadata and a subscribed flag. Field annotations give the JDBC
 * type and length and assign fields to three named keys. Each key combines mandant and buckr with
 * either templateid, name or subscribed. Equality and hash use only mandant, buckr and templateid,
 * so two records that differ only in name or file data count as the same template.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("documenttemplate")
@AutoProperty
public class DocumentTemplate implements Serializable, Id, MaBu {

	/**
	 * Each of these three key names pairs mandant and buckr with one more field: name, subscribed
	 * and templateid, in the order declared.
	 */
	public static final String SKEY_MANDANT_BUCKR_NAME = "SKEY_MANDANT_BUCKR_NAME";
	public static final String SKEY_MANDANT_BUCKR_SUBSCRIBED = "SKEY_MANDANT_BUCKR_SUBSCRIBED";
	public static final String SKEY_MANDANT_BUCKR_TEMPLATEID = "SKEY_MANDANT_BUCKR_TEMPLATEID";
	
	/**
	 * Identity primary key, left out of equals and hashCode.
	 */
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	/**
	 * Listed in all five key names on this class, two literal ones and the three constants.
	 */
	@SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", 
			DocumentTemplate.SKEY_MANDANT_BUCKR_TEMPLATEID, DocumentTemplate.SKEY_MANDANT_BUCKR_SUBSCRIBED,
			DocumentTemplate.SKEY_MANDANT_BUCKR_NAME})
	@DB(jdbcType=Types.VARCHAR, len=3)
	private String mandant;
	
	@SKey(namen={"SKEY_MANDANT_BUCKR", DocumentTemplate.SKEY_MANDANT_BUCKR_TEMPLATEID, 
			DocumentTemplate.SKEY_MANDANT_BUCKR_SUBSCRIBED, DocumentTemplate.SKEY_MANDANT_BUCKR_NAME})
	@DB(jdbcType=Types.VARCHAR, len=4)
	private String buckr;

	/**
	 * The third field of SKEY_MANDANT_BUCKR_TEMPLATEID and of the equality key.
	 */
	@SKey(namen={DocumentTemplate.SKEY_MANDANT_BUCKR_TEMPLATEID})
	@DB(jdbcType=Types.VARCHAR, len=36)
	private String templateid;

	@SKey(namen={DocumentTemplate.SKEY_MANDANT_BUCKR_NAME})
	@DB(jdbcType=Types.VARCHAR, len=255)
	private String name;
	
	@DB(jdbcType=Types.VARCHAR, len=255)
	private String description;
	
	@DB(jdbcType=Types.VARCHAR, len=255)
	private String title;
	
	@DB(jdbcType=Types.VARCHAR, len=10)
	private DocumentType doctype;
	
	@DB(jdbcType=Types.VARCHAR, len=10)
	private DocumentCategory doccat;
	
	@DB(jdbcType=Types.VARCHAR, len=255)
	private String filename;
	
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String author;
	
	@DB(jdbcType=Types.TIMESTAMP)
	private Timestamp lastmodifieddate;
	
	@DB(jdbcType=Types.BIGINT)
	private Long filesize;
	
	/**
	 * A key field typed as a nullable Boolean; SKEY_MANDANT_BUCKR_SUBSCRIBED combines it with
	 * mandant and buckr.
	 */
	@SKey(namen={DocumentTemplate.SKEY_MANDANT_BUCKR_SUBSCRIBED})
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean subscribed;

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

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DocumentType getDoctype() {
		return doctype;
	}

	public void setDoctype(DocumentType doctype) {
		this.doctype = doctype;
	}

	public DocumentCategory getDoccat() {
		return doccat;
	}

	public void setDoccat(DocumentCategory doccat) {
		this.doccat = doccat;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Timestamp getLastmodifieddate() {
		return lastmodifieddate;
	}

	public void setLastmodifieddate(Timestamp lastmodifieddate) {
		this.lastmodifieddate = lastmodifieddate;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Long getFilesize() {
		return filesize;
	}

	public void setFilesize(Long filesize) {
		this.filesize = filesize;
	}

	/**
	 * Returns the wrapper, so it is null when the flag was never set, and unboxing it in a
	 * condition would then throw a NullPointerException.
	 */
	public Boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(Boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * Hashes the same three fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, mandant, templateid);
	}

	/**
	 * Needs an exact class match; name, subscribed and all file fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DocumentTemplate other = (DocumentTemplate) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(templateid, other.templateid);
	}

	/**
	 * Unlike equals, it prints every field, including id.
	 */
	@Override
	public String toString() {
		return "DocumentTemplate [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", templateid=" + templateid
				+ ", name=" + name + ", description=" + description + ", title=" + title + ", doctype=" + doctype
				+ ", doccat=" + doccat + ", filename=" + filename + ", author=" + author + ", lastmodifieddate="
				+ lastmodifieddate + ", filesize=" + filesize + ", subscribed=" + subscribed + "]";
	}
}
