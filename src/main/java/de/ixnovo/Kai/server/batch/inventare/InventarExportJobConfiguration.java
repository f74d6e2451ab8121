/*
 * Defines the Spring Batch job that exports Inventar records to an Excel file. A prepare step gets
 * a record count from the Inventar service for the user, Buchungskreis and Suchkriterium job
 * parameters. The export step then moves records one per chunk from a service-backed reader to an
 * Excel writer, and a shared clean-up step follows. Reader and writer are step-scoped, so their
 * job parameters are bound when the step starts. The writer takes its temp file name from the job
 * execution context rather than from the job parameters.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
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

/**
 * Konfiguration zum Exportieren von Inventaren
 */
@Configuration
public class InventarExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "InventarExport";

    @Bean
    public Job inventarExportJob(Step inventarExportPrepareStep,
                                 Step inventarExportStep,
                                 @Qualifier("cleanUpExportStep") Step inventarExportFinishStep)
    {
        // The finish step is reached from the export step on any exit status, so clean-up also
        // follows a failed export.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarExportPrepareStep)
                .next(inventarExportStep).on("*").to(inventarExportFinishStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step inventarExportPrepareStep()
    {
        // The lambda is only handed to the tasklet. It pulls user, buckr and suchkriterium out of
        // the job parameters and casts them, so those parameters must hold objects of exactly
        // these types.
        return new StepBuilder("InventarExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher,
                        params -> serviceProvider.getInventarService().getInventarCount(
                                (User) params.getParameter("user").getValue(),
                                (Buchungskreis) params.getParameter("buckr").getValue(),
                                (Suchkriterium) params.getParameter("suchkriterium").getValue())), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step inventarExportStep(
            @Qualifier("inventarReader") ItemReader<Inventar> exportReader,
            @Qualifier("inventarWriter") ItemWriter<Inventar> exportWriter)
    {
        // Chunk size 1 commits each Inventar in its own transaction. With no processor configured,
        // each item reaches the writer unchanged.
        return new StepBuilder("InventarExportStep", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(exportReader)
                .writer(exportWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarReader(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
        @Value("#{jobParameters['order']}") List<String> order)
    {
        return new InventarPojoReader("InventarExportReader",
                serviceProvider, user, buckr, suchkriterium, order);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> inventarWriter(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['rubriken']}") String[] rubriken,
        @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName)
    {
        // Only Rubriken whose name appears in the rubriken parameter become columns, sorted by
        // name in case-sensitive String order. Requested names without a matching Rubrik are
        // dropped. Example: rubriken {"B", "@GRUND", "A"} with Rubriken A, B and C defined gives
        // columns A and B, and it sets the boolean argument because "@GRUND" is listed.
        List<String> rubrList = Arrays.asList(rubriken);

        return new InventarExcelWriter("InventarExportWriter",
                serviceProvider, user, buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true)
                        .stream()
                        .filter(r -> rubrList.contains(r.getRubrik()))
                        .sorted((a, b) -> a.getRubrik().compareTo(b.getRubrik()))
                        .toList(),
                rubrList.contains("@GRUND"),
                tempFileName
        );
    }
}
