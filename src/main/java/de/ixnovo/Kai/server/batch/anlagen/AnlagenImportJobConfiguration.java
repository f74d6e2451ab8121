/*
 * Wires the Spring Batch job that turns asset records into new inventory records: a shared prepare
 * step, a chunk step that reads assets, converts each into an Inventar and inserts it, and a
 * shared clean-up step. The reader, processor and writer are step-scoped, so each run builds them
 * from its own job parameters user, buckr and the JSON string parameter, which carries the
 * compressed search criteria and an optional test flag.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoWriter;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AnlagenImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "AnlagenImport";

    @Bean
    public Job anlagenImportJob(
        @Qualifier("prepareImportStep") Step anlagenImportStart,
        Step anlagenImportStep,
        @Qualifier("cleanUpImportStep") Step anlagenImportEnd
    ) {
        // The "*" pattern matches every exit status of the import step, so the clean-up step runs
        // after success and failure alike.
        return new JobBuilder(JOB, jobRepository)
               .listener(kaiJobListener)
               .start(anlagenImportStart)
               .next(anlagenImportStep)
               .on("*")
               .to(anlagenImportEnd)
               .end()
               .build();
    }

    @JobScope
    @Bean
    public Step anlagenImportStep(
        @Qualifier("anlagenImportReader") ItemReader<Map<String, Object>> reader,
        @Qualifier("anlagenInventarProcessor") ItemProcessor<Map<String, Object>, Inventar> inventarProcessor,
        @Qualifier("anlagenImportWriter") ItemWriter<Inventar> inventarWriter,
        @Value("#{jobExecution.executionContext}") ExecutionContext executionContext
    ) {
        // A chunk size of 1 commits each inventory record in its own transaction, so a skipped
        // record never rolls back others. Because skipLimit is Integer.MAX_VALUE, only
        // ImportSkipPolicy decides which exceptions are skipped. Skipped items are reported into
        // the list stored as "protocol" in the job execution context, which must already be there
        // when this job-scoped step is built.
        return new StepBuilder("AnlagenImportStep", jobRepository)
               .<Map<String, Object>, Inventar>chunk(1, kaiTransactionManager)
               .reader(reader)
               .processor(inventarProcessor)
               .writer(inventarWriter)
               .faultTolerant()
               .skipPolicy(new ImportSkipPolicy())
               .skipLimit(Integer.MAX_VALUE)
               .listener(kaiChunkListener)
               .listener(new ImportSkipListener<>(executionContext.get("protocol", ArrayList.class)))
               .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<Map<String, Object>> anlagenImportReader(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['parameter']}") String params
    ) throws Exception {
        // params is parsed as JSON into a map; the writer bean repeats this conversion because
        // each step-scoped bean receives only the raw parameter string.
        Map<String,Object> batchParams = convertBatchParameter(objectMapper, params);
        // The suchkriterium entry is a compressed string; it is decompressed and parsed into a
        // LinkedHashMap, which keeps the criteria in their original order.
        LinkedHashMap<String, Object> suchkriterium = objectMapper.readValue(
            B2Utils.decompress((String)batchParams.get("suchkriterium")),
            LinkedHashMap.class);
        return new AnlagenReader(
            "AnlagenImportReader",
            serviceProvider,
            user,
            buckr,
            suchkriterium,
            List.of("nummer"));
    }

    @StepScope
    @Bean
    public ItemProcessor<Map<String, Object>, Inventar> anlagenInventarProcessor(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr
    ) throws ServiceException {
        // The processor constructor loads the dialog and import tableaus and throws
        // ServiceException when either is missing, so the step fails before any record is read.
        return new AnlagenInventarProcessor(serviceProvider, kaiSSEPublisher, user, buckr);
    };

    @StepScope
    @Bean
    public ItemStreamWriter<Inventar> anlagenImportWriter(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['parameter']}") String params
    ) {
        Map<String,Object> batchParams = convertBatchParameter(objectMapper, params);
        // A missing test flag counts as false, and the entry must be a JSON boolean for the cast
        // to succeed. Records are written in INSERT mode with the label "Anl-Import".
        Boolean test = (Boolean)batchParams.getOrDefault("test", Boolean.FALSE);
        return new InventarPojoWriter(
            "AnlagenImportWriter",
            serviceProvider,
            user,
            buckr,
            ImportMode.INSERT,
            test,
            "Anl-Import");
    }
}
