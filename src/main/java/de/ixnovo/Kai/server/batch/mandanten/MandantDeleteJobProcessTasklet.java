/*
 * Deletes one Mandant in a single tasklet run. It reads the user, the svid from the JSON parameter
 * map and an optional guid from the job parameters, loads the Mandant, and calls deleteMandant
 * with both flags set to true. The listener passed along checks for cancellation and, when a guid
 * is given, publishes progress as server-sent events.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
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

public class MandantDeleteJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public MandantDeleteJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // The user job parameter is required; when it is absent, getParameter returns null and
        // getValue throws.
        User user = (User) jobParameters.getParameter("user").getValue();
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // svid is read from the converted map as a number or string. A missing value throws
        // before anything is deleted.
        Long svid = Long.valueOf(parameter.get("svid").toString());
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, svid);
        // Both boolean arguments are fixed to true, and no job parameter changes them.
        serviceProvider.getMandantenService().deleteMandant(user, mandant, true, true, new ProgressListener() {
            @Override
            public void onProgress(String s, int i, int i1) {
                // Checked on each callback, so a cancellation takes effect at the next progress
                // report and propagates out of deleteMandant.
                if(serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");

                if(guid!=null)
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, i, 0, i1, s});
            }
        });
        // A null status counts as FINISHED, so the tasklet runs once.
        return null;
    }
}
