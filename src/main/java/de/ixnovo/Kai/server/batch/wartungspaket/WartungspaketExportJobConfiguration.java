/*
 * Wires the Wartungspaket export job from three tasklet steps. Prepare stamps the package metadata
 * and creates the temp directories, the process step gets the service provider and SSE publisher,
 * and cleanup journals the result and removes the temp directory. The tasklets pass data only
 * through the job parameters and the job execution context.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WartungspaketExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "WartungspaketExport";

    /**
     * The qualifier selects the cleanup step bean defined below, which runs after the process step
     * whatever its exit status.
     */
    @Bean
    public Job wartungspaketExportJob(Step wartungspaketExportPrepareStep,
                                      Step wartungspaketExportStep,
                                      @Qualifier("wartungspaketCleanupExportStep") Step wartungspaketExportCleanupStep) {

        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(wartungspaketExportPrepareStep)
                .next(wartungspaketExportStep)
                .on("*")
                .to(wartungspaketExportCleanupStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step wartungspaketExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new WartungspaketExportJobPrepareTasklet(), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step wartungspaketExportStep() {
        // Job scoped, so a fresh process tasklet is built for each job execution.
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new WartungspaketExportJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step wartungspaketCleanupExportStep() {
        return new StepBuilder(JOB + "CleanupStep", jobRepository)
                .tasklet(new WartungspaketExportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
                .build();
    }
}
