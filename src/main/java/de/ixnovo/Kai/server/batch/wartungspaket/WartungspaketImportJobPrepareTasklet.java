/*
 * Creates a fresh temporary directory for a package import and stores its path under tmpDir in the
 * job execution context, where the cleanup tasklet finds and deletes it.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.pojo.Wartungspaket;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class WartungspaketImportJobPrepareTasklet implements Tasklet {
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// create tmp dir
		Wartungspaket wartungspaket = (Wartungspaket) contribution.getStepExecution().getJobParameters().getParameter("wartungspaket").getValue();
		// The prefix drops the file name's last four characters and turns non-word characters into
		// underscores, e.g. "Paket 1.zip" gives "Paket_1-"; names shorter than four characters
		// make substring throw.
		Path tmpPath = Files.createTempDirectory( wartungspaket.getFilename().substring(0, wartungspaket.getFilename().length()-4).replaceAll("\\W", "_")+"-" );
		contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpDir", tmpPath.toString());
		return RepeatStatus.FINISHED;
	}
}
