/*
 * Final step of the import job: it deletes the working directory stored as "databaseTempDir" and
 * saves the job, with its sync protocol, through the batch service. A FAILED exit code returned by
 * that save is copied to the step. Any error thrown while cleaning up or saving turns the step
 * into FAILED instead of propagating, so execute itself always returns FINISHED.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class InventurImportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;

    public InventurImportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        final User user = (User) stepContribution.getStepExecution().getJobParameters().getParameter("user").getValue();
        JobExecution jobExecution = stepContribution.getStepExecution().getJobExecution();
        // Built from the job execution before the directory is removed and the job is saved.
        final BatchJob batchJob = new BatchJob(jobExecution);
        // This log is stored by the process tasklet; it is absent if that step failed before
        // creating its sync, for example when the uploaded file is missing.
        List<String> protocol = stepContribution.getStepExecution().getJobExecution().getExecutionContext().get("protocol", ArrayList.class);
        String tempDirectory = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("databaseTempDir", null);

        try {
            // The delete runs before the save, so a failing delete skips saving the job and goes
            // straight to the catch block.
            B2Utils.deleteDir(tempDirectory);
            BatchJob result = serviceProvider.getBatchService().saveBatchJob(user, batchJob, null, protocol, null);
            // Only a FAILED result changes the step's exit status; any other code leaves it
            // unchanged.
            if ("FAILED".equals(result.getExitcode())) {
                stepContribution.setExitStatus(new ExitStatus(result.getExitcode(), result.getExitmessage()));
            }
        }
        catch (Throwable t) {
            t = B2Protocol.getInstance().error(t);
            stepContribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t.getMessage()));
        }

        return RepeatStatus.FINISHED;
    }
}
