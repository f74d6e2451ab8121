/*
 * Registers the MandantCopy job, a single step whose tasklet copies one Mandant, with the job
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
public class MandantCopyJobConfiguration extends JobConfiguration {

    private final static String JOB = "MandantCopy";

    public MandantCopyJobConfiguration() {
    }

    /**
     * The qualifier binds the job to the mandantCopyStep bean below; it is the only step, so the
     * job ends as that step ends.
     */
    @Bean
    public Job mandantCopyJob(@Qualifier("mandantCopyStep") Step step) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(step)
                .build();
    }

    /**
     * Job scope builds a fresh step and tasklet for every execution, passing the inherited
     * services, SSE publisher and object mapper.
     */
    @Bean
    @JobScope
    public Step mandantCopyStep() {
        return new StepBuilder("MandantCopyStep", jobRepository)
                .tasklet(new MandantCopyJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }


}
