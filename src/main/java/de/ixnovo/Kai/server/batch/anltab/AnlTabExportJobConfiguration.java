/*
 * Builds the AnlTabExport job, which writes the field definitions of one Anlagentableau to an
 * Excel file. The prepare step reports the number of fields through ExportJobPrepareTasklet. The
 * chunk step reads the same field list and hands it to AnlTabExcelWriter, and cleanUpExportStep
 * follows. The tableau is the one whose id is the first element of the svid job parameter, and the
 * prepare step, the reader and the writer each load it themselves. Count and reader use the same
 * "//feld" query, so the reported total matches the exported rows.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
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
public class AnlTabExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "AnlTabExport";

    @Bean
    public Job anlTabExportJob(
            @Qualifier("anlTabExportPrepareStep") Step prepareStep,
            @Qualifier("anlTabExportStep") Step step,
            @Qualifier("cleanUpExportStep") Step finalizeStep) {

        // on("*") routes every exit status of the export step, including failure, to the cleanup
        // step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareStep).next(step).on("*").to(finalizeStep)
            .end().build();

    }

    // Vorbereitung Exportieren
    // ************************
    @JobScope
    @Bean
    public Step anlTabExportPrepareStep(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['svid']}") Long[] svid) {
        final AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        return new StepBuilder("AnlTabExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, job -> {
                    final User u = (User) job.getParameter("user").getValue();
                    final Buchungskreis buckr = (Buchungskreis) job.getParameter("buckr").getValue();
                    return serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(u, buckr, anlTab, "//feld", true).size();
                }), kaiTransactionManager).build();
    }

    // Exportieren
    // ***********
    @JobScope
    @Bean
    public Step anlTabExportStep(
            @Qualifier("anlTabExportReader") ItemReader<AnlTabFeldDef> reader,
            @Qualifier("anlTabExportWriter") ItemWriter<AnlTabFeldDef> writer) {
        // Chunk size 1 commits after each field definition.
        return new StepBuilder("AnlTabExportStep", jobRepository)
                .<AnlTabFeldDef, AnlTabFeldDef>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(reader)
                .writer(writer)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<AnlTabFeldDef> anlTabExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['svid']}") Long[] svid) {
        final AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        // The query sits in a supplier, so it runs when PojoReader asks for the iterator rather
        // than when the bean is created.
        return new PojoReader<AnlTabFeldDef>(
                "AnlTabExportReader",
                serviceProvider,
                user,
                buckr,
                () -> serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld", true).stream().iterator()
        );
    }

    /**
     * exportTempFileName is read from the job execution context, so it must be present there
     * before this step-scoped writer is created for the export step.
     */
    @StepScope
    @Bean
    public ItemStreamWriter<AnlTabFeldDef> anlTabExportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['svid']}") Long[] svid,
            @Value("#{jobExecutionContext['exportTempFileName']}") String exportTempFileName) {
        final AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        return new AnlTabExcelWriter("AnlTabExportWriter", exportTempFileName, anlTab);
    }

}
