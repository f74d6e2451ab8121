/*
 * Renders the master sheets selected by the job parameters into a PDF at the export file path kept
 * in the job execution context, all in a single tasklet call. An anonymous ProgressListener given
 * to the layout is called during rendering. On each call it checks whether the batch job was
 * cancelled, and otherwise publishes the current part and the total to the frontend under the
 * job's guid.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutInvBlatt;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import java.util.List;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Druckt die Muster-Stammblätter als PDF in die temporäre Exportdatei
 * und meldet den Fortschritt an das Frontend.
 */
public class MusterStammblattPrintJobProcessTasklet implements Tasklet {
	
    private final ServiceProvider serviceProvider;
    
    private final KaiSSEPublisher kaiSSEPublisher;

    public MusterStammblattPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }
	
    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {

		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
		
		User u = (User) jobParameters.getParameter("user").getValue();
		Buchungskreis b = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
		Suchkriterium suchkriterium = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();
		List order = (List) jobParameters.getParameter("order").getValue();
		List rubriken = (List) jobParameters.getParameter("rubriken").getValue();
		String guid = jobParameters.getString("guid");

        // The job execution id identifies the job in the cancellation check and is also the first
        // element of each published progress event.
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        String tempFileName = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // The prefix is stored in the job execution context rather than returned, so a later step
        // of the same job can read it.
        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("filenameprefix", "MusterStammblatt");
        
        Pdf pdf = new Pdf();
		pdf.execute(tempFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutInvBlatt(serviceProvider, u, b, suchkriterium, rubriken, order, new ProgressListener() {
			@Override
			public void onProgress(String process, int part, int total) {
				// A cancellation is only noticed when the layout reports progress, because the
				// JobCancelledException is thrown from inside this callback. Rendering is
				// therefore broken off between progress reports, not at once.
				if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
					throw new JobCancelledException("Vorgang abgebrochen.");
				
		        // publiziert das Progress in das Frontend
		        if (guid!=null)
		        	kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, part, 0, total, process });
			}
		}));
		
		// Spring Batch's TaskletStep treats a null RepeatStatus like FINISHED, so this tasklet
		// runs only once.
		return null;
    }
}
