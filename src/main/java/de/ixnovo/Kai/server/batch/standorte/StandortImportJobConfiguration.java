/*
 * Defines the Spring Batch job that reads Standort3 rows from an uploaded Excel file and applies
 * them to the database in the requested import mode. A prepare tasklet counts the rows in the
 * file. The import step then reads each row and hands it to StandortWriter, and a shared cleanup
 * step follows. File name, user, Buchungskreis and mode come from the job parameters. Rows that
 * fail are skipped and recorded through an error writer, whose file name must already be in the
 * job execution context.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort3;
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

@Configuration
public class StandortImportJobConfiguration extends JobConfiguration {

    private static final String JOB = "StandortImport";

    @Bean
    public Job standortImportJob(Step standortImportPrepareStep,
                                 Step standortImportStep,
                                 @Qualifier("cleanUpImportStep") Step standortJobCleanupStep) {
        // Cleanup runs after the import step for every exit status, including failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(standortImportPrepareStep)
                .next(standortImportStep).on("*").to(standortJobCleanupStep).end()
                .build();
    }

    @JobScope
    @Bean
    public Step standortImportPrepareStep() {
        return new StepBuilder("StandortImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "STANDORTE", parameters ->
                                getTotalRecordCount(parameters.getString("importTempFileName"), Standort3.class)),
                        kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step standortImportStep(
            ItemReader<Standort3> standortImportReader,
            ItemStreamWriter<Standort3> standortImportWriter,
            ErrorWriter<Standort3> standortImportErrorWriter
    ) {
        // One item per chunk means a failing row rolls back only its own transaction, so earlier
        // rows stay committed.
        return new StepBuilder("StandortImportStep", jobRepository)
                .<Standort3, Standort3>chunk(1, kaiTransactionManager)
                .reader(standortImportReader)
                .writer(standortImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(standortImportErrorWriter))
                .stream(standortImportErrorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Standort3> standortImportReader(
            @Value("#{jobParameters['importTempFileName']}") final String tempFileName
    ) {
        return new ExcelReader<>("StandortImportReader", Standort3.class, tempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Standort3> standortImportWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") final ImportMode mode
    ) {
        // The mode is passed through so that StandortWriter can insert, update, do both, or delete
        // each row.
        return new StandortWriter("StandortImportWriter", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<Standort3> standortImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") final String tempFileName
    ) {
        // The error file uses the same Excel writer and Standort3 columns as the export, so
        // rejected rows keep the import format.
        return new ExcelWriter<>("StandortImportError", Standort3.class, tempFileName);
    }

}
