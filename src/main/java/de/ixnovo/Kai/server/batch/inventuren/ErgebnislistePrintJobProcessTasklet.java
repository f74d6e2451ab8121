/*
 * Prints the result list of one inventory count into a PDF at the export temp path held in the job
 * execution context. Options come from a JSON string job parameter converted to a map, and the
 * inventory is loaded by id. LayoutErgListe renders the list while its progress callback checks
 * for cancellation and publishes count events under the guid. The step also records
 * application/pdf as the result type in the job execution context.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutErgListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import java.util.Map;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ErgebnislistePrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public ErgebnislistePrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // A missing "parameter" string is passed on as null; the returned map is then read with
        // plain casts, so each value must already have the Java type it is cast to here.
        Map<String, Object> parameter = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        String abistamm = (String) parameter.get("abistamm");
        // The inventory id arrives as a string, e.g. "42" becomes 42L; without the key ins stays
        // null, and a non-numeric string throws NumberFormatException.
        Long ins = abistamm == null ? null : Long.valueOf(abistamm);
        // Defaults apply when a key is absent: a short list when kurzListe is missing and no
        // changes when mitAenderungen is missing, while filter simply stays null.
        Boolean kliste = (Boolean) parameter.getOrDefault("kurzListe", Boolean.TRUE);
        Boolean aeng = (Boolean) parameter.getOrDefault("mitAenderungen", Boolean.FALSE);
        Integer filter = (Integer) parameter.getOrDefault("filter", null);
        String guid = jobParameters.getString("guid");

        Long jeid = contribution.getStepExecution().getJobExecutionId();
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // InventurExportJobCleanupTasklet reads this key first when it sets the result type of the
        // saved batch job.
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");

        /* PRINT */
        Pdf printer = new Pdf();
        printer.execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE,
                new LayoutErgListe(serviceProvider, user, buckr, serviceProvider.getInventurService().getInventurById(user, ins), kliste, filter, aeng,
                        new ProgressListener() {
                            @Override
                            public void onProgress(String subtask, int counter, int total) {
                                // Checked on each progress report; the exception interrupts
                                // rendering from inside the layout.
                                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                                    throw new JobCancelledException("Vorgang abgebrochen.");
                                }
                                if (guid != null)
                                    kaiSSEPublisher.publishEvent(guid, null, null,
                                            "PROGRESS",
                                            "COUNT",
                                            new Object[]{jeid, counter, 0, total, subtask});
                            }
                        }));
        // A null status counts as FINISHED in Spring Batch, so the tasklet runs only once.
        return null;
    }
}
