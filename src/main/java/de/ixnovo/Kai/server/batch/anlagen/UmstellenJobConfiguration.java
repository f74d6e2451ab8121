/*
 * Wires the job AnlagenUmstellen from job-scoped and step-scoped beans that each decode the same
 * parameter job parameter through convertBatchParameter. The prepare step counts the inventories
 * selected by the decoded Suchkriterium; the export step then reads those inventories sorted by
 * nummer, passes each through an AnlagenUmstellenProcessor built with the decoded applid, and
 * writes them back in UPDATE mode, reporting skipped items into the protocol list of the job
 * execution context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoReader;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoWriter;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Job AnlagenUmstellen runs the prepare step and then the export step. Every exit status of
 * the export step leads to postProcessStep.
 */
@Configuration
public class UmstellenJobConfiguration extends JobConfiguration {

    private static final String JOB = "AnlagenUmstellen";

    @Bean
    public Job anlagenUmstellenJob(
            Step anlagenUmstellenPrepareStep,
            Step anlagenUmstellenExportStep,
            @Qualifier("cleanUpExportStep") Step postProcessStep
    ) {
        JobBuilder jobBuilder = new JobBuilder(JOB, jobRepository);
        return jobBuilder
                .listener(kaiJobListener)
                .start(anlagenUmstellenPrepareStep)
                .next(anlagenUmstellenExportStep).on("*").to(postProcessStep)
                .end().build();
    }

    @JobScope
    @Bean
    public Step anlagenUmstellenPrepareStep() {
        return new StepBuilder(JOB +"PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, parameters -> {
                    String parameterString = parameters.getString("parameter", null);
                    Map<String, Object> batchParameter = JobConfiguration.convertBatchParameter(objectMapper, parameterString);
                    // The map key is the literal string de.ixnovo.Kai.pojo.Suchkriterium.class,
                    // and the reader bean looks up the same key; a parameter string without it
                    // yields a null Suchkriterium.
                    Suchkriterium suchkriterium = (Suchkriterium) batchParameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
                    InventarService inventarService = serviceProvider.getInventarService();
                    User user = (User) parameters.getParameter("user").getValue();
                    Buchungskreis buchungskreis = (Buchungskreis) parameters.getParameter("buckr").getValue();
                    return inventarService.getInventarCount(user, buchungskreis, suchkriterium);
                }), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step anlagenUmstellenExportStep(
            ItemReader<Inventar> anlagenUmstellenReader,
            ItemProcessor<Inventar, Inventar> anlagenUmstellenProcessor,
            ItemWriter<Inventar> anlagenUmstellenWriter,
            @Value("#{jobExecution.executionContext}")
            ExecutionContext executionContext
    ) {
        // A chunk size of Integer.MAX_VALUE makes the whole selection a single chunk, so all
        // inventories are read and processed before one write in one transaction.
        return new StepBuilder(JOB +"Step", jobRepository)
                .<Inventar, Inventar>chunk(Integer.MAX_VALUE, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(anlagenUmstellenReader)
                .processor(anlagenUmstellenProcessor)
                .writer(anlagenUmstellenWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>((List) executionContext.get("protocol", ArrayList.class)))
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Inventar> anlagenUmstellenReader(
            @Value("#{jobParameters['user']}")
            User user,
            @Value("#{jobParameters['buckr']}")
            Buchungskreis buchungskreis,
            @Value("#{jobParameters['parameter']}")
            String parameters
    ) {
        // Step scope resolves jobParameters per step execution, so the reader decodes the
        // parameter string on its own.
        Map<String, Object> values = JobConfiguration.convertBatchParameter(objectMapper, parameters);
        Suchkriterium suchkriterium = (Suchkriterium) values.get("de.ixnovo.Kai.pojo.Suchkriterium.class");

        // Sorting by nummer gives the reader a fixed order across the single chunk.
        return new InventarPojoReader(
                JOB + "Reader",
                serviceProvider,
                user, buchungskreis, suchkriterium,
                List.of("nummer")
        );
    }

    @StepScope
    @Bean
    public ItemProcessor<Inventar, Inventar> anlagenUmstellenProcessor(
            @Value("#{jobParameters['user']}")
            User user,
            @Value("#{jobParameters['buckr']}")
            Buchungskreis buchungskreis,
            @Value("#{jobParameters['parameter']}")
            String parameters
    ) {
        Map<String, Object> values = JobConfiguration.convertBatchParameter(objectMapper, parameters);
        // The processor receives only the applid from the decoded parameters; a missing key passes
        // null.
        String applid = (String) values.get("applid");
        return new AnlagenUmstellenProcessor(applid);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Inventar> anlagenUmstellenWriter(
            @Value("#{jobParameters['user']}")
            User user,
            @Value("#{jobParameters['buckr']}")
            Buchungskreis buchungskreis) {
        // The writer is created in ImportMode.UPDATE for the user and Buchungskreis taken from the
        // job parameters.
        return new InventarPojoWriter(
                JOB +"Writer",
                serviceProvider,
                user,
                buchungskreis,
                ImportMode.UPDATE,
                Boolean.FALSE,
                null
        );
    }
}
