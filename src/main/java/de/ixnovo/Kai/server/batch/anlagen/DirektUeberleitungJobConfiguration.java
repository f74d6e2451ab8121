/*
 * Wires the direct transfer job, which imports asset rows from an Excel file: a prepare step
 * counts the records of the sheet 'Datenübergabe Anlagenbuch' in the temporary import file, the
 * import step reads each row as a map with AnlagenExcelReader and hands it unchanged to
 * AnlagenAnlbuWriter, and a clean-up step follows. Rows that fail are skipped and reported to a
 * protocol list held in the job execution context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DirektUeberleitungJobConfiguration extends JobConfiguration {

    private static final String JOB = "DirektUeberleitung";

    @Bean
    public Job direktUeberleitungJob(@Qualifier("direktUeberleitungPrepareStep") Step prepareStep,
                                   @Qualifier("direktUeberleitungExportStep") Step exportStep,
                                   @Qualifier("cleanUpImportStep") Step finishImportStep) {
        // Any exit status of the import step leads to cleanUpImportStep, so cleanup runs after
        // success and failure alike.
        return new JobBuilder("DirektUeberleitung", jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(exportStep).on("*").to(finishImportStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step direktUeberleitungPrepareStep() {
        return new StepBuilder("DirektUeberleitungPrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(
                        new ImportJobPrepareTasklet(kaiSSEPublisher,
                                jobParameters -> getTotalRecordCount(
                                        jobParameters.getString("importTempFileName"),
                                        List.of("Daten\u00fcbergabe Anlagenbuch")
                                )
                        ),
                        kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step direktUeberleitungExportStep(@Qualifier("direktUeberleitungReader") ItemReader<Map<String, Object>> inventarItemReader,
                                              @Qualifier("direktUeberleitungWriter") ItemWriter<Map<String, Object>> anlagenWriter,
                                              @Value("#{jobExecution.executionContext}") ExecutionContext executionContext) {
        // No processor is configured, so rows reach the writer exactly as the reader produced
        // them.
        return new StepBuilder("DirektUeberleitungStep", jobRepository)
                .<Map<String, Object>, Map<String, Object>>chunk(1, kaiTransactionManager)
                .reader(inventarItemReader)
                .writer(anlagenWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(executionContext.get("protocol", ArrayList.class)))
                .build();
    }

    /**
     * Step-scoped so user, Buchungskreis and importTempFileName are bound from the job parameters
     * of the running execution; the same file name feeds the prepare step's count.
     */
    @StepScope
    @Bean
    public AnlagenExcelReader direktUeberleitungReader(@Value("#{jobParameters['user']}") User user,
                                                       @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                       @Value("#{jobParameters['importTempFileName']}") String importTempFileName)
            throws ServiceException {
        AnlagenExcelReader reader = new AnlagenExcelReader(
                "DirektUeberleitungReader",
                serviceProvider,
                user,
                buckr,
                importTempFileName
        );

        return reader;
    }

    /**
     * The writer needs only user and Buchungskreis, since it takes rows from the reader directly.
     */
    @StepScope
    @Bean
    public AnlagenAnlbuWriter direktUeberleitungWriter(@Value("#{jobParameters['user']}") User user,
                                                       @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
        AnlagenAnlbuWriter writer = new AnlagenAnlbuWriter(
                "DirektUeberleitungWriter",
                serviceProvider,
                user,
                buckr
        );

        return writer;
    }
}
