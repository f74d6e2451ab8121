/*
 * Holds the stored content of one template as an arbitrary object, found by mandant, buckr and
 * templateid, the three fields of its only key name. The data field is declared BLOB and passes
 * through ObjectConverter. equals, hashCode and toString all leave data out. The class implements
 * Id but not MaBu.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.ObjectConverter;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Table("documenttemplatedata")
@AutoProperty
public class DocumentTemplateData implements Serializable, Id{

	/**
	 * Same string value as the key constant in DocumentTemplate, over the same three fields
	 * mandant, buckr and templateid.
	 */
	public static final String SKEY_MANDANT_BUCKR_TEMPLATEID = "SKEY_MANDANT_BUCKR_TEMPLATEID";
	
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	@SKey(namen={DocumentTemplateData.SKEY_MANDANT_BUCKR_TEMPLATEID})
	@DB(jdbcType=Types.VARCHAR, len=3)
	private String mandant;
	
	@SKey(namen={DocumentTemplateData.SKEY_MANDANT_BUCKR_TEMPLATEID})
	@DB(jdbcType=Types.VARCHAR, len=4)
	private String buckr;
	
	@SKey(namen={DocumentTemplateData.SKEY_MANDANT_BUCKR_TEMPLATEID})
	@DB(jdbcType=Types.VARCHAR, len=36)
	private String templateid;
	
	/**
	 * Left out of equals, hashCode and toString, so two rows with different content but the same
	 * key compare equal and print the same.
	 */
	@DB(jdbcType=Types.BLOB, converter=ObjectConverter.class)
	private Object data;

	/**
	 * Standard-Konstruktor
	 */
	public DocumentTemplateData() {
	}
	
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getMandant() {
		return mandant;
	}
	
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	
	public String getBuckr() {
		return buckr;
	}

	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public int hashCode() {
		return Objects.hash(buckr, mandant, templateid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DocumentTemplateData other = (DocumentTemplateData) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(templateid, other.templateid);
	}

	@Override
	public String toString() {
		return "DocumentTemplateData [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", templateid="
				+ templateid + "]";
	}
}
