/*
 * Holds one saved search definition, mapped to the "suchkriterien" table: each @DB annotation
 * gives a field's JDBC type and column length, and @PKey/@SKey mark the identity key and two named
 * secondary keys. The owner columns mandant, buckr and userid belong to both secondary keys, and
 * name belongs only to the second, so a stored criterion can be found per owner or per owner plus
 * name. The two lists of SuchKriteriumFreifeld entries are kept as CLOB text through
 * SuchKriteriumFreifelderConverter, and the two timestamps are written to JSON through
 * JSONTimestampConverter. equals and hashCode look only at the owner and the name, so two criteria
 * with the same owner and name are equal even if their filters or ids differ.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.SuchKriteriumFreifelderConverter;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.pojomatic.annotations.AutoProperty;

@Table(value = "suchkriterien")
@AutoProperty
public class Suchkriterium implements Serializable, MaBu, Id {

    public final static String SKEY_MANDANT_BUCKR_USERID = "SKEY_MANDANT_BUCKR_USERID";
    public final static String SKEY_MANDANT_BUCKR_USERID_NAME = "SKEY_MANDANT_BUCKR_USERID_NAME";
    /**
     * This is the identity primary key. It stays null on a new object until a value is assigned
     * through setId.
     */
    @DB(jdbcType = Types.BIGINT)
    @PKey(identity = true)
    private Long id;
    @DB(jdbcType = Types.VARCHAR, len = 3)
    @SKey(namen = {SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_BUCKR_USERID_NAME})
    private String mandant;
    @DB(jdbcType = Types.VARCHAR, len = 4)
    @SKey(namen = {SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_BUCKR_USERID_NAME})
    private String buckr;
    @DB(jdbcType = Types.VARCHAR, len = 50)
    @SKey(namen = {SKEY_MANDANT_BUCKR_USERID, SKEY_MANDANT_BUCKR_USERID_NAME})
    private String userid;
    /**
     * name is listed only in the second key. Two criteria of one user can therefore be told apart
     * only by this column, which is limited to 20 characters.
     */
    @DB(jdbcType = Types.VARCHAR, len = 20)
    @SKey(namen = SKEY_MANDANT_BUCKR_USERID_NAME)
    private String name;
    /**
     * The enum fields suchart, zuordnung, listart and status all map to VARCHAR(10) columns.
     */
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private SuchArt suchart;
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private Zuordnung zuordnung;
    @DB(jdbcType = Types.VARCHAR, len = 30)
    private String invnummer;
    @DB(jdbcType = Types.VARCHAR, len = 50)
    private String fremdschluessel;
    @DB(jdbcType = Types.VARCHAR, len = 30)
    private String invmuster;
    /**
     * The primitive booleans issuchebez, issuchebes and stapel can never be null, so a flag that
     * was never set reads as false.
     */
    @DB(jdbcType = Types.BOOLEAN)
    private boolean issuchebez;
    @DB(jdbcType = Types.BOOLEAN)
    private boolean issuchebes;
    @DB(jdbcType = Types.VARCHAR, len = 255)
    private String invbez;
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String haupttyp;
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String untertyp;
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String standort1;
    @DB(jdbcType = Types.VARCHAR, len = 4)
    private String standort2;
    @DB(jdbcType = Types.VARCHAR, len = 6)
    private String standort3;
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private String orgeinheit;
    @DB(jdbcType = Types.VARCHAR, len = 4)
    private String bereich;
    @DB(jdbcType = Types.BOOLEAN)
    private boolean stapel;
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private ListArt listart;
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String kennzdatumvon;
    @DB(jdbcType = Types.VARCHAR, len = 3)
    private String kennzdatumbis;
    /**
     * The name attribute maps the Java field datumvon to the column invdatumvon, and datumbis to
     * invdatumbis. Renaming either Java field does not change the column it maps to.
     */
    @DB(jdbcType = Types.TIMESTAMP, name = "invdatumvon")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumvon;
    @DB(jdbcType = Types.TIMESTAMP, name = "invdatumbis")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumbis;
    @DB(jdbcType = Types.VARCHAR, len = 10)
    private Status status;
    /**
     * Each list is held as a whole in a single CLOB column, and the converter translates between
     * the list and that text.
     */
    @DB(jdbcType = Types.CLOB, converter = SuchKriteriumFreifelderConverter.class)
    private List<SuchKriteriumFreifeld> freeitemswerte;
    @DB(jdbcType = Types.CLOB, converter = SuchKriteriumFreifelderConverter.class)
    private List<SuchKriteriumFreifeld> bewegungenwerte;
    private List<String> nummernList;
    private String applid;
    private String anlkey;
    private String batchnum;
    /**
     * SQL text appended to the search as is: only the server's own jobs set it, so neither Hessian
     * (transient), JSON nor the REST binding (AbstractKaiControllerImpl) take it from a client.
     */
    @JsonIgnore
    private transient String sqlWhere;


    /**
     * Returns null until setId assigns a value.
     */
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getInvnummer() {
        return invnummer;
    }

    public void setInvnummer(String invnummer) {
        this.invnummer = invnummer;
    }

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    public String getInvmuster() {
        return invmuster;
    }

    public void setInvmuster(String invmuster) {
        this.invmuster = invmuster;
    }

    public boolean isIssuchebez() {
        return issuchebez;
    }

    public void setIssuchebez(boolean issuchebez) {
        this.issuchebez = issuchebez;
    }

    public boolean isIssuchebes() {
        return issuchebes;
    }

    public void setIssuchebes(boolean issuchebes) {
        this.issuchebes = issuchebes;
    }

    public String getInvbez() {
        return invbez;
    }

    public void setInvbez(String invbez) {
        this.invbez = invbez;
    }

    public String getHaupttyp() {
        return haupttyp;
    }

    public void setHaupttyp(String haupttyp) {
        this.haupttyp = haupttyp;
    }

    public String getUntertyp() {
        return untertyp;
    }

    public void setUntertyp(String untertyp) {
        this.untertyp = untertyp;
    }

    public String getStandort1() {
        return standort1;
    }

    public void setStandort1(String standort1) {
        this.standort1 = standort1;
    }

    public String getStandort2() {
        return standort2;
    }

    public void setStandort2(String standort2) {
        this.standort2 = standort2;
    }

    public String getStandort3() {
        return standort3;
    }

    public void setStandort3(String standort3) {
        this.standort3 = standort3;
    }

    public String getOrgeinheit() {
        return orgeinheit;
    }

    public void setOrgeinheit(String orgeinheit) {
        this.orgeinheit = orgeinheit;
    }

    public String getBereich() {
        return bereich;
    }

    public void setBereich(String bereich) {
        this.bereich = bereich;
    }

    public boolean isStapel() {
        return stapel;
    }

    public void setStapel(boolean stapel) {
        this.stapel = stapel;
    }

    public ListArt getListart() {
        return listart;
    }

    public void setListart(ListArt listart) {
        this.listart = listart;
    }

    public String getKennzdatumvon() {
        return kennzdatumvon;
    }

    public void setKennzdatumvon(String kennzdatumvon) {
        this.kennzdatumvon = kennzdatumvon;
    }

    public String getKennzdatumbis() {
        return kennzdatumbis;
    }

    public void setKennzdatumbis(String kennzdatumbis) {
        this.kennzdatumbis = kennzdatumbis;
    }

    public Timestamp getDatumvon() {
        return datumvon;
    }

    public void setDatumvon(Timestamp datumvon) {
        this.datumvon = datumvon;
    }

    public Timestamp getDatumbis() {
        return datumbis;
    }

    public void setDatumbis(Timestamp datumbis) {
        this.datumbis = datumbis;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The list is created on first read, so this getter never returns null. Callers may add to the
     * returned list directly, and the additions stay in this object. Passing null to the setter
     * clears it, and the next read creates a new empty list.
     */
    public List<SuchKriteriumFreifeld> getFreeitemswerte() {
        if (freeitemswerte == null) {
            freeitemswerte = new ArrayList<>();
        }
        return freeitemswerte;
    }

    public void setFreeitemswerte(List<SuchKriteriumFreifeld> freeitemswerte) {
        this.freeitemswerte = freeitemswerte;
    }

    /**
     * Uses the same lazy creation as getFreeitemswerte, so the result is never null, and a list
     * obtained earlier stops being the stored one after setBewegungenwerte is called.
     */
    public List<SuchKriteriumFreifeld> getBewegungenwerte() {
        if (bewegungenwerte == null) {
            bewegungenwerte = new ArrayList<>();
        }
        return bewegungenwerte;
    }

    public void setBewegungenwerte(List<SuchKriteriumFreifeld> bewegungenwerte) {
        this.bewegungenwerte = bewegungenwerte;
    }

    /**
     * This getter has no lazy creation, so it returns null until setNummernList is called.
     */
    public List<String> getNummernList() {
        return nummernList;
    }

    public void setNummernList(List<String> nummernList) {
        this.nummernList = nummernList;
    }

    public String getApplid() {
        return applid;
    }

    public void setApplid(String applid) {
        this.applid = applid;
    }

    public String getAnlkey() {
        return anlkey;
    }

    public void setAnlkey(String anlkey) {
        this.anlkey = anlkey;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    public String getSqlWhere() {
        return sqlWhere;
    }

    public void setSqlWhere(String sqlWhere) {
        this.sqlWhere = sqlWhere;
    }


    /**
     * Uses the same four fields as equals, in the order buckr, mandant, name, userid, with null
     * counting as 0. This keeps equal objects in the same hash bucket. Example: with all four
     * fields null the result is 1*31=31, then 961, 29791 and finally 923521.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((userid == null) ? 0 : userid.hashCode());
        return result;
    }

    /**
     * Compares only buckr, mandant, name and userid. Two nulls count as equal, and a null never
     * equals a non-null value. id and all the filter fields are ignored, so a stored criterion and
     * an unsaved copy with the same owner and name are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing with getClass rather than instanceof means an instance of a subclass is never
        // equal to a plain Suchkriterium.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Suchkriterium other = (Suchkriterium) obj;
        if (buckr == null) {
            if (other.buckr != null) {
                return false;
            }
        } else if (!buckr.equals(other.buckr)) {
            return false;
        }
        if (mandant == null) {
            if (other.mandant != null) {
                return false;
            }
        } else if (!mandant.equals(other.mandant)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (userid == null) {
            if (other.userid != null) {
                return false;
            }
        } else if (!userid.equals(other.userid)) {
            return false;
        }
        return true;
    }

    /**
     * Prints every field except nummernList and sqlWhere. The two Freifeld lists are read from the
     * fields rather than through their getters, so a list that was never created shows as null and
     * is not created by this call.
     */
    @Override
    public String toString() {
        return "Suchkriterium [id=" + id + ", mandant=" + mandant + ", buckr="
                + buckr + ", userid=" + userid + ", name=" + name
                + ", suchart=" + suchart + ", zuordnung=" + zuordnung
                + ", invnummer=" + invnummer + ", fremdschluessel="
                + fremdschluessel + ", invmuster=" + invmuster
                + ", issuchebez=" + issuchebez + ", issuchebes=" + issuchebes
                + ", invbez=" + invbez + ", haupttyp=" + haupttyp
                + ", untertyp=" + untertyp + ", standort1=" + standort1
                + ", standort2=" + standort2 + ", standort3=" + standort3
                + ", orgeinheit=" + orgeinheit + ", bereich=" + bereich
                + ", listart=" + listart + ", kennzdatumvon=" + kennzdatumvon
                + ", kennzdatumbis=" + kennzdatumbis + ", datumvon="
                + datumvon + ", datumbis=" + datumbis + ", status=" + status
                + ", freeitemswerte=" + freeitemswerte + ", bewegungenwerte="
                + bewegungenwerte + ", stapel=" + stapel + ", applid=" + applid
                + ", anlkey=" + anlkey + ", batchnum=" + batchnum + "]";
    }

}
