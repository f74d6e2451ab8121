/*
 * Spring Batch configuration of the Reimportieren job. The step bean qualified prepareExportStep
 * runs first, then reimportierenStep, and cleanUpExportStep follows for any exit status. The
 * qualifiers, not the parameter names, decide which bean fills each position.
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
public class ReimportierenJobConfiguration extends JobConfiguration {
    private final static String JOB = "Reimportieren";

    @Bean
    public Job reimportierenJob(
            @Qualifier("prepareExportStep") Step reimportStep,
            @Qualifier("reimportierenStep") Step finalizeStep,
            @Qualifier("cleanUpExportStep") Step failureStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(reimportStep)
                .next(finalizeStep).on("*").to(failureStep)
                .end()
                .build();
    }

    /**
     * Job-scoped, so a new ReimportierenProcessTasklet is built for each job execution and runs
     * under kaiTransactionManager.
     */
    @JobScope
    @Bean
    public Step reimportierenStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(
                        new ReimportierenProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper),
                        kaiTransactionManager
                )
                .build();
    }
}
