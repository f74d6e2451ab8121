/*
 * Declares the SachplanPrint job and its step as Spring beans. The flow is the shared prepare
 * step, then the Sachplan print step, then the shared cleanup step, run against the inherited job
 * repository and listener.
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
public class SachplanPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "SachplanPrint";

    @Bean
    public Job sachplanPrintJob(
            @Qualifier("prepareExportStep") Step startStep,
            @Qualifier("sachplanPrintStep") Step nextStep,
            @Qualifier("cleanUpExportStep") Step fallbackStep
    ) {
        // on("*") matches any exit status of the print step, including FAILED, so the job always
        // moves on to the cleanup step afterwards.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(startStep)
                .next(nextStep).on("*").to(fallbackStep)
                .end()
                .build();
    }

    /**
     * Job-scoped, so each job execution gets its own step and tasklet instance; the tasklet runs
     * within kaiTransactionManager transactions.
     */
    @JobScope
    @Bean
    public Step sachplanPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new SachplanPrintJobProcessTasklet(this.serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }
}
