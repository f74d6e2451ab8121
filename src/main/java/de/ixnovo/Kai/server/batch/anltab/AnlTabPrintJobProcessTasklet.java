/*
 * Renders an AnlTab field layout into a PDF file as a single Spring Batch tasklet step. It reads
 * the Buchungskreis, user, AnlTab id array and an optional guid from the job parameters, and the
 * output file name from the job execution context, where an earlier step must have stored it. The
 * Pdf writer drives LayoutAnlTabFields. The layout's progress callback either stops a cancelled
 * job or forwards the progress counts as server-sent events keyed by the guid.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutAnlTabFields;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class AnlTabPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public AnlTabPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

        // These parameters hold objects rather than plain strings, so getValue() is cast to the
        // expected type. A missing parameter makes getParameter return null, and the chained call
        // then throws.
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        Long[] svIds = (Long[]) jobParameters.getParameter("svid").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        // The file name comes from the job execution context rather than the job parameters, so a
        // step that runs earlier in the same job must have put it there.
        String exportFileName = (String) contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        AnlTab tab = null;
        // Only the first id is used. For svid {7, 9} only table 7 is loaded. An empty array, or a
        // first id of zero or less, leaves tab null, and that null is handed to the layout.
        if(svIds.length > 0 && svIds[0] > 0) {
            tab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svIds[0]);
        }

        Pdf pdf = new Pdf();
        pdf.execute(exportFileName, null, 1, 1, Integer.MAX_VALUE,
                new LayoutAnlTabFields(serviceProvider, user, buckr, tab, new ProgressListener() {
                    @Override
                    public void onProgress(String text, int overall, int item) {
                        // Cancellation is polled on every progress callback. A cancelled job is
                        // signalled by throwing JobCancelledException out of the callback.
                        if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                            throw new JobCancelledException ("Vorgang abgebrochen.");
                        }
                        else if(guid!=null) {
                            // Progress is published only when a guid was supplied. The payload is,
                            // in order, the job execution id, the overall count, a fixed 0, the
                            // current item and the text.
                            kaiSSEPublisher.publishEvent(guid,
                                    null, null, "PROGRESS", "COUNT", new Object[] {
                                            jeid,
                                            overall, 0, item,
                                            text
                                    });
                        }
                    }
                }));

        // Spring Batch treats a null result like RepeatStatus.FINISHED, so execute runs once for
        // this step.
        return null;
    }
}
