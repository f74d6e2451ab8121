/*
 * Defines a Spring Batch job that imports org units and areas from an uploaded Excel file. A
 * prepare tasklet counts the rows in the file named by the importTempFileName job parameter. The
 * import step then reads each row as a Bereich and hands it to OrgeinheitWriter, which applies the
 * job's ImportMode. Failing items are skipped under ImportSkipPolicy. ImportSkipListener passes
 * each skipped item to an Excel error writer, whose file name comes from the job execution
 * context. The cleanUpImportStep runs afterwards for every exit status of the import step.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Kai.pojo.Bereich;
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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OrgeinheitImportJobConfiguration extends JobConfiguration {

    /**
     * Job name and the prefix for the names of all steps, readers and writers below.
     */
    private final static String JOB = "OrgeinheitImport";

    @Bean
    public Job orgeinheitImportJob(
            Step orgeinheitImportPrepareStep,
            Step orgeinheitImportStep,
            @Qualifier("cleanUpImportStep") Step postProcessStep) {
        // The "*" transition runs the cleanup step whatever status the import step ends with. A
        // failing prepare step ends the job before either of them runs.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(orgeinheitImportPrepareStep).next(orgeinheitImportStep).on("*").to(postProcessStep).end()
                .build();
    }

    @JobScope
    @Bean
    public Step orgeinheitImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "ORGEINHEITEN",
                        param -> {
                            // getTotalRecordCount is inherited from JobConfiguration. It counts
                            // records in the uploaded file using the Bereich column mapping.
                            return getTotalRecordCount(param.getString("importTempFileName"),
                            Bereich.class);
                        }), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step orgeinheitImportStep(
            ItemReader<Bereich> orgeinheitImportReader,
            ItemStreamWriter<Bereich> orgeinheitImportWriter,
            ErrorWriter<Bereich> orgeinheitImportErrorWriter) {
        // A chunk size of 1 keeps a failing row from pulling other rows into its rollback, so each
        // skip affects exactly one row. The skip policy decides which exceptions count as
        // skippable.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Bereich,Bereich>chunk(1, kaiTransactionManager)
                .reader(orgeinheitImportReader)
                .writer(orgeinheitImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(orgeinheitImportErrorWriter))
                .stream(orgeinheitImportErrorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Bereich> orgeinheitImportReader(@Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        // The input file name comes from the job parameters. The error file name below comes from
        // the job execution context instead.
        return new ExcelReader<>(JOB + "Reader", Bereich.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Bereich> orgeinheitImportWriter(@Value("#{jobParameters['user']}") User user,
                                                            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                            @Value("#{jobParameters['mode']}") ImportMode mode) {
        // User, buckr and mode come straight from the job parameters, so each execution gets a
        // writer bound to one Buchungskreis and one mode.
        return new OrgeinheitWriter(JOB + "Writer", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<Bereich> orgeinheitImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        // The error file uses the Bereich layout, so rejected rows are written with the same
        // columns as the input.
        return new ExcelWriter<>(JOB + "Error", Bereich.class, errorTempFileName);
    }
}
