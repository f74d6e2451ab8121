/*
 * Renders a PDF listing of main types into the temporary export file that an earlier step stored
 * in the job execution context. The user, booking area, display flags and an optional type id come
 * from the job parameters. The layout reports progress through a callback, and each callback first
 * checks whether the job was cancelled. If the job is still running and a guid was given, the
 * callback then publishes a progress event.
 */
package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutStammTypen;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.output.Pdf;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class TypPrintJobProcessTasklet implements Tasklet {
  private final ServiceProvider serviceProvider;
  private final KaiSSEPublisher kaiSSEPublisher;

  public TypPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
    this.serviceProvider = serviceProvider;
    this.kaiSSEPublisher = kaiSSEPublisher;
  }

  @Override
  public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
    JobParameters job = stepContribution.getStepExecution().getJobParameters();
    Buchungskreis buchungskreis = (Buchungskreis) job.getParameter("buckr").getValue();
    User user = (User) job.getParameter("user").getValue();
    // Both flags fall back to 0 when the parameter is absent, so any non-zero long turns them on,
    // for example mitInfo=1 gives true.
    boolean extended = job.getLong("extended", 0L) != 0;
    boolean mitInfo = job.getLong("mitInfo", 0L) != 0;
    Long[] svids = (Long[]) job.getParameter("svid").getValue();
    String guid = job.getString("guid");
    Long jeid = stepContribution.getStepExecution().getJobExecutionId();

    String pdfFilename = stepContribution.getStepExecution().getJobExecution()
        .getExecutionContext().getString("exportTempFileName");

    // Only a positive first svid selects a single main type; an empty array or a first value of 0
    // or less passes null to the layout instead.
    HauptTyp typ = svids.length > 0 && svids[0] > 0 ? serviceProvider.getTypService().getHaupttypById(user, svids[0]) : null;

    new Pdf().execute(pdfFilename, null, 1, 1, Integer.MAX_VALUE, new LayoutStammTypen(serviceProvider,
        user, buchungskreis, typ, extended, mitInfo, new ProgressListener() {
      @Override
      public void onProgress(String msg, int cur, int max) {
        // Cancellation is polled on every progress report, and throwing here aborts the PDF
        // rendering from inside the layout's own loop.
        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
          throw new JobCancelledException("Vorgang abgebrochen.");
        }
        if (guid != null)
          kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, cur, 0, max, msg});
      }
    }));

    // Spring Batch treats a null status like FINISHED, so this tasklet runs once per step
    // execution.
    return null;
  }
}
