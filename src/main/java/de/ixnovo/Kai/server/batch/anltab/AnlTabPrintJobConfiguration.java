/*
 * Builds the AnlTabPrint job: the shared prepareExportStep, then a tasklet step running
 * AnlTabPrintJobProcessTasklet, then cleanUpExportStep. The "*" transition reaches the cleanup
 * step whatever the print step's exit status.
 */
package de.ixnovo.Kai.server.batch.anltab;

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
public class AnlTabPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "AnlTabPrint";

    @Bean
    public Job anlTabPrintJob(
            @Qualifier("prepareExportStep") Step prepareStep,
            @Qualifier("anlTabPrintStep") Step step,
            @Qualifier("cleanUpExportStep") Step finalizeStep) {

        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep).next(step).on("*").to(finalizeStep)
            .end().build();

    }

    /**
     * Job-scoped, so each job execution gets a new tasklet built from the inherited
     * serviceProvider and kaiSSEPublisher.
     */
    @JobScope
    @Bean
    public Step anlTabPrintStep() {
        return new StepBuilder("AnlTabPrintStep", jobRepository)
                .tasklet(new AnlTabPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
