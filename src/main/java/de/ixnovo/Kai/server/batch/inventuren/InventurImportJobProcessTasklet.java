/*
 * Imports an uploaded inventory archive. It checks that both the file named by "fileGuid" and the
 * prepare step's directory exist, unzips the archive into that directory and requires a database
 * at DB/database.db inside it, the same layout the export tasklet writes. A local client service
 * provider is opened on that SQLite file, reset and given the server's global parameters; then a
 * WebSync in FILEIMP mode runs with cancellation checks and throttled COUNT events.
 * ServiceExceptions fail the step, other sync errors only go into the exit message, and the sync
 * log is always stored under "protocol" for the cleanup tasklet.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileUnzipper;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AbstractSync;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.WebSync;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class InventurImportJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public InventurImportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        final JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();

        final User user            = (User) jobParameters.getParameter("user").getValue();
        final Buchungskreis buckr  = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        final Map<String, Object> batchDataMap = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        final String tempDirectory = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("databaseTempDir", null);
        final String resId         = batchDataMap.getOrDefault("resId", "").toString();
        // The "fileGuid" value is used as a file system path to the archive.
        final Path filePath        = Path.of(batchDataMap.getOrDefault("fileGuid", "").toString());

        // Fails early with a ServiceException, before anything is unzipped.
        if (!Files.exists(filePath)) {
            throw new ServiceException("Datei "+ filePath.toString() + " nicht gefunden.");
        }

        Path temp = Path.of(tempDirectory);
        // Guards against a prepare directory that is missing or has been deleted.
        if (!Files.isDirectory(temp)) {
            throw new ServiceException("Verzeichnis  "+temp.toString()+" nicht gefunden.");
        }

        // The archive entries are extracted under the temp directory, which the cleanup step
        // deletes afterwards.
        FileUnzipper unzipper = new FileUnzipper(filePath.toString(), temp.toString());
        unzipper.run();

        // The archive must contain DB/database.db; the export tasklet writes its database to the
        // same relative path.
        final Path databasePath = Path.of(temp + "/DB/database.db");

        if (!Files.exists(databasePath)) {
            throw new ServiceException("Verzeichnis  "+databasePath.toString()+" nicht gefunden.");
        }

        final Map<String, String> dbProperties = new HashMap<>();
        dbProperties.put("dbClass", "SQLite");
        dbProperties.put("dbName", databasePath.toString());
        dbProperties.put("dbScriptRes", "/db/create.sql");

        final LocalServiceProviderImpl clientServiceProvider = new LocalServiceProviderImpl();
        // The provider works on the extracted file, and the setup below runs before the sync, as
        // it does in the export.
        clientServiceProvider.setSqlBean(new KaiSQLBean(dbProperties));
        /*
         * IPLen10 mit der Datenbank des Clients initialisieren.
         */
        clientServiceProvider.getIpLen10Service().reset();

        /*
         * Globale Parameter aus der Hauptanwendung übertragen.
         */
        clientServiceProvider.getServerInfoService().updateGlobalParameters(serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision()));

        final String guid = jobParameters.getString("guid");
        final Long jobExecutionId = stepContribution.getStepExecution().getJobExecutionId();

        // The client provider comes first and the server provider second, the reverse of the
        // export tasklet's call.
        final AbstractSync sync = new WebSync(clientServiceProvider, serviceProvider, user, buckr, resId, SyncMode.FILEIMP, "!upload", new ProgressListener() {
            @Override
            public void onProgress(String text, int current, int anz) {
                // Checked on every callback; throwing here aborts the sync, and the exception
                // lands in the catch block below.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                if (guid != null) {
                    // Same throttle as the export: with anz 50, counts 0, 10 and 20 are published
                    // and 13 is not; with anz 0, every call is published.
                    if (anz == 0 || (current % 10 == 0)) {
                        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jobExecutionId, current, 0, anz, text});
                    }
                }
            }
        });

        // Only a ServiceException is rethrown. Any other exception, including one from the cancel
        // check unless it is itself a ServiceException, leaves the step completed.
        try {
            sync.execute(null);
        }
        catch (Exception e) {
            // Eine ServiceException wird weitergereicht, damit der Step fehlschlägt.
            if (e instanceof ServiceException)
                throw e;
           /*
            * Andere Fehler werden nur im ExitStatus vermerkt.
            */
            Throwable cause = B2Utils.getCause(e);
            // The exit code stays COMPLETED, so the job continues normally. Only the message
            // records the error: the root cause's message, or the text "NULL" when it has none.
            stepContribution.getStepExecution().setExitStatus(
                new ExitStatus(
                    ExitStatus.COMPLETED.getExitCode(),
                    cause.getMessage() == null ? "NULL" : cause.getMessage() )
            );
        }
        finally {
            // Because this runs in the finally block, the log is stored on both success and
            // failure, so the cleanup step can save it either way; a rethrown exception still
            // propagates afterwards.
            stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", sync.getLog());
        }
        // Spring Batch counts a null result as FINISHED.
        return null;
    }
}
