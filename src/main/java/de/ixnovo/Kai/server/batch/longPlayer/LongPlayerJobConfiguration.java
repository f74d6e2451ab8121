/*
 * Defines the LongPlayer job as three steps that share the job's execution context. The prepare
 * step creates the temp file and stores its name, the process step writes into that file, and the
 * cleanup step saves the result and removes the file. Each step is job-scoped, so every job
 * execution gets fresh tasklet instances.
 */
package de.ixnovo.Kai.server.batch.longPlayer;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LongPlayerJobConfiguration extends JobConfiguration {
    private final static String JOB = "LongPlayer";

    @Bean
    public Job longPlayerJob(Step longPlayerPrepareStep, Step longPlayerStep, Step longPlayerCleanup) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(longPlayerPrepareStep)
                .next(longPlayerStep).on("*").to(longPlayerCleanup)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step longPlayerPrepareStep() {
        return new StepBuilder("LongPlayerPrepareStep", jobRepository)
                .tasklet(new LongPlayerJobPrepareTasklet(kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step longPlayerStep() {
        return new StepBuilder("LongPlayerStep", jobRepository)
                .tasklet(new LongPlayerJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step longPlayerCleanup() {
        return new StepBuilder("LongPlayerCleanupStep", jobRepository)
                .tasklet(new LongPlayerJobCleanupTasklet(serviceProvider), kaiTransactionManager)
                .build();
    }
}
