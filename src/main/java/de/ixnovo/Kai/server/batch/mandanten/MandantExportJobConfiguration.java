/*
 * Defines the MandantExport job, which writes Mandant rows and then Buchungskreis rows. A prepare
 * step computes a count, two chunk steps stream items from PojoReader into MandantWriter and
 * BuckrWriter, and a cleanup step follows. The user and svid job parameters feed every reader. For
 * the readers, an absent or empty svid, or a first element of 0, selects all Mandanten. Both
 * writers take their file name from exportTempFileName in the job execution context.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.BuckrComparator;
import de.ixnovo.Kai.shared.comparator.MandantComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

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

@Configuration
public class MandantExportJobConfiguration extends JobConfiguration {

    private final static String JOB = "MandantExport";

    public MandantExportJobConfiguration() {
    }

    /**
     * Inside the flow, each next step runs only after the previous one completes; on("*") then
     * sends any flow outcome, failure included, to step4.
     */
    @Bean
    public Job mandantExportJob(@Qualifier("mandantExportPrepareStep") Step step, @Qualifier("mandantExportStep") Step objectWriterStep, @Qualifier("buckrExportStep") Step step3, @Qualifier("cleanUpExportStep") Step step4) {
        Flow mainFlow = new FlowBuilder<Flow>("MandantExportFlow")
                .start(step)
                .next(objectWriterStep)
                .next(step3)
                .build();

        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mainFlow)
                .on("*")
                .to(step4)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mandantExportPrepareStep(@Value("#{jobParameters['user']}") User user,
                                   @Value("#{jobParameters['svid']}") Long[] svid) {
        Mandant mandant = svid!=null&&svid.length>=1 ? serviceProvider.getMandantenService().getMandantById(user, svid[0]) : null;
        return new StepBuilder("MandantExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                                kaiSSEPublisher,
                                p -> serviceProvider.getMandantenService().getMandantCount(user, mandant)),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step mandantExportStep(ItemReader<Mandant> pojoReader,
                                  ItemWriter<Mandant> pojoWriter) {
        return new StepBuilder("MandantExportStep", jobRepository)
                .<Mandant, Mandant>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(pojoReader)
                .writer(pojoWriter)
                .build();
    }

    @Bean
    @JobScope
    public Step buckrExportStep(ItemReader<Buchungskreis> pojoReader,
                                  ItemWriter<Buchungskreis> pojoWriter) {
        return new StepBuilder("BuckrExportStep", jobRepository)
                .<Buchungskreis, Buchungskreis>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(pojoReader)
                .writer(pojoWriter)
                .build();
    }

    /**
     * Step scope defers creation until the step runs, so the job parameters can bind.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Mandant> mandantExportReader(@Value("#{jobParameters['user']}") User user,
                                                    @Value("#{jobParameters['svid']}") Long[] svid) {
        // The supplier defers the query to PojoReader. With svid {42} only Mandant id 42 passes,
        // with {0} or none every Mandant passes, and the result is sorted by MandantComparator.
        return new PojoReader<Mandant>(
                "MandantExportMandantReader",
                serviceProvider,
                user,
                null,
                () -> serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN).stream()
                        .filter(m -> svid == null || svid.length==0 || svid[0]==0 || m.getId().equals(svid[0]))
                        .sorted(MandantComparator.getInstance())
                        .iterator());
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Mandant> mandantExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        return new MandantWriter("MandantExportMandantWriter", exportTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<Buchungskreis> buckrExportReader(@Value("#{jobParameters['user']}") User user,
                                                         @Value("#{jobParameters['svid']}") Long[] svid) {
        // The Mandant is loaded once when the reader is built. The filter below compares Mandant
        // codes via getMandant, not ids, so svid {42} keeps the Buchungskreise whose code equals
        // Mandant 42's, and no selection keeps all.
        Mandant mandant = svid!=null&&svid.length!=0&&svid[0]!=0 ? serviceProvider.getMandantenService().getMandantById(user, svid[0]) : null;
        return new PojoReader<Buchungskreis>(
                "MandantExportBuckrReader",
                serviceProvider,
                user,
                null,
                () -> serviceProvider.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ADMIN).stream()
                        .filter(b -> mandant==null || mandant.getMandant().equals(b.getMandant()))
                        .sorted(BuckrComparator.getInstance())
                        .iterator());
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Buchungskreis> buckrExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        return new BuckrWriter("MandantExportBuckrWriter", exportTempFileName);
    }


}
