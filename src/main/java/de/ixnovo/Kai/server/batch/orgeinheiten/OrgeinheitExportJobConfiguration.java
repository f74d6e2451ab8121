/*
 * Defines a Spring Batch job that exports the org units and areas of one Buchungskreis to an Excel
 * file. A prepare tasklet first gets a record count from the org unit service for the job's user
 * and buckr parameters. A chunk step then reads a merged and sorted list of Bereich items and
 * writes each one to the Excel file. Whatever exit status that step ends with, the shared
 * cleanUpExportStep runs afterwards. The writer takes its file name from the job execution context
 * key exportTempFileName, not from the job parameters.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.BereichComparator;

import java.util.stream.Stream;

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
public class OrgeinheitExportJobConfiguration extends JobConfiguration {

    /**
     * Used as the job name and as the prefix for the step, reader and writer names, for example
     * "OrgeinheitExportStep".
     */
    private final static String JOB = "OrgeinheitExport";

    @Bean
    public Job orgeinheitExportJob(
            Step orgeinheitExportPrepareStep,
            Step orgeinheitExportStep,
            @Qualifier("cleanUpExportStep") Step postProcessStep) {
        // The "*" transition sends every exit status of the export step, failures included, to the
        // cleanup step. A failure in the prepare step ends the job before either of them runs.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(orgeinheitExportPrepareStep).next(orgeinheitExportStep).on("*").to(postProcessStep).end()
                .build();
    }

    @JobScope
    @Bean
    public Step orgeinheitExportPrepareStep() {
        // Job scope builds a new tasklet for each job execution.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, param -> {
                    // The counting lambda casts the user and buckr job parameters to their pojo
                    // types, so both parameters must be present with those types.
                    return serviceProvider.getOrgEinheitService().getOrgeinheitBereichCount(
                            (User) param.getParameter("user").getValue(),
                            (Buchungskreis) param.getParameter("buckr").getValue());
                }), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step orgeinheitExportStep(
            ItemReader<Bereich> orgeinheitReader,
            ItemWriter<Bereich> orgeinheitWriter) {
        // With a chunk size of 1, each Bereich is read, written and committed in its own
        // transaction, so kaiChunkListener fires once per item.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Bereich,Bereich>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(orgeinheitReader)
                .writer(orgeinheitWriter)
                .build();
    }

    /**
     * Step scope lets the user and buckr job parameters be injected when the step starts, not when
     * the application context starts.
     */
    @StepScope
    @Bean
    public ItemStreamReader<Bereich> orgeinheitReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
        // Org units are first wrapped as Bereich objects and then concatenated with the real
        // areas. BereichComparator sorts both kinds into one order, so sorted() has to collect the
        // whole list before the iterator yields its first item. The queries sit inside the
        // supplier handed to PojoReader, not in bean creation.
        return new PojoReader<>(JOB + "Reader", serviceProvider, user, buckr,
                () -> Stream.concat(serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buckr, false).stream().map(Bereich::new),
                        serviceProvider.getOrgEinheitService().getAllBereiche(user,buckr,false).stream())
                        .sorted(BereichComparator.getInstance())
                        .iterator());
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Bereich> orgeinheitWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        // The Excel layout is derived from Bereich.class, the same type the reader produces.
        return new ExcelWriter<>(JOB + "Writer", Bereich.class, exportTempFileName);
    }
}
