/*
 * Prepares the wartungspaket job parameter before the export and creates the working directories.
 * It sets version, user id, creation time and target mandant, then derives the zip file name from
 * them. It creates a temp directory with a subdirectory of the same stem and records both paths in
 * the job execution context as tmpDir and targetDir.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class WartungspaketExportJobPrepareTasklet implements Tasklet {

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters parameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) parameters.getParameter("buckr").getValue();
        User user = (User) parameters.getParameter("user").getValue();
        Wartungspaket wp = (Wartungspaket) parameters.getParameter("wartungspaket").getValue();

        wp.setVersion("03.00" + Methods.getImplVersion());
        wp.setUserid(user.getUserid());
        wp.setCreationtime(new Timestamp(System.currentTimeMillis()));
        wp.setTargetMandant(buckr.getMandant());
        // The resulting name has the form Kai-03.00_userid_yyyyMMdd-HHmmss_mandant_SPS.zip.
        // DateFormat.format accepts the millisecond Long from getTime and formats it in the
        // default time zone.
        wp.setFilename(
                "Kai-03.00" + "_"
                        + wp.getUserid() + "_"
                        + new SimpleDateFormat("yyyyMMdd'-'HHmmss").format(wp.getCreationtime().getTime()) + "_"
                        + wp.getTargetMandant() + "_"
                        + "SPS" + ".zip");

        // Cuts off the last four characters, the .zip suffix, leaving the stem used for both
        // directory names.
        String zipFileName = wp.getFilename().substring(0, wp.getFilename().length() - 4);

        // createTempDirectory appends a generated suffix after the dash, so two runs in the same
        // second still get separate directories.
        Path temp = Files.createTempDirectory(zipFileName + "-");
        Path targetPath = Files.createDirectories(Paths.get(temp.toString(), zipFileName));

        // The cleanup tasklet deletes tmpDir recursively, which also removes targetDir because it
        // lies inside tmpDir.
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpDir", temp.toString());
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("targetDir", targetPath.toString());

        return RepeatStatus.FINISHED;
    }
}
