/*
 * Wires the reorganisation job for Muster or Inventar items. A tasklet step prepares the run, a
 * chunk step reads each Inventar and writes it back in REORG mode, and a tasklet step closes the
 * run. The steps share state through the job execution context: the prepare tasklet stores the
 * total computed by getTotalRecordCount and the temporary error file name, and both the
 * step-scoped error writer and the cleanup tasklet read that name. Items that fail are skipped and
 * sent to the error file instead of ending the step.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.List;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.FlowJobBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Konfiguration des Jobs zur Reorganisation der Muster bzw. Inventargüter
 */
@Configuration
public class MusterReorgJobConfiguration extends JobConfiguration {

	private static final String JOB = "MusterReorg";

	/**
	 * Defines the job flow for MusterReorg job.
	 * <ul>
	 *     <li>MusterReorgPrepareStep</li>
	 *     <li>MusterReorgStep</li>
	 *     <li>MusterReorgCleanUpStep</li>
	 * </ul>
	 *
	 * @param musterReorgPrepareStep the preparation step
	 * @param musterReorgStep the step to reorganize the data
	 * @param musterReorgCleanUpStep cleanup after execution
	 * @return the job
	 */
	@Bean
	public Job musterReorgJob(Step musterReorgPrepareStep, Step musterReorgStep, Step musterReorgCleanUpStep) {
		JobBuilder jobBuilder = new JobBuilder("MusterReorg", jobRepository)
				.listener(kaiJobListener);

		// The "*" pattern sends every exit status of MusterReorgStep on to the cleanup step,
		// including FAILED. So after a failed reorganisation the BatchJob is still saved, the end
		// is still journalled and the temporary error file is still deleted.
		FlowJobBuilder flowJobBuilder = jobBuilder
				.start(musterReorgPrepareStep)
				.next(musterReorgStep)
				.on("*").to(musterReorgCleanUpStep).end();
		return flowJobBuilder.build();
	}

	/**
	 * Übernimmt das Ermitteln der Gesamtanzahl der Muster für diesen Reorganisationslauf
	 *
	 * @param jobParameters Jobparameter
	 * @return Anzahl der Records
	 */
	private Integer getTotalRecordCount(JobParameters jobParameters) {
		// Runs inside the prepare tasklet, which stores the result under totalrecordcount in the
		// job execution context. It counts with the same user, buckr and suchkriterium job
		// parameters that the reader bean receives.
		return serviceProvider.getInventarService().getInventarCount(
												(User)jobParameters.getParameter("user").getValue(),
												(Buchungskreis)jobParameters.getParameter("buckr").getValue(),
												(Suchkriterium)jobParameters.getParameter("suchkriterium").getValue());
	}

	@JobScope
	@Bean
	public Step musterReorgPrepareStep() {
		return new StepBuilder("MusterReorgPrepareStep", jobRepository)
				.tasklet(new MusterReorgJobPrepareTasklet(serviceProvider, kaiSSEPublisher, this::getTotalRecordCount), kaiTransactionManager)
				.build();
	}

	@JobScope
	@Bean
	public Step musterReorgStep(
			@Qualifier("musterReorgReader") ItemReader<Inventar> reader,
			@Qualifier("musterReorgWriter") ItemWriter<Inventar> writer,
			@Qualifier("musterReorgErrorWriter") ErrorWriter<Inventar> lesefehlerWriter) {

		// With a chunk size of 1, each Inventar gets its own transaction, so a failing item can be
		// skipped alone without rolling back the others. ImportSkipPolicy decides which exceptions
		// are skipped. The skip listener hands skipped items to the error writer, and stream()
		// registers that writer so the step opens, updates and closes it along with the chunk
		// processing.
		return new StepBuilder("MusterReorgStep", jobRepository)
				.<Inventar, Inventar>chunk(1, kaiTransactionManager)
				.reader(reader)
				.writer(writer)
				.faultTolerant()
				.skipPolicy(new ImportSkipPolicy())
				.skipLimit(Integer.MAX_VALUE)
				// Wiring für das Progress wird übernommen
				.listener(kaiChunkListener)
				// der Skip-Listener zum Erfassen der Fehleraufträge
				.listener(new ImportSkipListener<>(lesefehlerWriter))
				// Fehler Wiring
				.stream(lesefehlerWriter)
				.build();
	}

	@JobScope
	@Bean
	public Step musterReorgCleanUpStep() {
		return new StepBuilder("MusterReorgCleanUpStep", jobRepository)
				.tasklet(new MusterReorgJobCleanupTasklet(serviceProvider), kaiTransactionManager)
				.build();
	}

	/**
	 * Because the bean is step-scoped, the job parameters are resolved for each run when the step
	 * starts, and order reaches the reader as a list of strings.
	 */
	@StepScope
	@Bean
	public ItemStreamReader<Inventar> musterReorgReader(
			@Value("#{jobParameters['user']}") User u,
			@Value("#{jobParameters['buckr']}") Buchungskreis b,
			@Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
			@Value("#{jobParameters['order']}") List<String> order) {
		return new MusterPojoReader("MusterReorgReader", serviceProvider, u, b, suchkriterium, order);
	}

	@StepScope
	@Bean
	public ItemStreamWriter<Inventar> musterReorgWriter(
			@Value("#{jobParameters['user']}") User u,
			@Value("#{jobParameters['buckr']}") Buchungskreis b) {
		return new MusterPojoWriter("MusterReorgWriter", serviceProvider, u, b,
								ImportMode.REORG);
	}

	/**
	 * errorTempFileName comes from the job execution context, so this bean can only be built after
	 * the prepare tasklet has put the file name there. The step scope delays creation until
	 * MusterReorgStep runs, and the flow places that step after the prepare step. The cleanup
	 * tasklet later stores the file with the job only if it has content and items were skipped,
	 * and then deletes it.
	 */
	@StepScope
	@Bean
	public ErrorWriter<Inventar> musterReorgErrorWriter(
			@Value("#{jobParameters['user']}") User u,
			@Value("#{jobParameters['buckr']}") Buchungskreis b,
			@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
		// nur für das Fehlerblatt
		return new MusterExcelWriter("MusterReorgError", serviceProvider, u, b, null, true, errorTempFileName);
	}
}
