/*
 * Wires the three-step inventory import job. A prepare step creates the temp directory, a process
 * step unzips the uploaded archive and syncs its database, and a cleanup step removes the
 * directory and saves the protocol. Each step bean is job-scoped and wraps a new tasklet built
 * from the inherited repository, transaction manager and services.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Dieser Batch importiert eine Inventurdatei.
 *
 * Parameterwerte:
 * 1. "resId"
 * 2. "fileGuid"
 * Pfad der zu importierenden Inventurdatei.
 */
@Configuration
public class InventurImportJobConfiguration  extends JobConfiguration {
    /**
     * Used as the job name and as the prefix of every step name, e.g. "InventurImportPrepareStep".
     */
    private static final String JOB  = "InventurImport";

    @Bean
    public Job inventurImportJob(@Qualifier("inventurImportPrepareStep") Step prepareStep, @Qualifier("inventurImportStep") Step processStep,
            @Qualifier("inventurImportCleanupStep") Step cleanUpStep) {
        final JobBuilder jobBuilder = new JobBuilder(JOB,jobRepository).listener(kaiJobListener);
        // The on("*") transition sends every exit status of the process step to the cleanup step,
        // failed ones included, so the directory is removed and the protocol saved even after an
        // error. A failed prepare step still ends the job before processing starts.
        return jobBuilder.start(prepareStep)
            .next(processStep)
            .on("*").to(cleanUpStep)
                .end()
                .build();
    }

    /**
     * Job scope gives each job execution its own step and tasklet instance.
     */
    @JobScope
    @Bean
    public Step inventurImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository).tasklet(new InventurImportJobPrepareTasklet(kaiSSEPublisher), kaiTransactionManager).build();
    }

    @JobScope
    @Bean
    public Step inventurImportStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new InventurImportJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }

    @JobScope
    @Bean
    public Step inventurImportCleanupStep() {
        return new StepBuilder(JOB + "CleanUpStep", jobRepository).tasklet(new InventurImportJobCleanupTasklet(serviceProvider), kaiTransactionManager).build();
    }



}
