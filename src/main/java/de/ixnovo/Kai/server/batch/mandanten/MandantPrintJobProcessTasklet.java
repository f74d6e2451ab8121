/*
 * Prints Mandant master data in one tasklet run. It reads user, svid and an optional guid from the
 * job parameters and the file name from the job execution context, then hands a
 * LayoutStammMandanten to Pdf.execute. The layout's progress listener checks for cancellation and
 * publishes progress when a guid is given.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammMandanten;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class MandantPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public MandantPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        // svid is a required typed Long[] parameter, not part of a JSON map; when it is absent,
        // getParameter returns null and this line throws.
        Long[] svid = (Long[]) jobParameters.getParameter("svid").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();
        // It comes from the job execution context, so an earlier step must have stored it; it is
        // passed to Pdf.execute as the first argument.
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // A Mandant is loaded only when the first svid element is positive: {7} selects Mandant 7,
        // while {} or {0} passes null to the layout.
        Mandant mandant = svid.length>0&&svid[0]>0 ? serviceProvider.getMandantenService().getMandantById(user, svid[0]) : null;
        Pdf pdf = new Pdf();
        pdf.execute(
                exportTempFileName,
                null,
                1,
                1,
                Integer.MAX_VALUE,
                new LayoutStammMandanten(serviceProvider, user, mandant, new ProgressListener() {
                    @Override
                    public void onProgress(String s, int i, int i1) {
                        // The same cancellation check as in the copy and delete tasklets, thrown
                        // from the layout's callback.
                        if(serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");

                        if(guid!=null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, i, 0, i1, s});
                    }
                }));
        // Null is treated as FINISHED, so the tasklet runs once.
        return null;
    }
}
