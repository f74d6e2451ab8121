/*
 * Builds the user print job. The shared step qualified prepareExportStep runs first, then a
 * tasklet renders the user list to PDF, and the step qualified cleanUpExportStep follows the print
 * step for every exit status it ends with.
 */
package de.ixnovo.Kai.server.batch.user;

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
public class UserPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "BenutzerPrint";

    @Bean
    public Job userPrintJob(@Qualifier("prepareExportStep") Step exportJobConfiguration, Step userPrintStep, @Qualifier("cleanUpExportStep") Step userPrintFinishTasklet) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(exportJobConfiguration)
                .next(userPrintStep)
                .on("*")
                .to(userPrintFinishTasklet)
                .end()
                .build();
    }

    /**
     * Job-scoped, so a new tasklet is created for each execution. It shares serviceProvider and
     * kaiSSEPublisher from JobConfiguration.
     */
    @JobScope
    @Bean
    public Step userPrintStep() {
        return new StepBuilder("BenutzerPrintStep", jobRepository)
                .tasklet(new UserPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
