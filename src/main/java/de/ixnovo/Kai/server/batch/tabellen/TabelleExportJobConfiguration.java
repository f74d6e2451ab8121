/*
 * Builds the Spring Batch job that exports Tabelle records into an Excel file. A prepare tasklet
 * gets the table count, a chunk step reads Tabelle objects and writes them with ExcelWriter, and a
 * shared clean-up step ends the job. The reader picks its tables from the svid job parameter. With
 * no selection it takes every table except those whose key1 appears in Const.TABELLE_KEY1_NAMES.
 * With a selection it takes the tables matching the keys of the last selected table. The writer's
 * target file name must already be in the job execution context under exportTempFileName before
 * the export step starts.
 */
package de.ixnovo.Kai.server.batch.tabellen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.TabellenComparator;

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
public class TabelleExportJobConfiguration extends JobConfiguration {

    /**
     * Shared prefix for the job, step, reader and writer names, for example "TabelleExportStep".
     */
    private static final String JOB = "TabelleExport";

    @Bean
    public Job tabelleExportJob(@Qualifier("tabelleExportPrepareStep") Step prepareStep, @Qualifier("tabelleExportStep") Step exportStep, @Qualifier("cleanUpExportStep") Step finishStep) {
        // The prepare step must complete before the export step runs. After the export step,
        // on("*") matches any exit status, including FAILED, so the clean-up step runs whether or
        // not the export succeeded.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep)
                .next(exportStep)
                .on("*").to(finishStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step tabelleExportPrepareStep() {
        // The count callback casts the user and buckr job parameters to User and Buchungskreis. It
        // counts every table of that user and Buchungskreis, independent of the svid selection the
        // reader applies.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(
                        new ExportJobPrepareTasklet(
                                kaiSSEPublisher,
                                jobExecution -> serviceProvider.getTabellenService().getTabelleCount((User)jobExecution.getParameter("user").getValue(),
                                        (Buchungskreis)jobExecution.getParameter("buckr").getValue())
                        ),
                        kaiTransactionManager
                )
                .build();
    }

    @JobScope
    @Bean
    public Step tabelleExportStep(ItemReader<Tabelle> tabelleExportReader,
                               ItemWriter<Tabelle> tabelleExportWriter) {
        // A chunk size of 1 means each Tabelle is read, written and committed in its own
        // transaction, and kaiChunkListener is called once per item.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Tabelle,Tabelle>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(tabelleExportReader)
                .writer(tabelleExportWriter)
                .build();
    }

    /**
     * Step scope resolves the job parameters anew for each step execution. This throws
     * ServiceException when the selected table id no longer exists.
     */
    @StepScope
    @Bean
    public ItemStreamReader<Tabelle> tabelleExportReader(@Value("#{jobParameters['user']}") User user,
                                                         @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis,
                                                         @Value("#{jobParameters['svid']}") Long[] svIds) throws ServiceException {
        // && binds tighter than ||, so this reads svIds==null || (length 1 and first id 0). For
        // example, {0} selects all tables, while {0, 7} goes to the key branch with id 7.
        if(svIds==null || svIds.length==1 && svIds[0]==0) {
            // alle Tabellen außer denen aus Const.TABELLE_KEY1_NAMES
            return new PojoReader<>(JOB + "Reader", serviceProvider, user, buchungskreis,
                    () -> serviceProvider.getTabellenService().getAllTabellen(user, buchungskreis, false).stream()
                            .filter(tabelle -> !Const.TABELLE_KEY1_NAMES.containsKey(tabelle.getKey1()))
                            .sorted(TabellenComparator.getInstance())
                            .iterator());
        } else {
            // Tabellen mit den Schlüsseln der zuletzt ausgewählten Tabelle
            final String key1;
            // These locals are final so the filter lambda can capture them, and each is assigned
            // exactly once below.
            final String key2;
            final String key3;
            final String key4;
            final String key5;

            // Only the last selected id counts: {3, 8, 12} loads table 12.
            Tabelle expTabelle = serviceProvider.getTabellenService().getTabelleById(user, svIds[svIds.length-1]);
            if(expTabelle==null) {
                throw new ServiceException("Tabelle nicht vorhanden.");
            }
            key1 = expTabelle.getKey1();
            // An empty key2 to key5 becomes null, which the filter treats as "any value"; key1 is
            // always compared exactly, and key6 is never compared. For example, a selected table
            // with keys A, B, "", "", "" exports all tables with key1 A and key2 B.
            key2 = "".equals(expTabelle.getKey2()) ? null : expTabelle.getKey2();
            key3 = "".equals(expTabelle.getKey3()) ? null : expTabelle.getKey3();
            key4 = "".equals(expTabelle.getKey4()) ? null : expTabelle.getKey4();
            key5 = "".equals(expTabelle.getKey5()) ? null : expTabelle.getKey5();

            // A non-null key must equal the candidate's key exactly. Matches are sorted with
            // TabellenComparator, so rows are written in that order.
            return new PojoReader<>(JOB + "Reader", serviceProvider, user, buchungskreis,
                    () -> serviceProvider.getTabellenService().getAllTabellen(user, buchungskreis, false).stream()
                    .filter(tabelle -> key1.equals(tabelle.getKey1()) &&
                        (key2==null || key2.equals(tabelle.getKey2())) &&
                        (key3==null || key3.equals(tabelle.getKey3())) &&
                        (key4==null || key4.equals(tabelle.getKey4())) &&
                        (key5==null || key5.equals(tabelle.getKey5())))
                    .sorted(TabellenComparator.getInstance())
                    .iterator());
        }
    }

    @StepScope
    @Bean
    public ItemStreamWriter<Tabelle> tabelleExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        // exportTempFileName is read from the job execution context, not the job parameters, so it
        // must be stored there before this step-scoped writer is created.
        return new ExcelWriter<>(JOB + "Writer", Tabelle.class, exportTempFileName);
    }

}
