/*
 * Spring Batch configuration for the InventarAnlbuExport job. A prepare tasklet counts the
 * inventories that match the Suchkriterium in the job's JSON parameter. A chunked step then reads
 * those inventories with InventarPojoReader, turns each into a field map with an
 * InventarAnlbuProcessor built on the dialog tableau, and passes the maps to an
 * AnlagenExcelWriter. The writer's path comes from the job execution context key
 * exportTempFileName, so that entry must exist before the export step runs. cleanUpExportStep
 * follows the export step whatever its exit status.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoReader;

import java.util.List;
import java.util.Map;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InventarAnlbuExportJobConfiguration extends JobConfiguration {

    /**
     * Prefix for the job, step and component names, e.g. InventarAnlbuExportPrepareStep and
     * InventarAnlbuExportWriter.
     */
    private final static String JOB = "InventarAnlbuExport";

    @Bean
    public Job inventarAnlbuExportJob(
            @Qualifier("inventarAnlbuExportPrepareStep") Step prepareStep,
            @Qualifier("inventarAnlbuExportStep") Step excelStep,
            @Qualifier("cleanUpExportStep") Step finalizeStep) {
        // on("*") matches every exit status of the export step, so cleanUpExportStep runs after
        // both success and failure of that step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(excelStep)
                .on("*")
                .to(finalizeStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step inventarAnlbuExportPrepareStep() {
        // The lambda's inventory count goes to ExportJobPrepareTasklet together with the SSE
        // publisher.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(
                        new ExportJobPrepareTasklet(
                                kaiSSEPublisher,
                                jobParameters -> {
                                    String jsonParameters = jobParameters.getString("parameter", null);
                                    // The Suchkriterium is taken from the JSON job parameter
                                    // 'parameter' under the same key the reader uses below, so the
                                    // count and the read use the same criteria.
                                    Suchkriterium suchkriterium = (Suchkriterium) JobConfiguration.convertBatchParameter(objectMapper, jsonParameters).get("de.ixnovo.Kai.pojo.Suchkriterium.class");
                                    return serviceProvider.getInventarService().getInventarCount(
                                            (User) jobParameters.getParameter("user").getValue(),
                                            (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                                            suchkriterium
                                    );})
                        , kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step inventarAnlbuExportStep(
            @Qualifier("inventarAnlbuReader") ItemReader<Inventar> reader,
            @Qualifier("inventarAnlbuProcessor") ItemProcessor<Inventar, Map<String, Object>> processor,
            @Qualifier("inventarAnlbuWriter") ItemWriter<Map<String, Object>> writer) {
        // A chunk size of 1 commits each inventory in its own transaction and calls the chunk
        // listener once per item. An item for which the processor returns null is filtered out
        // before the writer.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Map<String, Object>>chunk(1, kaiTransactionManager)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener(kaiChunkListener)
                .build();
    }

    /**
     * Step-scoped so that the job parameters are bound for each run.
     */
    @StepScope
    @Bean
    public ItemStreamReader<Inventar> inventarAnlbuReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") String jsonParameters
    ) {
        // The list passed below holds the single field name nummer.
        Suchkriterium suchkriterium = (Suchkriterium) JobConfiguration.convertBatchParameter(objectMapper, jsonParameters).get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        return new InventarPojoReader(
                JOB + "Reader",
                serviceProvider,
                user,
                buckr,
                suchkriterium,
                List.of("nummer")
        );
    }

    @StepScope
    @Bean
    public ItemProcessor<Inventar, Map<String, Object>> inventarAnlbuProcessor(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr
    ) throws ServiceException {
        // "Dialog" selects the Buchungskreis's dialog tableau, and the constructor throws a
        // ServiceException if none is returned.
        return new InventarAnlbuProcessor(serviceProvider, user, buckr, "Dialog");
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Map<String, Object>> inventarAnlbuWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempPath
    ) {
        // tempPath is late-bound from the job execution context, which is why this bean is
        // step-scoped.
        return new AnlagenExcelWriter(
                JOB + "Writer",
                serviceProvider,
                user,
                buckr,
                tempPath
        );
    }

}
