package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.UnterTypComparator;

import java.util.stream.Stream;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Konfiguration eines Export-Jobs für Typen jeglicher Couleur.
 * Der Job besteht aus drei Steps:
 * 1. TypExportPrepareStep ermittelt die Anzahl der Datensätze für den Progress.
 * 2. TypExportStep führt den Export durch.
 * 3. Der dritte Step folgt unabhängig vom Ergebnis des Exports.
 *
 */
@Configuration
public class TypExportJobConfiguration extends JobConfiguration {
  /**
   * The three steps run in a fixed order. The last step runs whatever the export step's exit
   * status is.
   */
  private static final String JOB = "TypExport";

  @Bean
  public Job typExportJob(@Qualifier("typExportPrepareStep") Step prepare,
                          @Qualifier("typExportStep") Step exportStep,
                          @Qualifier("cleanUpExportStep") Step upload) {
    // on("*") matches every exit status of exportStep, including FAILED, so upload always follows
    // the export.
    return new JobBuilder(JOB, jobRepository)
        // invoke listener before a job is started
        // invoke listener after a job completes
        .listener(kaiJobListener)
        // actual steps
        .start(prepare)
        .next(exportStep)
        .on("*").to(upload).end()
        .build();
  }

  /**
   * Job parameters "user" and "buckr" must be set. getParameter returns null for a missing key,
   * and the following getValue call then throws.
   */
  @Bean
  @JobScope
  public Step typExportPrepareStep() {
    return new StepBuilder("TypExportPrepareStep", jobRepository)
        .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher,
            (jobParameters) -> serviceProvider.getTypService().getTypCount(
                (User) jobParameters.getParameter("user").getValue(),
                (Buchungskreis) jobParameters.getParameter("buckr").getValue())),
            kaiTransactionManager)
        .build();
  }

  /**
   * A chunk size of 1 commits each type in its own transaction, so kaiChunkListener is called once
   * per record.
   */
  @Bean
  @JobScope
  public Step typExportStep(@Qualifier("typExportReader") ItemReader<UnterTyp> reader, @Qualifier("typExportWriter") ItemWriter<UnterTyp> writer) {
    return new StepBuilder("TypExportStep", jobRepository)
        // invoke chunk listener before and after chunk processing
        // and error listener if an error occurs as well
        .<UnterTyp, UnterTyp>chunk(1, kaiTransactionManager)
        .listener(kaiChunkListener)
        .reader(reader)
        .writer(writer)
        .build();
  }


  /**
   * Ein Reader, der alle Haupt- und Untertypen sortiert liefert.
   *
   * @see ItemStreamReader
   */
  @Bean
  @StepScope
  public ItemStreamReader<UnterTyp> typExportReader(
        @Value("#{jobParameters['user']}")User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
    // Haupttypen are wrapped as UnterTyp so that both kinds share one item type and one Excel
    // layout. The sort needs the whole combined list in memory before the first item is returned.
    return new PojoReader<>("TypExportReader", serviceProvider, user, buchungskreis, () ->
          Stream.concat(serviceProvider.getTypService()
                      .getAllHaupttypen(user, buchungskreis, false).stream().map(UnterTyp::new),
                  serviceProvider.getTypService().getAllUntertypen(user, buchungskreis, false).stream())
              .sorted(UnterTypComparator.getInstance())
              .iterator());
  }

  /**
   * The file name comes from the job execution context, not from the job parameters. An earlier
   * step must store "exportTempFileName" there. Step scope delays creating this writer until that
   * value exists.
   */
  @Bean
  @StepScope
  public ItemStreamWriter<UnterTyp> typExportWriter(
      @Value("#{jobExecutionContext['exportTempFileName']}") String fileName)
  {
    return new ExcelWriter<>("TypExportWriter", UnterTyp.class, fileName);
  }

}
