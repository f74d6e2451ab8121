/*
 * Registers the KontrollblattPrint job as Spring beans. A shared prepare step runs first, then the
 * Kontrollblatt print step, then a cleanup step, using the inherited job repository and job
 * listener.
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
public class KontrollblattPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "KontrollblattPrint";

    @Bean
    public Job kontrollblattPrintJob(
            @Qualifier("prepareExportStep") Step startStep,
            @Qualifier("kontrollblattPrintStep") Step nextStep,
            @Qualifier("cleanUpExportStep") Step fallbackStep
    ) {
        // The "*" transition sends every exit status of the print step, FAILED included, on to the
        // cleanup step, so cleanup still runs when printing fails.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(startStep)
                .next(nextStep).on("*").to(fallbackStep)
                .end()
                .build();
    }

    /**
     * Job scope creates a new step and tasklet for each job execution; the tasklet runs in
     * transactions from kaiTransactionManager.
     */
    @JobScope
    @Bean
    public Step kontrollblattPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new KontrollblattPrintJobProcessTasklet(this.serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }
}
