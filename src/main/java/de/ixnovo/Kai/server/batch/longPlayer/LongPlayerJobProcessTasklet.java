/*
 * Runs as the second LongPlayer step. It writes one timestamped line per second into the temp file
 * created by the prepare step and reports each line as progress out of 10000. It throws a
 * ServiceException once the tenth line is written. A cancelled job stops it earlier with
 * JobCancelledException.
 */
package de.ixnovo.Kai.server.batch.longPlayer;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import lombok.SneakyThrows;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * schreibt langsam Zeilen in die temporäre Datei und bricht beim zehnten Schritt mit einem Fehler ab
 */
public class LongPlayerJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public LongPlayerJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    @SneakyThrows
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        final var guid = contribution.getStepExecution().getJobParameters().getString("guid");
        final var jobExecutionId = contribution.getStepExecution().getJobExecutionId();
        final var tempFileName = (String)contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tempFileName", null);
        if (guid != null)
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, 0, 0, 0, "");

        // One exception collects a message per iteration, so when it is thrown at i == 10 it
        // carries ten messages, "Error Nr 1" to "Error Nr 10".
        final var severe = new ServiceException("It's enough!");
        // FileOutputStream truncates the file. Try-with-resources closes the writer before any
        // exception leaves, flushing the written lines so that cleanup sees a non-empty file.
        try (final var target = new PrintWriter(new FileOutputStream(tempFileName))) {
            int i = 0;
            // The post-increment compares the old value and then raises i, so the first line
            // written is numbered 1.
            while (i++ < 10000) {
                target.println("["+System.currentTimeMillis()+"]: " + i);
                severe.addMessage("Error Nr "+ i, null);
                if (i == 10) throw severe;
                // Cancellation is checked only after the failure test, so it can end the loop
                // during iterations 1 to 9, which run about one second apart.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                if (guid != null)
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, i, 0, 10000, "LongPlayer plays long!");
                Thread.sleep(1000);
            }
        }

        return null;
    }
}
