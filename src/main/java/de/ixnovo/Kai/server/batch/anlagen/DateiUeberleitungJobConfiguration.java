/*
 * Wires the file transfer job: a prepare step counts the inventory matching the search criteria,
 * the export step reads that inventory ordered by nummer, turns each Inventar into a map and hands
 * it to AnlagenCSVWriter for the temporary export file, and a clean-up step runs afterwards. Every
 * bean decodes the 'parameter' job parameter with the object mapper into a map, from which the
 * Suchkriterium and the applmode entry are taken, while user and Buchungskreis come straight from
 * the job parameters.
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
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DateiUeberleitungJobConfiguration extends JobConfiguration {

    private static final String JOB = "DateiUeberleitung";

    /**
     * on("*") matches every exit status of the export step, so cleanUpExportStep runs whether the
     * export completed or failed.
     */
    @Bean
    public Job dateiUeberleitungJob(@Qualifier("dateiUeberleitungPrepareStep") Step prepareStep,
                                 @Qualifier("dateiUeberleitungExportStep") Step exportStep,
                                 @Qualifier("cleanUpExportStep") Step finishExportStep) {
        return new JobBuilder("DateiUeberleitung", jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(exportStep).on("*").to(finishExportStep)
                .end()
                .build();
    }

    /**
     * Job-scoped so the tasklet's lambda is built per job execution; it returns the number of
     * inventory records matching the decoded Suchkriterium, as counted by the inventory service.
     */
    @JobScope
    @Bean
    public Step dateiUeberleitungPrepareStep() {
        return new StepBuilder("DateiUeberleitungPrepareStep", jobRepository)
                .tasklet(
                        new ExportJobPrepareTasklet(kaiSSEPublisher,
                                jobParameters -> {
                                    final String param = jobParameters.getString("parameter", null);
                                    // The search criteria sit in the decoded map under the key
                                    // de.ixnovo.Kai.pojo.Suchkriterium.class; if that key is
                                    // absent, get yields null and null is passed on to the count.
                                    final Suchkriterium suchkriterium = ((Suchkriterium) convertBatchParameter(objectMapper, param)
                                            .get("de.ixnovo.Kai.pojo.Suchkriterium.class"));
                                    return serviceProvider.getInventarService().getInventarCount(
                                            (User) jobParameters.getParameter("user").getValue(),
                                            (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                                            suchkriterium);
                                }
                        ),
                        kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step dateiUeberleitungExportStep(@Qualifier("dateiUeberleitungReader") ItemReader<Inventar> inventarItemReader,
                                         @Qualifier("dateiUeberleitungProcessor") ItemProcessor<Inventar, Map<String, Object>> anlagenProcessor,
                                         @Qualifier("dateiUeberleitungWriter") ItemWriter<Map<String, Object>> anlagenWriter) {
        // A chunk size of Integer.MAX_VALUE collects every item before writing, so the whole
        // export runs in one transaction and one writer call, and a failure anywhere rolls back
        // the entire chunk.
        return new StepBuilder("DateiUeberleitungStep", jobRepository)
                .<Inventar, Map<String, Object>>chunk(Integer.MAX_VALUE, kaiTransactionManager)
                .reader(inventarItemReader)
                .processor(anlagenProcessor)
                .writer(anlagenWriter)
                .listener(kaiChunkListener)
                .listener(anlagenWriter)
                .build();
    }

    /**
     * Step-scoped so the job parameters are bound when the step starts; the reader fetches
     * inventory by the decoded search criteria, sorted by the nummer field.
     */
    @StepScope
    @Bean
    public ItemStreamReader<Inventar> dateiUeberleitungReader(@Value("#{jobParameters['user']}") User user,
                                                             @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                             @Value("#{jobParameters['parameter']}") String param) {
        final Suchkriterium suchkriterium = (Suchkriterium) convertBatchParameter(objectMapper, param).get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        return new InventarPojoReader("DateiUeberleitungReader",
                serviceProvider,
                user,
                buckr,
                suchkriterium,
                List.of("nummer"));
    }

    @StepScope
    @Bean
    public ItemProcessor<Inventar, Map<String, Object>> dateiUeberleitungProcessor(@Value("#{jobParameters['user']}") User user,
                                                                                   @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                                                   @Value("#{jobParameters['parameter']}") String param)
            throws ServiceException {
        // applmode is read from the decoded parameter map and given to InventarAnlbuProcessor,
        // which maps each Inventar to the item the writer receives.
        Map<String, Object> map = convertBatchParameter(objectMapper, param);
        return new InventarAnlbuProcessor(
                serviceProvider,
                user,
                buckr,
                (String) map.get("applmode")
        );
    }

    /**
     * exportTempFileName comes from the job execution context rather than the job parameters, so
     * an earlier step must have stored it there before this step-scoped writer is created.
     */
    @StepScope
    @Bean
    public AnlagenCSVWriter dateiUeberleitungWriter(@Value("#{jobParameters['user']}") User user,
                                                      @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                      @Value("#{jobParameters['parameter']}") String parameter,
                                                      @Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName)
            throws ServiceException {
        var params = convertBatchParameter(objectMapper, parameter);
        return new AnlagenCSVWriter(
                "DateiUeberleitungWriter",
                serviceProvider,
                user,
                buckr,
                (String) params.get("applmode"),
                exportTempFileName);
    }
}
