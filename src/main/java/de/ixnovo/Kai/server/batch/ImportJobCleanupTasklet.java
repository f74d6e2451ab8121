/*
 * Runs at the end of an import job and saves the job record through the batch service. The error
 * temp file goes along only when it has content and the job skipped at least one item. A failed
 * save becomes a FAILED exit status. Afterwards the step deletes the error temp file named in the
 * job context and the import file named in the job parameters, then clears a server cache if the
 * prepare step recorded one.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Speichert am Ende des Import-Jobs das Ergebnis und löscht die temporären Dateien.
 */
public class ImportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;

    public ImportJobCleanupTasklet(ServiceProvider serviceProvider) {
        super();
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = stepContribution.getStepExecution().getJobExecution();
        ExecutionContext executionContext = jobExecution.getExecutionContext();
        BatchJob batchJob = new BatchJob(jobExecution);
        // Unlike the error file, the name of the import file comes from the job parameters. It is
        // still deleted at the end.
        String tempFileName = jobParameters.getString("importTempFileName", null);

        Path errorTempPath = null;
        String errorTempFileName = executionContext.getString("errorTempFileName", null);
        @SuppressWarnings({ "unchecked", "rawtypes" })
		List protocol = stepContribution.getStepExecution().getJobExecution().getExecutionContext().get("protocol", ArrayList.class);

		try {
            if (errorTempFileName != null && (errorTempPath = Paths.get(errorTempFileName)) != null
                    && Files.size(errorTempPath) > 0) {
                // Fehlerdatei nur übernehmen, wenn Sätze übersprungen wurden
                long skipCount = 0;
                // Skips are summed over every step execution of the job. For example, two steps
                // with 3 and 0 skips give 3, so the error file is kept. With 0 skips everywhere,
                // the file is dropped even if it holds rows.
                for (StepExecution se : jobExecution.getStepExecutions()) {
                    skipCount += se.getSkipCount();
                }
                // As in the export cleanup, the job context's resulttype takes precedence over the job parameter.
                if (skipCount > 0) {
                    batchJob.setResulttype(
                            executionContext.getString("resulttype", jobParameters.getString("resulttype", null)));
                } else {
                    errorTempPath = null;
                }
            } else {
                // With no name or an empty file, no error file goes to the save.
                errorTempPath = null;
            }
            batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, errorTempPath, protocol, null);
            // Only a saved exit code of FAILED changes the step's exit status.
            if (ExitStatus.FAILED.getExitCode().equals(batchJob.getExitcode())) {
                stepContribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
            }
        } catch (Throwable t) {
            Throwable e = B2Protocol.getInstance().error(t);
            stepContribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), e.getMessage()));
        } finally {
            // temp-Dateien löschen
            try {
                if (errorTempFileName != null) {
                    Files.deleteIfExists(Path.of(errorTempFileName));
                }
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(t);
            }
            // Each deletion has its own try, so a failure removing the error file still lets the
            // import file be deleted.
            try {
                if (tempFileName != null) {
                    Files.deleteIfExists(Path.of(tempFileName));
                }
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(t);
            }
        }

		// Runs after the finally block whether or not the save worked. batchJob then holds either
		// the saved record or the one built from the execution.
		String cacheName = executionContext.getString("cacheName", null);
		if (cacheName != null) {
			serviceProvider.getServerInfoService().clearCache(batchJob.getMandant(), cacheName);
		}

        return RepeatStatus.FINISHED;
    }

}
