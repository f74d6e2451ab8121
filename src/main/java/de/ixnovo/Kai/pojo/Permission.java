/*
 * Holds one row of the annotated permissions table: a key made of mandant, userid and buckr, five
 * Integer fields with @Excel captions, and ten numbered be/oe String pairs. Annotations on the
 * class and on each field declare the JDBC type and length, the key names each field belongs to
 * and the @Excel options, for code outside this class to read. Plain getters and setters carry the
 * values, and getBeList and getOeList expose the ten pairs as parallel arrays. Equality and
 * hashing use only mandant, userid and buckr, so id, the Integer fields and the pairs never decide
 * whether two instances compare equal.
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

@AutoProperty
@Table("permissions")
@Excel("Zugriffsrechte")
@SuppressWarnings("serial")
public class Permission implements Serializable, Id {
	public static final String SKEY_MANDANT = "SKEY_MANDANT";
	public static final String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";
	public static final String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
	public static final String SKEY_USERID = "SKEY_USERID";
	public static final String SKEY_MANDANT_USERID_BUCKR = "SKEY_MANDANT_USERID_BUCKR";

	/**
	 * Boxed Long, so it is null until an id is set; it is left out of equals and hashCode.
	 */
	@DB(jdbcType=Types.BIGINT)
	@PKey(identity=true)
	private Long id;

	@DB(jdbcType=Types.VARCHAR,len=3)
	@SKey(namen={"SKEY_MANDANT_USERID_BUCKR", "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_USERID"})
	@Excel(upperCase=true)
	private String mandant;

	@DB(jdbcType=Types.VARCHAR,len=50)
	@SKey(namen={"SKEY_MANDANT_USERID_BUCKR", "SKEY_MANDANT_USERID", "SKEY_USERID"})
	@Excel(upperCase=true)
	private String userid;

	/**
	 * Listed in the two key names ending in BUCKR. Together with mandant and userid it forms the
	 * whole identity that equals and hashCode use.
	 */
	@DB(jdbcType=Types.VARCHAR,len=4)
	@SKey(namen={"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_USERID_BUCKR"})
	@Excel(upperCase=true)
	private String buckr;

	@Excel(caption="Online")
	@DB(jdbcType=Types.INTEGER)
	private Integer p_online;
	
	@Excel(caption="Offline")
	@DB(jdbcType=Types.INTEGER)
	private Integer p_offline;

	@Excel(caption="Anlagenbuch")
	@DB(jdbcType=Types.INTEGER)
	private Integer p_anl;

	@Excel(caption="Konfiguration")
	@DB(jdbcType=Types.INTEGER)
	private Integer p_config;

	@Excel(caption="Administration")
	@DB(jdbcType=Types.INTEGER)
	private Integer p_admin;

	/**
	 * be and oe fields form ten numbered pairs, with each be declared at length 4 and each oe at
	 * length 10. Pair n sits at index n-1 in both getBeList and getOeList.
	 */
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be01;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe01;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be02;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe02;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be03;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe03;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be04;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe04;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be05;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe05;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be06;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe06;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be07;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe07;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be08;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe08;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be09;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe09;

	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=4)
	private String be10;
	@Excel(nullIfEmpty=true,upperCase=true)
	@DB(jdbcType=Types.VARCHAR,len=10)
	private String oe10;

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

	public String getUserid() {
		return userid;
	}

	public void setUserid(String username) {
		this.userid = username;
	}

	public String getBuckr() {
		return buckr;
	}

	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public Integer getP_online() {
		return p_online;
	}

	public void setP_online(Integer p_online) {
		this.p_online = p_online;
	}

	public Integer getP_offline() {
		return p_offline;
	}

	public void setP_offline(Integer p_offline) {
		this.p_offline = p_offline;
	}

	public Integer getP_anl() {
		return p_anl;
	}

	public void setP_anl(Integer p_anl) {
		this.p_anl = p_anl;
	}

	public Integer getP_config() {
		return p_config;
	}

	public void setP_config(Integer p_config) {
		this.p_config = p_config;
	}

	public Integer getP_admin() {
		return p_admin;
	}

	public void setP_admin(Integer p_admin) {
		this.p_admin = p_admin;
	}

	public String getOe01() {
		return oe01;
	}

	public void setOe01(String oe01) {
		this.oe01 = oe01;
	}

	public String getBe01() {
		return be01;
	}

	public void setBe01(String be01) {
		this.be01 = be01;
	}

	public String getOe02() {
		return oe02;
	}

	public void setOe02(String oe02) {
		this.oe02 = oe02;
	}

	public String getBe02() {
		return be02;
	}

	public void setBe02(String be02) {
		this.be02 = be02;
	}

	public String getOe03() {
		return oe03;
	}

	public void setOe03(String oe03) {
		this.oe03 = oe03;
	}

	public String getBe03() {
		return be03;
	}

	public void setBe03(String be03) {
		this.be03 = be03;
	}

	public String getOe04() {
		return oe04;
	}

	public void setOe04(String oe04) {
		this.oe04 = oe04;
	}

	public String getBe04() {
		return be04;
	}

	public void setBe04(String be04) {
		this.be04 = be04;
	}

	public String getOe05() {
		return oe05;
	}

	public void setOe05(String oe05) {
		this.oe05 = oe05;
	}

	public String getBe05() {
		return be05;
	}

	public void setBe05(String be05) {
		this.be05 = be05;
	}

	public String getOe06() {
		return oe06;
	}

	public void setOe06(String oe06) {
		this.oe06 = oe06;
	}

	public String getBe06() {
		return be06;
	}

	public void setBe06(String be06) {
		this.be06 = be06;
	}

	public String getOe07() {
		return oe07;
	}

	public void setOe07(String oe07) {
		this.oe07 = oe07;
	}

	public String getBe07() {
		return be07;
	}

	public void setBe07(String be07) {
		this.be07 = be07;
	}

	public String getOe08() {
		return oe08;
	}

	public void setOe08(String oe08) {
		this.oe08 = oe08;
	}

	public String getBe08() {
		return be08;
	}

	public void setBe08(String be08) {
		this.be08 = be08;
	}

	public String getOe09() {
		return oe09;
	}

	public void setOe09(String oe09) {
		this.oe09 = oe09;
	}

	public String getBe09() {
		return be09;
	}

	public void setBe09(String be09) {
		this.be09 = be09;
	}

	public String getOe10() {
		return oe10;
	}

	public void setOe10(String oe10) {
		this.oe10 = oe10;
	}

	public String getBe10() {
		return be10;
	}

	public void setBe10(String be10) {
		this.be10 = be10;
	}

	/**
	 * Liefert die Werte oe01-oe10 in der Reihenfolge der Datenbankspalten
	 * @return String[] oe01-oe10
	 */
	public String[] getOeList() {
		// Builds a fresh array of length 10 on each call, so writing into it leaves the fields
		// untouched. Entries are null where a field is unset: with only oe01 and oe03 set, the
		// result is {oe01, null, oe03, null, null, null, null, null, null, null}.
		return new String[] { oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10};
	}

	/**
	 * Liefert die Werte be01-be10 in der Reihenfolge der Datenbankspalten
	 * @return String[] be01-be10
	 */
	public String[] getBeList() {
		// Mirrors getOeList, so index i of both arrays belongs to the same numbered pair; index 9
		// holds be10 here and oe10 there.
		return new String[] {be01, be02, be03, be04, be05, be06, be07, be08, be09, be10};
	}

	@Override
	public int hashCode() {
		// Folds buckr, mandant and userid in that order with multiplier 31, counting a null as 0.
		// With all three null the result is ((1*31)*31)*31 = 29791. It uses exactly the fields
		// equals compares, so equal objects share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((userid == null) ? 0 : userid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class rather than using instanceof, so an instance of a subclass
		// never equals a plain Permission.
		if (getClass() != obj.getClass())
			return false;
		Permission other = (Permission) obj;
		// Each of the three fields must be null on both sides or equal as Strings; the first
		// mismatch returns false.
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (userid == null) {
			if (other.userid != null)
				return false;
		} else if (!userid.equals(other.userid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints every field including id. Within each pair, oeNN comes before beNN, which is the
		// reverse of the order the fields are declared in.
		return "Permission ["
				+ "id=" + id + ", "
				+ "mandant=" + mandant + ", "
				+ "userid=" + userid + ", "
				+ "buckr=" + buckr + ", "
				+ "p_online=" + p_online + ", "
				+ "p_offline=" + p_offline + ", "
				+ "p_anl=" + p_anl + ", "
				+ "p_config=" + p_config + ", "
				+ "p_admin=" + p_admin + ", "
				+ "oe01=" + oe01 + ", "
				+ "be01=" + be01 + ", "
				+ "oe02=" + oe02 + ", "
				+ "be02=" + be02 + ", "
				+ "oe03=" + oe03 + ", "
				+ "be03=" + be03 + ", "
				+ "oe04=" + oe04 + ", "
				+ "be04=" + be04 + ", "
				+ "oe05=" + oe05 + ", "
				+ "be05=" + be05 + ", "
				+ "oe06=" + oe06 + ", "
				+ "be06=" + be06 + ", "
				+ "oe07=" + oe07 + ", "
				+ "be07=" + be07 + ", "
				+ "oe08=" + oe08 + ", "
				+ "be08=" + be08 + ", "
				+ "oe09=" + oe09 + ", "
				+ "be09=" + be09 + ", "
				+ "oe10=" + oe10 + ", "
				+ "be10=" + be10
				+ "]";
	}


}
