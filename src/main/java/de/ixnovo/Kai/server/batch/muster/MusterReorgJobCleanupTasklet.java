package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Abschluss der Reorganisation: speichert den BatchJob (ggf. mit der Fehlerdatei),
 * setzt bei Fehlern einen zusätzlichen {@link ExitStatus}, protokolliert das Ende
 * im Journal und löscht die temporäre Fehlerdatei.
 */
public class MusterReorgJobCleanupTasklet implements Tasklet {

    /**
     * Comes from the job configuration; this tasklet keeps no other state between runs.
     */
    private final ServiceProvider serviceProvider;

    public MusterReorgJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Runs once after the reorganisation step, whatever that step's outcome. Errors become a
     * FAILED exit status instead of being thrown, so the end is always journaled and the temp file
     * deletion is always attempted.
     */
    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {

        Buchungskreis b;
        User u;
        Suchkriterium suchkriterium;

        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        b = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        u = (User) jobParameters.getParameter("user").getValue();
        suchkriterium = (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue();

        // ein BatchJob wird gespeichert
        JobExecution je = stepContribution.getStepExecution().getJobExecution();
        BatchJob job = new BatchJob(je);

        Path path = null;
        ExecutionContext executionContext = stepContribution.getStepExecution().getJobExecution().getExecutionContext();
        // The prepare step stores this name in the job execution context. Null means no error file
        // was created.
        String errorFileName = executionContext.getString("errorTempFileName", null);
        try {
            // ist eine Fehlerdatei angelegt worden?
            if (errorFileName!=null) {
                // gibt es Fehlerinhalt?
                path = Paths.get(errorFileName);
                // Without a skipped item (the file then holds at most the header) path goes back to
                // null, so neither the file nor a result type is stored with the job.
                if (Files.size(path)>0L && je.getStepExecutions().stream().mapToLong(StepExecution::getSkipCount).sum() > 0) {
                    // ja, dann wird der ResultType mit übergeben und die path speichern
                    job.setResulttype(jobParameters.getString("resulttype", null));
                } else
                    // nein, dann wird path zurückgesetzt
                    path = null;
            }

            BatchService batchService = serviceProvider.getBatchService();
            try {
                // Saving comes before the FAILED check, which reads the exit code and message from
                // this job object.
                batchService.saveBatchJob(u, job, path, null, null);
            } catch (Throwable t) {
                // Fehler beim Speichern des BatchJobs werden unten behandelt
                throw t;
            }

            // prüft, ob es einen Fehlercode gibt
            if ("FAILED".equals(job.getExitcode())) {
                // Exitcode wird gesetzt
                stepContribution.setExitStatus(new ExitStatus(job.getExitcode(), job.getExitmessage()));
                // landet auch im Journal
                serviceProvider.getJournalService().log("REORG", "RINV", b.getMandant(), b.getBuckr(), u, null, null, 0, job.getExitmessage());
            }
        } catch (Throwable t) {
            B2Protocol b2Protocol = B2Protocol.getInstance();
            // fängt alle Endfehler ab und ermöglicht das Löschen einer evtl. erzeugten Datei
            Throwable e = b2Protocol.error(t);
            // Marks the step FAILED with the message of the throwable returned by the protocol.
            // The step still returns FINISHED.
            stepContribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), e.getMessage()));
        } finally {
            // Journals the end for every outcome. The text depends on whether Muster (SuchArt.M)
            // or Inventargüter were reorganised.
            if (suchkriterium.getSuchart()== SuchArt.M)
                serviceProvider.getJournalService().log("REORG", "RINV", b.getMandant(), b.getBuckr(), u, null, null, 0, "Reorganisation der Muster beendet.");
            else
                serviceProvider.getJournalService().log("REORG", "RINV", b.getMandant(), b.getBuckr(), u, null, null, 0, "Reorganisation der Inventargüter beendet.");
            try {
                // Deletion errors are only printed, so they cannot change the exit status set
                // above.
                if (errorFileName != null)
                    Files.deleteIfExists(Path.of(errorFileName));
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(t);
            }
        }

        return RepeatStatus.FINISHED;
    }

}
