/*
 * Turns the step's job parameters into print options for the count list of one inventory aisle,
 * renders it through LayoutZaehlliste and writes the result as a PDF into the temp file named in
 * the job's execution context. The user comes from the "user" job parameter and the options from
 * the "parameter" string converted by JobConfiguration. The aisle is loaded through the inventory
 * service before the layout is built. A ProgressListener handed to the layout reports progress to
 * the client and aborts the print once the batch job is cancelled.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutZaehlliste;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Druckt eine Zählliste
 */
public class ZaehllistePrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public ZaehllistePrintJobProcessTasklet(ServiceProvider serviceProvider,
                                            KaiSSEPublisher kaiSSEPublisher,
                                            ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        final var jobParameters = contribution.getStepExecution().getJobParameters();
        final var user = (User) jobParameters.getParameter("user").getValue();
        // The converted map is read with casts below, so each flag must arrive as Boolean, the
        // mode as Integer and "abigang" as a String; any other type ends in a ClassCastException.
        final var parameters = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        final var abigang = (String)parameters.get("abigang");
        // A missing "abigang" yields a null aisle id. A present value must be a decimal number,
        // e.g. "42" becomes 42L; anything else makes Long.valueOf throw NumberFormatException.
        final var gangId = abigang == null ? null : Long.valueOf(abigang);
        // The default -1 matches neither mode 4 nor mode 5 below, so both special print modes stay
        // off.
        final var selectedGangDruckMode = (Integer)parameters.getOrDefault("selectedGangDruckMode", -1);
        final var mitInventarBeschreibung1 = (Boolean)parameters.getOrDefault("mitInventarBeschreibung1", false);
        final var mitBemerkung1 = (Boolean)parameters.getOrDefault("mitBemerkung1", false);
        final var mitInventarBeschreibung2 = (Boolean)parameters.getOrDefault("mitInventarBeschreibung2", false);
        final var mitBemerkung2 = (Boolean)parameters.getOrDefault("mitBemerkung2", false);
        final var mitBemerkung3 = (Boolean)parameters.getOrDefault("mitBemerkung3", false);
        final var mitAenderungen = (Boolean)parameters.getOrDefault("mitAenderungen", false);
        final var sortiert = (Boolean)parameters.getOrDefault("sortiert", false);
        final var guid = jobParameters.getString("guid");
        final var jobExecutionId = contribution.getStepExecution().getJobExecutionId();
        // The PDF target must already be stored under "exportTempFileName" by an earlier step. The
        // result type is recorded next so that later steps know the file holds a PDF.
        final var tempFileName = (String)contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");
        final var pdf = new Pdf();

        final AbiGang abgang = serviceProvider.getInventurService().getInventurGangById(user, gangId);
        final boolean abischreibung = selectedGangDruckMode == 4;
        final boolean inventarkorrektur = selectedGangDruckMode == 5;
        final boolean mitAenderungenImDruck = mitAenderungen;
        // The layout takes one switch per kind of text, so the three remark flags and the two
        // description flags are each merged with OR. For example, setting only mitBemerkung2 still
        // prints remarks.
        final boolean mitBemerkungenImDruck = (mitBemerkung1 || mitBemerkung2 || mitBemerkung3);
        final boolean sortiertNachInventar = sortiert;
        final boolean mitInventarbezeichnung = (mitInventarBeschreibung1 || mitInventarBeschreibung2);

        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(String text, int index, int size) {
                // Cancellation is checked on every progress callback, so the exception thrown here
                // stops the layout mid-render and leaves execute.
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                // Without a guid there is no client to notify, but cancellation is still honoured.
                if (guid != null)
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, index, 0, size, text);
            }
        };

        final var layout = new LayoutZaehlliste(
                serviceProvider,
                user,
                null,
                abgang,
                abischreibung,
                inventarkorrektur,
                mitAenderungenImDruck,
                mitBemerkungenImDruck,
                sortiertNachInventar,
                mitInventarbezeichnung,
                progressListener);

        pdf.execute(tempFileName, null, 1, 1, Integer.MAX_VALUE, layout);

        // Spring Batch treats a null status like FINISHED, so the tasklet runs once.
        return null;
    }
}
