/*
 * Defines the Spring Batch job that imports connections from an uploaded Excel file. A prepare
 * tasklet gets the row count of the file named by the importTempFileName parameter. A
 * fault-tolerant chunk step then reads rows with ExcelReader and hands each one to
 * VerbindungWriter, which applies the chosen ImportMode. Rows that are skipped go through
 * ImportSkipListener to an ExcelWriter error file, and a shared cleanup step follows whatever the
 * main step's outcome.
 */
package de.ixnovo.Kai.server.batch.verbindungen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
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
public class VerbindungImportJobConfiguration extends JobConfiguration {

    private static final String JOB = "VerbindungImport";

    /**
     * After the import step, any exit status leads to the cleanup step named by the qualifier, so
     * the temp files are handled even when the import fails.
     */
    @Bean
    public Job verbindungImportJob(Step verbindungImportPrepareStep,
                                   Step verbindungImportStep,
                                   @Qualifier("cleanUpImportStep") Step verbindungImportCleanupStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(verbindungImportPrepareStep)
                .next(verbindungImportStep)
                .on("*")
                .to(verbindungImportCleanupStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step verbindungImportPrepareStep() {
        // The count is taken from the same temp file the reader will open. The string CONNECTION
        // and this count function are the only job-specific inputs to the shared prepare tasklet.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "CONNECTION",
                        parameters -> getTotalRecordCount(
                                parameters.getString("importTempFileName"),
                                Connection.class)),
                        kaiTransactionManager)
                .build();
    }

    /**
     * The error writer is never the step's writer and is reached only through the skip listener.
     * It is therefore registered with stream so that the step opens, updates and closes it along
     * with the step.
     */
    @JobScope
    @Bean
    public Step verbindungImportStep(ItemReader<Connection> verbindungImportReader,
                                    ItemWriter<Connection> verbindungImportWriter,
                                    ErrorWriter<Connection> verbindungImportErrorWriter) {
        // With chunk size 1, every row has its own transaction, so a row that fails is rolled back
        // and skipped alone while earlier rows stay committed. ImportSkipPolicy decides which
        // failures are skipped, and the Integer.MAX_VALUE skip limit keeps the count of skipped
        // rows from setting a practical cap.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Connection, Connection>chunk(1, kaiTransactionManager)
                .reader(verbindungImportReader)
                .writer(verbindungImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(verbindungImportErrorWriter))
                .stream(verbindungImportErrorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Connection> verbindungImportReader(@Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        // Step scoped, so the file name is resolved from the job parameters of each run when the
        // step starts.
        return new ExcelReader<>(JOB + "Reader", Connection.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Connection> verbindungImportWriter(@Value("#{jobParameters['user']}") User user,
                                                         @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                         @Value("#{jobParameters['mode']}") ImportMode mode) {
        // User, Buchungskreis and mode come from the job parameters; the mode decides per row
        // whether VerbindungWriter inserts, updates or deletes.
        return new VerbindungWriter(JOB + "Writer",serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<Connection> verbindungImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        // Unlike the reader's file, the error file name is read from the job execution context
        // under errorTempFileName, so it must be stored there before the import step starts.
        return new ExcelWriter<>(JOB + "Error", Connection.class,errorTempFileName);
    }
}
