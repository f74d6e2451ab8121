/*
 * Renders one document for the assets matching the job's search criteria from a stored document
 * template and writes it to the export temp file. Inputs come from the job parameters (user,
 * buckr, dtid, compressed suchkriterium, order, guid) and from the job execution context, where an
 * earlier step must have stored totalrecordcount and exportTempFileName. The template name is put
 * back into that context as filenameprefix. During rendering, progress is pushed as server-sent
 * events, and each progress call checks whether the job was cancelled.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentResult;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class AnlagenPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public AnlagenPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @SneakyThrows
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

        // user, buckr and order are job parameters of custom types, read through getParameter and
        // then cast.
        var user = (User)jobParameters.getParameter("user").getValue();
        var buckr = (Buchungskreis)jobParameters.getParameter("buckr").getValue();
        var dtid = jobParameters.getLong("dtid");
        var suchkriteriumS = jobParameters.getString("suchkriterium");
        // The search criteria arrive compressed; they are decompressed and parsed into a
        // LinkedHashMap so their order is kept.
        LinkedHashMap<String, Object> suchkriterium = objectMapper.readValue(
                B2Utils.decompress(suchkriteriumS),
                LinkedHashMap.class);
        var order = (List<String>)jobParameters.getParameter("order").getValue();
        var guid = jobParameters.getString("guid");
        var jeid = contribution.getStepExecution().getJobExecutionId();
        // Both entries must already be in the job execution context; getInt and getString have no
        // default, so a missing entry makes the read fail.
        var totalrecordcount = contribution.getStepExecution().getJobExecution().getExecutionContext().getInt("totalrecordcount");
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // hole das DocumentTemplate
        DocumentTemplate documentTemplate = serviceProvider.getDocumentTemplateService().getDocumentTemplateById(user, dtid);

        // setze Namen für die Exportdatei
        contribution
            .getStepExecution()
            .getJobExecution()
            .getExecutionContext()
            .put("filenameprefix", documentTemplate.getName());

        // erzeuge das Dokument
        DocumentResult result = serviceProvider.getDocumentTemplateService().createAnlageDocument(
            user,
            buckr,
            documentTemplate,
            suchkriterium,
            order,
            new ProgressListener() {
                // Called by the document service while rendering. A cancelled job execution aborts
                // rendering with JobCancelledException. Otherwise, when a guid was passed, a
                // PROGRESS/COUNT event is published carrying the execution id, the current count
                // i, offset 0, totalrecordcount as maximum and the message s.
                @Override
                public void onProgress(String s, int i, int i1) {
                    if(serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                        throw new JobCancelledException("Vorgang abgebrochen.");
                    if(guid != null)
                        kaiSSEPublisher.publishEvent(
                                guid,
                                null,
                                null,
                                "PROGRESS",
                                "COUNT",
                                new Object[]{
                                        jeid,       // ausführende JobExec
                                        i,          // aktueller Wert
                                        0,          // Offset
                                        totalrecordcount,    // Maximalwert
                                        s           // Meldungstext
                                });
                }
            }
        );

        // speichere das Dokument
        if(result.getDocumentData() != null) {
            // The document is written before the error check, so the temp file holds whatever was
            // produced even when the step then fails.
            Files.write(Paths.get(exportTempFileName), result.getDocumentData());
        }

        // Errors are logged one by one only when the INFO level is shown. They are then collected
        // into one ServiceException, with each message keyed by its map key and falling back to
        // the exception's simple class name when it has no message; throwing it fails the step.
        if(!result.getErrors().isEmpty()) {
            if(B2Protocol.getInstance().showLevel(Level.INFO)) {
                result.getErrors().entrySet().forEach(e -> {
                    B2Protocol.getInstance().error(e.getValue());
                });
            }
            ServiceException t = new ServiceException("Fehler bei Dokumenterstellung.");
            result.getErrors().entrySet().forEach(e -> t.addMessage(e.getValue().getMessage() != null ? e.getValue().getMessage() : e.getValue().getClass().getSimpleName(), e.getKey()));
            throw t;
        }

        // The tasklet step treats a null status as FINISHED, so execute runs only once.
        return null;
    }
}
