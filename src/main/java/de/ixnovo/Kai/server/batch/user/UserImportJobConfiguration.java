/*
 * Builds the user import job. A prepare tasklet counts records on the two named sheets of the
 * uploaded workbook, a single tasklet step performs the import, and the step qualified
 * cleanUpImportStep follows the flow whatever its exit status.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.Arrays;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UserImportJobConfiguration extends JobConfiguration {

    private static final String JOB = "BenutzerImport";
    /**
     * Sheet names whose rows are counted for the progress total. They must match the workbook's
     * sheet names for the count to include those rows.
     */
    private static final String SHEETNAME_USER = "Benutzer";
    private static final String SHEETNAME_PERMISSIONS = "Zugriffsrechte";

    @Bean
    public Job userImportJob(Step userImportPrepareStep, Step userImportStep, @Qualifier("cleanUpImportStep") Step finishImportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(new FlowBuilder<Flow>(JOB+"Flow")
                        .start(userImportPrepareStep)
                        .next(userImportStep)
                        .build())
                .on("*")
                .to(finishImportStep)
                .end()
                .build();
    }

    @JobScope
    @Bean
    public Step userImportPrepareStep()  {
        return new StepBuilder("BenutzerImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "BENUTZER",
                        param -> getTotalRecordCount(param.getString("importTempFileName"), Arrays.asList(SHEETNAME_USER, SHEETNAME_PERMISSIONS))
                ), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step userImportStep() {
        return new StepBuilder("BenutzerImportStep", jobRepository)
                .tasklet(new UserImportJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
