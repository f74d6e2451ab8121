/*
 * Builds the Spring Batch job that imports Tabelle rows from an uploaded Excel file. A prepare
 * tasklet counts the records in the file. The import step then reads rows with ExcelReader and
 * hands each one to TabelleWriter, which applies the ImportMode from the job parameters. Failing
 * items are skipped according to ImportSkipPolicy, and ImportSkipListener passes them to an error
 * writer that writes an Excel error file. A shared clean-up step follows the import step whatever
 * its outcome.
 */
package de.ixnovo.Kai.server.batch.tabellen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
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
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TabelleImportJobConfiguration extends JobConfiguration {

    /**
     * Shared prefix for the job, step, reader and writer names.
     */
    private static final String JOB = "TabelleImport";

    @Bean
    public Job tabelleImportJob(@Qualifier("tabelleImportPrepareStep") Step prepareStep, @Qualifier("tabelleImportStep") Step importStep, @Qualifier("cleanUpImportStep") Step finishStep) {
        // The prepare step must complete first. After the import step, on("*") routes every exit
        // status, including FAILED, to the clean-up step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(importStep)
                .on("*").to(finishStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step tabelleImportPrepareStep() {


        // The tasklet receives the fixed tag "TABELLEN" and a callback that counts Tabelle records
        // in the file named by importTempFileName. kaiJobListener is registered on this step as
        // well as on the job.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(
                        new ImportJobPrepareTasklet(
                                kaiSSEPublisher,
                                "TABELLEN",
                                jobExecution -> getTotalRecordCount(jobExecution.getString("importTempFileName"), Tabelle.class)
                        ),
                        kaiTransactionManager
                )
                .build();
    }

    @JobScope
    @Bean
    public Step tabelleImportStep(ItemReader<Tabelle> tabelleImportReader,
                               ItemWriter<Tabelle> tabelleImportWriter,
                               ErrorWriter<Tabelle> tabelleImportErrorWriter) {
        // Chunk size 1 lets a failing item roll back only itself. Integer.MAX_VALUE as skip limit
        // means the number of skips never stops the step, so ImportSkipPolicy alone decides what
        // is skipped. The error writer is neither reader nor writer of this step, so it needs the
        // explicit stream() registration to be opened, updated and closed with the step.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Tabelle,Tabelle>chunk(1, kaiTransactionManager)
                .reader(tabelleImportReader)
                .writer(tabelleImportWriter)
                .faultTolerant()
                    .skipPolicy(new ImportSkipPolicy())
                    .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(tabelleImportErrorWriter))
                .stream(tabelleImportErrorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Tabelle> tabelleImportReader(@Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        // The source file name comes from the job parameters, whereas the error file name below
        // comes from the job execution context.
        return new ExcelReader<>(JOB + "Reader", Tabelle.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Tabelle> tabelleImportWriter(@Value("#{jobParameters['user']}") User user,
                                                         @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis,
                                                         @Value("#{jobParameters['mode']}") ImportMode importMode) {
        // TabelleWriter receives user, buckr and mode from the job parameters; the mode decides
        // between insert, update and delete.
        return new TabelleWriter(JOB + "Writer", serviceProvider, user, buchungskreis, importMode);
    }

    @StepScope
    @Bean
    public ErrorWriter<Tabelle> tabelleImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        // The error writer is an ExcelWriter typed on Tabelle, so skipped rows go to
        // errorTempFileName, which must already be in the job execution context.
        return new ExcelWriter<>(JOB + "Error", Tabelle.class, errorTempFileName);
    }

}
