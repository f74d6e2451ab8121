/*
 * Final step of an export job: it zips the DB folder under the export temp directory and saves the
 * zip, protocol and result type as the batch job. A FAILED exit code of the saved job is copied
 * onto this step's exit status. Errors are logged and turned into a FAILED exit status instead of
 * being thrown, and the temp directory is deleted in every case.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileZipper;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

public class InventurExportJobCleanupTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;

    public InventurExportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
        BatchJob batchJob = new BatchJob(jobExecution);
        ExecutionContext executionContext = contribution.getStepExecution().getJobExecution().getExecutionContext();

        Path tempDBZipFileName = null;
        String exportTempDir = executionContext.getString("exportTempDir", null);

        // The protocol list and the temp directory are read from the job execution context and may
        // each be null when absent.
        List protocol = (List) contribution.getStepExecution().getJobExecution().getExecutionContext().get("protocol", ArrayList.class);

        // A result type in the job execution context wins over the resulttype job parameter; with
        // neither set it stays null.
        String resultType = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("resulttype", jobParameters.getString("resulttype", null));

        try {
            // Ergebnis?
            if (exportTempDir != null) {
                // in einen ZIP puffern
                tempDBZipFileName = Files.createTempFile("KAI", ".zip");
                try {
                    Files.deleteIfExists(tempDBZipFileName);
                    FileZipper zipper = new FileZipper(exportTempDir + "/DB", tempDBZipFileName.toString());
                    zipper.run();
                } catch (Exception e) {
                    // A partial zip is removed before the error is rethrown to the outer catch.
                    Files.deleteIfExists(tempDBZipFileName);
                    throw e;
                }
                // Only a non-empty zip counts as a result; an empty one is deleted and null is
                // saved in place of a file.
                if (Files.size(tempDBZipFileName) > 0L) {
                    batchJob.setResulttype(resultType);
                } else {
                    // leere ZIP-Datei: kein Ergebnis
                    tempDBZipFileName.toFile().delete();
                    tempDBZipFileName = null;
                }
            }
            // und speichern
            batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, tempDBZipFileName, protocol, null);

            // saveBatchJob returns the stored job; when its exit code is FAILED, that code and its
            // message become this step's exit status.
            if ("FAILED".equals(batchJob.getExitcode())) {
                // ups! Fehler!
                contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
            }
        } catch (Throwable t) {
            // B2Protocol.error returns the throwable whose message goes into the FAILED exit
            // status, while the step itself still ends normally.
            Throwable e = B2Protocol.getInstance().error(t);
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), e.getMessage()));
        } finally {
            // Temp-Dateien löschen
            try {
                // Runs after success and failure alike; an error while deleting is only logged.
                B2Utils.deleteDir(exportTempDir);
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(t);
            }
        }

        return RepeatStatus.FINISHED;
    }
}
