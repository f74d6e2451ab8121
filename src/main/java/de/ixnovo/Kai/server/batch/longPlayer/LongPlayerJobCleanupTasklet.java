/*
 * Runs as the last LongPlayer step. It stores the job's outcome through the batch service,
 * attaching the temp file written by earlier steps when that file has content, and then deletes
 * the file. A failure while saving is logged and turned into a FAILED exit status rather than
 * thrown.
 */
package de.ixnovo.Kai.server.batch.longPlayer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class LongPlayerJobCleanupTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;

    public LongPlayerJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        final var jobParameters = contribution.getStepExecution().getJobParameters();
        final var user = (User) jobParameters.getParameter("user").getValue();

        final var jobExecution = contribution.getStepExecution().getJobExecution();
        var job = new BatchJob(jobExecution);
        final var executionContext = contribution.getStepExecution().getJobExecution().getExecutionContext();
        final var tempFileName = executionContext.getString("tempFileName", null);
        // The result type set in the execution context wins over the job parameter of the same
        // name, which only serves as fallback.
        final var resultType = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("resulttype", jobParameters.getString("resulttype", null));

        Path path = null;

        try {
            if (tempFileName != null) {
                // An empty file counts as no result, so path stays null and no result type is set.
                // If the file is gone, Files.size throws and the catch below marks the step
                // FAILED.
                var size = Files.size(Paths.get(tempFileName));
                if (size > 0) {
                    job.setResulttype(resultType);
                    path = Paths.get(tempFileName);
                }
            }

            // Resultat speichern
            var saved = serviceProvider.getBatchService().saveBatchJob(user, job, path, null, null);
            // Only a FAILED exit code from the saved job is copied onto this step's exit status,
            // together with its message.
            if ("FAILED".equals(saved.getExitcode()))
                contribution.setExitStatus(new ExitStatus(saved.getExitcode(), saved.getExitmessage()));

        } catch (Throwable e) {
            Throwable t = B2Protocol.getInstance().error(e);
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t.getMessage()));

        } finally {
            // Deletion runs whether saving succeeded or not. An error here is only logged, so it
            // cannot replace the exit status set above.
            if (tempFileName != null) {
                try {
                    Files.deleteIfExists(Path.of(tempFileName));
                } catch (Throwable e) {
                    B2Protocol.getInstance().printError(e);
                }
            }
        }

        return RepeatStatus.FINISHED;
    }
}
