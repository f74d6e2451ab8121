/*
 * Registers the Zählliste print job and its job-scoped step. The job runs the shared prepare step,
 * then the print step, then the shared cleanup step, through the inherited repository and job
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
public class ZaehllistePrintJobConfiguration extends JobConfiguration {

    /**
     * The repository names built from this value contain "ä", such as "ZähllistePrintStep". Spring
     * resolves the qualifiers below by the bean method names, which spell it "ae".
     */
    private static final String JOB = "ZähllistePrint";

    @Bean
    public Job zaehllistePrintJob(
            @Qualifier("prepareExportStep") Step startStep,
            @Qualifier("zaehllistePrintStep") Step nextStep,
            @Qualifier("cleanUpExportStep") Step fallbackStep
    ) {
        // "*" matches any exit status of the print step, so cleanup follows both success and
        // failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(startStep)
                .next(nextStep).on("*").to(fallbackStep)
                .end()
                .build();
    }

    /**
     * Built anew for each job execution, inside kaiTransactionManager transactions.
     */
    @JobScope
    @Bean
    public Step zaehllistePrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new ZaehllistePrintJobProcessTasklet(this.serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }
}
