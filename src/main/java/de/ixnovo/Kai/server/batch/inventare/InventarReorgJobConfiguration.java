/*
 * Spring configuration wiring the inventory reorganization batch job into three steps. A prepare
 * tasklet counts the matching records and creates the error temp file. A chunk step reads Inventar
 * objects by search criteria and writes them back in reorg mode. A cleanup tasklet saves the job
 * and removes the file. The steps are job-scoped and the reader and writers step-scoped, so job
 * parameters and the execution context entry errorTempFileName, set by the prepare step, can be
 * injected through late-binding @Value expressions. jobRepository, kaiTransactionManager, the
 * listeners, serviceProvider and kaiSSEPublisher are inherited from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.inventare;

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
import org.springframework.util.function.ThrowingFunction;

/**
 * 
 * Konfiguration des InventarReorgJobs, um Inventargüter zu reorganisieren.
 *		
 *
 */
@Configuration
public class InventarReorgJobConfiguration extends JobConfiguration {

	private final static String JOB = "InventarReorg";
	
	@Bean
    public Job inventarReorgJob(
    		@Qualifier("inventarReorgPrepareStep")Step prepareStep,
    		@Qualifier("inventarReorgStep")Step inventarReorgStep,
    		@Qualifier("inventarReorgCleanUpStep")Step cleanUpStep) {
        // The "*" transition sends every exit status of the reorg step, FAILED included, to the
        // cleanup step. The batch job is therefore saved and the temp file deleted after a failed
        // reorganization too.
        return new JobBuilder(JOB, jobRepository)
        		.listener(kaiJobListener)
                .start(prepareStep)
                .next(inventarReorgStep)
                .on("*").to(cleanUpStep)
                .end()
                .build();
    }
	
	@JobScope
	@Bean
	public Step inventarReorgPrepareStep() {
		// The count query is deferred as a function and evaluated only when the prepare tasklet
		// runs, using that job's user, Buchungskreis and search criteria.
		ThrowingFunction<JobParameters, Integer> totalRecordCount = jobParameters -> {
			return serviceProvider.getInventarService().getInventarCount((User)jobParameters.getParameter("user").getValue(), (Buchungskreis)jobParameters.getParameter("buckr").getValue(), (Suchkriterium)jobParameters.getParameter("suchkriterium").getValue());
		};
		return new StepBuilder("InventarReorgPrepareStep", jobRepository)
				.tasklet(new InventarReorgJobPrepareTasklet(serviceProvider, kaiSSEPublisher, totalRecordCount), kaiTransactionManager)
				.build();
	}

	@JobScope
	@Bean
	public Step inventarReorgStep(
			@Qualifier("inventarReorgReader") ItemReader<Inventar> reader,
            @Qualifier("inventarReorgWriter") ItemWriter<Inventar> writer,
            @Qualifier("inventarReorgErrorWriter") ErrorWriter<Inventar> errwriter
            ) {
        // Chunk size 1 commits each Inventar in its own transaction, so a rollback touches only
        // one item. The unlimited skip limit leaves the choice of which failures are skipped
        // entirely to ImportSkipPolicy, and skipped items go through ImportSkipListener to the
        // error writer.
        return new StepBuilder("InventarReorgStep", jobRepository)
        		.<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .reader(reader)
                .writer(writer)
                .faultTolerant()
                    .skipPolicy(new ImportSkipPolicy())
                    .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<Inventar>(errwriter))
                .stream(errwriter)
                .build();
    }

	@JobScope
	@Bean
	public Step inventarReorgCleanUpStep() {
		return new StepBuilder("InventarReorgCleanUpStep", jobRepository)
				.tasklet(new InventarReorgJobCleanupTasklet(serviceProvider), kaiTransactionManager)
				.build();
	}
	
	@StepScope
	@Bean 
	public ItemStreamReader<Inventar> inventarReorgReader(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
			@Value("#{jobParameters['order']}") List<String> order) {
        // The same search criteria and sort order as the count query select the items, so the
        // count and the items read come from the same search.
        return new InventarPojoReader("InventarReorgReader", serviceProvider, user, buckr, suchkriterium, order);
    }
	
	@StepScope
	@Bean 
	public ItemStreamWriter<Inventar> inventarReorgWriter(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['delinv']}") Boolean delInv) {
        // delinv is unboxed, so it must be supplied: true selects REORGWITHDEL, false selects
        // REORG.
        return new InventarPojoWriter("InventarReorgWriter", serviceProvider, user, buckr, delInv ? ImportMode.REORGWITHDEL : ImportMode.REORG, false, "Reorg");
    }

	@StepScope
	@Bean
	public ErrorWriter<Inventar> inventarReorgErrorWriter(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobExecutionContext['errorTempFileName']}") String tempFile) {
			// The error file receives the rubrics returned by getAllRubriken minus those flagged
			// isBewegung. It is written into the temp file the prepare step created.
			return new InventarExcelWriter("InventarReorgError", serviceProvider, user, buckr, 
					serviceProvider.getRubrikService().getAllRubriken(user, buckr, Boolean.TRUE)
					.stream()
					.filter(r -> !r.isBewegung())
					.toList(), true, tempFile);
	}
}
