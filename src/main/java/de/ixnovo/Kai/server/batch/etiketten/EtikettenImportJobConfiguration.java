/*
 * Builds a Spring Batch job that imports EtikettenTyp, EtikettenLayout and EtikettenPosition
 * records from one uploaded Excel file, in that order, and then runs a shared clean-up step. A
 * prepare tasklet first totals the records of all three kinds in the file. Each import step then
 * reads its kind with an ExcelReader and hands every record to a writer that applies the job's
 * import mode. Records that are skipped go to an ExcelWriter error file. The readers and writers
 * are step-scoped, so each step builds fresh ones from the job parameters importTempFileName,
 * user, buckr and mode and from errorTempFileName in the job execution context.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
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
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Konfiguration des Importjobs für Etiketten
 */
@Configuration
public class EtikettenImportJobConfiguration extends JobConfiguration
{
    /**
     * The job is registered in the JobRepository under this name, which identifies its instances
     * and executions.
     */
    private static final String JOB = "EtikettenImport";

    @Bean
    public Job etikettenImportJob(Step etikettenImportPrepareStep,
                                  Step etikettenTypImportStep,
                                  Step etikettenLayImportStep,
                                  Step etikettenPosImportStep,
                                  @Qualifier("cleanUpImportStep") Step etikettenImportFinalStep)
    {
        // The order follows the lookup keys: layouts are matched by type and layout key, and
        // positions by type, layout and x/y. Types are therefore written before layouts, and
        // layouts before positions, within the same run. With start/next, a failed step ends the
        // flow, and the later import steps do not run.
        Flow flow = new FlowBuilder<Flow>("EtikettenImportFlow")
                .start(etikettenImportPrepareStep)
                .next(etikettenTypImportStep)
                .next(etikettenLayImportStep)
                .next(etikettenPosImportStep)
                .build();
        // on("*") matches every exit status of the flow, so the clean-up step runs after a
        // successful flow and after a failed one alike.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(flow).on("*").to(etikettenImportFinalStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step etikettenImportPrepareStep()
    {
        return new StepBuilder("EtikettenImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "ETIKETTEN",
                        jobParameters -> getTotalRecordCount(jobParameters.getString("importTempFileName"), EtikettenTyp.class, EtikettenLayout.class, EtikettenPosition.class)
                ), kaiTransactionManager)
                .build();
    }

    /**
     * chunk(1) gives each record its own transaction, so a failing record is rolled back and
     * skipped alone while earlier records stay committed. ImportSkipPolicy decides which
     * exceptions may be skipped. With a skip limit of Integer.MAX_VALUE, the number of skips never
     * stops the step. The skip listener passes each skipped item to the error writer. Registering
     * the error writer as a stream makes the step open, update and close it.
     */
    @JobScope
    @Bean
    public Step etikettenTypImportStep(ItemReader<EtikettenTyp> etikettenTypImportReader,
                                         ItemWriter<EtikettenTyp> etikettenTypImportWriter,
                                         ErrorWriter<EtikettenTyp> etikettenTypImportErrorWriter)
    {
        return new StepBuilder("EtikettenImportTypStep", jobRepository)
                .<EtikettenTyp, EtikettenTyp>chunk(1, kaiTransactionManager)
                .reader(etikettenTypImportReader).writer(etikettenTypImportWriter)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(etikettenTypImportErrorWriter))
                .stream(etikettenTypImportErrorWriter)
                .build();
    }

    /**
     * This step uses the same chunk and skip setup as the type step, for EtikettenLayout records
     * and their own reader, writer and error writer.
     */
    @JobScope
    @Bean
    public Step etikettenLayImportStep(ItemReader<EtikettenLayout> etikettenLayImportReader,
                                         ItemWriter<EtikettenLayout> etikettenLayImportWriter,
                                         ErrorWriter<EtikettenLayout> etikettenLayImportErrorWriter)
    {
        return new StepBuilder("EtikettenImportLayStep", jobRepository)
                .<EtikettenLayout, EtikettenLayout>chunk(1, kaiTransactionManager)
                .reader(etikettenLayImportReader).writer(etikettenLayImportWriter)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(etikettenLayImportErrorWriter))
                .stream(etikettenLayImportErrorWriter)
                .build();
    }

    /**
     * This step uses the same chunk and skip setup again, for EtikettenPosition records, and runs
     * last because positions are looked up by type and layout key.
     */
    @JobScope
    @Bean
    public Step etikettenPosImportStep(ItemReader<EtikettenPosition> etikettenPosImportReader,
                                         ItemWriter<EtikettenPosition> etikettenPosImportWriter,
                                         ErrorWriter<EtikettenPosition> etikettenPosImportErrorWriter)
    {
        return new StepBuilder("EtikettenImportPosStep", jobRepository)
                .<EtikettenPosition, EtikettenPosition>chunk(1, kaiTransactionManager)
                .reader(etikettenPosImportReader).writer(etikettenPosImportWriter)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(etikettenPosImportErrorWriter))
                .stream(etikettenPosImportErrorWriter)
                .build();
    }

    // Etikettentyp

    @StepScope
    @Bean
    public ItemStreamReader<EtikettenTyp> etikettenTypImportReader(@Value("#{jobParameters['importTempFileName']}") String importTempFileName)
    {
        // All three readers read the same importTempFileName and differ only in the name and the
        // record class they map rows to.
        return new ExcelReader<>("EtikettenImportTypReader", EtikettenTyp.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<EtikettenTyp> etikettenTypImportWriter(@Value("#{jobParameters['user']}") User user,
                                                                        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                                        @Value("#{jobParameters['mode']}") ImportMode mode)
    {
        // Being step-scoped, the writer binds user, buckr and mode from the job parameters when
        // the step starts. User and Buchungskreis are injected as objects rather than strings.
        return new EtikettenTypWriter("EtikettenImportTypWriter", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<EtikettenTyp> etikettenTypImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
    {
        // errorTempFileName comes from the job execution context, not from the job parameters, so
        // it must be stored there before this step starts. All three error writers get the same
        // name from that entry.
        return new ExcelWriter<>("EtikettenImportTypError", EtikettenTyp.class, errorTempFileName);
    }

    // Etikettenlayout

    @StepScope
    @Bean
    public ItemStreamReader<EtikettenLayout> etikettenLayImportReader(@Value("#{jobParameters['importTempFileName']}") String importTempFileName)
    {
        // This reader takes the same file as the type reader, mapped to EtikettenLayout.
        return new ExcelReader<>("EtikettenImportLayReader", EtikettenLayout.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<EtikettenLayout> etikettenLayImportWriter(@Value("#{jobParameters['user']}") User user,
                                                                        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                                        @Value("#{jobParameters['mode']}") ImportMode mode)
    {
        // This writer receives the same user, buckr and mode as the type writer, so all three
        // steps run under one import mode.
        return new EtikettenLayoutWriter("EtikettenImportLayWriter", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<EtikettenLayout> etikettenLayImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
    {
        // Skipped layouts are written through the same errorTempFileName entry as skipped types.
        return new ExcelWriter<>("EtikettenImportLayError", EtikettenLayout.class, errorTempFileName);
    }

    // Etikettenposition

    @StepScope
    @Bean
    public ItemStreamReader<EtikettenPosition> etikettenPosImportReader(@Value("#{jobParameters['importTempFileName']}") String importTempFileName)
    {
        // This reader takes the same file once more, mapped to EtikettenPosition.
        return new ExcelReader<>("EtikettenImportPosReader", EtikettenPosition.class, importTempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<EtikettenPosition> etikettenPosImportWriter(@Value("#{jobParameters['user']}") User user,
                                                                          @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                                          @Value("#{jobParameters['mode']}") ImportMode mode)
    {
        // EtikettenPositionWriter ignores DELETE and only looks up existing rows outside INSERT.
        return new EtikettenPositionWriter("EtikettenImportPosWriter", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<EtikettenPosition> etikettenPosImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
    {
        // Skipped positions end up under the same errorTempFileName entry as the other two kinds.
        return new ExcelWriter<>("EtikettenImportPosError", EtikettenPosition.class, errorTempFileName);
    }
}
