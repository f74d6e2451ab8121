/*
 * Wires the Spring Batch job that prints asset documents: the shared export prepare step, a single
 * tasklet step that renders the document, and the shared export clean-up step. The clean-up step
 * is reached from the tasklet step on every exit status.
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
public class AnlagenPrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "AnlagenPrint";

    @Bean
    public Job anlagenPrintJob(
            @Qualifier("prepareExportStep") Step anlagenPrintStart,
            Step anlagenPrintStep,
            @Qualifier("cleanUpExportStep") Step anlagenPrintEnd
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(anlagenPrintStart)
                .next(anlagenPrintStep)
                .on("*")
                .to(anlagenPrintEnd)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step anlagenPrintStep() {
        // Because the step is job-scoped, it and its tasklet are created anew for each job
        // execution. The tasklet reads all its inputs from the job parameters and the execution
        // context.
        return new StepBuilder("AnlagenPrintStep", jobRepository)
                .tasklet(new AnlagenPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
