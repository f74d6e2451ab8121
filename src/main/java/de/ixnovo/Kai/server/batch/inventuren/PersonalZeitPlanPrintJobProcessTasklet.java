/*
 * Renders LayoutPersonalZeitplan for one Inventur as a PDF inside a Spring Batch step. execute
 * reads the user and an "abistamm" id from the job parameters and loads the Inventur through the
 * inventory service. It passes the Inventur to the layout, and the PDF goes to the temporary file
 * named in the job execution context. The layout's progress listener polls for cancellation and,
 * with a guid, publishes progress events.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutPersonalZeitplan;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class PersonalZeitPlanPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public PersonalZeitPlanPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        User user = (User)jobParameters.getParameter("user").getValue();

        // The id is a string inside the JSON "parameter" entry. An absent key gives a null
        // abistammId, which goes unchanged to getInventurById, and a non-numeric string throws
        // NumberFormatException.
        Map<String, Object> parameters = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String _t = (String) parameters.get("abistamm");
        Long abistammId = _t == null ? null : Long.valueOf((String) parameters.get("abistamm"));

        String guid = jobParameters.getString("guid");
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        // Looked up in the job execution context shared by all steps, so it must be set there
        // before this step starts.
        String tmpFileName = (String) stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // Recorded at job level before rendering, so later steps of this execution can see that
        // the result is a PDF.
        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");

        new Pdf().execute(tmpFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutPersonalZeitplan(
                serviceProvider,
                user,
                serviceProvider.getInventurService().getInventurById(user, abistammId),
                new ProgressListener() {
                    @Override
                    public void onProgress(String task, int step, int steps) {
                        // Cancellation is checked on every progress callback and surfaces as
                        // JobCancelledException thrown inside the layout. Without a guid, progress
                        // is not published but the check still runs.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // With step 7 of 20 the event carries {jeid, 7, 0, 20, task}.
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, step, 0, steps, task });
                    }
                })
        );

        // Returning null means FINISHED in Spring Batch, so the step makes only one pass.
        return null;
    }
}
