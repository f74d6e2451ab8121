/*
 * Reports each job's start and end as server-sent events and stores the job's final outcome as a
 * BatchJob through the batch service. Events are sent only when the job has a "guid" parameter,
 * which serves as the event key. afterJob reads the "user" parameter, finds a stored BatchJob
 * matching this execution or makes a new one, sets exit code and message from the step results or
 * the job failure, saves it, then publishes the saved object. Process errors are only logged at
 * SEVERE.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterJob;
import org.springframework.batch.core.annotation.BeforeJob;
import org.springframework.batch.core.annotation.OnProcessError;

public class JobListener {

    private final ServiceProvider serviceProvider;

    private final KaiSSEPublisher kaiSSEPublisher;

    public JobListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @BeforeJob
    public void beforeJob(JobExecution execution) {
        String guid = execution.getJobParameters().getString("guid");
        if (guid != null) {
            // nur wenn wir eine guid haben, machen wir etwas
            this.kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "START", new BatchJob(execution));
        }
    }

    @AfterJob
    public void afterJob(JobExecution jobExecution) throws Throwable {
        try {
            // The job must be launched with a "user" parameter whose value is a User; the cast and
            // the getValue call depend on it.
            User user = (User) jobExecution.getJobParameters().getParameter("user").getValue();
            BatchJob newBatchJob = new BatchJob(jobExecution);
            // If a stored BatchJob matches this execution, it is updated in place rather than a
            // second record being made.
            BatchJob existingBatchJob = serviceProvider.getBatchService().getBatchJob(user, newBatchJob);

            if (existingBatchJob != null) {
                // update the already existing job
                existingBatchJob.update(jobExecution);
            } else {
                existingBatchJob = newBatchJob;
            }

            Throwable error = null;

            // ExitStatus.compareTo returns 0 here only when the job's exit status equals
            // COMPLETED.
            if (jobExecution.getExitStatus().compareTo(ExitStatus.COMPLETED) == 0) {
                long recordCount = 0;
                long skipCount = 0;
                Iterator<StepExecution> stepExecutionIterator = jobExecution.getStepExecutions().iterator();
                while (stepExecutionIterator.hasNext()) {
                    StepExecution stepExecution = stepExecutionIterator.next();
                    // The counts add up over the steps seen so far, and each step overwrites the
                    // message, so the latest step decides it; steps writing 10 with no skips, then
                    // 2 skips, end as "2 Fehler aufgetreten."
                    recordCount += stepExecution.getWriteCount();
                    skipCount += stepExecution.getSkipCount();
                    if (skipCount > 0) {
                        existingBatchJob.setExitmessage(skipCount + " Fehler aufgetreten.");
                    } else if (recordCount > 0) {
                        existingBatchJob.setExitmessage(recordCount + " Datensätze verarbeitet.");
                    } else if (
                            stepExecution.getJobExecution().getExecutionContext().getInt("totalrecordcount", -1)
                                    ==
                                    0
                    ) {
                        existingBatchJob.setExitmessage("Keine Daten vorhanden.");
                    } else if (stepExecution.getExitStatus().getExitDescription() != null && !stepExecution.getExitStatus().getExitDescription().isEmpty()) {
                        existingBatchJob.setExitmessage(stepExecution.getExitStatus().getExitDescription());
                    }
                    if (
                            stepExecution.getExitStatus().compareTo(ExitStatus.COMPLETED) != 0
                    ) {
                        // der erste nicht erfolgreich beendete Step bestimmt den Exitcode
                        existingBatchJob.setExitcode(stepExecution.getExitStatus().getExitCode());
                        // A step can end without COMPLETED and without failure exceptions; the
                        // step's own exit code is kept then.
                        List<Throwable> exceptionList = stepExecution.getFailureExceptions();
                        if (!exceptionList.isEmpty()) {
                            Optional<Throwable> exceptionOptional = exceptionList
                                    .stream()
                                    .filter(t -> true)
                                    .findFirst();
                            if (exceptionOptional.isPresent()) {
                                // Code and message are replaced with FAILED and the message of the
                                // cause found by B2Utils.getCause.
                                error = B2Utils.getCause(exceptionOptional.get());
                                existingBatchJob.setExitcode(ExitStatus.FAILED.getExitCode());
                                // as for a failed job: the message, not the step's stack trace
                                existingBatchJob.setExitmessage(error.getMessage());
                            }
                        }
                        // Leaving the loop here means later steps change neither the code nor the
                        // message.
                        break;
                    }
                }
            } else {
                // job wurde mit Fehler beendet
                existingBatchJob.setExitcode(ExitStatus.FAILED.getExitCode());
                // The exit description is used only when the job recorded no failure exceptions;
                // otherwise the first cause's message replaces it.
                existingBatchJob.setExitmessage(jobExecution.getExitStatus().getExitDescription());

                // wir holen nur den ersten Fehler
                List<Throwable> exceptionList = jobExecution.getAllFailureExceptions();
                if (!exceptionList.isEmpty()) {
                    error = B2Utils.getCause(exceptionList.get(0));
                    existingBatchJob.setExitmessage(error.getMessage());
                }
            }

            // The stored object returned by saveBatchJob is the one sent in the STOP event, so
            // listeners see the saved state.
            existingBatchJob = serviceProvider.getBatchService().saveBatchJob(
                    user,
                    existingBatchJob,
                    null,
                    null,
                    error
            );

            String guid = jobExecution.getJobParameters().getString("guid");
            if (guid != null) {
                // nur wenn wir eine guid haben, machen wir etwas
                this.kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "STOP", existingBatchJob);
            }
        } catch (Throwable t) {
            // Any failure, including a missing user or a failed save, is passed through
            // B2Protocol.error and what it returns is thrown.
            throw B2Protocol.getInstance().error(t);
        }
    }

    @OnProcessError
    public void onProcessError(Object item, Exception e) {
        // The item is logged through its toString, and the exception itself is not rethrown here.
        B2Protocol.getInstance().severe("PROCESS ERROR: "+ item + " -> " + e.getMessage());
    }
}
