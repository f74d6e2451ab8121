/*
 * Holds one row of the batchjobresult table: the result, protocol and error objects of a batch job
 * run, each stored as a BLOB through ObjectConverter. The row is linked to its BatchJob only by
 * the copied key fields uid, mandant, buckr, jobname and starttime, which the BatchJob constructor
 * fills. These five fields alone decide equals and hashCode. The payloads are typed Object, so
 * callers must cast them to whatever they stored.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.ObjectConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Ein Batch-Job-Ergebnis mit Result, Protocoll und Error.
 */

@Table("batchjobresult")
@AutoProperty
public class BatchJobResult implements Serializable, Id, MaBu {

    /**
     * Same key-name string as in BatchJob, so both tables carry an equally named composite key
     * over the same five fields.
     */
    public static final String  SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME ="SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME";
    
    @DB(jdbcType=Types.BIGINT)
    @PKey(identity = true)
    private Long id;
    
    /*
     * userid
     */
    @DB(name="userid", jdbcType=Types.BIGINT)
    @SKey(namen = {
            BatchJobResult.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    private Long uid;

    @DB(jdbcType=Types.VARCHAR, len=3)
    @SKey(namen = {
            "SKEY_MANDANT",
            "SKEY_MANDANT_BUCKR",
            BatchJobResult.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    private String mandant;

    @DB(jdbcType=Types.VARCHAR, len=4)
    @SKey(namen = {
         "SKEY_MANDANT_BUCKR",
         BatchJobResult.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    private String buckr;
 
    @DB(jdbcType=Types.VARCHAR, len=100)
    @SKey(namen = BatchJobResult.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
    private String jobname;
    
    /**
     * When built from a BatchJob, this is copied unchanged from getStarttime. It is therefore
     * already cut to seconds and matches the job row exactly.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    @SKey(namen = BatchJobResult.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
    @DB(jdbcType=Types.TIMESTAMP)
    private Timestamp starttime;

    /**
     * Result payload of any type, written as a BLOB via ObjectConverter. It stays null until
     * setResult is called, since neither constructor sets it.
     */
    @DB(jdbcType=Types.BLOB, converter=ObjectConverter.class)
    private Object result;

    /**
    * Das Protokoll-Objekt.
    */
    @DB(jdbcType=Types.BLOB, converter=ObjectConverter.class)
    private Object protocol;

    /**
    * Das Fehler-Objekt.
    */
    @DB(jdbcType=Types.BLOB, converter=ObjectConverter.class)
    private Object error;
    
    public BatchJobResult() {
    }

    /**
     * Copies only the five key fields from the job; id, result, protocol and error stay null until
     * set. Build it after the BatchJob has a start time, or starttime is copied as null and the
     * key is incomplete.
     */
    public BatchJobResult(BatchJob job) {
        this.uid = job.getUid();
        this.mandant = job.getMandant();
        this.buckr = job.getBuckr();
        this.jobname = job.getJobname();
        this.starttime = job.getStarttime();
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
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

    public String getJobname() {
        return jobname;
    }

    public void setJobname(String jobname) {
        this.jobname = jobname;
    }

    public Timestamp getStarttime() {
        return starttime;
    }

    public void setStarttime(Timestamp starttime) {
        this.starttime = starttime;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getProtocol() {
        return protocol;
    }

    public void setProtocol(Object protocol) {
        this.protocol = protocol;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

    /**
     * Hash and equality use only the five key fields, so the large payload objects are never
     * hashed or compared.
     */
    @Override
    public int hashCode() {
        return Objects.hash(buckr, jobname, mandant, starttime, uid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BatchJobResult other = (BatchJobResult) obj;
        return Objects.equals(buckr, other.buckr) && Objects.equals(jobname, other.jobname)
                && Objects.equals(mandant, other.mandant) && Objects.equals(starttime, other.starttime)
                && Objects.equals(uid, other.uid);
    }

    @Override
    public String toString() {
        // Prints only the id and the key fields. Result, protocol and error are left out of the
        // string.
        Long id = this.id;
        Long uid = this.uid;
        String mandant = this.mandant;
        String buckr = this.buckr;
        String jobname = this.jobname;
        String starttime = String.valueOf(this.starttime);
        //@formatter:off
        return "BatchJobResult [id=" + id + ", uid=" + uid + ", mandant=" + mandant + ", buckr=" + buckr + ", jobname=" + jobname 
                + ", starttime=" + starttime + "]";
        //@formatter:on
    }

}
