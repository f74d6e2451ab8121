/*
 * Defines the Spring Batch job that imports rubrics from an Excel file for one user and
 * Buchungskreis. A prepare tasklet counts the records in the file named by importTempFileName. The
 * import step reads rows with ExcelReader and stores them through RubrikWriter according to the
 * mode job parameter. The shared cleanUpImportStep follows whatever the import step's outcome. The
 * import step is fault tolerant: a failing row is judged by ImportSkipPolicy, and a skipped row is
 * passed by ImportSkipListener to an ErrorWriter. That writer puts it into a second Excel file,
 * whose name comes from the job execution context.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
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
public class RubrikImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "RubrikImport";

    @Bean
    public Job rubrikImportJob(@Qualifier("rubrikImportPrepareStep") Step prepareStep
    , @Qualifier("rubrikImportStep") Step importStep
    , @Qualifier("cleanUpImportStep") Step cleanupStep
    ) {
        // The wildcard transition sends the job to cleanup for any exit status of the import step,
        // including failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(importStep).on("*")
                .to(cleanupStep)
                .end().build();
    }

    @JobScope
    @Bean
    public Step rubrikImportPrepareStep() {
        // kaiJobListener is registered on this step as well as on the job. The count function
        // reads importTempFileName from the parameters it is given and counts Rubrik records in
        // that file.
        return new StepBuilder("RubrikImportPrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "RUBRIKEN",
                        t -> getTotalRecordCount(t.getString("importTempFileName"), Rubrik.class)),
                        kaiTransactionManager).build();
    }

    @JobScope
    @Bean
    public Step rubrikImportStep(@Qualifier("rubrikImportReader") ItemReader<Rubrik> importReader
            , @Qualifier("rubrikImportWriter") ItemWriter<Rubrik> importWriter
            , ErrorWriter<Rubrik> errorWriter) {
        // With a chunk size of 1, a failing write involves only one rubric. Registering
        // errorWriter as a stream makes the step open, update and close it along with the step,
        // because it is only referenced through the skip listener and not as the step's reader or
        // writer.
        return new StepBuilder("RubrikImportStep", jobRepository)
                .<Rubrik, Rubrik>chunk(1, kaiTransactionManager)
                .reader(importReader)
                .writer(importWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(errorWriter))
                .stream(errorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Rubrik> rubrikImportReader(
            @Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        // Unlike the error file, the import file name comes from the job parameters, so it is
        // known when the job is launched.
        return new ExcelReader<>("RubrikImportReader", Rubrik.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Rubrik> rubrikImportWriter(
            @Value("#{jobParameters['user']}") User user
            , @Value("#{jobParameters['buckr']}") Buchungskreis buckr
            , @Value("#{jobParameters['mode']}") ImportMode mode
    ) {
        // The mode passed here decides, for each row, whether RubrikWriter inserts, updates or
        // deletes.
        return new RubrikWriter("RubrikImportWriter", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<Rubrik> rubrikImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        // The error writer uses the same Rubrik type as the reader. errorTempFileName must already
        // be in the job execution context when this step-scoped bean is created.
        return new ExcelWriter<>("RubrikImportError", Rubrik.class
                , errorTempFileName);
    }
}
