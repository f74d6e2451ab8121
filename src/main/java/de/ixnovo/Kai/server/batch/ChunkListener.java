/*
 * After every chunk of a step, stops the job if it has been marked cancelled, and otherwise
 * publishes a PROGRESS event with the job id, write count and skip count for the guid and uid job
 * parameters.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import org.springframework.batch.core.annotation.AfterChunk;
import org.springframework.batch.core.scope.context.ChunkContext;

public class ChunkListener {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public ChunkListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @AfterChunk
    public void afterChunk(ChunkContext chunkContext) {
        String guid = chunkContext.getStepContext().getStepExecution().getJobParameters().getString("guid");
        Long uid = chunkContext.getStepContext().getStepExecution().getJobParameters().getLong("uid");
        Long jobId = chunkContext.getStepContext().getStepExecution().getJobExecutionId();

        // Checked before progress is published, so a cancelled job sends no further events, and
        // the JobCancelledException propagates out of the chunk callback.
        if (serviceProvider.getBatchService().isBatchJobCancelled(jobId)) {
            throw new JobCancelledException("Vorgang abgebrochen.");
        }

        // Progress goes out only when written plus skipped items is a multiple of 10: 18 written
        // and 2 skipped gives 20 and publishes, while 21 does not. Jobs without a guid never
        // publish.
        if (guid != null && (chunkContext.getStepContext().getStepExecution().getWriteCount() +
                (chunkContext.getStepContext().getStepExecution().getSkipCount())) % 10 == 0) {
            kaiSSEPublisher.publishEvent(guid, uid, null, "PROGRESS", "COUNT", new Long[] {
                    chunkContext.getStepContext().getStepExecution().getJobExecutionId(),
                    chunkContext.getStepContext().getStepExecution().getWriteCount(),
                    chunkContext.getStepContext().getStepExecution().getSkipCount()});
        }
    }
}
