/*
 * Writes the rubric listing as a PDF into the file named by exportTempFileName in the job
 * execution context. User, buckr, guid and an extended flag come from the job parameters. They
 * feed a LayoutStammRubriken sorted by RubrikComparator2, which is handed to Pdf.execute. A
 * progress listener checks on each callback whether the batch job was cancelled, and when a guid
 * is present it publishes a PROGRESS event with the current and maximum counts.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammRubriken;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.RubrikComparator2;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class RubrikPrintJobProcessTasklet implements Tasklet {
	private final ServiceProvider serviceProvider;
	private final KaiSSEPublisher kaiSSEPublisher;
	
	public RubrikPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext context) {
		JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
		Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
		User user = (User) jobParameters.getParameter("user").getValue();
		// The long parameter acts as a flag: a missing value defaults to 0 and gives false, while
		// any nonzero value such as 1 gives true.
		boolean extended = 0 != jobParameters.getLong("extended", Long.valueOf(0));
		String guid = jobParameters.getString("guid");
		
		// The job execution id is captured by the listener both to check for cancellation and to
		// tag the progress events.
		Long jeid = contribution.getStepExecution().getJobExecutionId();
		String fileName = contribution
				.getStepExecution()
				.getJobExecution()
				.getExecutionContext()
				.getString("exportTempFileName");

		new Pdf().execute(fileName,
				null,
				1,
				1,
				Integer.MAX_VALUE,
				new LayoutStammRubriken(serviceProvider, user, buckr, extended, new RubrikComparator2("Rubrik"), new ProgressListener() {
			@Override
			public void onProgress(String s, int current, int max) {
				// Cancellation is checked only in this callback; throwing here aborts rendering
				// from inside Pdf.execute, so a cancel takes effect at the next progress report.
				if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
					throw new JobCancelledException("Vorgang abgebrochen.");
				}
				// Without a guid, no event is sent, but the cancellation check above still runs.
				if(guid != null) {
					kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] {
						jeid, current, 0, max, s
					});
				}
			}
		}));
		// Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet runs exactly once.
		return null;
	}
}
