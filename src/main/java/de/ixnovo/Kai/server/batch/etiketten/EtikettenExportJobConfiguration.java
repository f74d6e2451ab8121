/*
 * Defines the EtikettenExport job, which writes three sorted lists (EtikettenTyp, EtikettenLayout
 * and EtikettenPosition) through ExcelWriter into one export file. A prepare step gets a record
 * count from the Etiketten service. Three chunk steps then run in fixed order; each reads through
 * a PojoReader and writes to the file named by exportTempFileName in the job execution context.
 * The cleanup step follows whatever the flow's outcome. Readers and writers are step-scoped, so
 * the user, Buchungskreis and file name are bound separately for each execution.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.EtikettenLayoutComparator;
import de.ixnovo.Kai.shared.comparator.EtikettenPositionComparator;
import de.ixnovo.Kai.shared.comparator.EtikettenTypComparator;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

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
public class EtikettenExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "EtikettenExport";

    @Bean
    public Job etikettenExportJob(Step etikettenExportPrepareStep,
                               Step etikettenTypExportStep,
                               Step etikettenLayExportStep,
                               Step etikettenPosExportStep,
                               @Qualifier("cleanUpExportStep") Step etikettenExportFinishStep) {

        // The flow runs the steps one after another in this order. The export file therefore
        // receives types first, then layouts, then positions.
        Flow etikettenFlow = new FlowBuilder<Flow>("EtikettenExportFlow")
                .start(etikettenExportPrepareStep)
                .next(etikettenTypExportStep)
                .next(etikettenLayExportStep)
                .next(etikettenPosExportStep)
                .build();

        // The on("*") transition is attached to the whole flow, so the cleanup step runs after any
        // flow outcome, including failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(etikettenFlow)
                .on("*")
                .to(etikettenExportFinishStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step etikettenExportPrepareStep() {
        return new StepBuilder("EtikettenExportPrepareStep", this.jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jobParameters -> {
                    User user = (User) jobParameters.getParameter("user").getValue();
                    Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
                    return serviceProvider.getEtikettenService().getEtikettenCount(user, buckr);
                }), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step etikettenTypExportStep(ItemReader<EtikettenTyp> etikettenTypReader,
                                    ItemWriter<EtikettenTyp> etikettenTypWriter) {
        // A chunk size of 1 commits after every item, so kaiChunkListener is called once per
        // record. For example, 250 types give 250 chunks.
        return new StepBuilder("EtikettenExportTypStep", this.jobRepository)
                .<EtikettenTyp, EtikettenTyp>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(etikettenTypReader)
                .writer(etikettenTypWriter)
                .build();
    }

    @JobScope
    @Bean
    public Step etikettenLayExportStep(ItemReader<EtikettenLayout> etikettenLayReader,
                                       ItemWriter<EtikettenLayout> etikettenLayWriter) {
        // This step has the same single-item chunk setup as the type step, applied to layouts.
        return new StepBuilder("EtikettenExportLayStep", this.jobRepository)
                .<EtikettenLayout, EtikettenLayout>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(etikettenLayReader)
                .writer(etikettenLayWriter)
                .build();
    }

    @JobScope
    @Bean
    public Step etikettenPosExportStep(ItemReader<EtikettenPosition> etikettenPosReader,
                                       ItemWriter<EtikettenPosition> etikettenPosWriter) {
        // This step is the last data step of the flow and also uses single-item chunks.
        return new StepBuilder("EtikettenExportPosStep", this.jobRepository)
                .<EtikettenPosition, EtikettenPosition>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(etikettenPosReader)
                .writer(etikettenPosWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<EtikettenTyp> etikettenTypReader(@Value("#{jobParameters['user']}") User user,
                                                            @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        // The supplier loads the types for the user and Buchungskreis and sorts them with
        // EtikettenTypComparator. The rows are written in that order.
        return new PojoReader<>("EtikettenExportTypReader", serviceProvider, user, buchungskreis,
                () -> serviceProvider.getEtikettenService().getAllEtikettenTypen(user, buchungskreis, false, BarcodeMode.ALL).stream()
                        .sorted(EtikettenTypComparator.getInstance()).iterator()
        );
    }

    @StepScope
    @Bean
    public ItemStreamWriter<EtikettenTyp> etikettenTypWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportFileName) {
        // All three writers target the same exportFileName. They differ only in writer name and
        // item class.
        return new ExcelWriter<>("EtikettenExportTypWriter", EtikettenTyp.class, exportFileName);
    }

    @StepScope
    @Bean
    public ItemStreamReader<EtikettenLayout> etikettenLayReader(@Value("#{jobParameters['user']}") User user,
                                                            @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        // This reader follows the same pattern as the type reader, ordering layouts with
        // EtikettenLayoutComparator.
        return new PojoReader<>("EtikettenExportLayReader", serviceProvider, user, buchungskreis,
                () -> serviceProvider.getEtikettenService().getAllEtikettenLayouts(user, buchungskreis, false, BarcodeMode.ALL).stream()
                        .sorted(EtikettenLayoutComparator.getInstance()).iterator()
        );
    }

    @StepScope
    @Bean
    public ItemStreamWriter<EtikettenLayout> etikettenLayWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportFileName) {
        return new ExcelWriter<>("EtikettenExportLayWriter", EtikettenLayout.class, exportFileName);
    }

    @StepScope
    @Bean
    public ItemStreamReader<EtikettenPosition> etikettenPosReader(@Value("#{jobParameters['user']}") User user,
                                                                @Value("#{jobParameters['buckr']}") Buchungskreis buchungskreis) {
        // Unlike the type and layout queries, the position query takes no BarcodeMode argument.
        // Its results are ordered with EtikettenPositionComparator.
        return new PojoReader<>("EtikettenExportPosReader", serviceProvider, user, buchungskreis,
                () -> serviceProvider.getEtikettenService().getAllEtikettenPositionen(user, buchungskreis, false).stream()
                        .sorted(EtikettenPositionComparator.getInstance()).iterator()
        );
    }

    @StepScope
    @Bean
    public ItemStreamWriter<EtikettenPosition> etikettenPosWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String exportFileName) {
        // The position writer is the last to write into the shared export file.
        return new ExcelWriter<>("EtikettenExportPosWriter", EtikettenPosition.class, exportFileName);
    }

}
