package de.ixnovo.Kai.server.batch.muster;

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
 * Vorbereitung der Reorganisation: ermittelt die Gesamtanzahl der Records, legt die
 * temporäre Fehlerdatei an, meldet den Job an das Frontend und protokolliert den
 * Start im Journal.
 */
public class MusterReorgJobPrepareTasklet implements StoppableTasklet {

	private final ServiceProvider serviceProvider;

	private final KaiSSEPublisher kaiSSEPublisher;

	private final ThrowingFunction<JobParameters, Integer> totalRecordCount;

	public MusterReorgJobPrepareTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ThrowingFunction<JobParameters, Integer> totalRecordCount) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
		this.totalRecordCount = totalRecordCount;
	}

	/**
	 * Creating the temp file can throw IOException without it being declared. Such a failure fails
	 * this step, and the job then ends before the reorganisation and the cleanup.
	 */
	@Override
	@SneakyThrows
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {

		Buchungskreis b;
		User u;
		Suchkriterium suchkriterium;
		// May be null; then no event is sent to the frontend.
		String guid;

		// The error file gets prefix KAI and, with a null suffix, the default ".tmp" in the system
		// temp directory. The cleanup tasklet deletes it again.
		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();

		b = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
		u = (User) jobParameters.getParameter("user").getValue();
		suchkriterium = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();

		// GUID des Reorganisationslaufes auf jeden Fall merken!
		guid = jobParameters.getString("guid");

		// Without a count function no totalrecordcount is stored.
		if (totalRecordCount!=null) {
			Integer total = totalRecordCount.apply(jobParameters);
			// natürlich mit jobExecutionContext, nicht mit stepExecutionContext
			stepContribution.getStepExecution()
					.getJobExecution()
					.getExecutionContext()
					.put("totalrecordcount", total);
		}

		// legt die temporäre Fehlerdatei an und merkt sich deren Namen
		stepContribution.getStepExecution()
				.getJobExecution()
				.getExecutionContext()
				.put("errorTempFileName", Files.createTempFile("KAI", null).toString());

		// sendet den Reorganisationskontext: Typ "PROGRESS" (Leistensymbol), und "CHANGE" als Inhalt,
		// dabei als objectlist der Prozess
		if (guid!=null)
			kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE",
					new BatchJob(stepContribution.getStepExecution().getJobExecution()));

		// dem Journal erzählen, dass hier was getan wird
		if (suchkriterium.getSuchart()==SuchArt.M)
			serviceProvider.getJournalService().log("REORG", "RINV", b.getMandant(), b.getBuckr(), u, null, null, 0, "Reorganisation der Muster gestartet.");
		else
			serviceProvider.getJournalService().log("REORG", "RINV", b.getMandant(), b.getBuckr(), u, null, null, 0, "Reorganisation der Inventargüter gestartet.");

		return RepeatStatus.FINISHED;
	}

	/**
	 * Stop requests have no effect; the tasklet finishes in one pass.
	 */
	@Override
	public void stop() {}

}
