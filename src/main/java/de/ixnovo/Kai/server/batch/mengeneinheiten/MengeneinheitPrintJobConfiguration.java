/*
 * Defines a print job for units of measure. It starts with the shared step bean prepareExportStep,
 * then runs a step built around MengeneinheitPrintJobProcessTasklet. After any exit status of the
 * print step, it moves on to the shared cleanUpExportStep. The prepare and clean-up steps are the
 * same beans the export job's wiring refers to.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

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
public class MengeneinheitPrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "MengeneinheitPrint";

    @Bean
    public Job mengeneinheitPrintJob(@Qualifier("prepareExportStep") Step mengeneinheitPrintPrepareStep,
                                     Step mengeneinheitPrintStep,
                                     @Qualifier("cleanUpExportStep") Step kaiStepFinal) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mengeneinheitPrintPrepareStep)
                .next(mengeneinheitPrintStep)
                .on("*").to(kaiStepFinal)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitPrintStep() {
        // JobScope builds a new tasklet for each job execution. The tasklet reads its parameters
        // from the step execution itself, so nothing is bound here.
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new MengeneinheitPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
