/*
 * Defines the MandantPrint job: the shared prepareExportStep, then a tasklet that renders the
 * Mandanten layout through Pdf, then cleanUpExportStep.
 */
package de.ixnovo.Kai.server.batch.mandanten;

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
public class MandantPrintJobConfiguration extends JobConfiguration {

    private final static String JOB = "MandantPrint";

    public MandantPrintJobConfiguration() {
    }

    /**
     * The prepare step leads to the print step only on success; on("*") applies to step2 and sends
     * it to step3 whatever exit status it ends with.
     */
    @Bean
    public Job mandantPrintJob(@Qualifier("prepareExportStep") Step step, @Qualifier("mandantPrintStep") Step step2, @Qualifier("cleanUpExportStep") Step step3) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(step).next(step2)
                .on("*").to(step3)
                .end()
                .build();
    }

    /**
     * Job scope creates the tasklet per execution; it needs no object mapper because it reads svid
     * as a typed parameter.
     */
    @Bean
    @JobScope
    public Step mandantPrintStep() {
        return new StepBuilder("MandantPrintStep", jobRepository)
                .tasklet(new MandantPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }


}
