/*
 * Registers the AnlagenUeberpruefen batch job, which runs prepareExportStep, then
 * ueberpruefenStep, and then cleanUpExportStep. The middle step wraps an
 * UeberpruefenProcessTasklet using the repository, listener, services and transaction manager
 * inherited from JobConfiguration.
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
public class UberpruefenJobConfiguration extends JobConfiguration {

  private final static String JOB = "AnlagenUeberpruefen";

  @Bean
  public Job ueberpruefenJob(@Qualifier("prepareExportStep") Step ueberpruefenStep1, @Qualifier("ueberpruefenStep") Step ueberpruefenStep2, @Qualifier("cleanUpExportStep") Step ueberpruefenStep3) {
    return new JobBuilder(JOB, jobRepository)
            .listener(kaiJobListener)
            .start(ueberpruefenStep1)
            .next(ueberpruefenStep2)
            .on("*").to(ueberpruefenStep3)
            .end()
            .build();
  }

  /**
   * Job scope creates the step, and a new tasklet with it, for each job execution.
   */
  @JobScope
  @Bean
  public Step ueberpruefenStep() {
    return new StepBuilder(JOB + "Step", jobRepository)
            .tasklet(new UeberpruefenProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
            .build();
  }

}
