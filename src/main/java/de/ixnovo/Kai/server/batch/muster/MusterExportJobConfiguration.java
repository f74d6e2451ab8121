/*
 * Wires the Spring Batch job "MusterExport" from three steps. A prepare tasklet counts the
 * selected Inventar records. A chunk step then reads those records and writes them into an Excel
 * file. A shared cleanup step follows. Reader and writer are step-scoped and built from the job
 * parameters user, buckr, suchkriterium, order and rubriken, plus a temp file name taken from the
 * job execution context. The job repository, transaction manager, listeners, SSE publisher and
 * service provider come from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.Arrays;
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
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MusterExportJobConfiguration extends JobConfiguration {
	
	/**
	 * Also serves as the prefix of the step, reader and writer names, e.g. "MusterExportStep" and
	 * "MusterExportWriter".
	 */
	private static final String JOB = "MusterExport";
	
	@Bean
	public Job musterExportJob(Step musterExportPrepareStep, Step musterExportStep, @Qualifier("cleanUpExportStep") Step musterExportCleanUpStep) {
		// on("*") after the export step matches every exit status, including FAILED, so cleanup
		// runs either way. A failing prepare step ends the job before this transition is reached.
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(musterExportPrepareStep)
				.next(musterExportStep)
				.on("*")
				.to(musterExportCleanUpStep)
				.end()
				.build();
	}
	
	@Bean
	@JobScope
	public Step musterExportPrepareStep() {
		return new StepBuilder(JOB + "PrepareStep", jobRepository)
				.tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, p -> {
					// The count uses the same user, buckr and search criterion that are passed to
					// the reader, so it is taken over the same selection that the export step
					// reads.
					User user = (User) p.getParameter("user").getValue();
					Buchungskreis buckr = (Buchungskreis) p.getParameter("buckr").getValue();
					Suchkriterium search = (Suchkriterium) p.getParameter("suchkriterium").getValue();
					return serviceProvider.getInventarService().getInventarCount(user, buckr, search);
				}), kaiTransactionManager
				).build();
	}

	@Bean
	@JobScope
	public Step musterExportStep(ItemReader<Inventar> musterReader, ItemWriter<Inventar> musterWriter) {
		// A chunk size of 1 commits each record in its own transaction, and the chunk listener is
		// called for every single item.
		return new StepBuilder(JOB + "Step", jobRepository)
				.<Inventar, Inventar> chunk(1, kaiTransactionManager)
				.listener(kaiChunkListener)
				.reader(musterReader)
				.writer(musterWriter)
				.build();
	}

	@Bean
	@StepScope
	public ItemStreamReader<Inventar> musterReader(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
			@Value("#{jobParameters['order']}") List<String> order
	) {
		// The sort order list is passed unchanged to the inherited reader.
		return new MusterPojoReader(JOB + "Reader", serviceProvider, user, buckr, suchkriterium, order);
	}

	@Bean
	@StepScope
	public ItemStreamWriter<Inventar> musterWriter(
			@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['rubriken']}") String[] columns,
			@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName
	) {
		// Arrays.asList throws a NullPointerException when the rubriken parameter is absent.
		List<String> columnList = Arrays.asList(columns);
		// The requested columns are matched against all rubrics of the buckr and sorted by rubric
		// name, so the file's column order ignores the parameter's order. For example, columns
		// ["B","@GRUND","A"] yield rubrics A then B, provided both exist; "@GRUND" matches no
		// rubric and only sets the grund flag.
		final List<Rubrik> rubriken = serviceProvider.getRubrikService()
				.getAllRubriken(user, buckr, true)
				.stream()
				.filter(r -> columnList.contains(r.getRubrik()))
				.sorted((x,y) -> (x.getRubrik().compareTo(y.getRubrik())))
				.toList();
		return new MusterExcelWriter(JOB + "Writer", serviceProvider, user, buckr, rubriken, 
				columnList.contains("@GRUND"), tempFileName);
	}

}
