package de.ixnovo.Kai.server.batch.typen;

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
 * Konfiguration eines Druck-Jobs für Typen jeglicher Couleur.
 * Der Job besteht aus drei Steps; der Druck-Step erzeugt die PDF-Datei.
 *
 * @see TypPrintJobProcessTasklet
 *
 */
@Configuration
public class TypPrintJobConfiguration extends JobConfiguration {
  /**
   * Print runs prepare, then the PDF step, then upload.
   */
  private static final String JOB = "TypPrint";

  /**
   * on("*") runs upload after printStep whatever its exit status, including a failure caused by a
   * cancelled job.
   */
  @Bean
  public Job typPrintJob(@Qualifier("prepareExportStep") Step prepare,
                              @Qualifier("typPrintStep") Step printStep,
                              @Qualifier("cleanUpExportStep") Step upload) {
    return new JobBuilder(JOB, jobRepository)
        // invoke listener before a job is started
        // invoke listener after a job completes
        .listener(kaiJobListener)
        // actual steps
        .start(prepare)
        .next(printStep)
        .on("*").to(upload).end()
        .build();
  }

  /**
   * The whole PDF is produced in a single tasklet call inside one transaction.
   */
  @Bean
  @JobScope
  public Step typPrintStep() {
    return new StepBuilder("TypPrintStep", jobRepository)
        .tasklet(new TypPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher),
            kaiTransactionManager)
        .build();
  }

}
