/*
 * Spring configuration for the AnlagenAbgleich job. The job bean chains a qualified prepare step,
 * the comparison step and a qualified clean-up step. The step bean wraps an
 * AbgleichProcessTasklet. The repository, transaction manager, listener, service provider, SSE
 * publisher and ObjectMapper used here are inherited from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.anlagen;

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
public class AbgleichJobConfiguration extends JobConfiguration {

    private static final String JOB = "AnlagenAbgleich";

    @Bean
    public Job abgleichJob(Step abgleichStep, @Qualifier("prepareExportStep") Step exportPrepareStep, @Qualifier("cleanUpExportStep") Step exportWriteStep) {
        // The prepare step runs first. on("*") sends every exit status of abgleichStep on to
        // exportWriteStep.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(exportPrepareStep)
                .next(abgleichStep)
                .on("*")
                .to(exportWriteStep)
                .end()
                .build();
    }

    /**
     * JobScope makes Spring build this step, and so a fresh tasklet, for each job execution
     * instead of once at startup.
     */
    @JobScope
    @Bean
    public Step abgleichStep() {
        return new StepBuilder(JOB+"Step", jobRepository)
                .tasklet(new AbgleichProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
