/*
 * Renders LayoutKontrollblatt for one InventurGang as a PDF inside a Spring Batch step. execute
 * reads the user and an "abigang" id from the job parameters and loads that Gang through the
 * inventory service. It writes the PDF to the temporary file named in the job execution context. A
 * progress listener checks for cancellation and, given a guid, streams progress events.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutKontrollblatt;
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

public class KontrollblattPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public KontrollblattPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        User user = (User)jobParameters.getParameter("user").getValue();

        // "abigang" comes from the JSON "parameter" string. A missing key yields a null id, which
        // is passed unchanged to getInventurGangById; a non-numeric value throws
        // NumberFormatException.
        Map<String, Object> parameters = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String _t = (String) parameters.get("abigang");
        Long abigangId = _t == null ? null : Long.valueOf((String) parameters.get("abigang"));

        String guid = jobParameters.getString("guid");
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        // Taken from the job-level context, so it must be put there before this step. The
        // resulttype entry below is also stored at job level, before rendering begins.
        String tmpFileName = (String) stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");

        new Pdf().execute(tmpFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutKontrollblatt(
                serviceProvider,
                user,
                serviceProvider.getInventurService().getInventurGangById(user, abigangId),
                new ProgressListener() {
                    @Override
                    public void onProgress(String task, int step, int steps) {
                        // Checked on each progress callback, so a cancel request throws
                        // JobCancelledException at the layout's next callback. A missing guid
                        // skips only the event, not this check.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // For step 3 of 10 the payload is {jeid, 3, 0, 10, task}.
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, step, 0, steps, task });
                    }
                })
        );

        // A null result counts as FINISHED, so the tasklet body runs once.
        return null;
    }
}
