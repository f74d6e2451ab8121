/*
 * Builds a Spring Batch print job: the shared prepareExportStep, then a tasklet step that renders
 * tables into a PDF, then the shared cleanUpExportStep, which runs whatever exit status the print
 * step ends with.
 */
package de.ixnovo.Kai.server.batch.tabellen;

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
public class TabellenPrintJobConfiguration extends JobConfiguration {

    /**
     * Shared prefix for the job and step names.
     */
    private static final String JOB = "TabellePrint";

    @Bean
    public Job tabellePrintJob(@Qualifier("prepareExportStep") Step prepareStep, @Qualifier("tabellePrintStep") Step printStep, @Qualifier("cleanUpExportStep") Step finishStep) {
        // The prepare step must complete first. on("*") after the print step routes every outcome,
        // including a cancellation failure, to the clean-up step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(printStep)
                .on("*").to(finishStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step tabellePrintStep() {
        // The whole print runs as a single tasklet call inside one transaction of
        // kaiTransactionManager.
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new TabellenPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
