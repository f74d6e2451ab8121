/*
 * Renders the FreifeldDef master-data layout into a PDF at the temp file path from the job
 * execution context. While the layout reports progress, the tasklet checks whether the batch job
 * has been cancelled and, if the job has a guid, publishes progress events to the client through
 * KaiSSEPublisher.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammFreifelder;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class FreifelddefPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public FreifelddefPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // Any nonzero "extended" value turns on the extended layout. For example, 1 gives true,
        // while 0 or an absent parameter gives false.
        boolean extended = jobParameters.getLong("extended", 0L) != 0L;
        String guid = jobParameters.getString("guid");
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();

        // The output path must already be in the job execution context, which is where the
        // preceding prepare step is expected to put it.
        String fileName = stepContribution.getStepExecution().getJobExecution().getExecutionContext()
                .getString("exportTempFileName");
        Pdf printer = new Pdf();
        printer.execute(fileName, null, 1, 1, Integer.MAX_VALUE,
                new LayoutStammFreifelder(serviceProvider, user, buckr, extended, new ProgressListener() {
                    @Override
                    public void onProgress(String text, int failed, int counter) {
                        // Throwing JobCancelledException from the progress callback breaks out of
                        // PDF rendering, so a cancellation takes effect at the next progress
                        // report.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // Without a guid there is no client to notify, but the cancellation check
                        // above still runs.
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, failed, 0, counter, text});
                    }
                }));

        // Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet runs only once per
        // step execution.
        return null;
    }
}
