/*
 * Wires the Spring Batch job "MusterImport" from three steps. A prepare tasklet counts rows in the
 * upload's "Muster" sheet. A fault-tolerant chunk step reads rows with MusterExcelReader and saves
 * them with MusterPojoWriter. A shared cleanup step follows. Failing rows are judged by
 * ImportSkipPolicy and, when skipped, passed through ImportSkipListener to an error writer that
 * writes the same Muster layout. The upload file name and the import mode come from job
 * parameters; the error file name comes from the job execution context.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.List;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MusterImportJobConfiguration extends JobConfiguration {
	
	private static final String JOB = "MusterImport";
	
	@Bean
	public Job musterImportJob(Step musterImportPrepareStep, Step musterImportStep, @Qualifier("cleanUpImportStep") Step musterImportCleanUpStep) {
		// on("*") routes every exit status of the import step, including FAILED, to cleanup. A
		// failing prepare step ends the job before that.
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(musterImportPrepareStep)
				.next(musterImportStep)
				.on("*")
				.to(musterImportCleanUpStep)
				.end()
				.build();
	}
	
	@Bean
	@JobScope
	public Step musterImportPrepareStep() {
		// The count function reads the upload path from the job parameters and counts only the
		// "Muster" sheet, the one MusterExcelReader reads.
		return new StepBuilder(JOB + "PrepareStep", jobRepository)
				.tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "MUSTER",
						p -> getTotalRecordCount(p.getString("importTempFileName"), List.of("Muster"))
				), kaiTransactionManager)
				.build();
	}

	@Bean
	@JobScope
	public Step musterImportStep(ItemReader<Inventar> musterImportReader, ItemStreamWriter<Inventar> musterImportWriter, ErrorWriter<Inventar> musterErrorWriter) {
		// With skipLimit at Integer.MAX_VALUE, the number of skips never stops the step;
		// ImportSkipPolicy alone decides which exceptions are skipped. Because each chunk holds
		// one row, a failure rolls back only that row. Registering the error writer as a stream
		// makes the step call its open, update and close methods.
		return new StepBuilder(JOB + "Step", jobRepository)
				.<Inventar, Inventar> chunk(1, kaiTransactionManager)
				.reader(musterImportReader)
				.writer(musterImportWriter)
				.faultTolerant()
				.skipPolicy(new ImportSkipPolicy())
				.skipLimit(Integer.MAX_VALUE)
				.listener(kaiChunkListener)
				.listener(new ImportSkipListener<>(musterErrorWriter))
				.stream(musterErrorWriter)
				.build();
	}

	@Bean
	@StepScope
	public ItemStreamReader<Inventar> musterImportReader(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['importTempFileName']}") String tempFileName
	) {
		// The import mode plays no part in reading; every row is read alike.
		return new MusterExcelReader(JOB + "Reader", serviceProvider, user, buckr, tempFileName);
	}

	@Bean
	@StepScope
	public ItemStreamWriter<Inventar> musterImportWriter(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['mode']}") ImportMode mode
	) {
		// The mode selects the per-row behaviour in MusterPojoWriter (REORG, INSERT, INSUPD or
		// UPDATE). Any other value makes every row throw.
		return new MusterPojoWriter(JOB + "Writer", serviceProvider, user, buckr, mode);
	}

	@Bean
	@StepScope
	public ErrorWriter<Inventar> musterErrorWriter(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobExecutionContext['errorTempFileName']}") String errorFileName
	) {
		// The error file always gets every rubric of the buckr whose isBewegung is false, in the
		// order the service returns them, rather than a user selection. The writer also excludes
		// these rubrics when merging free fields.
		final List<Rubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream().filter(r -> !r.isBewegung()).toList();
		return new MusterExcelWriter(JOB + "Error", serviceProvider, user, buckr, rubriken, true, errorFileName);
	}

}
