/*
 * Final step of the mirror-database import job. It reports success when no step execution of the
 * job has ended FAILED. In every case it then deletes the temporary directory recorded as "tmpDir"
 * in the job execution context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.FileSystemUtils;

public class SpiegelDBImportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;

    public SpiegelDBImportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
        ExecutionContext executionContext = contribution.getStepExecution().getJobExecution().getExecutionContext();
        String tmpDir = executionContext.getString("tmpDir", null);
        try {
            // The exit statuses are compared by severity; any FAILED step leaves this step's exit
            // status untouched.
            if (jobExecution.getStepExecutions().stream().allMatch(e -> e.getExitStatus().compareTo(ExitStatus.FAILED) != 0)) {
                contribution.getStepExecution().setExitStatus(new ExitStatus(ExitStatus.COMPLETED.getExitCode(), "Spiegeldatenbank erstellt."));
            }
        } catch (Throwable t) {
            // An error here is turned into a FAILED exit status carrying the logged message
            // instead of being rethrown, so the directory removal below still runs.
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), B2Protocol.getInstance().error(t).getMessage()));
        } finally {
            // temporäres Verzeichnis in jedem Fall entfernen
            if (tmpDir != null) {
                try {
                    // A failed deletion is only logged, so leftover files never change the job
                    // outcome.
                    FileSystemUtils.deleteRecursively(Paths.get(tmpDir).toFile());
                } catch (Throwable t) {
                    B2Protocol.getInstance().printError(t);
                }
            }
        }
        // The cleanup is done in a single pass.
        return RepeatStatus.FINISHED;
    }
}
