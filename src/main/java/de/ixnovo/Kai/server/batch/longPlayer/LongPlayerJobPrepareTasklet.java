/*
 * Runs as the first LongPlayer step. It creates an empty temp file and records its path under
 * "tempFileName" for the process and cleanup steps. It also stores a fixed record count and, when
 * a guid is given, tells the listening client about the job through a CHANGE event.
 */
package de.ixnovo.Kai.server.batch.longPlayer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;

import lombok.SneakyThrows;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * setzt den Filenamen in die Results
 */
public class LongPlayerJobPrepareTasklet implements StoppableTasklet {
    private final KaiSSEPublisher kaiSSEPublisher;

    public LongPlayerJobPrepareTasklet(KaiSSEPublisher kaiSSEPublisher) {
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    @SneakyThrows
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        final var guid = contribution.getStepExecution().getJobParameters().getString("guid");
        // wir merken uns die Anzahl Quellsätze
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("totalrecordcount", 10000);
        // wir merken uns den Namen des Results temporary (auch wenn maximal nur einer pro Job vorkommt)
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("tempFileName", Files.createTempFile("KAI",null).toString());
        if (guid != null)
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE", new BatchJob(contribution.getStepExecution().getJobExecution()));
        return RepeatStatus.FINISHED;
    }

    @Override
    public void stop() {
        // Only logs; it does not interrupt a running execute.
        B2Protocol.getInstance().severe("STOP THE STOPPABLE TASKLET");
    }
}
