/*
 * Runs as the first step of an import and fills the job execution context. It stores an optional
 * total record count, an optional cache name, the name of a new empty error temp file and an empty
 * protocol list. ImportJobCleanupTasklet reads back the last three. When the job has a guid
 * parameter it publishes a PROGRESS event for the job.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;
import java.util.ArrayList;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

/**
 * Bereitet den Import-Job vor (Fehler-Datei, Protokoll, Fortschrittsmeldung).
 */
public class ImportJobPrepareTasklet implements Tasklet {

	private final KaiSSEPublisher kaiSSEPublisher;
	private final ThrowingFunction<JobParameters, Integer> totalRecordCount;
	/**
	 * Null when no cache needs clearing after the import.
	 */
	private final String cacheName;

	/**
	 * 
	 * @param totalRecordCount Funktion zum Ermitteln der Anzahl der zu bearbeitenden Records
	 */
	public ImportJobPrepareTasklet(KaiSSEPublisher ssePublisher, ThrowingFunction<JobParameters, Integer> totalRecordCount) {
		// Without a cache name nothing is stored under cacheName, so the cleanup clears no cache.
		this(ssePublisher, null, totalRecordCount);
	}

	/**
	 * 
	 * @param cacheName für InfoService: dieser serverseitige Cache muss geleert werden
	 * @param totalRecordCount Funktion zum Ermitteln der Anzahl der zu bearbeitenden Records
	 */
	public ImportJobPrepareTasklet(KaiSSEPublisher ssePublisher, String cacheName, ThrowingFunction<JobParameters, Integer> totalRecordCount) {
		this.kaiSSEPublisher = ssePublisher;
		this.totalRecordCount = totalRecordCount;
		this.cacheName = cacheName;
	}
	
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
		try {
			if (totalRecordCount != null) {
				// The count function receives the job parameters and is called only when one was
				// given.
				contribution.getStepExecution().getJobExecution().getExecutionContext().put("totalrecordcount", totalRecordCount.apply(contribution.getStepExecution().getJobParameters()));
			}
			if (cacheName != null) {
				contribution.getStepExecution().getJobExecution().getExecutionContext().put("cacheName", cacheName);
			}
			// The file starts empty. The cleanup keeps it only when it has content and items were
			// skipped.
			contribution.getStepExecution().getJobExecution().getExecutionContext().put("errorTempFileName", Files.createTempFile("KAI", null).toString());
			contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", new ArrayList<>());
			String guid = contribution.getStepExecution().getJobParameters().getString("guid");
			if (guid != null) {
				kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE", new BatchJob(contribution.getStepExecution().getJobExecution()));
			}
			return RepeatStatus.FINISHED;
		} catch (Throwable t) {
			// Checked exceptions pass through unwrapped and fail the step.
			throw rethrow(t);
		}
	}

	// wirft auch geprüfte Exceptions ungeprüft weiter
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
		throw (E) t;
	}
}
