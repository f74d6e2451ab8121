/*
 * Renders the user list into a PDF at the path stored as exportTempFileName in the job execution
 * context, using LayoutBenutzerListe. The mandant and the optional single user are chosen from the
 * svid parameter. The layout's progress listener aborts on cancellation and publishes progress
 * events when a guid is set. Unlike the import tasklet, it does not touch the step's write count.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutBenutzerListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class UserPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public UserPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        // svid is required here. A missing parameter fails at getValue, while an empty array means
        // no filter.
        Long[] svid = (Long[]) jobParameters.getParameter("svid").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();
        String fileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        Mandant mandant;
        // Only a positive svid[0] selects a mandant. Const.MAX_SAFE_INTEGER yields a placeholder
        // named "Globale Benutzer" with an empty mandant value; any other positive id is looked
        // up. For example, {0} or {} prints without a mandant.
        if(svid.length > 0 && svid[0] > 0) {
            if (Const.MAX_SAFE_INTEGER.equals(svid[0])) {
                mandant = new Mandant();
                mandant.setMandant("");
                mandant.setBezeichnung("Globale Benutzer");
            } else
                mandant = serviceProvider.getMandantenService().getMandantById(user, svid[0]);
        }
        else
            mandant = null;
        // A positive svid[1] limits the list to one user. For example, {7, 0} prints all users of
        // mandant 7.
        User searchUser = svid.length > 1 && svid[1] > 0 ? serviceProvider.getUserService().getUserById(user, svid[1]) : null;

        // drucken
        new Pdf().execute(fileName,
                null,
                1,
                1,
                Integer.MAX_VALUE,
                new LayoutBenutzerListe(serviceProvider, user, mandant, searchUser, new ProgressListener() {
                    @Override
                    public void onProgress(String status, int progress, int count) {
                        // Job abgebrochen?
                        if(serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // Fortschritt senden
                        if(guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, progress, 0, count, status});
                    }
                }));
        // A null status ends the tasklet after this one call, the same as FINISHED.
        return null;
    }
}
