/*
 * Runs the whole user import in one tasklet call. It reads user, mode, svid and guid from the job
 * parameters, resolves the mandant, loads the entire temp file into memory and hands the bytes to
 * the user service's excelImport. The progress listener keeps the step's write count in line with
 * the reported progress, aborts the import when the batch service reports the execution as
 * cancelled, and publishes progress events when a guid is present.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.io.File;
import java.nio.file.Files;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class UserImportJobProcessTasklet implements Tasklet  {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public UserImportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    @SneakyThrows
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // user, importTempFileName and mode are required parameters; only svid is checked for
        // absence.
        User user = (User) jobParameters.getParameter("user").getValue();
        String fileName = jobParameters.getString("importTempFileName");
        ImportMode mode = (ImportMode) jobParameters.getParameter("mode").getValue();
        JobParameter<?> svidParam = jobParameters.getParameter("svid");
        // A missing svid leads to a null mandant, so the import runs without a mandant filter.
        Long[] svid = svidParam != null ? (Long[]) svidParam.getValue() : null;
        String guid = jobParameters.getString("guid");
        Long jeid = contribution.getStepExecution().getJobExecutionId();

        Mandant mandant = getSelectedMandant(user, svid);

        // Datenbank
        serviceProvider.getUserService().excelImport(user, mandant, Files.readAllBytes(new File(fileName).toPath()), mode, new ProgressListener() {
            @Override
            public void onProgress(String status, int progress, int count) {
                // progress is treated as a running total. If the write count is 10 and progress
                // reports 25, the count is raised by 15, so afterwards it equals progress.
                long delta = progress - contribution.getWriteCount();
                contribution.incrementWriteCount(delta);
                // Job abgebrochen?
                if(serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                // Fortschritt senden
                if (guid != null)
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, progress, 0, count, status});
            }
        });
        return RepeatStatus.FINISHED;
    }

    /**
     * null or empty svid gives null. An id below BASE_TEMPID is loaded from the service; any other
     * id gets a placeholder with that id and an empty name.
     */
    private Mandant getSelectedMandant(User user, Long[] svid) {
        Mandant mandant = null;
        if (svid != null && svid.length > 0) {
            if (svid[0] < Const.BASE_TEMPID) {
                mandant = serviceProvider.getMandantenService().getMandantById(user, svid[0]);
            } else {
                mandant = new Mandant();
                mandant.setId(svid[0]);
                mandant.setMandant("");
            }
        }
        return mandant;
    }
}
