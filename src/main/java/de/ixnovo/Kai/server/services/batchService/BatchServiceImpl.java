/*
 * Starts named Spring Batch jobs with parameters built per job kind, keeps the executions this
 * server started while they run, and stores job rows together with their result, protocol and
 * error blobs. Each create method builds its parameters through parameters, or through suche,
 * which adds the search and its sort order, and then hands them to launch. launch finds the Job
 * bean by name, runs it, and records the execution in running if it is still running. saveBatchJob
 * writes the batchjob row and its blobs through writeResult, and once an end time and an execution
 * id are set it drops that id from running and cancelled. cancelBatchJob only marks an id; the
 * jobs themselves poll isBatchJobCancelled.
 */
package de.ixnovo.Kai.server.services.batchService;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.BatchJobResult;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.batch.JobConst;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.SQLHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Startet die Batch-Jobs im Hintergrund und verwaltet ihre Ergebnisse: je Job eine Zeile in
 * batchjob und, sobald es Ergebnis, Protokoll oder Fehler gibt, eine Zeile in batchjobresult
 * (Blobs wie in DocumentTemplateServiceImpl: Ergebnis als Datei-Bytes, Protokoll und Fehler als JSON).
 * Laufende Jobs stehen nur in der Spring-Batch-Ausführung, bis ihr Cleanup oder der JobListener sie speichert.
 */
@Primary
@Service
public class BatchServiceImpl extends AbstractKaiServiceImpl implements BatchService {

    /**
     * These MIME types are passed as the resulttype job parameter, so a finished job row records
     * the kind of file its result blob holds.
     */
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    static final String PDF = "application/pdf";
    static final String CSV = "text/csv";

    /**
     * Ergebnistyp der über createJob gestarteten Jobs, deren Tasklets ihn nicht selbst setzen.
     */
    private static final Map<String, String> JOB_RESULTTYPE = Map.of(
            JobConst.ABGLEICH_JOB, PDF,
            JobConst.UEBERBLICK_PRINT_JOB, PDF,
            JobConst.DATEI_UEBERLEITUNG_JOB, CSV,
            JobConst.INVENTAR_ANLBU_EXPORT_JOB, XLSX,
            JobConst.INVENTUR_EXPORT_JOB, "application/zip",
            JobConst.LONGPLAYER_JOB, "text/plain");

    /**
     * One search key serves both tables: it finds a batchjob row and also the batchjobresult row
     * built from that job, as in resultId, size and stream.
     */
    private static final String KEY = BatchJob.SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME;

    /**
     * One shared mapper writes protocol lines and stack traces as JSON; it is never reconfigured
     * after creation, so sharing it across threads is fine.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * launch puts an execution into running only if it is still running when run returns, so an
     * execution that is already finished at that point is never tracked there.
     */
    @Autowired
    private JobLauncher jobLauncher;

    /**
     * launch streams every Job bean and takes the first one whose name matches, so job names must
     * be unique among the beans.
     */
    @Autowired
    private ObjectProvider<Job> jobs;

    /**
     * Von diesem Server gestartete Ausführungen (JobExecution-Id), solange sie laufen.
     */
    private final Map<Long, JobExecution> running = new ConcurrentHashMap<>();

    /**
     * Abgebrochene Ausführungen; die Tasklets und Listener fragen isBatchJobCancelled ab.
     */
    private final Set<Long> cancelled = ConcurrentHashMap.newKeySet();

    //region Jobs erzeugen
    @Override
    public BatchJob createExportJob(User currentUser, String name, String guid, Buchungskreis bk, Long[] ids) {
        // The selected ids travel as a Long[] parameter that is non-identifying, so only the
        // random run value in parameters tells one instance from another.
        return launch(name, parameters(currentUser, guid, bk, XLSX).addJobParameter("svid", ids, Long[].class, false));
    }

    /**
     * The import parameters add the import mode, the name of the temp file the job reads and its
     * charset, all non-identifying.
     */
    @Override
    public BatchJob createImportJob(User currentUser, String name, String guid, Buchungskreis bk, Long[] ids,
                                    ImportMode importMode, String fileName, Charset cs) {
        return launch(name, parameters(currentUser, guid, bk, XLSX)
                .addJobParameter("svid", ids, Long[].class, false)
                .addJobParameter("mode", importMode, ImportMode.class, false)
                .addString("importTempFileName", fileName, false)
                .addJobParameter("charset", cs, Charset.class, false));
    }

    /**
     * combine und mail des Druckdialogs sind die Schalter extended und mitInfo der Druck-Tasklets.
     */
    @Override
    public BatchJob createPrintJob(User currentUser, String name, String guid, Buchungskreis bk, Long[] ids, Boolean combine, Boolean mail) {
        // A null id array becomes {0L}, and combine and mail become 1 or 0, so a null Boolean
        // counts as false.
        return launch(name, parameters(currentUser, guid, bk, PDF)
                .addJobParameter("svid", ids == null ? new Long[] { 0L } : ids, Long[].class, false)
                .addLong("extended", Boolean.TRUE.equals(combine) ? 1L : 0L, false)
                .addLong("mitInfo", Boolean.TRUE.equals(mail) ? 1L : 0L, false));
    }

    @Override
    public BatchJob createJob(User currentUser, String name, String guid, Buchungskreis buckr, String param1, String param2) {
        // Names missing from JOB_RESULTTYPE give null here, and parameters then leaves out
        // resulttype completely.
        JobParametersBuilder builder = parameters(currentUser, guid, buckr, JOB_RESULTTYPE.get(name));
        // The "parameter" key is only added when param1 is set; jobs started without it find no
        // such parameter.
        if (param1 != null) {
            builder.addString("parameter", param1, false);
        }
        return launch(name, builder);
    }

    @Override
    public BatchJob createInventarExportJob(User currentUser, String name, Suchkriterium crit, String[] order, String[] rubriken) {
        // liste turns a null rubriken array into an empty list, so the job always gets a list.
        return launch(name, suche(currentUser, crit, order, XLSX).addJobParameter("rubriken", liste(rubriken), List.class, false));
    }

    @Override
    public BatchJob createInventarReorgJob(User currentUser, String name, Suchkriterium crit, Boolean delinv, String[] order) {
        // Boolean.TRUE.equals maps a null delinv to false.
        return launch(name, suche(currentUser, crit, order, XLSX).addJobParameter("delinv", Boolean.TRUE.equals(delinv), Boolean.class, false));
    }

    @Override
    public BatchJob createInventarPrintJob(User currentUser, String name, Long templateId, Suchkriterium crit, String[] order) {
        // dtid carries the template id; a null templateId is passed on as a null Long.
        return launch(name, suche(currentUser, crit, order, DOCX).addLong("dtid", templateId, false));
    }

    @Override
    public BatchJob createInventarStammblattPrintJob(User currentUser, String name, Suchkriterium crit, String[] order, String[] rubriken) {
        return launch(name, suche(currentUser, crit, order, PDF).addJobParameter("rubriken", liste(rubriken), List.class, false));
    }

    @Override
    public BatchJob createMusterReorgJob(User currentUser, String name, Suchkriterium crit, String[] order) {
        return launch(name, suche(currentUser, crit, order, XLSX));
    }

    @Override
    public BatchJob createMusterExportJob(User currentUser, String name, Suchkriterium crit, String[] order, String[] rubriken) {
        return launch(name, suche(currentUser, crit, order, XLSX).addJobParameter("rubriken", liste(rubriken), List.class, false));
    }

    @Override
    public BatchJob createMusterStammblattPrintJob(User currentUser, String name, Suchkriterium crit, String[] order, String[] rubriken) {
        return launch(name, suche(currentUser, crit, order, PDF).addJobParameter("rubriken", liste(rubriken), List.class, false));
    }

    /**
     * Die Anlagen-Jobs lesen die Suche als komprimierte JSON-Map; der Aufruf gibt nur die Sortierung mit.
     */
    @Override
    public BatchJob createAnlagenExportJob(User currentUser, String name, Buchungskreis bk, String guid, String[] order) {
        // The anlagen jobs always get an empty search, "{}" compressed, plus the caller's sort
        // order.
        return launch(name, parameters(currentUser, guid, bk, CSV)
                .addString("suchkriterium", B2Utils.compress("{}"), false)
                .addJobParameter("order", liste(order), List.class, false));
    }

    @Override
    public BatchJob createAnlagenPrintJob(User currentUser, String name, Buchungskreis bk, Long templateId, String guid, String[] order) {
        return launch(name, parameters(currentUser, guid, bk, DOCX)
                .addLong("dtid", templateId, false)
                .addString("suchkriterium", B2Utils.compress("{}"), false)
                .addJobParameter("order", liste(order), List.class, false));
    }

    @Override
    public BatchJob createWartungspaketImportJob(User user, String name, Wartungspaket wartungspaket) {
        // Maintenance-package jobs have no guid and no result type; their booking area comes from
        // wartungspaketBuckr.
        return launch(name, parameters(user, null, wartungspaketBuckr(wartungspaket), null)
                .addJobParameter("wartungspaket", wartungspaket, Wartungspaket.class, false));
    }

    @Override
    public BatchJob createWartungspaketExportJob(User user, String name, Wartungspaket wartungspaket) {
        return launch(name, parameters(user, null, wartungspaketBuckr(wartungspaket), null)
                .addJobParameter("wartungspaket", wartungspaket, Wartungspaket.class, false));
    }
    //endregion

    //region Abfragen, Abbruch, Löschen
    @Override
    public List<BatchJob> getBatchJobList(User currentUser, Buchungskreis buchungskreis) {
        // Without a booking area the list covers the user's whole client; with one it covers that
        // area's client and code.
        BatchJob search = new BatchJob();
        search.setMandant(buchungskreis == null ? currentUser.getMandant() : buchungskreis.getMandant());
        search.setBuckr(buchungskreis == null ? null : buchungskreis.getBuckr());
        // The search key name matches the fields set above: SKEY_MANDANT when buckr is null,
        // otherwise SKEY_MANDANT_BUCKR.
        List<BatchJob> list = new ArrayList<>(SQLHelper.selectAllSearchKey(getSql(), search, buchungskreis == null ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
        // laufende Jobs, die noch keine Zeile haben
        running.values().removeIf(je -> !je.isRunning());
        for (JobExecution je : running.values()) {
            BatchJob bj = new BatchJob(je);
            // A live execution is added only if it matches the client and, when set, the booking
            // area, and no stored row already has the same five key fields.
            if (Objects.equals(bj.getMandant(), search.getMandant()) && (search.getBuckr() == null || search.getBuckr().equals(bj.getBuckr()))
                    && list.stream().noneMatch(b -> sameKey(b, bj))) {
                list.add(bj);
            }
        }
        // Newest first, with null start times in front: null, 10:00 and 09:00 are listed in that
        // order.
        list.sort(Comparator.comparing(BatchJob::getStarttime, Comparator.nullsFirst(Comparator.reverseOrder())));
        return list;
    }

    @Override
    public BatchJob getBatchJob(User currentUser, BatchJob batchJob) {
        return SQLHelper.selectSearchKey(getSql(), batchJob, KEY);
    }

    @Override
    public BatchJob getBatchJobById(User currentUser, Long id) {
        return getPojoById(id, BatchJob.class);
    }

    /**
     * Nur ein laufender Job dieses Servers lässt sich abbrechen; er endet beim nächsten Abfragen
     * von isBatchJobCancelled mit "Vorgang abgebrochen.".
     */
    @Override
    public Boolean cancelBatchJob(User currentUser, BatchJob batchJob) {
        // A job with no execution id, or one this server does not track, cannot be cancelled and
        // gives false.
        JobExecution je = batchJob.getJeid() == null ? null : running.get(batchJob.getJeid());
        if (je == null || !je.isRunning()) {
            return false;
        }
        // Only the flag is set; the execution keeps running until its tasklet or listener sees
        // isBatchJobCancelled.
        cancelled.add(je.getId());
        return true;
    }

    @Override
    public Boolean isBatchJobCancelled(Long batchId) {
        return cancelled.contains(batchId);
    }

    @Override
    public Boolean deleteBatchJob(User currentUser, BatchJob batchJob) {
        BatchJob stored = stored(currentUser, batchJob);
        if (stored == null) {
            return false;
        }
        // The result row is deleted first, by the job's key, and then the job row by primary key;
        // true only if a batchjob row was removed.
        SQLHelper.deleteSearchKey(getSql(), new BatchJobResult(stored), KEY);
        return SQLHelper.deletePrimaryKey(getSql(), stored) > 0;
    }

    @Override
    public Integer deleteAllBatchJobs(Date stichtag) throws ServiceException {
        try {
            // The cutoff is strict, so rows that started exactly at stichtag stay; the count
            // returned covers only batchjob rows.
            Timestamp ts = new Timestamp(stichtag.getTime());
            getSql().executeUpdate("delete from batchjobresult where starttime < ?", new Object[] { ts });
            return getSql().executeUpdate("delete from batchjob where starttime < ?", new Object[] { ts });
        } catch (SQLException | ParseException ex) {
            throw new ServiceException(ex);
        }
    }
    //endregion

    //region Speichern
    /**
     * Speichert den Job (neu oder über seinen Schlüssel) und, falls übergeben, Ergebnis (Path oder
     * byte[]), Protokoll und Fehler. Der Cleanup-Schritt ruft es mit Ergebnis und Protokoll, der
     * JobListener am Ende mit dem Fehler.
     */
    @Override
    @SneakyThrows
    public BatchJob saveBatchJob(User currentUser, BatchJob bj, Object result, List<String> logger, Throwable t) {
        // Executions saved without an owner are given the saving user's id.
        if (bj.getOwner() == null) {
            bj.setOwner(currentUser.getUserid());
        }
        // Exit messages are cut to 2500 characters: a 3000-character message keeps its first 2500.
        if (bj.getExitmessage() != null && bj.getExitmessage().length() > 2500) {
            bj.setExitmessage(bj.getExitmessage().substring(0, 2500));
        }
        BatchJob existing = getBatchJob(currentUser, bj);
        // The flags only ever turn on: if cleanup saved a protocol, a later save from the listener
        // with a null logger keeps hasprotocol true through existing.
        bj.setHasprotocol(logger != null && !logger.isEmpty() || existing != null && Boolean.TRUE.equals(existing.getHasprotocol()));
        bj.setHaserror(t != null || existing != null && Boolean.TRUE.equals(existing.getHaserror()));
        // The existing row is found by the search key, so repeated saves of one execution update a
        // single row instead of inserting new ones.
        if (existing == null) {
            SQLHelper.insert(getSql(), bj);
        } else {
            // Ergebnistyp und Dateiname bleiben, wenn der JobListener nur den Endstand nachträgt
            bj.setId(existing.getId());
            // Without these two fallbacks the listener's final save would blank out the result
            // type and file name that cleanup stored.
            if (bj.getResulttype() == null) bj.setResulttype(existing.getResulttype());
            if (bj.getFilenameprefix() == null) bj.setFilenameprefix(existing.getFilenameprefix());
            SQLHelper.updatePrimaryKey(getSql(), bj);
        }
        if (result != null) {
            // result must be a byte[] or a Path; any other type fails on the cast.
            try (InputStream is = result instanceof byte[] bytes ? new ByteArrayInputStream(bytes) : Files.newInputStream((Path) result)) {
                writeResult(bj, "result", is);
            }
        }
        if (logger != null && !logger.isEmpty()) {
            // The protocol is stored as a JSON array of its lines.
            writeResult(bj, "protocol", new ByteArrayInputStream(JSON.writeValueAsBytes(logger)));
        }
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // The full stack trace is stored as a single JSON string.
            writeResult(bj, "error", new ByteArrayInputStream(JSON.writeValueAsBytes(sw.toString())));
        }
        // Tracking stops only when the save carries both an end time and the execution id, which
        // the final save from the listener supplies.
        if (bj.getEndtime() != null && bj.getJeid() != null) {
            running.remove(bj.getJeid());
            cancelled.remove(bj.getJeid());
        }
        return bj;
    }

    /**
     * Finds or inserts the result row for the job and then streams the data into one column;
     * column is always one of the fixed names used in this class.
     */
    private void writeResult(BatchJob bj, String column, InputStream is) throws ServiceException {
        BatchJobResult bjr = new BatchJobResult(bj);
        Long id = resultId(bjr);
        // No result row yet, so one is inserted and the id it gets is used.
        if (id == null) {
            SQLHelper.insert(getSql(), bjr);
            id = bjr.getId();
        }
        Connection connection = getSql().getConnection();
        try (PreparedStatement ps = connection.prepareStatement("update batchjobresult set " + column + "=? where id=?")) {
            ps.setBinaryStream(1, is);
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new ServiceException(ex);
        } finally {
            // The connection goes back in finally, so it is released on success and on a failed
            // update alike.
            getSql().releaseConnection(connection);
        }
    }

    /**
     * Returns the id of the first result row matching the job's key, or null if there is none; the
     * result set is closed in every case.
     */
    private Long resultId(BatchJobResult bjr) throws ServiceException {
        try {
            ResultSet rs = getSql().executeQuery("select id from batchjobresult where" + SQLHelper.createSearchKeyWhereString(BatchJobResult.class, KEY),
                    SQLHelper.getSearchKeyParameter(bjr, KEY));
            try {
                return rs.next() ? rs.getLong(1) : null;
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException ex) {
            throw new ServiceException(ex);
        }
    }
    //endregion

    //region Ergebnis, Protokoll, Fehler
    @Override
    public Integer getBatchJobProtocolSize(User currentUser, BatchJob batchJob) throws ServiceException {
        return size(currentUser, batchJob, "protocol");
    }

    @Override
    public Integer getBatchJobErrorSize(User currentUser, BatchJob batchJob) throws ServiceException {
        return size(currentUser, batchJob, "error");
    }

    @Override
    public Integer getBatchJobResultSize(User currentUser, BatchJob batchJob) throws ServiceException {
        return size(currentUser, batchJob, "result");
    }

    @Override
    public void streamBatchJobProtocol(User currentUser, BatchJob batchJob, OutputStream out) throws ServiceException {
        stream(currentUser, batchJob, "protocol", out);
    }

    @Override
    public void streamBatchJobError(User currentUser, BatchJob batchJob, OutputStream out) throws ServiceException {
        stream(currentUser, batchJob, "error", out);
    }

    @Override
    public void streamBatchJobResult(User currentUser, BatchJob batchJob, OutputStream out) throws ServiceException {
        stream(currentUser, batchJob, "result", out);
    }

    /**
     * Gives 0 when the job is unknown or has no result row, and also for a null column, because
     * getInt returns 0 for SQL NULL.
     */
    private Integer size(User user, BatchJob batchJob, String column) throws ServiceException {
        BatchJob stored = stored(user, batchJob);
        if (stored == null) {
            return 0;
        }
        // The length function is named differently on MSSql than on the other databases.
        String fn = getSql().getDataBaseType().equals("MSSql") ? "len" : "length";
        try {
            ResultSet rs = getSql().executeQuery("select " + fn + "(" + column + ") from batchjobresult where"
                    + SQLHelper.createSearchKeyWhereString(BatchJobResult.class, KEY), SQLHelper.getSearchKeyParameter(new BatchJobResult(stored), KEY));
            try {
                return rs.next() ? rs.getInt(1) : 0;
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Copies one blob column to out; nothing is written if the job, its result row or the column
     * value is missing.
     */
    private void stream(User user, BatchJob batchJob, String column, OutputStream out) throws ServiceException {
        BatchJob stored = stored(user, batchJob);
        if (stored == null) {
            return;
        }
        try {
            ResultSet rs = SQLHelper.selectAllSearchKeyResultSet(getSql(), new BatchJobResult(stored), KEY);
            try {
                if (rs.next()) {
                    try (InputStream is = rs.getBinaryStream(column)) {
                        if (is != null) is.transferTo(out);
                    }
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | IOException ex) {
            throw new ServiceException(ex);
        } catch (SQLRuntimeException ex) {
            throw new ServiceException(ex.getCause());
        }
    }

    /**
     * Der gespeicherte Job zu einem vom Client gesendeten Job: über die Id, sonst über den Schlüssel.
     */
    private BatchJob stored(User user, BatchJob batchJob) {
        // A client job with an id is looked up by primary key; otherwise its key fields must match
        // a stored row.
        return batchJob.getId() != null ? getBatchJobById(user, batchJob.getId()) : getBatchJob(user, batchJob);
    }
    //endregion

    //region Hilfen
    /**
     * Die Parameter jedes Jobs; run macht jede Ausführung zu einer neuen JobInstance.
     */
    private JobParametersBuilder parameters(User user, String guid, Buchungskreis bk, String resulttype) {
        // run is the only identifying parameter, and its random UUID makes every launch a new
        // JobInstance even when all other values are equal.
        JobParametersBuilder builder = new JobParametersBuilder()
                .addString("run", UUID.randomUUID().toString())
                .addJobParameter("user", user, User.class, false)
                .addLong("uid", user.getId(), false)
                .addJobParameter("buckr", bk, Buchungskreis.class, false);
        // guid and resulttype are only added when set, so a job can tell that a value is absent.
        if (guid != null) builder.addString("guid", guid, false);
        if (resulttype != null) builder.addString("resulttype", resulttype, false);
        return builder;
    }

    /**
     * Inventar- und Musterjobs: der Buchungskreis kommt aus dem Suchkriterium, sortiert wird nach
     * order (ohne Angabe nach "nummer").
     */
    @SneakyThrows
    private JobParametersBuilder suche(User user, Suchkriterium crit, String[] order, String resulttype) {
        // The booking area comes from getBuckr for the user and search; an empty or missing order
        // becomes ["nummer"].
        return parameters(user, null, getBuckr(user, crit), resulttype)
                .addJobParameter("suchkriterium", crit, Suchkriterium.class, false)
                .addJobParameter("order", order == null || order.length == 0 ? List.of("nummer") : liste(order), List.class, false);
    }

    private static List<String> liste(String[] values) {
        // Returns a modifiable list copy; a null array gives an empty list.
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Ein Wartungspaket gilt für den ganzen Mandanten (inhalt.properties nennt keinen Buchungskreis):
     * ohne Buchungskreis steht der Job unter 0000 in getBatchJobList.
     */
    private static Buchungskreis wartungspaketBuckr(Wartungspaket wartungspaket) {
        Buchungskreis bk = new Buchungskreis();
        bk.setMandant(wartungspaket.getMandant());
        // A null or blank buckr becomes "0000"; for example "  " is stored as "0000".
        bk.setBuckr(wartungspaket.getBuckr() == null || wartungspaket.getBuckr().isBlank() ? "0000" : wartungspaket.getBuckr());
        return bk;
    }

    private static boolean sameKey(BatchJob a, BatchJob b) {
        // Compares the five fields that identify a job row, treating two nulls as equal.
        return Objects.equals(a.getUid(), b.getUid()) && Objects.equals(a.getMandant(), b.getMandant()) && Objects.equals(a.getBuckr(), b.getBuckr())
                && Objects.equals(a.getJobname(), b.getJobname()) && Objects.equals(a.getStarttime(), b.getStarttime());
    }

    @SneakyThrows
    private BatchJob launch(String name, JobParametersBuilder parameters) {
        // An unknown name throws ServiceException, which SneakyThrows lets pass without a throws
        // clause.
        Job job = jobs.stream().filter(j -> j.getName().equals(name)).findFirst()
                .orElseThrow(() -> new ServiceException("Job " + name + " unbekannt."));
        JobExecution je = jobLauncher.run(job, parameters.toJobParameters());
        // Only executions still running are tracked; cancel and the list merge depend on this map.
        if (je.isRunning()) {
            running.put(je.getId(), je);
        }
        // The BatchJob returned is built from the execution itself; no database row is written
        // here.
        return new BatchJob(je);
    }
    //endregion
}
