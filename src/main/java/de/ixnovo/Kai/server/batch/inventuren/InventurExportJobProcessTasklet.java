/*
 * Exports data for one resource into a fresh SQLite database inside the working directory that the
 * prepare step created. It reads the user, the Buchungskreis and a JSON parameter map from the job
 * parameters. It then builds a local client service provider on tempDirectory/DB/database.db,
 * resets it and copies the server's global parameters into it, and runs a WebSync in FILEEXP mode
 * over the server and client providers. Progress callbacks check for cancellation and forward
 * throttled COUNT events, and after a normal return the sync log is stored under "protocol".
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Führt die eigentliche Aktion für den Job durch.
 */
public class InventurExportJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public InventurExportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        final JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();

        // Both parameters are cast directly: a missing one fails with a NullPointerException on
        // getValue, and one of another type fails with a ClassCastException.
        final User user            = (User) jobParameters.getParameter("user").getValue();
        final Buchungskreis buckr  = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        final Map<String, Object> batchDataMap = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        // This key is written by the prepare tasklet, which must have run earlier in the same job
        // execution.
        final String tempDirectory = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempDir", null);
        // A missing "resId" becomes an empty string, and that same value is recorded as "owner" in
        // the execution context.
        final String resId         = batchDataMap.getOrDefault("resId", "").toString();
        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("owner", resId);

        final Map<String, String> dbProperties = new HashMap<>();
        dbProperties.put("dbClass", "SQLite");
        dbProperties.put("dbName", tempDirectory + "/DB/database.db");
        dbProperties.put("dbScriptRes", "/db/create.sql");

        // Creates the DB subfolder so the database file has a parent directory; the boolean result
        // is ignored, so an already existing folder does no harm.
        new File(tempDirectory + "/DB").mkdirs();

        final LocalServiceProviderImpl clientServiceProvider = new LocalServiceProviderImpl();
        // The client provider works only on the temporary SQLite file. Before the sync starts, its
        // IpLen10 data is reset and the server's global parameters for the current revision are
        // copied in.
        clientServiceProvider.setSqlBean(new KaiSQLBean(dbProperties));

        /*
         * IPLen10 mit leerer Datenbank initialisieren.
         */
        clientServiceProvider.getIpLen10Service().reset();

        /*
         * Globale Parameter aus der Hauptanwendung übertragen.
         */
        clientServiceProvider.getServerInfoService().updateGlobalParameters(serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision()));

        final String guid = jobParameters.getString("guid");
        // Both values are captured as effectively final locals so that the anonymous listener
        // below can use them.
        final Long jobExecutionId = stepContribution.getStepExecution().getJobExecutionId();

        // The server provider is passed first and the client provider second; the import tasklet
        // passes them the other way round, with FILEIMP and "!upload".
        final AbstractSync sync = new WebSync(serviceProvider, clientServiceProvider, user, buckr, resId, SyncMode.FILEEXP, "!download", new ProgressListener() {
            @Override
            public void onProgress(String text, int current, int anz) {
                // This check runs on every progress callback, so a cancellation stops the sync by
                // throwing out of it at the next progress report.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                if (guid != null) {
                    // Throttles the events: when anz is above 0, only every tenth count is sent
                    // (current 10 and 20 are sent, 7 is not); when anz is 0, every call is sent.
                    if (anz == 0 || (current % 10 == 0)) {
                        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jobExecutionId, current, 0, anz, text});
                    }
                }
            }
        });

        sync.execute(null);
        // Reached only when the sync returns normally: an exception from execute skips this put,
        // unlike the import tasklet, which stores the log in a finally block.
        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", sync.getLog());

        // Spring Batch treats a null result as RepeatStatus.FINISHED, so the tasklet runs once.
        return null;
    }
}
