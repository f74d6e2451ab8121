/*
 * Defines a job that renders org unit master data as a PDF. It runs the step bean named
 * prepareExportStep, then a print tasklet that writes the file. The shared cleanUpExportStep
 * follows for any exit status of the print step.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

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
public class OrgeinheitPrintJobConfiguration extends JobConfiguration {

    private final static String JOB = "OrgeinheitPrint";

    @Bean
    public Job orgeinheitPrintJob(
            Step prepareExportStep,
            Step orgeinheitPrintStep,
            @Qualifier("cleanUpExportStep") Step postProcessStep) {
        // A failing prepare step ends the job before either the print or the cleanup step runs.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep).next(orgeinheitPrintStep).on("*").to(postProcessStep).end()
                .build();
    }

    @JobScope
    @Bean
    public Step orgeinheitPrintStep() {
        // Job scope creates a fresh tasklet for each execution, holding only the service provider
        // and the SSE publisher.
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new OrgeinheitPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
