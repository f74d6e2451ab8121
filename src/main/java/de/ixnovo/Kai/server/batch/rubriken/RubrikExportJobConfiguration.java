/*
 * Defines the Spring Batch job that exports the rubrics of one user and Buchungskreis to an Excel
 * file. A prepare tasklet counts the rubrics first. A chunk step then reads them from the rubric
 * service and writes them with ExcelWriter, and the shared cleanUpExportStep runs last. The reader
 * gets user and buckr from the job parameters, but the writer takes its file name from the job
 * execution context under exportTempFileName, so that key must be in the context before the export
 * step starts.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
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

@Configuration
public class RubrikExportJobConfiguration extends JobConfiguration {
	private static final String JOB = "RubrikExport";

	@Bean
	public Job rubrikExportJob(@Qualifier("rubrikExportPrepareStep") Step prepareStep
			, @Qualifier("rubrikExportStep") Step exportStep
			, @Qualifier("cleanUpExportStep") Step cleanupStep
			) {
		// The on("*") transition matches any exit status of the export step, so cleanup runs
		// whether the export completed or failed.
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(prepareStep)
				.next(exportStep).on("*")
				.to(cleanupStep)
				.end().build();
	}

	@JobScope
	@Bean
	public Step rubrikExportPrepareStep() {
		// The count comes from the same user and buckr job parameters that the reader later uses,
		// and is handed to ExportJobPrepareTasklet together with the SSE publisher.
		return new StepBuilder("RubrikExportPrepareStep", jobRepository)
				.tasklet(new ExportJobPrepareTasklet(
						kaiSSEPublisher, (parameters) -> {
					User user = (User) parameters.getParameter("user").getValue();
					Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
					return serviceProvider.getRubrikService().getRubrikCount(user, buckr);
				}
				), kaiTransactionManager).build();
	}

	@JobScope
	@Bean
	public Step rubrikExportStep(@Qualifier("rubrikExportReader") ItemReader<Rubrik> exportReader
			, @Qualifier("rubrikExportWriter") ItemWriter<Rubrik> exportWriter) {
		// A chunk size of 1 reads and writes each rubric in its own transaction, so
		// kaiChunkListener fires once per rubric.
		return new StepBuilder("RubrikExportStep", jobRepository)
				.<Rubrik, Rubrik>chunk(1, kaiTransactionManager)
				.listener(kaiChunkListener)
				.reader(exportReader)
				.writer(exportWriter)
				.build();
	}

	@StepScope
	@Bean
	public ItemStreamReader<Rubrik> rubrikExportReader(
			@Value("#{jobParameters['user']}") User user
			, @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
		// The iterator supplier is given to PojoReader, which decides when the rubric list is
		// loaded; the third argument of getAllRubriken is fixed to false.
		return new PojoReader<>("RubrikExportReader", serviceProvider, user, buckr,
				() -> this.serviceProvider.getRubrikService().getAllRubriken(user, buckr, false).stream().iterator());
	}

	@StepScope
	@Bean
	public ItemStreamWriter<Rubrik> rubrikExportWriter(
			@Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
		// Step scope delays resolving jobExecutionContext until this step starts, after earlier
		// steps have had the chance to put exportTempFileName there.
		return new ExcelWriter<>("RubrikExportWriter", Rubrik.class, exportTempFileName);
	}
}
