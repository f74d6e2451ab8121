/*
 * First step of the reorg job; it prepares shared state in the job execution context. It stores
 * the matching record count under totalrecordcount when a count function was given. It creates an
 * empty temp file and stores its path under errorTempFileName, where the reorg step's error writer
 * and the cleanup tasklet look for it. It also notifies the client when a guid is present and
 * journals the start of the reorganization.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.nio.file.Files;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

/**
 * 
 * Dieses Tasklet ermittelt die Anzahl der in der Suche gefundenen Güter und erzeugt die temporäre Fehlerdatei.
 *		
 *
 */
public class InventarReorgJobPrepareTasklet implements StoppableTasklet {

	private final ServiceProvider serviceProvider;
	private final KaiSSEPublisher kaiSSEPublisher;
	/**
	 * Computes the record count from the job parameters; when null, no count is stored.
	 */
	private final ThrowingFunction<JobParameters, Integer> totalRecordCount;
	
	public InventarReorgJobPrepareTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ThrowingFunction<JobParameters, Integer> totalRecordCount) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
		this.totalRecordCount = totalRecordCount;
	}
	
	@Override
	@SneakyThrows
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
		
		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
		
		Buchungskreis buckr 		= (Buchungskreis)jobParameters.getParameter("buckr").getValue();
		User user					= (User)jobParameters.getParameter("user").getValue();
		Suchkriterium suchkriterium	= (Suchkriterium)jobParameters.getParameter("suchkriterium").getValue();
		String guid					= jobParameters.getString("guid");
		
		if (totalRecordCount != null) {
			// The count is taken once here, at job start, and later steps read the stored value.
			stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("totalrecordcount", totalRecordCount.apply(jobParameters));
		}
		
		// prepare errors file
		stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("errorTempFileName", Files.createTempFile("KAI", null).toString());

		// notify the client about the job
		if (guid != null) {
			// The CHANGE event carries a BatchJob snapshot of the execution as it stands at the
			// start.
			kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE", new BatchJob(stepContribution.getStepExecution().getJobExecution()));
		}
		
		// Search type M journals the pattern wording; all other search types journal the inventory
		// wording, matching the cleanup tasklet's end entry.
		if (suchkriterium.getSuchart() == SuchArt.M) {
			serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0, "Reorganisation der Muster gestartet.");
		}
		else {
			serviceProvider.getJournalService().log("REORG", "RINV", buckr.getMandant(), buckr.getBuckr(), user, null, null, 0, "Reorganisation der Inventargüter gestartet.");
		}
		
		return RepeatStatus.FINISHED;
	}

	/**
	 * Stop requests are ignored and the tasklet always runs to completion.
	 */
	@Override
	public void stop() {
		// not stoppable
	}

}
