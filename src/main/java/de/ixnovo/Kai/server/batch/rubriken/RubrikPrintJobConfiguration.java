/*
 * Defines a Spring Batch job that renders the rubric listing to a PDF. It starts with
 * prepareExportStep, runs rubrikPrintStep, and then runs cleanUpExportStep for any exit status of
 * the print step. The print step is a single tasklet that does all the rendering in one call.
 */
package de.ixnovo.Kai.server.batch.rubriken;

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
public class RubrikPrintJobConfiguration extends JobConfiguration {
	private static final String JOB = "RubrikPrint";
	
	@Bean
	public Job rubrikPrintJob(Step prepareExportStep
			, Step rubrikPrintStep
			, @Qualifier("cleanUpExportStep") Step cleanupStep
			) {
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(prepareExportStep)
				.next(rubrikPrintStep).on("*")
				.to(cleanupStep)
				.end().build();
	}

	@JobScope
	@Bean
	public Step rubrikPrintStep() {
		// The tasklet only receives services here; it reads user, buckr and file name from the
		// step execution when it runs.
		return new StepBuilder("RubrikPrintStep", jobRepository)
				.tasklet(new RubrikPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
				.build();
	}
}
