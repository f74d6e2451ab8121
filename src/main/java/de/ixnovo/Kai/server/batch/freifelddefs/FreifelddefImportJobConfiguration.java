/*
 * Defines the Spring Batch job that imports FreifeldDef records from a spreadsheet temp file. The
 * prepare step counts the file's records for ImportJobPrepareTasklet. The import step then reads
 * rows with ExcelReader in chunks of 1000 and passes them to FreifelddefWriter, and
 * FreifelddefImportWriteListener saves each written chunk through the service using the job's
 * user, Buchungskreis and ImportMode. Rows rejected under ImportSkipPolicy go to an ExcelWriter
 * error file. The shared cleanUpImportStep runs after the import step ends with any status.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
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
public class FreifelddefImportJobConfiguration extends JobConfiguration {

    private static final String JOB = "FreifelddefImport";

    @Bean
    public Job freifelddefImportJob(Step freifelddefImportPrepareStep,
                                    Step freifelddefImportStep,
                                    @Qualifier("cleanUpImportStep") Step importFinalStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(freifelddefImportPrepareStep)
                .next(freifelddefImportStep).on("*").to(importFinalStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step freifelddefImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "FREIFELDDEF", (jobParameters) -> {
                    String tempFileName = jobParameters.getString("importTempFileName");
                    return getTotalRecordCount(tempFileName, FreifeldDef.class);
                }), kaiTransactionManager).build();
    }

    @JobScope
    @Bean
    public Step freifelddefImportStep(@Value("#{jobParameters['user']}") User user,
                                      @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                      @Value("#{jobParameters['mode']}") ImportMode mode,
                                      @Qualifier("freifelddefImportReader") ItemReader<FreifeldDef> reader,
                                      @Qualifier("freifelddefImportWriter") ItemWriter<FreifeldDef> writer,
                                      ErrorWriter<FreifeldDef> errorWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<FreifeldDef, FreifeldDef>chunk(1000, kaiTransactionManager)
                .reader(reader)
                .writer(writer)
                .listener(new FreifelddefImportWriteListener(serviceProvider, user, buckr, mode))
                .faultTolerant().skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(errorWriter))
                .stream(errorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<FreifeldDef> freifelddefImportReader(
            @Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        // Reads FreifeldDef rows from the temp file given as a job parameter.
        return new ExcelReader<>(JOB + "Reader", FreifeldDef.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<FreifeldDef> freifelddefImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode) {
        // Receives the same user, Buchungskreis and mode as the write listener built in the step.
        return new FreifelddefWriter(JOB + "Writer",
                serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<FreifeldDef> freifelddefImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        // errorTempFileName is taken from the job execution context, so it must have been stored
        // there before the import step starts.
        return new ExcelWriter<>(JOB + "Error", FreifeldDef.class, errorTempFileName);
    }
}
