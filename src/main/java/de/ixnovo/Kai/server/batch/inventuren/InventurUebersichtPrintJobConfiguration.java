/*
 * Configures the inventory overview print job as a prepare step, a job-scoped print step running
 * InventurUebersichtPrintJobProcessTasklet, and a cleanup step. They are linked so that the
 * cleanup follows whatever exit status the print step reaches. The prepare and cleanup steps are
 * not built in this class; they are resolved by the bean names "prepareExportStep" and
 * "cleanUpExportStep".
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
public class InventurUebersichtPrintJobConfiguration extends JobConfiguration{
    /**
     * Serves as the job name and the step-name prefix, so the print step is named
     * "InventurÜbersichtPrintStep".
     */
    private static final String JOB  = "InventurÜbersichtPrint";

    @Bean
    public Job inventurUebersichtPrintJob(@Qualifier("prepareExportStep") Step prepareStep, @Qualifier("inventurUebersichtPrintStep") Step processStep, @Qualifier("cleanUpExportStep") Step cleanUpStep) {
        final JobBuilder jobBuilder = new JobBuilder(JOB,jobRepository).listener(kaiJobListener);
        // on("*") routes every exit status of the print step to cleanup, while a failed prepare
        // step ends the job before printing.
        return jobBuilder.start(prepareStep)
            .next(processStep)
            .on("*").to(cleanUpStep)
            .end()
            .build();
    }

    @JobScope
    @Bean
    public Step inventurUebersichtPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new InventurUebersichtPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager).build();
    }
}
