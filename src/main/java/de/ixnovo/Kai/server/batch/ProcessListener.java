/*
 * Step listener driven by annotations. beforeStep keeps the StepExecution, and afterProcess uses
 * it after each processed item to stop a cancelled job and to push progress as server-sent events.
 * beforeStep must run first, or the stored StepExecution is null.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterProcess;
import org.springframework.batch.core.annotation.BeforeStep;

/**
 * Nach Process-Methode
 */
public class ProcessListener<T, S> {

    private StepExecution executionContext;
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public ProcessListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.executionContext = stepExecution;
    }

    @AfterProcess
    public void afterProcess(T item, S result) {
        String guid = executionContext.getJobParameters().getString("guid");
        Long uid = executionContext.getJobParameters().getLong("uid");
        Long jobExecutionId = executionContext.getJobExecutionId();
        // The check runs for every processed item, so a cancellation takes effect with the next
        // item.
        if(serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
            throw new JobCancelledException("Vorgang abgebrochen.");
        if(guid!=null) {
            long anzahl = executionContext.getWriteCount() + executionContext.getSkipCount();
            // An event fires whenever write plus skip count is a multiple of 10, e.g. 0, 10 or 20.
            // Those counts do not change between items processed before the same write, so several
            // items can each send an event, and a sum of 0 sends one as well.
            if(anzahl%10==0)
                kaiSSEPublisher.publishEvent(guid, uid, null, "PROGRESS", "COUNT", new Long[]{ jobExecutionId, executionContext.getWriteCount(), executionContext.getSkipCount() });
        }
    }

}
