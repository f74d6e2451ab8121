package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Konfiguration eines Import-Jobs für Typen jeglicher Couleur.
 * Der Job besteht aus drei Steps:
 * 1. TypImportPrepareStep ermittelt die Anzahl der Datensätze für den Progress.
 * 2. TypImportStep führt den Import durch.
 * 3. Der dritte Step folgt unabhängig vom Ergebnis des Imports.
 *
 * @see TypWriter
 *
 */
@Configuration
public class TypImportJobConfiguration extends JobConfiguration {
  /**
   * Import runs prepare, then import, then upload. Upload runs even if the import fails.
   */
  private static final String JOB = "TypImport";

  @Bean
  public Job typImportJob(@Qualifier("typImportPrepareStep") Step prepare,
                                           @Qualifier("typImportStep") Step importStep,
                                           @Qualifier("cleanUpImportStep") Step upload) {
    // on("*") sends every exit status of importStep to upload, so a failed import still reaches
    // the last step.
    return new JobBuilder(JOB, jobRepository)
        // invoke listener before a job is started
        // invoke listener after a job completes
        .listener(kaiJobListener)
        // actual steps
        .start(prepare)
        .next(importStep)
        .on("*").to(upload)
        .end()
        .build();
  }

  @Bean
  @JobScope
  public Step typImportPrepareStep() {
    // The record count is read from the same "importTempFileName" file that typImportReader reads
    // later. The total shown in the progress matches the rows the reader will see.
    return new StepBuilder("TypImportPrepareStep", jobRepository)
        .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "TYPEN",
            (jobParameters) -> getTotalRecordCount(jobParameters.getString("importTempFileName"), UnterTyp.class)),
            kaiTransactionManager)
        .build();
  }

  @Bean
  @JobScope
  public Step typImportStep(@Qualifier("typImportReader") ItemReader<UnterTyp> reader, @Qualifier("typImportWriter") ItemStreamWriter<UnterTyp> writer, ErrorWriter<UnterTyp> errorWriter) {
    // A chunk size of 1 means a failing record rolls back only itself. skipLimit Integer.MAX_VALUE
    // leaves the skip decision entirely to ImportSkipPolicy. Skipped records reach the error
    // writer through ImportSkipListener. The error writer is registered as a stream so that it is
    // opened and closed with the step.
    return new StepBuilder("TypImportStep", jobRepository)
        // invoke chunk listener before and after chunk processing
        // and error listener if an error occurs as well
        .<UnterTyp, UnterTyp>chunk(1, kaiTransactionManager)
        .reader(reader)
        .writer(writer)
        // Automatically skip individual failing records without
        // failing the job.
        .faultTolerant()
        .skipPolicy(new ImportSkipPolicy())
        .skipLimit(Integer.MAX_VALUE)
        .listener(kaiChunkListener)
        // skipped records are written to the error writer
        .listener(new ImportSkipListener<>(errorWriter))
        // the error writer needs the stream callbacks
        .stream(errorWriter)
        .build();
  }


  /**
   * Ein Reader, der die Typen aus der Excel-Importdatei liest.
   *
   * @see ItemStreamReader
   */
  @Bean
  @StepScope
  public ItemStreamReader<UnterTyp> typImportReader(
      @Value("#{jobParameters['importTempFileName']}") String fileName)
  {
    return new ExcelReader<>("TypImportReader", UnterTyp.class, fileName);
  }

  /**
   * The import mode chosen by the caller decides whether each row is inserted, updated, upserted
   * or deleted. See TypWriter.
   */
  @Bean
  @StepScope
  public ItemStreamWriter<UnterTyp> typImportWriter(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['mode']}") ImportMode mode)
  {
    return new TypWriter("TypImportWriter", serviceProvider, user, buckr, mode);
  }

  /**
   * Unlike the import file, the error file name is taken from the job execution context key
   * "errorTempFileName". That key must be set before this step starts.
   */
  @Bean
  @StepScope
  public ErrorWriter<UnterTyp> typImportErrorWriter(
      @Value("#{jobExecutionContext['errorTempFileName']}") String fileName)
  {
    return new ExcelWriter<>("TypImportError", UnterTyp.class, fileName);
  }

}
