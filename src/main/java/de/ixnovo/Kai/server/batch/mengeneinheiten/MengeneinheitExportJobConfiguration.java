/*
 * Defines the Spring Batch job that exports the units of measure of one user and Buchungskreis to
 * an Excel file. A prepare step runs first, with a tasklet given a function that counts those
 * units. A chunk step then reads the units in sorted order and writes each one to the file named
 * by exportTempFileName in the job execution context. A shared clean-up step ends the job. The
 * user and buckr job parameters feed both the count and the reader.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.MengenEinheitComparator;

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
public class MengeneinheitExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "MengeneinheitExport";

    @Bean
    public Job mengeneinheitExportJob(Step mengeneinheitExportPrepareStep, Step mengeneinheitExportStep, @Qualifier("cleanUpExportStep") Step kaiStepFinal) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mengeneinheitExportPrepareStep)
                .next(mengeneinheitExportStep)
                .on("*").to(kaiStepFinal)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, parameters -> {
                    // Both lookups cast job parameters directly. getParameter returns null for a
                    // missing key, so a job launched without user or buckr fails here with a
                    // NullPointerException.
                    User user = (User) parameters.getParameter("user").getValue();
                    Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
                    return serviceProvider.getMengenEinheitService().getMengenEinheitCount(user, buckr);
                }), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitExportStep(ItemReader<MengenEinheit> mengeneinheitExportReader,
                                        ItemWriter<MengenEinheit> mengeneinheitExportWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<MengenEinheit, MengenEinheit>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(mengeneinheitExportReader)
                .writer(mengeneinheitExportWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<MengenEinheit> mengeneinheitExportReader(@Value("#{jobParameters['user']}") User user,
                                                                     @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        // StepScope lets the SpEL expressions bind user and buckr from the launched job
        // parameters. The units are fetched with the flag false and sorted by
        // MengenEinheitComparator, so the row order in the file follows that comparator rather
        // than the service's order. They are handed to PojoReader as an iterator through a
        // supplier that the reader calls.
        return new PojoReader<>(
                JOB + "Reader", serviceProvider, user, buchungskreis, () -> serviceProvider.getMengenEinheitService()
                .getAllMengeneinheiten(user, buchungskreis, false).stream()
                .sorted(MengenEinheitComparator.getInstance())
                .iterator());
    }

    @Bean
    @StepScope
    public ItemStreamWriter<MengenEinheit> mengeneinheitExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String filename) {
        // The file name is late-bound from the job execution context, not from the parameters. An
        // earlier step of the same execution must therefore have stored exportTempFileName before
        // this step starts.
        return new ExcelWriter<>(JOB + "Writer", MengenEinheit.class, filename);
    }
}
