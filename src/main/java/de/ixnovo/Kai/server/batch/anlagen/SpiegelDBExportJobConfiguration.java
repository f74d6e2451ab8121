/*
 * Spring configuration of the "SpiegelDBExport" job, built on the repository, listeners,
 * transaction manager and services inherited from JobConfiguration. A prepare step counts the
 * matching assets through ExportJobPrepareTasklet. The export step then reads those assets with
 * the same compressed search criteria, passes them through AnlagenProcessor and writes them as
 * CSV. The shared "cleanUpExportStep" runs after the export step.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import lombok.SneakyThrows;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpiegelDBExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "SpiegelDBExport";

    @Bean
    public Job spiegelDBExportJob(Step spiegelDBExportPrepareStep, Step spiegelDBExportStep, @Qualifier("cleanUpExportStep") Step cleanupSpiegelDBJobStep) {
        // The on("*") transition sends the job to cleanup whatever exit status the export step
        // ends with.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(spiegelDBExportPrepareStep)
                .next(spiegelDBExportStep)
                .on("*").to(cleanupSpiegelDBJobStep)
                .end()
                .build();
    }

    @SneakyThrows
    private Integer countAnlagen(String compressedSuchkriterium, JobParameters jobParameters) {
        return serviceProvider.getAnlagenService().getAnlagenCount(
                (User) jobParameters.getParameter("user").getValue(),
                (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                (Map) objectMapper.readValue(B2Utils.decompress(compressedSuchkriterium), LinkedHashMap.class));
    }

    @JobScope
    @Bean
    public Step spiegelDBExportPrepareStep(@Value(value = "#{jobParameters['importTempFileName']}") String importTempFileName, @Value(value = "#{jobParameters['suchkriterium']}") String compressedSuchkriterium) {
        // The count is passed as a callback, so it runs only when the prepare tasklet executes,
        // and it uses the same criteria as the reader.
        return new StepBuilder("SpiegelDBExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jobParameters -> countAnlagen(compressedSuchkriterium, jobParameters)), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step spiegelDBExportStep(ItemReader<Map<String, Object>> spiegelDBExportReader, ItemProcessor<Map<String, Object>, Map<String, Object>> spiegelDBExportProcessor, ItemWriter<Map<String, Object>> spiegelDBExportWriter) {
        return new StepBuilder("SpiegelDBExportStep", jobRepository)
                .<Map<String, Object>, Map<String, Object>>chunk(Integer.MAX_VALUE, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(spiegelDBExportReader)
                .processor(spiegelDBExportProcessor)
                .writer(spiegelDBExportWriter)
                .listener(spiegelDBExportWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Map<String, Object>> spiegelDBExportReader(@Value(value = "#{jobParameters['user']}") User user, @Value(value = "#{jobParameters['buckr']}") Buchungskreis buchungskreis, @Value(value = "#{jobParameters['suchkriterium']}") String compressedSuchkriterium, @Value(value = "#{jobParameters['order']}") List<String> order) throws Exception {
        // These are the same decompressed criteria that countAnlagen uses, so the count and the
        // rows read agree; "order" sets the row order.
        return new AnlagenReader("SpiegelDBExportReader", serviceProvider, user, buchungskreis, (Map) objectMapper.readValue(B2Utils.decompress(compressedSuchkriterium), LinkedHashMap.class), order);
    }

    @StepScope
    @Bean
    public ItemProcessor<Map<String, Object>, Map<String, Object>> spiegelDBExportProcessor(@Value(value = "#{jobParameters['user']}") User user, @Value(value = "#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        return new AnlagenProcessor(serviceProvider, user, buchungskreis);
    }

    @StepScope
    @Bean
    public AnlagenCSVWriter spiegelDBExportWriter(@Value(value = "#{jobParameters['user']}") User user, @Value(value = "#{jobParameters['buckr']}") Buchungskreis buchungskreis, @Value(value = "#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) throws ServiceException {
        return new AnlagenCSVWriter("SpiegelDBExportWriter", serviceProvider, user, buchungskreis, "Export", exportTempFileName);
    }
}
