/*
 * Defines the print job for FreifeldDef records. It runs the shared prepareExportStep, then a step
 * whose tasklet renders the PDF, then the shared cleanUpExportStep. The print step is job-scoped,
 * so each run gets a fresh tasklet instance.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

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
public class FreifelddefPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "FreifelddefPrint";

    @Bean
    public Job freifelddefPrintJob(@Qualifier("prepareExportStep") Step freifelddefPrintStepPrepare,
                                   Step freifelddefPrintStep,
                                   @Qualifier("cleanUpExportStep") Step freifelddefPrintFinalStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(freifelddefPrintStepPrepare)
                .next(freifelddefPrintStep).on("*").to(freifelddefPrintFinalStep)
                .end().build();
    }

    @JobScope
    @Bean
    public Step freifelddefPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new FreifelddefPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
