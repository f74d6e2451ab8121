/*
 * Renders an overview PDF for the Buchungskreis and User passed as job parameters into a file
 * whose name comes from the job execution context. Rendering runs through LayoutZuordnungsListe,
 * whose progress callbacks check for job cancellation and, when a guid is set, push SSE progress
 * events tagged with the job execution id.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutZuordnungsListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

public class UeberblickPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public UeberblickPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters params = contribution.getStepExecution().getJobParameters();
        // Both casts assume the job parameters buckr and user were launched with these object
        // types; a missing parameter fails here before anything is rendered.
        Buchungskreis buchungskreis = (Buchungskreis) params.getParameter("buckr").getValue();
        User user = (User) params.getParameter("user").getValue();
        String guid = params.getString("guid");
        Long jobId = contribution.getStepExecution().getJobExecutionId();
        ExecutionContext executionContext = contribution.getStepExecution().getJobExecution().getExecutionContext();
        // The key exportTempFileName must already be set in the job execution context, so the PDF
        // goes to a file chosen before this step.
        String tempFileName = executionContext.getString("exportTempFileName");

        Pdf pdf = new Pdf();
        pdf.execute(tempFileName, null, 1, 1, Integer.MAX_VALUE,
            new LayoutZuordnungsListe(
                    serviceProvider,
                    user,
                    buchungskreis,
                    new ProgressListener() {
                        @Override
                        public void onProgress(String message, int current, int total) {
                            // Cancellation is polled on every progress callback; throwing here
                            // aborts rendering from inside the layout, and the job's on("*")
                            // transition still leads to clean-up.
                            if (serviceProvider.getBatchService().isBatchJobCancelled(jobId))
                                throw new JobCancelledException("Vorgang abgebrochen.");
                            // Without a guid there is no client to notify, so progress is only
                            // used for the cancellation check.
                            if (guid != null) {
                                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                                        new Object[] {jobId, current, 0, total, message});
                            }
                        }
                    }
            ));
        // Spring Batch treats a null return as FINISHED, so the tasklet runs exactly once.
        return null;
    }
}
