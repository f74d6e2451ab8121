/*
 * Defines the IgnNeuExport job, which writes the ignored new entries of one inventory count to an
 * Excel file. A prepare step computes the total count for progress reporting. A chunk step then
 * reads InventarTmp pages through IgnNeuPojoReader, converts each item to Inventar with
 * IgnNeuPojoProcessor and writes it with InventarExcelWriter, after which the cleanup step runs.
 * Reader and writer are step-scoped beans that take user, Buchungskreis and svid from the job
 * parameters and the target file from the job execution context.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarExcelWriter;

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
 Exportiert ignorierte Neuerfassungen in eine Excel-Datei.
 */

@Configuration
public class IgnNeuExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "IgnNeuExport";

    /**
     * The cleanup step is chosen by the qualifier "cleanUpExportStep", and the "*" transition
     * sends every exit status of the export step to it, failures included.
     */
    @Bean
    public Job ignNeuExportJob(
            Step ignNeuExportPrepareStep,
            Step ignNeuExportStep,
            @Qualifier("cleanUpExportStep") Step exportCleanupStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(ignNeuExportPrepareStep)
                .next(ignNeuExportStep)
                .on("*")
                .to(exportCleanupStep)
                .end()
                .build();
    }

    /**
     * Vorbereitung - benötigt svids
     */
    @JobScope
    @Bean
    public Step ignNeuExportPrepareStep() {
        return new StepBuilder("IgnNeuExportPrepareStep", jobRepository)
                .tasklet(
                        new ExportJobPrepareTasklet(
                                kaiSSEPublisher,
                                parameters -> {
                                    User user = (User) parameters.getParameter("user").getValue();
                                    // svid must be a non-empty Long array; only its first element
                                    // is used, and an empty array throws
                                    // ArrayIndexOutOfBoundsException.
                                    Long[] svids = (Long[]) parameters.getParameter("svid").getValue();

                                    // Gesamtanzahl on the fly ermitteln
                                    AbiStamm inventur = serviceProvider.getInventurService().getInventurById(user, svids[0]);
                                    // Loads the inventory and returns its count of ignored new
                                    // entries to ExportJobPrepareTasklet as the lambda result.
                                    return serviceProvider.getInventurService().getIgnorierteNeuerfassungenCount(user, inventur);
                                }),
                        kaiTransactionManager)
                .build();
    }

    /**
     * Exportiere ignorierte Neuerfassungen.
     */
    @JobScope
    @Bean
    public Step ignNeuExportStep(ItemReader<InventarTmp> itemReader, @Qualifier("ignNeuWriter") ItemWriter<Inventar> itemWriter) {
        // Chunk size 1 commits after every single item, and kaiChunkListener is called around each
        // of those chunks; the reader is injected by type, which ignNeuReader satisfies.
        return new StepBuilder("IgnNeuExportStep", jobRepository)
                .<InventarTmp, Inventar> chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(itemReader)
                .processor(new IgnNeuPojoProcessor())
                .writer(itemWriter)
                .build();
    }

    /**
     * Step scope delays creation until the step starts, so the jobParameters expressions can be
     * resolved.
     */
    @StepScope
    @Bean
    public ItemStreamReader<InventarTmp> ignNeuReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis,
            @Value("#{jobParameters['svid']}") Long[] svids
    ) {
        // Any failure while loading the inventory or building the reader is rethrown unchecked
        // when the bean is created.
        try {
            // Only the first id is used.
            AbiStamm inventur = serviceProvider.getInventurService().getInventurById(user, svids[0]);
            return new IgnNeuPojoReader("IgnNeuExportReader", serviceProvider, user, buchungskreis, inventur);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The target file comes from the job execution context key exportTempFileName, so that key
     * must be set before this step starts.
     */
    @StepScope
    @Bean
    public ItemStreamWriter<Inventar> ignNeuWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis,
            @Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName
    ) {
        // The columns are all Rubriken of the Buchungskreis except those flagged isBewegung,
        // sorted by their Rubrik key in natural order.
        return new InventarExcelWriter(
                "IgnNeuExportWriter",
                serviceProvider,
                user,
                buchungskreis,
                serviceProvider
                        .getRubrikService()
                        .getAllRubriken(user, buchungskreis, true).stream()
                        .filter(r -> !r.isBewegung())
                        .sorted((r1, r2) -> r1.getRubrik().compareTo(r2.getRubrik()))
                        .toList(),
                true,
                exportTempFileName
        );
    }
}
