/*
 * Final step of the package import, which the job runs after the import step whatever its outcome.
 * If no step execution of the job has a FAILED exit status, it clears the caches for the job's
 * Mandant, journals the import and marks the step completed with a message. An error there becomes
 * a FAILED exit status carrying the logged message, and in every case the Mandant's lock is reset
 * and the prepare step's temporary directory is deleted.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.FileSystemUtils;

@RequiredArgsConstructor
public class WartungspaketImportJobCleanupTasklet implements Tasklet {
	private final ServiceProvider serviceProvider;

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
		JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
		User user = (User) jobParameters.getParameter("user").getValue();
		Wartungspaket wartungspaket = (Wartungspaket) jobParameters.getParameter("wartungspaket").getValue();
		JobExecution je = contribution.getStepExecution().getJobExecution();
		BatchJob job = new BatchJob(je);
		// Written by the prepare tasklet; null when absent, and then no directory is deleted.
		String tmpDir = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir", null);
		// Looked up before the try so the finally block can reset the lock on this Mandant.
		Mandant mandant = serviceProvider.getMandantenService().getMandant(user, wartungspaket.getTargetMandant());

		try {
			// Checks the exit status of every step execution recorded so far; a single FAILED one
			// skips the cache clearing, the journal entry and the completed message.
			if (je.getStepExecutions().stream().allMatch(stepExecution -> stepExecution.getExitStatus().compareTo(ExitStatus.FAILED) != 0)) {
				serviceProvider.getServerInfoService().clearAllCaches(job.getMandant());

				// Journal
				serviceProvider.getJournalService().log("SUPPGET", "IMPO",
						wartungspaket.getTargetMandant(), null, user, null, null, 0,
						"Wartungspaket \"" + wartungspaket.getFilename() + "\" eingespielt.");

				contribution.getStepExecution().setExitStatus(new ExitStatus(ExitStatus.COMPLETED.getExitCode(), "Wartungspaket eingespielt" ));
			}
		} catch (Throwable t) {
			t = B2Protocol.getInstance().error(t);
			contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t.getMessage() ));
		} finally {
			serviceProvider.getMandantenService().setSperre(user, mandant, null);
			// Deletion errors are only logged, so they never replace the exit status set above.
			if (tmpDir != null) {
				try {
					FileSystemUtils.deleteRecursively( Paths.get(tmpDir).toFile() );
				} catch (Throwable t) {
					B2Protocol.getInstance().printError( t );
				}
			}
		}

		return RepeatStatus.FINISHED;
	}
}
