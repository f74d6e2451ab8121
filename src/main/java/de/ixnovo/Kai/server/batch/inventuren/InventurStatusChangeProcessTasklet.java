/*
 * Changes the inventory status for the AbiStamm sent with the job. It reads the user and the JSON
 * parameter map from the job parameters, decompresses the "abistamm" string and maps it with
 * Jackson to an AbiStamm, then sends an initial COUNT event of zeros. It then calls the inventory
 * service's updateInventurStatus with a listener that checks for cancellation and forwards every
 * progress report.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class InventurStatusChangeProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public InventurStatusChangeProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        final JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();

        final User user = (User) jobParameters.getParameter("user").getValue();
        // "abistamm" must hold a compressed JSON string. A value of another type fails on the
        // String cast, and JSON that does not match AbiStamm makes readValue throw before any
        // event is sent.
        final Map<String, Object> batchDataMap = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));

        // Lade die Abistamm-Daten
        final AbiStamm abiStamm = objectMapper.readValue(B2Utils.decompress((String) batchDataMap.get("abistamm")), AbiStamm.class);
        final String guid = jobParameters.getString("guid");
        final Long jobExecutionId = stepContribution.getStepExecution().getJobExecutionId();
        if (guid != null) {
            // Sent before the work starts, so a listening client sees the job at 0 of 0 right
            // away.
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jobExecutionId, 0, 0, 0, ""});
        }

        // Informiere per Progresslistener über den Fortschritt
        serviceProvider.getInventurService().updateInventurStatus(user, abiStamm, new ProgressListener() {
            @Override
            public void onProgress(String message, final int current, final int total) {
                // A cancellation is noticed only at the next progress report, where this exception
                // aborts the status update.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                if (guid != null) {
                    // Unlike the import and export tasklets, every report is forwarded here,
                    // without throttling.
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jobExecutionId, current, 0, total, message});
                }
            }
        });
        // Spring Batch treats a null result as FINISHED.
        return null;
    }
}
