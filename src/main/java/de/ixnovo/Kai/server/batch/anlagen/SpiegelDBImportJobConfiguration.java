/*
 * Defines a three-step Spring Batch job: a prepare step records working locations, an import step
 * does the processing, and a cleanup step follows. The steps share the inherited job repository,
 * listener and transaction manager, and each step wraps a single tasklet.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpiegelDBImportJobConfiguration extends JobConfiguration {
  /**
   * Name under which the job is kept in the job repository.
   */
  private static final String JOB = "SpiegelDBImport";

  // parameter names select the step beans below by name
  @Bean
  public Job spiegelDBImportJob(Step spiegelDBImportPrepareStep,
                                Step spiegelDBImportStep,
                                Step spiegelDBCleanupImportStep) {
    return new JobBuilder(JOB, jobRepository)
        .listener(kaiJobListener)
        .start(spiegelDBImportPrepareStep)
        .next(spiegelDBImportStep)
        .on("*").to(spiegelDBCleanupImportStep)
        .end()
        .build();
  }

  /**
   * Job scope defers creating this bean until a job execution exists, which the job parameter
   * expression below needs in order to resolve importTempFileName.
   */
  @JobScope
  @Bean
  public Step spiegelDBImportPrepareStep(@Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
    return new StepBuilder("SpiegelDBImportPrepareStep", jobRepository)
        .tasklet(new SpiegelDBImportJobPrepareTasklet(importTempFileName), kaiTransactionManager)
        .build();
  }

  @JobScope
  @Bean
  public Step spiegelDBImportStep() {
    return new StepBuilder("SpiegelDBImportStep", jobRepository)
        .tasklet(new SpiegelDBImportJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
        .build();
  }

  @JobScope
  @Bean
  public Step spiegelDBCleanupImportStep() {
    return new StepBuilder("SpiegelDBImportCleanupStep", jobRepository)
        .tasklet(new SpiegelDBImportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
        .build();
  }

}
