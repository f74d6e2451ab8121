/*
 * Holds one row of the batchjob table, describing a Spring Batch job run: the user, mandant and
 * buckr it belongs to, its job name and owner, its start and end times, exit code and message, and
 * an export file prefix. The JobExecution constructor fills the identifying fields once, from the
 * job parameters, the execution context and the job instance. It then delegates to update, which
 * refreshes the fields that change while the job runs. Start and end times are cut to whole
 * seconds. Equality rests on the key fields, not on the database id, and BatchJobResult copies
 * those same key fields to point back at a run.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameter;

/**
 * Eine Batch-Job-Description mit einem generischen Objekt als Ergebnis.
 * 
 * @see BatchJobResult
 */

@Table("batchjob")
@AutoProperty
public class BatchJob implements Serializable, Id, MaBu {

    /**
     * Name of the composite key over uid, mandant, buckr, jobname and starttime. The same string
     * appears in the SKey lists of all five fields, which is what groups them into one key.
     */
    public static final String  SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME ="SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME";
    
    /**
     * Database id, marked as an identity primary key. It is not used by equals or hashCode, so an
     * object compares the same before and after the id is assigned.
     */
    @DB(jdbcType=Types.BIGINT)
    @PKey(identity = true)
    private Long id;
    
    /*
     * userid
     */
    @DB(name="userid", jdbcType=Types.BIGINT)
    @SKey(namen = {
            BatchJob.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    private Long uid;

    /**
     * Three-character mandant. It is also listed under SKEY_MANDANT and SKEY_MANDANT_BUCKR, which
     * the other classes here use for their mandant field too.
     */
    @DB(jdbcType=Types.VARCHAR, len=3)
    @SKey(namen = {
            "SKEY_MANDANT",
            "SKEY_MANDANT_BUCKR",
            BatchJob.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    private String mandant;

    @DB(jdbcType=Types.VARCHAR, len=4)
    @SKey(namen = {
         "SKEY_MANDANT_BUCKR",
         BatchJob.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    private String buckr;
 
    @DB(jdbcType=Types.VARCHAR, len=100)
    @SKey(namen = BatchJob.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
    private String jobname;
    
    @DB(jdbcType=Types.VARCHAR, len=50)
    private String owner;
    
    /**
     * Start time, part of the composite key. The constructor truncates it to whole seconds, so a
     * run started at 10:15:30.789 is stored and compared as 10:15:30.
     */
    @JsonSerialize(using = JSONTimestampConverter.class)
    @SKey(namen = {
           BatchJob.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME
    })
    @DB(jdbcType=Types.TIMESTAMP)
    private Timestamp starttime;

    @DB(jdbcType=Types.TIMESTAMP)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp endtime;
    
    @DB(jdbcType=Types.VARCHAR, len=2500)
    private String exitcode;
    
    @DB(jdbcType=Types.VARCHAR, len=2500)
    private String exitmessage;
    
    /**
     * Das Prefix für den Export-Filenamen ohne Extension.
     */
    @DB(jdbcType=Types.VARCHAR, len=255)
    private String filenameprefix;
    
    /**
     * Der Typ des Result-Objekt im Classloader.
     */
    @DB(jdbcType=Types.VARCHAR, len=255)
    private String resulttype;

    /**
     * Gibt es ein gespeichertes Protokoll?
     */
    @DB(jdbcType=Types.BOOLEAN)
    private Boolean hasprotocol;
    
    /**
     * Gibt es einen gespeicherten Error?
     */
    @DB(jdbcType=Types.BOOLEAN)
    private Boolean haserror;

    /**
     * Die DB-Id der Spring-JobExecution. 
     */
    private Long jeid;

    /**
     * Wir merken uns die Anzahl zu verarbeitender Datensätze 
     */
    private Integer totalrecordcount;
    
    public BatchJob() {
    }

    /**
     * Requires a job parameter named buckr whose value is a Buchungskreis; otherwise the cast or
     * the getValue call fails. filenameprefix and owner fall back to null when the execution
     * context lacks them.
     */
    public BatchJob(JobExecution jobExecution) {
        this.uid = jobExecution.getJobParameters().getLong("uid");
        JobParameter p = jobExecution.getJobParameters().getParameter("buckr");
        this.mandant = ((Buchungskreis)p.getValue()).getMandant();
        this.buckr = ((Buchungskreis)p.getValue()).getBuckr();
        this.filenameprefix = jobExecution.getExecutionContext().getString("filenameprefix", null);
        this.jobname = jobExecution.getJobInstance().getJobName();
        this.owner = jobExecution.getExecutionContext().getString("owner", null);
        // A job that has not started yet has no start time, so starttime stays null instead of
        // passing null to Timestamp.valueOf.
        this.starttime = jobExecution.getStartTime() != null ? Timestamp.valueOf
                        (jobExecution.getStartTime().truncatedTo(ChronoUnit.SECONDS)) : null;
        // The remaining fields come from update, so construction and later refreshes fill them the
        // same way.
        update(jobExecution);
    }

    /**
     * Nach Jobstatus-Änderungen nachziehen!
     */
    public void update(JobExecution jobExecution) {
        // Copies only the values that change while the job runs. Fields set solely by the
        // constructor, such as starttime, jobname and owner, are left as they are.
        this.jeid = jobExecution.getId();
        this.endtime = jobExecution.getEndTime() == null ?
                null : Timestamp.valueOf(jobExecution.getEndTime().truncatedTo(ChronoUnit.SECONDS));
        // A missing totalrecordcount entry yields -1 instead of an exception, so a value of -1
        // also stands for an absent count.
        this.totalrecordcount = jobExecution.getExecutionContext().getInt("totalrecordcount", -1);
        this.exitcode = jobExecution.getExitStatus().getExitCode();
        this.exitmessage = jobExecution.getExitStatus().getExitDescription();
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Timestamp getStarttime() {
        return starttime;
    }

    public void setStarttime(Timestamp starttime) {
        this.starttime = starttime;
    }

    public Timestamp getEndtime() {
        return endtime;
    }

    public void setEndtime(Timestamp endtime) {
        this.endtime = endtime;
    }

    public String getExitcode() {
        return exitcode;
    }

    public void setExitcode(String exitcode) {
        this.exitcode = exitcode;
    }

    public String getExitmessage() {
        return exitmessage;
    }

    public void setExitmessage(String exitmessage) {
        this.exitmessage = exitmessage;
    }

    public String getFilenameprefix() {
        return filenameprefix;
    }

    public void setFilenameprefix(String filenameprefix) {
        this.filenameprefix = filenameprefix;
    }

    public String getResulttype() {
        return resulttype;
    }

    public void setResulttype(String resultType) {
        this.resulttype = resultType;
    }

    public Boolean getHasprotocol() {
        return hasprotocol;
    }

    public void setHasprotocol(Boolean hasprotocol) {
        this.hasprotocol = hasprotocol;
    }

    public Boolean getHaserror() {
        return haserror;
    }

    public void setHaserror(Boolean haserror) {
        this.haserror = haserror;
    }

    public Long getJeid() {
        return jeid;
    }

    public void setJeid(Long jeid) {
        this.jeid = jeid;
    }

    public Integer getTotalrecordcount() {
        return totalrecordcount;
    }

    /**
     * Hashes the key fields that equals compares, except owner. Leaving a compared field out of
     * the hash still gives equal objects equal hashes.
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
        BatchJob other = (BatchJob) obj;
        // Two jobs are equal when uid, mandant, buckr, jobname, starttime and owner match. The id,
        // end time and exit data do not count.
        return Objects.equals(buckr, other.buckr) && Objects.equals(jobname, other.jobname)
                && Objects.equals(owner, other.owner) && Objects.equals(mandant, other.mandant)
                && Objects.equals(starttime, other.starttime) && Objects.equals(uid, other.uid);
    }

    @Override
    public String toString() {
        // Copies every field into locals. The timestamps go through String.valueOf, so a null time
        // prints as null.
        Long id = this.id;
        Long uid = this.uid;
        String mandant = this.mandant;
        String buckr = this.buckr;
        String jobname = this.jobname;
        String owner = this.owner;
        String starttime = String.valueOf(this.starttime);
        String endtime = String.valueOf(this.endtime);
        String exitcode = this.exitcode;
        String exitmessage = this.exitmessage;
        String filenameprefix = this.filenameprefix;
        String resulttype = this.resulttype;
        Boolean hasprotocol = this.hasprotocol;
        Boolean haserror = this.haserror;
        Long jeid = this.jeid;
        Integer totalrecordcount = this.totalrecordcount;
        //@formatter:off
        return "BatchJob [id=" + id + ", uid=" + uid + ", mandant=" + mandant + ", buckr=" + buckr + ", jobname=" + jobname + ", owner=" + owner
                + ", starttime=" + starttime + ", endtime=" + endtime + ", exitcode=" + exitcode + ", exitmessage=" + exitmessage + ", filenameprefix=" + filenameprefix
                + ", resulttype=" + resulttype + ", hasprotocol=" + hasprotocol + ", haserror=" + haserror
                + ", jeid=" + jeid + ", totalrecordcount=" + totalrecordcount + "]";
        //@formatter:on
    }

}
