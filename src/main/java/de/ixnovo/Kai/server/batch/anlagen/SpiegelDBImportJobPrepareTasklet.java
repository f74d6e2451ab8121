/*
 * Prepares the import by creating a fresh temporary directory and putting its path, together with
 * the temp file name passed in from the job parameters, into the job execution context as tmpDir
 * and tmpFile.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class SpiegelDBImportJobPrepareTasklet implements StoppableTasklet {
  private final String tempFileName;

  public SpiegelDBImportJobPrepareTasklet(String tempFileName) {
    this.tempFileName = tempFileName;
  }


  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
    contribution.getStepExecution().getJobParameters();

    Path tDir = Files.createTempDirectory("KAI");
    // Stored at job level rather than step level so the later import and cleanup steps can read
    // it.
    contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpDir", tDir.toString());

    contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpFile", tempFileName);

    return RepeatStatus.FINISHED;
  }

  @Override
  public void stop() {
    /* noop */
  }
}
