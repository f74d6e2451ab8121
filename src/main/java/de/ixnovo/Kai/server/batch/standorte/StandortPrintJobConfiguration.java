/*
 * Defines the job that renders Standorte into a PDF file. It wraps one tasklet step,
 * StandortPrintJobProcessTasklet, between the shared prepare-export and cleanup-export steps. The
 * tasklet writes to the file name that the job execution context holds under exportTempFileName.
 */
package de.ixnovo.Kai.server.batch.standorte;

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
public class StandortPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "StandortPrint";

    @Bean
    public Job standortPrintJob(@Qualifier("prepareExportStep") Step standortPrintPrepareStep,
                                Step standortPrintStep,
                                @Qualifier("cleanUpExportStep") Step standortJobCleanupStep) {
        // Cleanup runs after the print step for every exit status, so a cancelled or failed print
        // still reaches it.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(standortPrintPrepareStep)
                .next(standortPrintStep).on("*").to(standortJobCleanupStep).end()
                .build();
    }

    @JobScope
    @Bean
    public Step standortPrintStep() {
        // Job scope creates a new tasklet for each job execution.
        return new StepBuilder("StandortPrintStep", jobRepository)
                .tasklet(new StandortPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
