/*
 * Holds one user record: key fields, password and login bookkeeping, contact data, a lock flag and
 * nine slots for earlier passwords, each field annotated with a java.sql.Types column type and
 * optional spreadsheet captions or formats. The SKEY_ constants name secondary-key groups, and a
 * field that lists several groups belongs to each of them. Equality and hash code rest only on
 * mandant and userid, so two instances with different id or password still compare equal when
 * these match. Most fields are public and can be set directly as well as through the getters and
 * setters.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@Excel(value="Benutzer")
@Table(value="benutzer")
@AutoProperty
public class User implements Serializable, Id 
{
	public static final String SKEY_USERID = "SKEY_USERID";
	public static final String SKEY_MANDANT = "SKEY_MANDANT";
	public static final String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
	public static final String SKEY_MANDANT_PERMISSIONPARENT = "SKEY_MANDANT_PERMISSIONPARENT";

	public User() 
	{
		super();
	}
	
	/**
	 * id is private and reached only through the Id interface methods; it is left out of equals
	 * and hashCode, so a user with a null id equals one with an id when mandant and userid match.
	 */
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	/**
	 * mandant belongs to three of the four key groups and its column type is limited to 3
	 * characters.
	 */
	@SKey(namen={SKEY_MANDANT_PERMISSIONPARENT,SKEY_MANDANT_USERID,SKEY_MANDANT})
	@DB(jdbcType=Types.VARCHAR,len=3)
	@Excel(upperCase=true)
	public String mandant;
	
	/**
	 * userid pairs with mandant in SKEY_MANDANT_USERID and also stands alone in SKEY_USERID.
	 */
	@SKey(namen={SKEY_MANDANT_USERID,SKEY_USERID})
	@DB(jdbcType=Types.VARCHAR,len=50)
	@Excel(upperCase=true)
	public String userid;
	
	@DB(jdbcType=Types.VARCHAR,len=20)
	@Excel(caption="Passwort")
	public String passwd;

	/**
	 * pwddate goes to JSON through JSONTimestampConverter, and its spreadsheet format keeps only
	 * the day, whereas lastlogindate below keeps hours, minutes and seconds.
	 */
	@JsonSerialize(using=JSONTimestampConverter.class)
	@DB(jdbcType=Types.TIMESTAMP)
	@Excel(caption="Letzte Passwort\u00e4nderung", inputFormatString="dd.MM.yyyy", outputFormatString="dd.MM.yyyy")
	private Timestamp pwddate;
	
	/**
	 * faultylogin starts at 0 rather than null in a new instance, though setFaultylogin can still
	 * store null.
	 */
	@DB(jdbcType=Types.INTEGER)
	@Excel(caption="Fehlgeschlagene Anmeldungen")
	private Integer faultylogin = 0;

	/**
	 * The name attribute maps this field to a column called lastlogin, so the field and column
	 * names differ.
	 */
	@JsonSerialize(using=JSONTimestampConverter.class)
	@DB(jdbcType=Types.TIMESTAMP, name="lastlogin")
	@Excel(caption="Letzte Anmeldung", inputFormatString="dd.MM.yyyy HH:mm:ss", outputFormatString="dd.MM.yyyy HH:mm:ss")
	public Timestamp lastlogindate;
	
	@DB(jdbcType=Types.BOOLEAN)
	@Excel(caption="Letzte Anmeldung erfolgreich")
	public Boolean lastloginok;
	
	@DB(jdbcType=Types.VARCHAR,len=100)
	@Excel
	public String name;

	/**
	 * nullIfEmpty is set here and on permissionparent, not on the other text fields.
	 */
	@DB(jdbcType=Types.VARCHAR,len=100)
	@Excel(caption="Email", nullIfEmpty=true)
	public String email;
	
	@DB(jdbcType=Types.VARCHAR,len=50)
	@Excel(caption="Rechte von", nullIfEmpty=true, upperCase=true)
	@SKey(namen={SKEY_MANDANT_PERMISSIONPARENT})
	public String permissionparent;
	
	@DB(jdbcType=Types.BOOLEAN)
	@Excel
	public Boolean gesperrt;
	
	/**
	 * Nine earlier-password slots, each with the same length 20 as passwd; toString leaves them
	 * and passwd out.
	 */
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd1;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd2;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd3;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd4;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd5;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd6;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd7;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd8;
	@DB(jdbcType=Types.VARCHAR,len=20)
	public String oldpwd9;
	
	/**
	 * isinitpwd and fromldap are boxed Booleans with no default, so they read null until set.
	 */
	@DB(jdbcType=Types.BOOLEAN,len=1)
	private Boolean isinitpwd;
	
	@DB(jdbcType=Types.BOOLEAN,len=1)
	private Boolean fromldap;
	
	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public void setId(Long id)
	{
		this.id = id;
	}

	public String getMandant() 
	{
		return mandant;
	}

	public void setMandant(String mandant) 
	{
		this.mandant = mandant;
	}

	public String getUserid() 
	{
		return userid;
	}

	public void setUserid(String userid) 
	{
		this.userid = userid;
	}

	public String getPasswd() 
	{
		return passwd;
	}

	public void setPasswd(String passwd) 
	{
		this.passwd = passwd;
	}

	public Timestamp getPwddate() 
	{
		return pwddate;
	}

	public void setPwddate(Timestamp pwddate) 
	{
		this.pwddate = pwddate;
	}

	public Integer getFaultylogin() 
	{
		return faultylogin;
	}

	public void setFaultylogin(Integer faultylogin) 
	{
		this.faultylogin = faultylogin;
	}

	public Timestamp getLastlogindate() 
	{
		return lastlogindate;
	}

	public void setLastlogindate(Timestamp lastlogindate) 
	{
		this.lastlogindate = lastlogindate;
	}

	public Boolean getLastloginok() 
	{
		return lastloginok;
	}

	public void setLastloginok(Boolean lastloginok) 
	{
		this.lastloginok = lastloginok;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getEmail() 
	{
		return email;
	}

	public void setEmail(String email) 
	{
		this.email = email;
	}

	public String getPermissionparent() 
	{
		return permissionparent;
	}

	public void setPermissionparent(String permissionparent) 
	{
		this.permissionparent = permissionparent;
	}

	public Boolean getGesperrt() 
	{
		return gesperrt;
	}

	public void setGesperrt(Boolean gesperrt) 
	{
		this.gesperrt = gesperrt;
	}

	public String getOldpwd1() 
	{
		return oldpwd1;
	}

	public void setOldpwd1(String oldpwd1) 
	{
		this.oldpwd1 = oldpwd1;
	}

	public String getOldpwd2() 
	{
		return oldpwd2;
	}

	public void setOldpwd2(String oldpwd2) 
	{
		this.oldpwd2 = oldpwd2;
	}

	public String getOldpwd3()
	{
		return oldpwd3;
	}

	public void setOldpwd3(String oldpwd3) 
	{
		this.oldpwd3 = oldpwd3;
	}

	public String getOldpwd4() 
	{
		return oldpwd4;
	}

	public void setOldpwd4(String oldpwd4) 
	{
		this.oldpwd4 = oldpwd4;
	}

	public String getOldpwd5() 
	{
		return oldpwd5;
	}

	public void setOldpwd5(String oldpwd5) 
	{
		this.oldpwd5 = oldpwd5;
	}

	public String getOldpwd6() 
	{
		return oldpwd6;
	}

	public void setOldpwd6(String oldpwd6) 
	{
		this.oldpwd6 = oldpwd6;
	}

	public String getOldpwd7() 
	{
		return oldpwd7;
	}

	public void setOldpwd7(String oldpwd7) 
	{
		this.oldpwd7 = oldpwd7;
	}

	public String getOldpwd8() 
	{
		return oldpwd8;
	}

	public void setOldpwd8(String oldpwd8) 
	{
		this.oldpwd8 = oldpwd8;
	}

	public String getOldpwd9() 
	{
		return oldpwd9;
	}

	public void setOldpwd9(String oldpwd9) 
	{
		this.oldpwd9 = oldpwd9;
	}

	public Boolean getIsinitpwd() 
	{
		return isinitpwd;
	}

	public void setIsinitpwd(Boolean isinitpwd) 
	{
		this.isinitpwd = isinitpwd;
	}

	public Boolean getFromldap() 
	{
		return fromldap;
	}

	public void setFromldap(Boolean fromldap) 
	{
		this.fromldap = fromldap;
	}

	/**
	 * Uses the same two fields as equals, so equal users always share a hash; a null field adds 0,
	 * giving result = 31 * (31 + hash(mandant)) + hash(userid).
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((userid == null) ? 0 : userid.hashCode());
		return result;
	}

	/**
	 * The exact-class check means an instance of a subclass never equals a User; each of the two
	 * fields counts as matching when both sides are null.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (mandant == null) 
		{
			if (other.mandant != null)
				return false;
		} 
		else if (!mandant.equals(other.mandant))
			return false;
		if (userid == null) 
		{
			if (other.userid != null)
				return false;
		} 
		else if (!userid.equals(other.userid))
			return false;
		return true;
	}

	/**
	 * Lists id, key, contact and login fields but not passwd or the oldpwd slots.
	 */
	@Override
	public String toString() 
	{
		return "User [id=" + id + ", mandant=" + mandant + ", userid=" + userid + ", name=" + name
				+ ", permissionparent=" + permissionparent + ", email=" + email + ", pwddate="
				+ pwddate + ", lastlogindate=" + lastlogindate + ", lastloginok=" + lastloginok + ", faultylogin=" + faultylogin
				+ ", gesperrt=" + gesperrt + ", isinitpwd=" + isinitpwd 
				+ ", fromldap=" + fromldap + "]";
	}
}
