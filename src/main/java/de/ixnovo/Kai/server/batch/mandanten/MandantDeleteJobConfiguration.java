/*
 * Registers the MandantDelete job, one step whose tasklet deletes a single Mandant, with the job
 * listener attached.
 */
package de.ixnovo.Kai.server.batch.mandanten;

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
public class MandantDeleteJobConfiguration extends JobConfiguration {

    private final static String JOB = "MandantDelete";

    public MandantDeleteJobConfiguration() {
    }

    /**
     * Bound by qualifier to mandantDeleteStep; as the only step, it decides whether the job
     * completes or fails.
     */
    @Bean
    public Job mandantDeleteJob(@Qualifier("mandantDeleteStep") Step step) {
        return new JobBuilder(JOB, jobRepository)
            .listener(kaiJobListener)
            .start(step)
            .build();
    }

    /**
     * Job scope builds a new step and tasklet per execution and hands them the inherited services,
     * SSE publisher and object mapper.
     */
    @Bean
    @JobScope
    public Step mandantDeleteStep() {
        return new StepBuilder("MandantDeleteStep", jobRepository)
                .tasklet(new MandantDeleteJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }


}
