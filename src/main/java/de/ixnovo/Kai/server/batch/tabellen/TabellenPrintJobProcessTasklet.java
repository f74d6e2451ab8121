/*
 * Renders tables into a PDF in a single tasklet call. It reads user, buckr, extended, svid and
 * guid from the job parameters and the target file from the execution context entry
 * exportTempFileName. It optionally loads the table named by the first svid, then hands everything
 * to LayoutStammTabellen through Pdf.execute. The progress callback checks for cancellation and
 * publishes progress events when a guid is given.
 */
package de.ixnovo.Kai.server.batch.tabellen;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammTabellen;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class TabellenPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public TabellenPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }


    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {

        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

        Buchungskreis buchungskreis = (Buchungskreis)jobParameters.getParameter("buckr").getValue();
        User user = (User)jobParameters.getParameter("user").getValue();
        // Any nonzero value enables extended output, and a missing parameter defaults to 0, which
        // means false.
        boolean extended = (jobParameters.getLong("extended", 0L) != 0);
        // The buckr, user and svid parameters must be present, because their getParameter results
        // are dereferenced without a check.
        Long[] svid = (Long[])jobParameters.getParameter("svid").getValue();
        // guid may be null, in which case no progress events are published.
        String guid = (String) jobParameters.getString("guid");
        Long jobExecutionId = contribution.getStepExecution().getJobExecutionId();

        // temporary file name from the job execution context
        String exportTempFile = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        Tabelle tabelle = null;
        // Only the first id is used, unlike the export reader, which uses the last: {5, 9} loads
        // table 5, while {0} leaves tabelle null.
        if(svid.length>0 && svid[0]>0) {
            tabelle = serviceProvider.getTabellenService().getTabelleById(user, svid[0]);
        }

        Pdf pdf = new Pdf();

        pdf.execute(
                exportTempFile,
                null,
                1,
                1,
                Integer.MAX_VALUE,
                new LayoutStammTabellen(serviceProvider, user, buchungskreis, tabelle, extended, new ProgressListener() {
                    @Override
                    public void onProgress(String string, int i, int i1) {
                        // This check runs on every progress call. Throwing JobCancelledException
                        // aborts pdf.execute and fails the step.
                        if(serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        }

                        if(guid!=null) {
                            // The payload array carries jobExecutionId, i, a fixed 0, i1 and the
                            // progress text, in that order.
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                                    new Object[]{jobExecutionId, i, 0, i1, string});
                        }
                    }
                })
        );

        // Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet runs exactly once.
        return null;
    }

}
