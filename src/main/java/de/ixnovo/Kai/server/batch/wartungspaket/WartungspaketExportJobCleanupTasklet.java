/*
 * Finishes a Wartungspaket export job. It reads the user and wartungspaket job parameters and the
 * tmpDir entry that the prepare tasklet stored in the job execution context. When no step of the
 * job ended FAILED, it clears the WARTUNGSPAKETE cache for the job's mandant and journals that the
 * package was created. An error in that work marks this step FAILED with the error message, and
 * the temp directory is deleted in every case.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.FileSystemUtils;

public class WartungspaketExportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;

    public WartungspaketExportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters parameters = contribution.getStepExecution().getJobParameters();
        User user = (User) parameters.getParameter("user").getValue();
        Wartungspaket wp = (Wartungspaket) parameters.getParameter("wartungspaket").getValue();

        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
        BatchJob job = new BatchJob(jobExecution);

        String tmpDul = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir", null);
        // ExitStatus.compareTo compares severity and then exit code, ignoring the description. A
        // FAILED status with any message therefore counts as a failure, and one such step
        // execution is enough to skip the cache clearing and the journal entry.
        try {
            // nur wenn kein Schritt gescheitert ist...
            boolean noFailure = jobExecution.getStepExecutions().stream()
                    .allMatch(s -> s.getExitStatus().compareTo(ExitStatus.FAILED) != 0);
            if (noFailure) {
                serviceProvider.getServerInfoService().clearCache(job.getMandant(), "WARTUNGSPAKETE");
                serviceProvider.getJournalService().log(
                        "SUPPGET",
                        "EXPO",
                        wp.getTargetMandant(),
                        null,
                        user,
                        null,
                        null,
                        0,
                        "Wartungspaket \"" + wp.getFilename() + "\" erstellt.");
            }
        } catch (Throwable error) {
            // The error is recorded in the step's exit status instead of being rethrown, so the
            // tasklet still returns normally after the finally block has removed the temp
            // directory.
            error = B2Protocol.getInstance().error(error);
            contribution.setExitStatus(new ExitStatus(
                    ExitStatus.FAILED.getExitCode(),
                    error.getMessage()));
        } finally {
            // tmpDir is absent when the prepare tasklet never got as far as storing it. Errors
            // while deleting are only printed, so they never change the exit status set above.
            if (tmpDul != null) {
                try {
                    FileSystemUtils.deleteRecursively(Paths.get(tmpDul).toFile());
                } catch (Throwable e) {
                    B2Protocol.getInstance().printError(e);
                }
            }
        }

        // FINISHED makes the tasklet run exactly once.
        return RepeatStatus.FINISHED;
    }
}
