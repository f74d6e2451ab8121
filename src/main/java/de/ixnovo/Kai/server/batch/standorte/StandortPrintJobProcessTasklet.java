/*
 * Generates the Standort PDF in a single tasklet run. It reads user, Buchungskreis, two flags and
 * an optional Standort1 id from the job parameters, and takes the target file name from the job
 * execution context. These values go to LayoutStammStandort, which Pdf renders into that file. The
 * layout's progress callback checks for cancellation and forwards progress to the client as
 * events.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammStandort;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class StandortPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public StandortPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        final JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        final Buchungskreis buchungskreis = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        final User user = (User) jobParameters.getParameter("user").getValue();
        // Flags arrive as Long parameters. A missing value defaults to 0, and any non-zero value
        // means true; for example, extended=1 gives true.
        final boolean extended = jobParameters.getLong("extended", 0L) != 0L;
        final boolean withInfo = jobParameters.getLong("mitInfo", 0L) != 0L;
        final Long[] svids = (Long[]) jobParameters.getParameter("svid").getValue();
        final String guid = jobParameters.getString("guid");
        final Long jeid = contribution.getStepExecution().getJobExecutionId();
        final String exportFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // Only the first svid is used. If it is positive, that Standort1 is loaded and passed to
        // the layout; otherwise the layout receives null.
        Standort1 standort1 = (svids.length > 0 && svids[0] > 0) ? serviceProvider.getStandortService().getStandort1ById(user, svids[0]) : null;

        new Pdf().execute(
                // Zieldatei
                exportFileName,
                null,
                1,
                1,
                Integer.MAX_VALUE,
                // Layout
                new LayoutStammStandort(serviceProvider, user, buchungskreis, standort1, extended, withInfo, new ProgressListener() {
                    @Override
                    public void onProgress(String text, int i, int max) {
                        // Cancellation is checked on every progress callback; the exception aborts
                        // the PDF run and fails the step.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        }
                        // Events need a guid to reach the client, so without one progress is only
                        // checked for cancellation. The payload is job execution id, current
                        // count, 0, max and text.
                        if (guid != null) {
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, i, 0, max, text});
                        }
                    }
                })
        );
        // Spring Batch treats a null status as FINISHED, so the tasklet runs only once.
        return null;
    }
}
