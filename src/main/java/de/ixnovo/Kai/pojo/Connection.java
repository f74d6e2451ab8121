/*
 * Holds one named connection setup for a mandant and buckr pair. It covers the endpoint (url,
 * port, timeout, proxy), certificates with passphrases, user id and password, and free
 * configparams text. Annotations give each field a JDBC type and length and mark which fields map
 * to an Excel sheet, with converters for configparams and passwd. equals and hashCode use only
 * mandant, buckr and name, the three fields under SKEY_MANDANT_BUCKR_CONNECTION.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.ConnectionParamsExcelConverter;
import de.ixnovo.Kai.pojo.converter.PasswordExcelConverter;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@Excel("Verbindungen")
@Table("connections")
@AutoProperty
public class Connection implements Serializable, Id, MaBu {

	/**
	 * Key name listed on exactly mandant, buckr and name; equals and hashCode use the same three
	 * fields, so changing one set without the other makes them disagree.
	 */
	public static final String SKEY_MANDANT_BUCKR_CONNECTION = "SKEY_MANDANT_BUCKR_CONNECTION";

	/**
	 * Identity primary key; it is left out of equals and hashCode, so an unsaved copy with the
	 * same mandant, buckr and name equals the stored one.
	 */
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	/**
	 * Listed in all three key names on this class: the two literal ones and
	 * SKEY_MANDANT_BUCKR_CONNECTION.
	 */
	@SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", Connection.SKEY_MANDANT_BUCKR_CONNECTION})
	@DB(jdbcType=Types.VARCHAR, len=3)
	private String mandant;
	
	@SKey(namen={"SKEY_MANDANT_BUCKR", Connection.SKEY_MANDANT_BUCKR_CONNECTION})
	@DB(jdbcType=Types.VARCHAR, len=4, name="haushalt")
	private String buckr;

	/**
	 * The only field unique to SKEY_MANDANT_BUCKR_CONNECTION; its Excel mapping is flagged
	 * upperCase.
	 */
	@SKey(namen={Connection.SKEY_MANDANT_BUCKR_CONNECTION})
	@Excel(upperCase=true)
	@DB(jdbcType=Types.VARCHAR, len=8)
	private String name;
	
	@DB(jdbcType=Types.VARCHAR, len=50)
	@Excel
	private String bezeichnung;
	
	@DB(jdbcType=Types.VARCHAR, len=4)
	@Excel
	private String applid;
	
	@DB(jdbcType=Types.VARCHAR, len=8)
	@Excel
	private String type;
	
	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel

	private String url;

	@DB(jdbcType=Types.INTEGER)
	@Excel
	private Integer port;

	@DB(jdbcType=Types.INTEGER)
	@Excel
	private Integer timeout;

	/**
	 * Declared CLOB without a length, and its Excel mapping goes through
	 * ConnectionParamsExcelConverter.
	 */
	@DB(jdbcType=Types.CLOB)
	@Excel(converter = ConnectionParamsExcelConverter.class)
	private String configparams;

	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel
	private String proxyserver;

	@DB(jdbcType=Types.VARCHAR, len=255)
	private String clientcertificate;

	@DB(jdbcType=Types.VARCHAR, len=255)
	private String clientcertificatepassphrase;

	@DB(jdbcType=Types.VARCHAR, len=255)
	private String servercertificate;

	@DB(jdbcType=Types.VARCHAR, len=255)
	private String servercertificatepassphrase;

	@DB(jdbcType=Types.VARCHAR, len=50)
	@Excel
	private String userid;
	
	/**
	 * Its Excel mapping goes through PasswordExcelConverter, and toString prints only the mask.
	 */
	@DB(jdbcType=Types.VARCHAR, len=255)
	@Excel(converter=PasswordExcelConverter.class)
	private String passwd;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public String getConfigparams() {
		return configparams;
	}

	public void setConfigparams(String configparams) {
		this.configparams = configparams;
	}

	public String getProxyserver() {
		return proxyserver;
	}

	public void setProxyserver(String proxyserver) {
		this.proxyserver = proxyserver;
	}

	public String getClientcertificate() {
		return clientcertificate;
	}

	public void setClientcertificate(String clientcertificate) {
		this.clientcertificate = clientcertificate;
	}

	public String getClientcertificatepassphrase() {
		return clientcertificatepassphrase;
	}

	public void setClientcertificatepassphrase(String clientcertificatepassphrase) {
		this.clientcertificatepassphrase = clientcertificatepassphrase;
	}

	public String getServercertificate() {
		return servercertificate;
	}

	public void setServercertificate(String servercertificate) {
		this.servercertificate = servercertificate;
	}

	public String getServercertificatepassphrase() {
		return servercertificatepassphrase;
	}

	public void setServercertificatepassphrase(String servercertificatepassphrase) {
		this.servercertificatepassphrase = servercertificatepassphrase;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Hashes the same three fields that equals compares, so equal objects get equal hashes;
	 * Objects.hash accepts null fields.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, mandant, name);
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a Connection; two null
	 * key fields count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Connection other = (Connection) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return "Connections [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", name=" + name
				+ ", bezeichnung=" + bezeichnung + ", applid=" + applid + ", type=" + type + ", url=" + url + ", port="
				+ port + ", timeout=" + timeout + ", configparams=" + configparams + ", proxyserver=" + proxyserver
				+ ", clientcertificate=" + clientcertificate + ", clientcertificatepassphrase="
				+ mask(clientcertificatepassphrase) + ", servercertificate=" + servercertificate
				+ ", servercertificatepassphrase=" + mask(servercertificatepassphrase) + ", userid=" + userid + ", passwd="
				+ mask(passwd) + "]";
	}

	/**
	 * Gives null for null and the four-star string for any other value, including an empty one, so
	 * a log shows only whether a secret is set.
	 */
	private static String mask(String value) {
		return value == null ? null : "****";
	}
}
