/*
 * Spring Batch setup for the InventarPrint job: a prepare step counts the inventory items matching
 * the job's search criteria, a print step runs InventarPrintJobProcessTasklet, and the shared
 * cleanUpExportStep follows. Both own steps are job-scoped and share the transaction manager and
 * event publisher from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InventarPrintJobConfiguration extends JobConfiguration {

    /**
     * Used as the job name and as the prefix of both step names.
     */
    private static final String JOB="InventarPrint";

    /**
     * on("*") matches every exit status of the print step, so the cleanup step follows it whether
     * printing succeeded or not.
     */
    @Bean
    public Job inventarPrintJob(Step inventarPrintPrepareStep, Step inventarPrintStep, @Qualifier("cleanUpExportStep") Step exportJobFinalizeStep) {
        /* @formatter:off */
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarPrintPrepareStep)
                .next(inventarPrintStep)
                .on("*").to(exportJobFinalizeStep)
                .end()
                .build();
        /* @formatter:on */
    }

    /**
     * The count lambda casts the job parameters user, buckr and suchkriterium, so these must hold
     * User, Buchungskreis and Suchkriterium values.
     */
    @JobScope
    @Bean
    public Step inventarPrintPrepareStep() {
        /* @formatter:off */
        return new StepBuilder(JOB+"PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, (JobParameters jobParameters) -> serviceProvider.getInventarService()
                        .getInventarCount((User) jobParameters.getParameter("user").getValue(), (Buchungskreis) jobParameters.getParameter("buckr").getValue(), (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue())), kaiTransactionManager)
                .build();
        /* @formatter:on */
    }

    /**
     * A new print tasklet is built for each job execution because the step is job-scoped.
     */
    @JobScope
    @Bean
    public Step inventarPrintStep() {
        /* @formatter:off */
        return new StepBuilder(JOB+"Step", jobRepository)
                .tasklet(new InventarPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
        /* @formatter:on */
    }

}
