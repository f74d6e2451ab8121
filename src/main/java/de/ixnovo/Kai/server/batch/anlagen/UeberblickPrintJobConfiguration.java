/*
 * Defines the Spring Batch job AnlagenUeberblickPrint as three steps in fixed order: the shared
 * prepareExportStep bean, a tasklet step that renders a PDF through
 * UeberblickPrintJobProcessTasklet, and the shared cleanUpExportStep bean. The print tasklet reads
 * a temp file name from the job execution context, so that key must be present before the print
 * step runs.
 */
package de.ixnovo.Kai.server.batch.anlagen;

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
public class UeberblickPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "AnlagenUeberblickPrint";

    @Bean
    public Job ueberblickPrintJob(
            @Qualifier("prepareExportStep") Step integrityCheckStep,
            Step ueberblickPrintStep,
            @Qualifier("cleanUpExportStep") Step postProcessStep
    ) {
        JobBuilder jobBuilder = new JobBuilder(JOB, jobRepository);
        // The transition on("*") matches every exit status of the print step, failure included, so
        // cleanUpExportStep runs even when printing aborts or is cancelled.
        return jobBuilder
                .listener(kaiJobListener)
                .start(integrityCheckStep)
                .next(ueberblickPrintStep).on("*").to(postProcessStep)
                .end().build();
    }

    /**
     * Job scope gives each job execution its own step bean and a new tasklet instance; the step is
     * named AnlagenUeberblickPrintStep.
     */
    @JobScope
    @Bean
    public Step ueberblickPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new UeberblickPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
