/*
 * Renders the units of measure of one user and Buchungskreis into a PDF at the job's
 * exportTempFileName, using the LayoutStammMengen layout in a single tasklet call. Each progress
 * report from the layout is first checked against the batch service for cancellation. When a guid
 * parameter is given, the report is then forwarded as a PROGRESS event through KaiSSEPublisher.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammMengen;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class MengeneinheitPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public MengeneinheitPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext context) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        final Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        final User user = (User) jobParameters.getParameter("user").getValue();
        // extended is stored as a long. A missing parameter defaults to 0 and so to false, while
        // any nonzero value, such as 1 or -1, turns it on.
        final boolean extended = jobParameters.getLong("extended", 0L) != 0;
        final String guid = jobParameters.getString("guid");
        final Long jobExecutionId = contribution.getStepExecution().getJobExecutionId();
        // The output file name is read from the job execution context, so an earlier step of this
        // execution must have stored it.
        final String tempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        Pdf pdf = new Pdf();
        pdf.execute(
                tempFileName,
                null,
                1,
                1,
                Integer.MAX_VALUE,
                new LayoutStammMengen(serviceProvider, user, buckr, extended, new ProgressListener() {
                    // Each progress callback first asks the batch service whether this execution
                    // was cancelled. If it was, JobCancelledException propagates out of
                    // pdf.execute and out of this tasklet, so the step ends with that exception
                    // instead of finishing the PDF.
                    @Override
                    public void onProgress(String message, int progress, int total) {
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // Without a guid no event is sent. The payload holds the execution id,
                        // progress, a fixed 0, total and message; for example, progress 40 of
                        // total 200 gives {id, 40, 0, 200, message}.
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid,
                                    null,
                                    null,
                                    "PROGRESS",
                                    "COUNT", new Object[]{
                                            jobExecutionId,
                                            progress,
                                            0,
                                            total,
                                            message
                                    });
                    }
                }));
        // Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet runs exactly once.
        return null;
    }
}
