/*
 * Defines the Spring Batch job that imports Inventar records and their Bewegung values from an
 * uploaded Excel file. The prepare step counts records across the Inventar sheet and one sheet per
 * Bewegung Rubrik. The Inventar step then turns rows into Inventar objects, the Bewegung step
 * imports lists of BewColValue, and a shared clean-up step ends the job. Both import steps are
 * fault tolerant and write skipped records through an error writer, which takes its file name from
 * errorTempFileName in the job execution context. The Inventar reader stores its column names
 * under columnNameList in the step context, and the Inventar error writer reads them back to limit
 * its columns.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.spring.AnnotationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Konfiguration zum Importieren von Inventaren
 */
@Configuration
public class InventarImportJobConfiguration extends JobConfiguration {

    private static final String JOB = "InventarImport";

    @Bean
    public Job inventarImportJob(Step inventarImportPrepareStep,
                                 Step inventarImportStep,
                                 Step bewegungImportStep,
                                 @Qualifier("cleanUpImportStep") Step inventarImportFinishStep)
    {
        // A failed Inventar step goes straight to the finish step. The Bewegung step's outcome is
        // routed with "*", so the finish step runs after it whatever its exit status.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarImportPrepareStep)
                .next(inventarImportStep).on("FAILED").to(inventarImportFinishStep)
                .from(inventarImportStep).on("*").to(bewegungImportStep)
                .on("*").to(inventarImportFinishStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step inventarImportPrepareStep(@Value("#{jobParameters['user']}") User user,
                                          @Value("#{jobParameters['buckr']}") Buchungskreis buckr)
    {
        // The bean is job-scoped, so this list is built once per job execution from the job
        // parameters. It holds the Inventar sheet first, then the names of all Bewegung Rubriken
        // in the order the service returns them. Example: Bewegung Rubriken X and Y give the
        // Inventar sheet name, then X, then Y.
        List<String> sheets = new ArrayList<>();
        // Blattname
        sheets.add(AnnotationHelper.getExcelSheetName(Inventar.class));
        // BewColValue-Blaetter
        sheets.addAll(
                serviceProvider.getRubrikService()
                        .getAllRubriken(user, buckr, true).stream()
                        .filter(Rubrik::isBewegung)
                        .map(Rubrik::getRubrik)
                        .toList()
        );
        return new StepBuilder("InventarImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "INVENTAR",
                        params -> {
                            // The file name is read only when the tasklet calls the lambda, from
                            // the job parameters handed to it. The count covers every sheet
                            // collected above.
                            String filename = params.getString("importTempFileName");
                            return getTotalRecordCount(filename, sheets);
                        }), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step inventarImportStep(
            @Qualifier("inventarImportReader") ItemStreamReader<Inventar> importReader,
            @Qualifier("inventarImportWriter") ItemStreamWriter<Inventar> importWriter,
            @Qualifier("inventarErrorWriter") ErrorWriter<Inventar> importErrorWriter)
    {
        // Chunk size 1 means a failing record is rolled back and skipped on its own. Skip
        // decisions are left to ImportSkipPolicy, and each skipped record reaches the error writer
        // through ImportSkipListener. The reader is registered as a stream ahead of the error
        // writer that later reads its columnNameList.
        return new StepBuilder("InventarImportStep", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .reader(importReader)
                .writer(importWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(importErrorWriter))
                .stream(importReader)
                .stream(importWriter)
                .stream(importErrorWriter)
                .build();
    }

    /**
     * The parameters carry no qualifier and are matched by type. In this class,
     * bewegungImportReader, bewegungImportWriter and bewegungErrorWriter are the beans of these
     * generic types.
     */
    @Bean
    @JobScope
    public Step bewegungImportStep(
            ItemReader<List<BewColValue>> importReader,
            ItemStreamWriter<List<BewColValue>> importWriter,
            ErrorWriter<List<BewColValue>> importErrorWriter)
    {
        // Only the error writer is registered explicitly as a stream here. Skipping works as in
        // the Inventar step, with one List<BewColValue> per chunk.
        return new StepBuilder("InventarImportBewegungStep", jobRepository)
                .<List<BewColValue>, List<BewColValue>>chunk(1, kaiTransactionManager)
                .reader(importReader)
                .writer(importWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(importErrorWriter))
                .stream(importErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarImportReader(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['importTempFileName']}") String tempFileName)
    {
        return new InventarExcelReader("InventarImportReader",
                serviceProvider, user, buckr, tempFileName)
        {
            @Override
            public void open(ExecutionContext executionContext)
            {
                // super.open runs first so that getColumnNames is read from the opened reader. The
                // list goes into the step execution context, which the error writer of the same
                // step also sees.
                super.open(executionContext);
                // Im Fehlerfall soll nur dieses Spaltenset verwendet werden
                executionContext.put("columnNameList", getColumnNames());
            }
        };
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> inventarImportWriter(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobParameters['mode']}") ImportMode importMode)
    {
        // This writer gets the same user, buckr and mode parameters as bewegungImportWriter, so
        // both steps import with the same ImportMode.
        return new InventarPojoWriter("InventarImportWriter",
                serviceProvider, user, buckr, importMode,
                Boolean.FALSE, "Import");
    }

    @Bean
    @StepScope
    public ErrorWriter<Inventar> inventarErrorWriter(
        @Value("#{jobParameters['user']}") User user,
        @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
        @Value("#{jobExecutionContext['errorTempFileName']}") String tempFileName)
    {
        // The columns are all non-Bewegung Rubriken, in the order the service returns them, while
        // bewegungErrorWriter gets the Bewegung Rubriken. Both error writers receive the same temp
        // file name from the job execution context.
        return new InventarExcelWriter("InventarImportError",
                serviceProvider, user, buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> !r.isBewegung())
                        .toList(),
                true, tempFileName)
        {
            @Override
            protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext executionContext, String what, Collection<ExcelAnnotationValue> fullColumns)
            {
                // The base column list is cut down to the fields named in columnNameList. If
                // either the list or the stored names are null, the base list is returned
                // unchanged. Example: base columns a, b and c with stored names [a, c] leave a and
                // c.
                Collection<ExcelAnnotationValue> list = super.updateColumnList(executionContext, what, fullColumns);
                List<String> columnNames = executionContext.get("columnNameList", List.class);
                if (columnNames != null && list != null) {
                    list.removeIf(a -> !columnNames.contains(a.getFieldName()));
                }
                return list;
            }
        };
    }

    @Bean
    @StepScope
    public ItemStreamReader<List<BewColValue>> bewegungImportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['importTempFileName']}") String tempFileName)
    {
        // The Bewegung Rubriken are filtered the same way as the sheet names counted in the
        // prepare step, so the count and the sheets read here line up.
        return new BewegungExcelReader("InventarImportBewegungReader",
                serviceProvider, user, buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(Rubrik::isBewegung)
                        .toList(),
                tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<List<BewColValue>> bewegungImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode importMode)
    {
        return new BewegungPojoWriter("InventarImportBewegungWriter",
                serviceProvider, user, buckr, importMode);
    }

    @Bean
    @StepScope
    public ErrorWriter<List<BewColValue>> bewegungErrorWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobExecutionContext['errorTempFileName']}") String tempFileName)
    {
        return new BewegungExcelWriter("InventarImportBewegungError",
                serviceProvider, user, buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(Rubrik::isBewegung)
                        .toList(),
                tempFileName);
    }

}
