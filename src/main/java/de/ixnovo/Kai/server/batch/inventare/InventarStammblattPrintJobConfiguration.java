/*
 * Spring configuration for the Stammblatt print batch job. It chains a prepare step using
 * ExportJobPrepareTasklet, a print step running InventarStammblattPrintJobProcessTasklet, and the
 * cleanUpExportStep bean, which is looked up by qualifier rather than defined here. Both steps
 * defined here are job-scoped, so each job execution gets new tasklet instances.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * Konfiguration des InventarstammblattPrintjobs, um Stammblätter zu drucken.
 *		
 *
 */
@Configuration
public class InventarStammblattPrintJobConfiguration extends JobConfiguration {

	private final static String JOB = "InventarStammblattPrint";
	
	@Bean
    public Job inventarStammblattPrintJob(
    		@Qualifier("inventarStammblattPrintPrepareStep")Step prepareStep,
    		@Qualifier("inventarStammblattPrintStep")Step inventarPrintStep,
    		@Qualifier("cleanUpExportStep")Step cleanUpStep) {
        // The "*" transition sends every outcome of the print step, failures included, to the
        // export cleanup step.
        return new JobBuilder(JOB, jobRepository)
        		.listener(kaiJobListener)
                .start(prepareStep)
                .next(inventarPrintStep)
                .on("*").to(cleanUpStep)
                .end()
                .build();
    }

	@JobScope
	@Bean
	public Step inventarStammblattPrintPrepareStep() {
		return new StepBuilder("InventarStammblattPrintPrepareStep", jobRepository)
				.tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, null), kaiTransactionManager)
				.build();
	}
	
	@JobScope
	@Bean
	public Step inventarStammblattPrintStep() {
		// The tasklet receives the serviceProvider and kaiSSEPublisher inherited from
		// JobConfiguration.
		return new StepBuilder("InventarStammblattPrintStep", jobRepository)
				.tasklet(new InventarStammblattPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
				.build();
	}
}
