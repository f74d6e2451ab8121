/*
 * Builds an inventory document from a document template as one Spring Batch tasklet step. The
 * user, Buchungskreis, template id, search criteria, sort order and client guid come from the job
 * parameters. The record count and target file name come from the job execution context, so an
 * earlier step must already have stored totalrecordcount and exportTempFileName there. While the
 * document service generates, its progress callback checks for cancellation and forwards progress
 * to the client. The finished bytes go to the temp file, and any reported errors are turned into
 * one ServiceException.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentResult;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * 
 * Dieses Tasklet erstellt ein Inventardokument
 *		
 *
 */
public class InventarPrintJobProcessTasklet implements Tasklet {

	private final ServiceProvider serviceProvider;
	private final KaiSSEPublisher kaiSSEPublisher;
	
	public InventarPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@SneakyThrows
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
		JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
		
		User user 						= (User)jobParameters.getParameter("user").getValue();
		Buchungskreis buckr 			= (Buchungskreis)jobParameters.getParameter("buckr").getValue();
		Long dtid						= jobParameters.getLong("dtid");
		Suchkriterium suchkriterium		= (Suchkriterium)jobParameters.getParameter("suchkriterium").getValue();
		List<String> order				= (List<String>)jobParameters.getParameter("order").getValue();
		String guid						= jobParameters.getString("guid");
		Long jobExecutionId				= stepContribution.getStepExecution().getJobExecutionId();
		// getInt and getString fail when the key is absent, so this step only works after a
		// prepare step has filled the execution context.
		Integer count					= stepContribution.getStepExecution().getJobExecution().getExecutionContext().getInt("totalrecordcount");
		String tempFileName 			= stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
		
		DocumentTemplate docTempl = serviceProvider.getDocumentTemplateService().getDocumentTemplateById(user, dtid);
		
		// set filename prefix
		stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("filenameprefix", docTempl.getName());
		
		// now generate the document
		DocumentResult documentResult = serviceProvider.getDocumentTemplateService().createInventarDocument(user, buckr, docTempl, suchkriterium, order, new ProgressListener() {
			@Override
			public void onProgress(String info, int current, int total) {
				// The cancellation check runs on every progress callback. The thrown exception
				// leaves createInventarDocument and execute, ending generation at the next
				// reported record.
				if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
					throw new JobCancelledException("Vorgang abgebrochen.");
				}
				if (guid != null) {
					// The total sent is the count stored in the context, not the callback's total
					// argument. Example: at record 40 with totalrecordcount 200 the payload is
					// {jobExecutionId, 40, 0, 200, info}.
					kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", 
							new Object[] {jobExecutionId, current, 0, count, info});
				}
			}
		});
		
		// With no document data nothing is written, and the temp file stays as the prepare step
		// left it.
		if (documentResult.getDocumentData() != null) {
			Files.write(Paths.get(tempFileName), documentResult.getDocumentData());
		}
		
		// Errors fail the step even when document data was already written to the temp file.
		if (!documentResult.getErrors().isEmpty()) {
			// The individual errors are written to the protocol only when its INFO level is shown.
			// The exception below is built either way.
			if (B2Protocol.getInstance().showLevel(Level.INFO)) {
				documentResult.getErrors().entrySet().forEach(e -> {
					B2Protocol.getInstance().error(e.getValue());
				});
			}
			ServiceException exception = new ServiceException("Fehler bei Dokumenterstellung.");
			documentResult.getErrors().entrySet().forEach(e -> {
				// Each error adds one message keyed by the map key, falling back to the
				// exception's simple class name when getMessage is null.
				exception.addMessage(e.getValue().getMessage() != null ? e.getValue().getMessage() :e.getValue().getClass().getSimpleName(), e.getKey());
			});
			throw exception;
		}
		
		// Spring Batch treats a null RepeatStatus as FINISHED, so the tasklet runs once.
		return null;
	}

}
