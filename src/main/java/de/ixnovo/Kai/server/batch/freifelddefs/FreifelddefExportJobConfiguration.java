/*
 * Defines the Spring Batch job that exports a user's FreifeldDef records for one Buchungskreis to
 * a spreadsheet. The prepare step gives ExportJobPrepareTasklet a function that counts the
 * records. The export step then reads the sorted records through PojoReader and writes them with
 * ExcelWriter into the temp file named in the job execution context. After that step ends, the
 * shared cleanUpExportStep runs. Job and step beans are job- or step-scoped, so job parameters are
 * bound late and each execution gets its own instances.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.FreifeldDefExportComparator;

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
public class FreifelddefExportJobConfiguration extends JobConfiguration {

    /**
     * Job name, and also the prefix of both step names: "FreifelddefExportPrepareStep" and
     * "FreifelddefExportStep".
     */
    private static final String JOB = "FreifelddefExport";

    @Bean
    public Job freifelddefExportJob(Step freifelddefExportPrepareStep,
                                    Step freifelddefExportStep,
                                    @Qualifier("cleanUpExportStep") Step exportPrintStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(freifelddefExportPrepareStep)
                .next(freifelddefExportStep).on("*").to(exportPrintStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step freifelddefExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jobParameters -> {
                    return serviceProvider.getFreifeldDefService().getFreifelddefCount(
                            (User) jobParameters.getParameter("user").getValue(),
                            (Buchungskreis) jobParameters.getParameter("buckr").getValue()
                    );
                }), kaiTransactionManager).build();
    }

    @JobScope
    @Bean
    public Step freifelddefExportStep(@Qualifier("freifelddefExportReader") ItemReader<FreifeldDef> reader, @Qualifier("freifelddefExportWriter") ItemWriter<FreifeldDef> writer) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<FreifeldDef, FreifeldDef>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(reader)
                .writer(writer)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<FreifeldDef> freifelddefExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        // The records are fetched and sorted by FreifeldDefExportComparator inside the supplier
        // passed to PojoReader, so the spreadsheet rows come out in that comparator's order.
        return new PojoReader<>("FreifelddefExportReader", serviceProvider, user, buchungskreis,
                () -> serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buchungskreis, false)
                        .stream()
                        .sorted(FreifeldDefExportComparator.getInstance())
                        .iterator());
    }

    @StepScope
    @Bean
    public ItemStreamWriter<FreifeldDef> freifelddefExportWriter(
            @Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        // exportTempFileName is resolved from the job execution context when the step starts, so
        // an earlier step of the job has to have stored it there.
        return new ExcelWriter<>("FreifelddefExportWriter", FreifeldDef.class, exportTempFileName);
    }
}
