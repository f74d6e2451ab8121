/*
 * Builds the AnlTabImport job, which loads Anlagentableau field definitions from an uploaded Excel
 * file. The prepare step counts the file's records through ImportJobPrepareTasklet. The import
 * step reads rows with ExcelReader and passes each one to AnlTabPojoWriter, which applies the
 * requested ImportMode. Rows that fail are skipped and routed by ImportSkipListener to a separate
 * error workbook. cleanUpImportStep runs whatever the import step's outcome.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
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
public class AnlTabImportJobConfiguration extends JobConfiguration {

    private static final String JOB = "AnlTabImport";

    @Bean
    public Job anlTabImportJob(
            @Qualifier("anlTabImportPrepareStep") Step prepareStep,
            @Qualifier("anlTabImportStep") Step step,
            @Qualifier("cleanUpImportStep") Step finalizeStep) {

        // The "*" transition sends both completed and failed import runs to cleanup.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep).next(step).on("*").to(finalizeStep)
            .end().build();

    }

    // Vorbereitung Import
    // *******************
    @JobScope
    @Bean
    public Step anlTabImportPrepareStep() {
        // kaiJobListener is registered on this step as well as on the job.
        return new StepBuilder("AnlTabImportPrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher,
                        "ANLAGENTABLEAU",
                        job -> {
                            // Counts records in the same temp file, named by the
                            // importTempFileName job parameter, that anlTabImportReader reads, so
                            // the reported total matches the rows processed.
                            int count = getTotalRecordCount(job.getString("importTempFileName"), AnlTabFeldDef.class);
                            return count;
                        }), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step anlTabImportStep(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode,
            @Qualifier("anlTabImportReader") ItemReader<AnlTabFeldDef> reader,
            @Qualifier("anlTabImportWriter") ItemWriter<AnlTabFeldDef> writer,
            ErrorWriter<AnlTabFeldDef> errorWriter) {

        // With chunk size 1, every row commits or rolls back alone, so one bad row cannot undo the
        // others. ImportSkipPolicy decides which failures are skipped, and the limit of
        // Integer.MAX_VALUE means no number of skips stops the step. stream(errorWriter) ties the
        // error writer's open, update and close to the step.
        return new StepBuilder("AnlTabImportStep", jobRepository)
                .<AnlTabFeldDef, AnlTabFeldDef>chunk(1, kaiTransactionManager)
                .reader(reader)
                .writer(writer)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(errorWriter)).stream(errorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<AnlTabFeldDef> anlTabImportReader(
            @Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        return new ExcelReader<>("AnlTabImportReader", AnlTabFeldDef.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<AnlTabFeldDef> anlTabImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['svid']}") Long[] svid,
            @Value("#{jobParameters['mode']}") ImportMode mode) {
        // Only svid[0] selects the target tableau, whose applid and mode every imported row must
        // match.
        final AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        return new AnlTabPojoWriter("AnlTabImportWriter", serviceProvider, user, buckr, anlTab, mode);
    }

    /**
     * A plain ExcelWriter without the tableau stamping. It reaches anlTabImportStep by type,
     * without a qualifier, and its file name comes from the job execution context.
     */
    @StepScope
    @Bean
    public ErrorWriter<AnlTabFeldDef> anlTabImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName
    ) {
        return new ExcelWriter<>("AnlTabImportError", AnlTabFeldDef.class, errorTempFileName);
    }

}
