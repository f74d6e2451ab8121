/*
 * Persistence POJO for the stapel table. The annotations map each field to a column and tie
 * columns to named search keys, and Pojomatic's @AutoProperty derives equals, hashCode and
 * toString from the properties. Column sizes match the DtaStapelPKey and DtaStapelData items:
 * userid 50, nummer 30, modus and zuordnung 10.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * Das POJO für den Stapel: die Inventarnummern, die ein Benutzer für die Suche vorgemerkt hat.
 */
@Table("stapel")
@AutoProperty
public class Stapel implements Serializable, Id, MaBu {

	/**
	 * SKEY_MANDANT and SKEY_MANDANT_BUCKR, used below, are declared neither here nor in Id, so
	 * they come from MaBu. These four constants add keys over user and number.
	 */
	public static final String SKEY_MANDANT_NUMMER = "SKEY_MANDANT_NUMMER";
	public static final String SKEY_MANDANT_USERID = "SKEY_MANDANT_USERID";
	public static final String SKEY_MANDANT_BUCKR_USERID = "SKEY_MANDANT_BUCKR_USERID";
	public static final String SKEY_MANDANT_USERID_NUMMER = "SKEY_MANDANT_USERID_NUMMER";

	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	/**
	 * A field belongs to each key whose name it lists; e.g. SKEY_MANDANT_USERID_NUMMER covers
	 * mandant, userid and nummer, and SKEY_MANDANT_BUCKR covers mandant and buckr.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = {SKEY_MANDANT, SKEY_MANDANT_BUCKR, SKEY_MANDANT_NUMMER, SKEY_MANDANT_USERID,
			SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_USERID_NUMMER})
	private String mandant;

	/**
	 * The property is buckr, but name maps it to the column haushalt.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@SKey(namen = {SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_USERID})
	private String buckr;

	@DB(jdbcType = Types.VARCHAR, len = 50)
	@SKey(namen = {SKEY_MANDANT_USERID, SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_USERID_NUMMER})
	private String userid;

	/**
	 * Suchart, in der die Nummer vorgemerkt wurde (Spalte modus).
	 */
	@DB(jdbcType = Types.VARCHAR, len = 10, name = "modus")
	private SuchArt suchart;

	@DB(jdbcType = Types.VARCHAR, len = 10)
	private Zuordnung zuordnung;

	@DB(jdbcType = Types.VARCHAR, len = 30)
	@SKey(namen = {SKEY_MANDANT_NUMMER, SKEY_MANDANT_USERID_NUMMER})
	private String nummer;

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
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public SuchArt getSuchart() {
		return suchart;
	}
	public void setSuchart(SuchArt suchart) {
		this.suchart = suchart;
	}
	public Zuordnung getZuordnung() {
		return zuordnung;
	}
	public void setZuordnung(Zuordnung zuordnung) {
		this.zuordnung = zuordnung;
	}
	public String getNummer() {
		return nummer;
	}
	public void setNummer(String nummer) {
		this.nummer = nummer;
	}
}
