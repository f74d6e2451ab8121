/*
 * Wires the job that prints Muster master sheets as a PDF export. It runs a prepare step built
 * from the shared export prepare tasklet, then a tasklet step that renders the PDF, then the
 * shared step registered as cleanUpExportStep. The print step reads the export file name from the
 * job execution context and leaves a file name prefix there, so the steps depend on each other
 * through that context rather than through return values.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.FlowJobBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Konfiguration für den Job Drucken der Muster-Stammblätter
 * <ul>
 *     <li>Step "Prepare Tasklet"</li>   
 *     <li>Step "Print Tasklet"</li>
 *     <li>Step "Abschluss"</li>
 * </ul>
 */
@Configuration
public class MusterStammblattPrintJobConfiguration extends JobConfiguration {
	
	private static final String JOB = "MusterStammblattPrint";

    /**
     * Definiert den Ablauf des Jobs.
     *
     * @param musterStammblattPrintPrepareStep the preparation step
     * @param musterStammblattPrintStep the step to print the data
     * @param genExportSuccessStep the final step
     * @return the job
     */
    @Bean
    public Job musterStammblattPrintJob(Step musterStammblattPrintPrepareStep, 
    				Step musterStammblattPrintStep, @Qualifier("cleanUpExportStep") Step genExportSuccessStep) {
        JobBuilder jobBuilder = new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener);

        // The "*" pattern runs the closing export step after the print step whatever its exit
        // status, including a failure or a cancellation raised during printing.
        FlowJobBuilder flowJobBuilder = jobBuilder
                .start(musterStammblattPrintPrepareStep)
                .next(musterStammblattPrintStep)
                .on("*").to(genExportSuccessStep).end();
        return flowJobBuilder.build();
    }

    @JobScope
    @Bean
    public Step musterStammblattPrintPrepareStep() {
        // The null second argument is handed to ExportJobPrepareTasklet unchanged. The print step
        // later reads exportTempFileName from the job execution context, so that entry has to be
        // present once this step has finished.
        return new StepBuilder("MusterStammblattPrintPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, null), kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step musterStammblattPrintStep() {
        return new StepBuilder("MusterStammblattPrintStep", jobRepository)
                .tasklet(new MusterStammblattPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
