/*
 * Defines the Spring Batch job that exports a user's connections for a Buchungskreis to an Excel
 * file. A prepare tasklet is handed a function that counts those connections. A chunk step then
 * moves each connection from a PojoReader to an ExcelWriter, and a shared cleanup step runs last.
 * The user and buckr job parameters feed both the count and the reader, so both must be set when
 * the job is launched.
 */
package de.ixnovo.Kai.server.batch.verbindungen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;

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
public class VerbindungExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "VerbindungExport";

    /**
     * Only the hop from prepare to export uses plain next. After the export step, any exit status,
     * FAILED included, leads to the cleanup step chosen by its bean name, so cleanup also runs
     * when the export stops part way.
     */
    @Bean
    public Job verbindungExportJob(Step verbindungExportPrepareStep,
                                   Step verbindungExportStep,
                                   @Qualifier("cleanUpExportStep") Step wartungsSPMExportCleanupStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(verbindungExportPrepareStep)
                .next(verbindungExportStep)
                .on("*")
                .to(wartungsSPMExportCleanupStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step verbindungExportPrepareStep() {
        // The lambda is called by the tasklet, not here. It casts the user and buckr parameters,
        // and getParameter returns null for an absent key, so a missing parameter fails on
        // getValue.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher,
                        parameters -> serviceProvider.getConnectionService().getConnectionCount(
                                (User) parameters.getParameter("user").getValue(),
                                (Buchungskreis) parameters.getParameter("buckr").getValue())), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step verbindungExportStep(ItemReader<Connection> verbindungExportReader,
                                    ItemWriter<Connection> verbindungExportWriter) {
        // A chunk size of 1 commits after every connection, so each item is written in its own
        // transaction.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Connection, Connection>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(verbindungExportReader)
                .writer(verbindungExportWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Connection> verbindungExportReader(@Value("#{jobParameters['user']}") User user,
                                                              @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        // The service call sits inside a supplier, so the connection list is fetched when
        // PojoReader invokes it, not when this step-scoped bean is created.
        return new PojoReader<>(
                JOB + "Reader",
                serviceProvider,
                user,
                buchungskreis,
                () -> serviceProvider.getConnectionService().getAllConnections(user, buchungskreis, false)
                        .stream().iterator());
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Connection> verbindungExportWriter(
            @Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        // The file name comes from the job execution context, not from the job parameters, so an
        // earlier step of this job must have stored exportTempFileName there before this writer is
        // built.
        return new ExcelWriter<>(JOB + "Writer", Connection.class, exportTempFileName);
    }
}
