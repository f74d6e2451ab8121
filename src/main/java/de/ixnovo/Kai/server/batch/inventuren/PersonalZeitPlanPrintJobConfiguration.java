/*
 * Defines the PersonalZeitPlanPrint job bean and its job-scoped print step. The job first runs the
 * shared prepare step, then the print step, then the shared cleanup step, with the inherited
 * repository and job listener.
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
public class PersonalZeitPlanPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "PersonalZeitPlanPrint";

    @Bean
    public Job personalZeitPlanPrintJob(
            @Qualifier("prepareExportStep") Step startStep,
            @Qualifier("personalZeitPlanPrintStep") Step nextStep,
            @Qualifier("cleanUpExportStep") Step fallbackStep
    ) {
        // Because of the "*" pattern, the cleanup step follows the print step whatever its exit
        // status, so a failed render still reaches cleanup.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(startStep)
                .next(nextStep).on("*").to(fallbackStep)
                .end()
                .build();
    }

    /**
     * A new step and tasklet are built for every job execution and share the inherited services;
     * each tasklet call is wrapped in a kaiTransactionManager transaction.
     */
    @JobScope
    @Bean
    public Step personalZeitPlanPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new PersonalZeitPlanPrintJobProcessTasklet(this.serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }
}
