/*
 * Renders an inventory overview as a PDF inside a Spring Batch step and writes it to the temporary
 * file named in the job execution context. execute reads the user, the Buchungskreis and a
 * JSON-encoded parameter string from the job parameters, and turns the string entries into typed
 * filters. It then picks one of three layouts. Each layout gets a progress listener that polls for
 * cancellation and, when a guid is present, pushes progress events to the client.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutInventurUebersicht;
import de.ixnovo.Kai.print.layouts.LayoutUebersichtInventarStandorte;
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

public class InventurUebersichtPrintJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public InventurUebersichtPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        // The "buckr" and "user" job parameters must exist and hold objects of these types; for a
        // missing one getParameter returns null and the step fails here.
        Buchungskreis buchungskreis = (Buchungskreis)jobParameters.getParameter("buckr").getValue();
        User user = (User)jobParameters.getParameter("user").getValue();
        // All options arrive inside the single "parameter" entry, and every lookup below casts its
        // value to String, so a non-String value fails the cast.
        Map<String, Object> parameters = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        // Absent keys default to "true" and "false". Boolean.valueOf is true only for "true" in
        // any letter case, so "yes" or "1" turns standorte off and selects
        // LayoutInventurUebersicht.
        Boolean standorte = Boolean.valueOf((String) parameters.getOrDefault("standorte", "true"));
        Boolean withStatistik = Boolean.valueOf((String) parameters.getOrDefault("withstatistik", "false"));

        String _t = (String) parameters.get("abistamm");
        // _t only guards against a missing key, which leaves the filter null. A present value is
        // parsed, so "42" becomes 42L, while a non-numeric string throws NumberFormatException and
        // fails the step.
        Long abistammid = _t == null ? null : Long.valueOf((String) parameters.get("abistamm"));
        _t = (String) parameters.get("jahr");
        Integer jahr = _t == null ? null : Integer.valueOf((String) parameters.get("jahr"));
        String zyklus = (String) parameters.get("zyklus");
        String inventurleiter = (String) parameters.get("inventurleiter");
        _t = (String) parameters.get("abistatus");
        Integer abistatus = _t == null ? null : Integer.valueOf((String) parameters.get("abistatus"));
        _t = (String) parameters.get("gangstatus");
        Integer gangstatus = _t == null ? null : Integer.valueOf((String) parameters.get("gangstatus"));
        _t = (String) parameters.get("standortstatus");
        Integer standortstatus = _t == null ? null : Integer.valueOf((String) parameters.get("standortstatus"));

        // guid is optional: without it no progress events are sent, but cancellation is still
        // checked. jeid keys the cancel lookup and is the first element of each progress payload.
        String guid = jobParameters.getString("guid");
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        // Read from the job-level context, not the step's, so it must be stored there before this
        // step runs.
        String tmpFileName = (String) stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");

        // Stored at job level before rendering starts, where later steps of this execution can
        // read it.
        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", "application/pdf");

        // With standorte set and no abistamm, the Buchungskreis and the jahr, zyklus,
        // inventurleiter and status filters go to the layout. With abistamm, one Inventur loaded
        // by id goes instead. With standorte off, LayoutInventurUebersicht is used, the only
        // branch that receives withStatistik.
        if (standorte) {
            if (abistammid == null) {
                new Pdf().execute(tmpFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutUebersichtInventarStandorte(serviceProvider, user, buchungskreis, jahr, zyklus, inventurleiter, abistatus, gangstatus, standortstatus, new ProgressListener() {
                    @Override
                    public void onProgress(String task, int step, int steps) {
                        // Polled on every progress callback, so a cancel request takes effect at
                        // the layout's next callback, where JobCancelledException is thrown.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        // For step 3 of 10 the payload is {jeid, 3, 0, 10, task}; the third
                        // element is always 0.
                        if (guid != null)
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, step, 0, steps, task });
                    }
                }));
            } else {
                // The Inventur is loaded once, before the layout is built, and its listener
                // behaves like the one above.
                new Pdf().execute(tmpFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutUebersichtInventarStandorte(
                        serviceProvider,
                        user,
                        null,
                        serviceProvider.getInventurService().getInventurById(user, abistammid),
                        new ProgressListener() {
                            @Override
                            public void onProgress(String task, int step, int steps) {
                                if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                                    throw new JobCancelledException("Vorgang abgebrochen.");
                                if (guid != null)
                                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, step, 0, steps, task });
                            }
                        })
                );
            }
        } else {
            new Pdf().execute(tmpFileName, null, 1, 1, Integer.MAX_VALUE, new LayoutInventurUebersicht(serviceProvider, user, buchungskreis, withStatistik, new ProgressListener() {
                @Override
                public void onProgress(String task, int step, int steps) {
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jeid))
                        throw new JobCancelledException("Vorgang abgebrochen.");
                    if (guid != null)
                        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, step, 0, steps, task });
                }
            }));
        }

        // Spring Batch treats a null RepeatStatus as FINISHED, so execute runs once per step
        // execution.
        return null;
    }
}
