/*
 * Produces a PDF of org unit master data as a single tasklet run, inside the print job. All inputs
 * are read from the job parameters. The output file name is taken from the exportTempFileName key
 * in the job execution context. The layout object renders the document and reports progress
 * through a callback. That callback checks whether the job was cancelled and sends progress events
 * to the client identified by guid.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammOrga;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class OrgeinheitPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public OrgeinheitPrintJobProcessTasklet(ServiceProvider serviceProvider,
                                            KaiSSEPublisher kaiSSEPublisher) {
        super();
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution,
                                ChunkContext chunkContext) {
        // Reading the parameters from the step execution ties every value to the current job run.
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buchungskreis = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // Both flags are stored as longs. Any non-zero value means true, and a missing parameter
        // defaults to 0, which means false.
        boolean extended = jobParameters.getLong("extended",0L) != 0;
        boolean mitInfo = jobParameters.getLong("mitInfo",0L) != 0;
        Long[] svids = (Long[]) jobParameters.getParameter("svid").getValue();
        final String guid = jobParameters.getString("guid");
        final Long jeid = contribution.getStepExecution().getJobExecutionId();

        // Another step must have put this key into the job execution context before this tasklet
        // runs.
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // Only the first svid is used. An empty array or a first value of 0 or less gives null, so
        // the layout is built without a single org unit.
        OrgEinheit orgEinheit = (svids.length>0 && svids[0]>0) ?
                serviceProvider.getOrgEinheitService().getOrgeinheitById(user,svids[0]) : null;
        new Pdf().execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE,
                new LayoutStammOrga(
                        serviceProvider,
                        user,
                        buchungskreis,
                        orgEinheit,
                        extended,
                        mitInfo,
                        new ProgressListener() {
                            @Override
                            public void onProgress(String message, int acc, int max) {
                                // Cancellation is checked on every progress callback. Throwing
                                // here aborts rendering from inside the layout, which stops the
                                // step with an exception.
                                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                                    throw new JobCancelledException("Vorgang abgebrochen.");
                                // Without a guid there is no client to notify, but the cancel
                                // check above still runs. The event payload holds the job
                                // execution id, the current count, a 0, the maximum and the
                                // message.
                                if (guid != null)
                                    kaiSSEPublisher.publishEvent(guid,null,null,"PROGRESS","COUNT",new Object[]{jeid,acc,0,max,message});
                            }
                        }
                ));

        // Spring Batch treats a null return like RepeatStatus.FINISHED, so execute runs only once.
        return null;
    }
}
