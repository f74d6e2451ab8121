/*
 * Final step of the reorg job. It decides whether the error temp file filled during the reorg step
 * is attached to the saved batch job, saves the batch job through BatchService, journals the end
 * of the reorganization and deletes the temp file. The file is attached only when it is non-empty
 * and the skip counts summed over all step executions are above zero; otherwise null is passed. A
 * failure while saving is logged and recorded as a FAILED exit status. The closing journal entry
 * and the file deletion run in the finally block whatever happens before.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
 * 
 * Dieses Tasklet speichert den Batchjob mit dem Fehlerreport und löscht die temporäre Fehlerdatei.
 *		
 *
 */
public class InventarReorgJobCleanupTasklet implements Tasklet {

	private final ServiceProvider serviceProvider;
	
	public InventarReorgJobCleanupTasklet(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
		
		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
		
		Buchungskreis buckr 		= (Buchungskreis)jobParameters.getParameter("buckr").getValue();
		User user					= (User)jobParameters.getParameter("user").getValue();
		Suchkriterium suchkriterium	= (Suchkriterium)jobParameters.getParameter("suchkriterium").getValue();
		JobExecution jobExecution 	= stepContribution.getStepExecution().getJobExecution();
		// The BatchJob is built from the job execution; its exit code is checked after saving to
		// detect a failed job.
		BatchJob batchJob			= new BatchJob(jobExecution);
		
		// prepare errors file
		ExecutionContext executionContext = stepContribution.getStepExecution().getJobExecution().getExecutionContext();
		// A null default avoids an exception when the prepare step never stored a file name; then
		// no file is attached or deleted.
		String errorTempFileName = executionContext.getString("errorTempFileName", null);
		Path errors = null;
		try {
			if (errorTempFileName != null) {
				errors = Paths.get(errorTempFileName);
				// Files.size throws if the file is gone; the outer catch turns that into a FAILED
				// exit status.
				if (Files.size(errors) > 0) {
					// check if we have skipped records. If not, just return no error file.
					long skipped = 0;
					// Counts skips from every step of this job, not only this one. Example: three
					// items skipped in the reorg step give 3, so the file is kept and resulttype
					// is copied from the job parameters.
					for (StepExecution se : jobExecution.getStepExecutions()) {
						skipped += se.getSkipCount();
					}
					if (skipped > 0) {
						batchJob.setResulttype(jobParameters.getString("resulttype", null));
					} else {
						errors = null;
					}
				} else {
					errors = null;
				}
			}

			BatchService batchService = serviceProvider.getBatchService();
			batchService.saveBatchJob(user, batchJob, errors, null, null);

			// Only a FAILED exit code is copied into this step's exit status and journaled with
			// the job's exit message.
			if ("FAILED".equals(batchJob.getExitcode())) {
				stepContribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
				serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0, batchJob.getExitmessage());					
			}
		} catch (Throwable e) {
			Throwable f = B2Protocol.getInstance().error(e);
			stepContribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), f.getMessage()));
		} finally {
			// Search type M writes the pattern wording; every other search type writes the
			// inventory wording.
			if (suchkriterium.getSuchart() == SuchArt.M) {
				serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0, "Reorganisation der Muster beendet.");
			}
			else {
				serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0, "Reorganisation der Inventargüter beendet.");
			}
			// Deletion has its own try, so a failed delete is only printed and cannot replace the
			// step's outcome.
			try {
				if (errorTempFileName != null) {
					Files.deleteIfExists(Path.of(errorTempFileName));
				}
			} catch (Throwable e) {
				B2Protocol.getInstance().printError(e);
			}
		}
		
		return RepeatStatus.FINISHED;
		
	}

}
