/*
 * Prepares an import job by reserving a fresh, uniquely named directory in the system temp folder.
 * Its path is stored in the execution context under "databaseTempDir", where the process step
 * unzips into it and the cleanup step deletes it. If a "guid" parameter is set, that client
 * receives a PROGRESS/CHANGE event with the current job state.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.io.File;
import java.io.IOException;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class InventurImportJobPrepareTasklet implements StoppableTasklet {

    private final KaiSSEPublisher kaiSSEPublisher;

    public InventurImportJobPrepareTasklet(KaiSSEPublisher kaiSSEPublisher) {
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    /**
     * Stop requests are ignored; the step just runs to its end.
     */
    @Override
    public void stop() {
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        // The temp file only secures a unique name: it is deleted and turned into a directory of
        // the same name. Either failure throws, and by then the key is already stored.
        final File file = File.createTempFile("KAI", null);
        stepContribution.getStepExecution().getJobExecution().getExecutionContext().put("databaseTempDir", file.toString());

        if (!file.delete()) {
            throw new IOException("Datei " + file.getAbsoluteFile() + " kann nicht gelöscht werden.");
        }
        if (!file.mkdir() ) {
            throw new IOException("Verzeichnis " + file.getAbsoluteFile() + " kann nicht angelegt werden.");
        }
        final String guid = stepContribution.getStepExecution().getJobParameters().getString("guid");
        if (guid != null) {
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE", new BatchJob(stepContribution.getStepExecution().getJobExecution()));
        }
        return RepeatStatus.FINISHED;
    }
}
