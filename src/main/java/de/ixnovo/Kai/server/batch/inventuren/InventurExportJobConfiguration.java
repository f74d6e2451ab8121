/*
 * Defines the InventurExport job as three job-scoped tasklet steps that run in order: preparation,
 * export processing, and InventurExportJobCleanupTasklet, which zips and saves the result.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InventurExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "InventurExport";

    @Bean
    public Job inventurExportJob(Step inventurExportPrepareStep, Step inventurExportStep, Step inventurExportCleanupStep) {
        // The "*" transition sends every exit status of the export step, FAILED included, to
        // cleanup, so the result is saved and the temp directory is removed even after an error.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventurExportPrepareStep)
                .next(inventurExportStep)
                .on("*")
                .to(inventurExportCleanupStep)
                .end()
                .build();
    }

    /**
     * Vorbereitung
     */
    @JobScope
    @Bean
    public Step inventurExportPrepareStep() {
        return new StepBuilder("InventurExportPrepareStep", jobRepository)
                .tasklet(new InventurExportJobPrepareTasklet(kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    /**
     * Führe die Prozedur aus
     */
    @JobScope
    @Bean
    public Step inventurExportStep() {
        // Besides the services and the SSE publisher, the tasklet also gets the ObjectMapper, all
        // inherited from JobConfiguration.
        return new StepBuilder("InventurExportStep", jobRepository)
                .tasklet(new InventurExportJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper),
                        kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step inventurExportCleanupStep() {
        // Unlike the IgnNeuExport and ErgebnislistePrint jobs, this job builds its own cleanup
        // step instead of injecting a shared one.
        return new StepBuilder("InventurExportCleanUpStep", jobRepository)
                .tasklet(new InventurExportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
                .build();
    }
}
