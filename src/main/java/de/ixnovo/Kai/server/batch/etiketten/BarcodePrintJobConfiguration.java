/*
 * Wires the BarcodePrint job: the shared prepare step, the barcode tasklet step, then the shared
 * cleanup step. The on("*") transition matches every exit status of the print step. The cleanup
 * step therefore also follows a failed or cancelled print.
 */
package de.ixnovo.Kai.server.batch.etiketten;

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
public class BarcodePrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "BarcodePrint";

    @Bean
    public Job barcodePrintJob(@Qualifier("prepareExportStep") Step barcodePrintPrepareStep,
                                      Step barcodePrintStep,
                                      @Qualifier("cleanUpExportStep") Step barcodePrintFinishStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(barcodePrintPrepareStep)
                .next(barcodePrintStep)
                .on("*")
                .to(barcodePrintFinishStep)
                .end()
                .build();
    }

    /**
     * The step is job-scoped, so a new step and tasklet are built for each job execution. They use
     * the serviceProvider, kaiSSEPublisher and objectMapper inherited from JobConfiguration.
     */
    @JobScope
    @Bean
    public Step barcodePrintStep() {
        return new StepBuilder("BarcodePrintStep", this.jobRepository)
                .tasklet(new BarcodePrintJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
