/*
 * Defines the Spring Batch job that writes the Standorte of one user's Buchungskreis to an Excel
 * file. A prepare tasklet first obtains the record count. A chunk step then reads all three
 * Standort levels as one sorted stream of Standort3 rows and writes them to a temp file. A shared
 * cleanup step runs last. The reader takes user and buckr from the job parameters, but the writer
 * takes its file name from the job execution context, so that name must be stored there before the
 * export step starts.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.Standort3Comparator;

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
public class StandortExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "StandortExport";

    @Bean
    public Job standortExportJob(Step standortExportPrepareStep,
                                 Step standortExportStep,
                                 @Qualifier("cleanUpExportStep") Step standortJobCleanupStep) {
        // The on("*") transition sends the flow to the cleanup step for any exit status of the
        // export step, so a failed export still reaches cleanup.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(standortExportPrepareStep)
                .next(standortExportStep).on("*").to(standortJobCleanupStep).end()
                .build();
    }

    @JobScope
    @Bean
    public Step standortExportPrepareStep() {
        return new StepBuilder("StandortExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, parameters ->
                {
                    // The lambda receives the job parameters, casts the stored user and
                    // Buchungskreis values, and returns the Standort count from the service to
                    // ExportJobPrepareTasklet.
                    User user = (User) parameters.getParameter("user").getValue();
                    Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
                    return serviceProvider.getStandortService().getStandorteCount(user, buckr);
                }), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step standortExportStep(
            ItemReader<Standort3> standortExportReader,
            ItemWriter<Standort3> standortExportWriter
    ) {
        // A commit interval of 1 gives each Standort3 its own chunk and transaction, so the chunk
        // listener is called once per row.
        return new StepBuilder("StandortExportStep", jobRepository)
                .<Standort3, Standort3>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(standortExportReader)
                .writer(standortExportWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Standort3> standortExportReader(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr
    ) {
        return new PojoReader<>("StandortExportReader", serviceProvider, user, buckr,
                () -> {
                    // Levels 1 and 2 are converted to Standort3 through its constructors, so all
                    // three levels can share one stream, one comparator and one Excel layout.
                    Stream<Standort3> l1 = serviceProvider.getStandortService().getAllStandorte1(user, buckr, false).stream().map(Standort3::new);
                    Stream<Standort3> l2 = serviceProvider.getStandortService().getAllStandorte2(user, buckr, false).stream().map(Standort3::new);
                    Stream<Standort3> l3 = serviceProvider.getStandortService().getAllStandorte3(user, buckr, false).stream();
                    // sorted() is stateful: the first use of the iterator pulls all three lists
                    // into memory and orders them with Standort3Comparator, so the row order comes
                    // from that comparator, not from the order in which the lists were loaded.
                    return Stream.concat(Stream.concat(l1, l2), l3)
                            .sorted(Standort3Comparator.getInstance())
                            .iterator();
                });
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Standort3> standortExportWriter(
            @Value("#{jobExecutionContext['exportTempFileName']}") final String tempFileName
    ) {
        // Step scope delays building the writer until the step runs, which is when the file name
        // can be resolved from the job execution context.
        return new ExcelWriter<>("StandortExportWriter", Standort3.class, tempFileName);
    }

}
