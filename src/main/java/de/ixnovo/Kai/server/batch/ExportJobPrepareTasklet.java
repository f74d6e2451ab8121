/*
 * Runs as the first step of an export and fills the job execution context for later steps. It
 * stores an optional total record count, the name of a new empty temp file under
 * exportTempFileName, and an empty protocol list. When the job has a guid parameter it also
 * publishes a PROGRESS event built from the current job execution.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;
import java.util.ArrayList;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

public class ExportJobPrepareTasklet implements StoppableTasklet {

    private final KaiSSEPublisher kaiSSEPublisher;
    private final ThrowingFunction<JobParameters, Integer> totalRecordCount;
    /**
     * 
     * @param totalRecordCount Funktion zum Ermitteln der Anzahl der zu bearbeitenden Records
     */
    public ExportJobPrepareTasklet(KaiSSEPublisher ssePublisher, ThrowingFunction<JobParameters, Integer> totalRecordCount) {
		this.kaiSSEPublisher = ssePublisher;
		this.totalRecordCount = totalRecordCount;
	}

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        try {
        	if (totalRecordCount != null) {
        		// The count function receives the job parameters and is called only when one was
        		// given.
        		contribution.getStepExecution().getJobExecution().getExecutionContext().put("totalrecordcount", totalRecordCount.apply(contribution.getStepExecution().getJobParameters()));
        	}
        	// createTempFile creates a real, empty file. The cleanup step treats a size of zero as
        	// no result and deletes the file afterwards.
        	contribution.getStepExecution().getJobExecution().getExecutionContext().put("exportTempFileName", Files.createTempFile("KAI", null).toString());
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", new ArrayList<>());
            String guid = contribution.getStepExecution().getJobParameters().getString("guid");
            if (guid != null) {
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE", new BatchJob(contribution.getStepExecution().getJobExecution()));
            }
            return RepeatStatus.FINISHED;
        } catch (Throwable t) {
            // Checked exceptions from the count function or from temp file creation leave
            // unwrapped and fail the step.
            throw rethrow(t);
        }
    }

	@Override
	public void stop() {
	}

	// wirft auch geprüfte Exceptions ungeprüft weiter
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
		throw (E) t;
	}
}
