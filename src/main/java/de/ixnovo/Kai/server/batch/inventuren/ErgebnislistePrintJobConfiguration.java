/*
 * Defines the ErgebnislistePrint job: a shared export preparation step, then a step that prints
 * the result list into a PDF through ErgebnislistePrintJobProcessTasklet, then a shared cleanup
 * step.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ErgebnislistePrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "ErgebnislistePrint";

    @Bean
    public Job ergebnislistePrintJob(Step prepareExportStep, Step ergebnislistePrintStep, Step cleanUpExportStep) {
        // The "*" transition routes every exit status of the print step, FAILED included, to the
        // cleanup step, so cleanup still runs after a failed or cancelled print.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(ergebnislistePrintStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * In einer leeren PDF Datei speichern
     */
    @JobScope
    @Bean
    public Step ergebnislistePrintStep() {
        // Job-scoped, so each job execution gets a fresh tasklet built from the services inherited
        // from JobConfiguration.
        return new StepBuilder("ErgebnislistePrintStep", jobRepository)
                .tasklet(new ErgebnislistePrintJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper),
                        kaiTransactionManager)
                .build();
    }
}
