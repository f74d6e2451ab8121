/*
 * Runs as the closing step of an export. It takes the user job parameter, and the temp file name,
 * protocol list and result type that earlier steps left in the job execution context, and gives
 * them to the batch service to save the job record. A failed save becomes a FAILED exit status
 * rather than an exception, and the temp file is deleted in every case.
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
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Stellt das Ergebnis des Exportjobs zur Verfügung.
 */
public class ExportJobCleanupTasklet implements Tasklet {

	private final ServiceProvider serviceProvider;

	public ExportJobCleanupTasklet(ServiceProvider serviceProvider) {
		super();
		this.serviceProvider = serviceProvider;
	}

	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
		User user = (User) jobParameters.getParameter("user").getValue();
		JobExecution jobExecution = stepContribution.getStepExecution().getJobExecution();
		BatchJob batchJob = new BatchJob(jobExecution);

		Path tempPath = null;
		ExecutionContext executionContext = stepContribution.getStepExecution().getJobExecution().getExecutionContext();
		// Null when the prepare step stored no name. In that case no result file is passed on and
		// nothing is deleted.
		String tempFileName = executionContext.getString("exportTempFileName", null);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List protocol = stepContribution.getStepExecution().getJobExecution().getExecutionContext().get("protocol", ArrayList.class);
		String resulttype = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("resulttype", jobParameters.getString("resulttype", null));

		try {
			if (tempFileName != null) {
				tempPath = Paths.get(tempFileName);
				// An empty file means nothing was written, so the path is dropped and no result
				// type is set. A missing file makes Files.size throw, and the catch below turns
				// that into FAILED.
				if (Files.size(tempPath) > 0) {
					batchJob.setResulttype(resulttype);
				} else {
					tempPath = null;
				}
			}
			batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, tempPath, protocol, null);
			// The saved record decides the outcome: only an exit code of FAILED is copied onto the
			// step, together with its message.
			if ("FAILED".equals(batchJob.getExitcode())) {
				stepContribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
			}
		} catch (Throwable t) {
			Throwable e = B2Protocol.getInstance().error(t);
			stepContribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), e.getMessage()));
		} finally {
			// temp-Datei löschen
			try {
				if (tempFileName != null) {
					Files.deleteIfExists(Path.of(tempFileName));
				}
			} catch (Throwable t) {
				B2Protocol.getInstance().printError(t);
			}
		}
		return RepeatStatus.FINISHED;

	}

}
