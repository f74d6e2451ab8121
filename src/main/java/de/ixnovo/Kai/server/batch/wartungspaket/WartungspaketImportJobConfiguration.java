/*
 * Wires the three-step package import job: prepare creates the temporary directory, the process
 * step imports the package, and the cleanup step follows on any exit status of the import step, so
 * the lock reset and temporary file removal also run after a failed import. Each step is job
 * scoped, so every job execution builds its steps and new tasklet instances.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WartungspaketImportJobConfiguration extends JobConfiguration {
	private static final String JOB = "WartungspaketImport";

	@Bean
	public Job wartungspaketImportJob(Step wartungspaketImportPrepareStep, Step wartungspaketImportStep, Step wartungspaketCleanupImportStep) {
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(wartungspaketImportPrepareStep)
				.next(wartungspaketImportStep).on( "*" ).to( wartungspaketCleanupImportStep )
				.end()
				.build();
	}

	/*
	 * create tmp dir
	 */
	@JobScope
	@Bean
	public Step wartungspaketImportPrepareStep() {
		return new StepBuilder(JOB+"PrepareStep", jobRepository)
				.tasklet(new WartungspaketImportJobPrepareTasklet(), kaiTransactionManager)
				.build();
	}

	/*
	 * import the wallet package
	 */
	@JobScope
	@Bean
	public Step wartungspaketImportStep() {
		// Of the three tasklets only this one receives the SSE publisher.
		return new StepBuilder(JOB+"Step", jobRepository)
				.tasklet(new WartungspaketImportJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
				.build();
	}

	/*
	 * cleanup
	 */
	@JobScope
	@Bean
	public Step wartungspaketCleanupImportStep() {
		return new StepBuilder(JOB+"CleanupStep", jobRepository)
				.tasklet(new WartungspaketImportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
				.build();
	}
}
