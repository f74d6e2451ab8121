/*
 * Defines the job that imports units of measure from an Excel file named by the importTempFileName
 * job parameter. A prepare step counts the file's records for its tasklet. A fault-tolerant chunk
 * step then reads each row and applies it through MengeneinheitWriter according to the job's
 * ImportMode. Skipped rows are handed to a listener that holds an error Excel writer, and a shared
 * clean-up step follows. The same file name parameter drives both the count and the reader, while
 * the error file name comes from the job execution context.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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
public class MengeneinheitImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "MengeneinheitImport";

    @Bean
    public Job mengeneinheitImportJob(Step mengeneinheitImportPrepareStep,
                                      Step mengeneinheitImportStep,
                                      @Qualifier("cleanUpImportStep") Step kaiStepFinal) {
        // After the import step, every exit status leads on to cleanUpImportStep, so clean-up runs
        // even when the import step fails.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mengeneinheitImportPrepareStep)
                .next(mengeneinheitImportStep)
                .on("*").to(kaiStepFinal)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher,
                        "MENGENEINHEITEN",
                        parameters -> getTotalRecordCount(parameters.getString("importTempFileName"), MengenEinheit.class)),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitImportStep(ItemReader<MengenEinheit> mengeneinheitImportReader,
                                        ItemWriter<MengenEinheit> mengeneinheitImportWriter,
                                        ErrorWriter<MengenEinheit> mengeneinheitImportErrorWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<MengenEinheit, MengenEinheit>chunk(1, kaiTransactionManager)
                .reader(mengeneinheitImportReader)
                .writer(mengeneinheitImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(mengeneinheitImportErrorWriter))
                .stream(mengeneinheitImportErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<MengenEinheit> mengeneinheitImportReader(@Value("#{jobParameters['importTempFileName']}")
                                                                     String filename) {
        // Step scope lets the file name bind from the job parameters when the step starts. The
        // reader maps the sheet's rows to MengenEinheit.
        return new ExcelReader<>(JOB + "Reader", MengenEinheit.class, filename);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<MengenEinheit> mengeneinheitImportWriter(@Value("#{jobParameters['user']}") User user,
                                                                     @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis,
                                                                     @Value("#{jobParameters['mode']}") ImportMode mode) {
        // User, buckr and mode come from the job parameters. MengeneinheitWriter applies mode per
        // item to choose insert, insert-or-update, update or delete.
        return new MengeneinheitWriter(JOB + "Writer", serviceProvider, user, buchungskreis, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<MengenEinheit> mengeneinheitImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}")
                                                                         String errorTempFileName) {
        // Error rows go to the file named errorTempFileName in the job execution context, which an
        // earlier step of the same execution must have set. They are written with the same
        // MengenEinheit class that the reader uses.
        return new ExcelWriter<>(JOB + "Error", MengenEinheit.class, errorTempFileName);
    }
}
