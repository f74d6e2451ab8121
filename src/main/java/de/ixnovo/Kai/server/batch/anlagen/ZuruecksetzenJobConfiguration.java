/*
 * Defines the job Zuruecksetzen: the shared prepareExportStep bean, then a job-scoped tasklet step
 * running ZuruecksetzenProcessTasklet, then the shared cleanUpExportStep bean.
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
public class ZuruecksetzenJobConfiguration extends JobConfiguration {

    private static final String JOB = "Zuruecksetzen";

    @Bean
    public Job zuruecksetzenJob(
            @Qualifier("prepareExportStep") Step integrityCheckStep,
            Step zuruecksetzenStep,
            @Qualifier("cleanUpExportStep") Step postProcessStep
    ) {
        JobBuilder jobBuilder = new JobBuilder(JOB, jobRepository);
        // on("*") sends every exit status of the reset step, failure included, on to
        // cleanUpExportStep.
        return jobBuilder
                .listener(kaiJobListener)
                .start(integrityCheckStep)
                .next(zuruecksetzenStep).on("*").to(postProcessStep)
                .end().build();
    }

    @JobScope
    @Bean
    public Step zuruecksetzenStep() {
        // Job scope builds a new tasklet with the service provider, SSE publisher and object
        // mapper for each job execution; the step is named ZuruecksetzenStep.
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new ZuruecksetzenProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
