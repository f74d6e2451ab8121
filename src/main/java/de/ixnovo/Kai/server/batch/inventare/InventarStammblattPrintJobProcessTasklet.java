/*
 * Runs one print step that renders inventory master sheets into a PDF at the temporary export path
 * stored in the job execution context. The job parameters supply the user, Buchungskreis, search
 * criteria, sort order and Rubriken, and all of them are handed to LayoutInvBlatt. Its progress
 * callback checks for cancellation and forwards counts as server-sent events. A file name prefix
 * derived from the search criteria is written back to the job execution context, which outlives
 * this step.
 */
package de.ixnovo.Kai.server.batch.inventare;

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

public class InventarStammblattPrintJobProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public InventarStammblattPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // Parameters are read as raw objects and cast, so a missing key fails on getValue() and a
        // wrong type fails with ClassCastException.
        User user = (User) jobParameters.getParameter("user").getValue();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        Suchkriterium suchkriterium = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();
        List order = (List) jobParameters.getParameter("order").getValue();
        List rubriken = (List) jobParameters.getParameter("rubriken").getValue();
        String guid = jobParameters.getString("guid");

        Long jeid = contribution.getStepExecution().getJobExecutionId();
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        // Exactly one number in the list gives a per-item name, e.g. [4711] gives
        // "InventarStammblatt-4711"; zero or several numbers give the plural name.
        String filennameprefix = suchkriterium.getNummernList().size() == 1 ?
                "InventarStammblatt-" + suchkriterium.getNummernList().get(0) : "InventarStammblätter";
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("filenameprefix", filennameprefix);

        /* PRINT */
        Pdf printer = new Pdf();
        printer.execute(exportTempFileName, null, 1, 1, Integer.MAX_VALUE,
                new LayoutInvBlatt(serviceProvider, user, buckr, suchkriterium, rubriken, order, new ProgressListener() {
                    @Override
                    public void onProgress(String subtask, int counter, int total) {
                        // Polled on every progress report; throwing JobCancelledException
                        // interrupts the rendering from inside the layout.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        }
                        // Without a guid no events are published, but the cancellation check above
                        // still runs.
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null,
                                    "PROGRESS",
                                    "COUNT",
                                    new Object[]{jeid, counter, 0, total, subtask});
                    }
                }));

        // Spring Batch treats a null status as FINISHED, so the tasklet runs only once.
        return null;
    }
}
