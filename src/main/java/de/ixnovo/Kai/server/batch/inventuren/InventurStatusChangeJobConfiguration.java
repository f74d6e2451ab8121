/*
 * Defines the inventory status change job as a single step that runs
 * InventurStatusChangeProcessTasklet, with no prepare step, no cleanup step and no temp directory.
 * The step is job-scoped, so each execution gets its own tasklet instance.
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

@Configuration
public class InventurStatusChangeJobConfiguration  extends JobConfiguration {
    /**
     * Serves as the job name and as the prefix of the step name "InventurStatusChangeStep".
     */
    private static final String JOB  = "InventurStatusChange";

    @Bean
    public Job inventurStatusChangeJob(@Qualifier("inventurStatusChangeStep") Step step) {
        final JobBuilder jobBuilder = new JobBuilder(JOB, jobRepository).listener(kaiJobListener);
        // With only one step, the job's outcome is that step's outcome.
        return jobBuilder.start(step).build();
    }

    @JobScope
    @Bean
    public Step inventurStatusChangeStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new InventurStatusChangeProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }


}
