/*
 * Builds a maintenance package export in one batch step. It journals the start, copies ini and log
 * files into the job's working directory when requested, and dumps the selected database tables
 * into its db subfolder. It then writes inhalt.properties describing the content and zips the
 * directory into the dump area. Each optional part first clears its flag on the Wartungspaket and
 * sets it again only after a successful copy, so the manifest records what was really collected.
 * The dump publishes progress events keyed by the guid parameter and stops by exception once the
 * batch service reports the job as cancelled.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileZipper;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;
import de.ixnovo.halloServer.dump.SelectorList;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class WartungspaketExportJobProcessTasklet implements Tasklet {
	private final ServiceProvider serviceProvider;
	private final KaiSSEPublisher kaiSSEPublisher;
	private final KaiSQLBean sqlBean;

	/**
	 * The SQL bean is taken from the service provider once here and reused for both selector list
	 * builds and the dump.
	 */
	public WartungspaketExportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher sse) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = sse;
		this.sqlBean = serviceProvider.getSqlBean();
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
		Wartungspaket wartungspaket = (Wartungspaket) jobParameters.getParameter("wartungspaket").getValue();
		User user = (User) jobParameters.getParameter("user").getValue();
        String guid = jobParameters.getString("guid");
        // The job execution id identifies this run both for the cancellation check and in every
        // progress event.
        Long jeid = contribution.getStepExecution().getJobExecutionId();

		// Journaleintrag
		serviceProvider.getJournalService().log("SUPPGET", "EXPO",
				wartungspaket.getTargetMandant(), null, user, null, null, 0,
				"Wartungspaket \"" + wartungspaket.getFilename() + "\" wird erstellt.");

		// Expects an earlier step to have stored the working directory under targetDir; with no
		// entry the null default makes Paths.get throw before anything is written.
		Path tmpDir = Paths.get( contribution.getStepExecution().getJobExecution().getExecutionContext().getString("targetDir", null) );
		// createDirectories also succeeds when the db folder already exists, so a rerun into the
		// same directory does not fail here.
		Path dumpDir = Files.createDirectories(Paths.get(tmpDir.toString(), "db"));

		// Konfiguration einsammeln
		if (wartungspaket.isFlagConfig()) {
			// Cleared first so the manifest reports false when the ini directory is missing or the
			// copy returns false.
			wartungspaket.setFlagConfig(false);
			String iniDir = B2Parameter.getInstance().get("IniDir", "../ini");
			Path iniPath = Paths.get(iniDir);
			if (Files.exists(iniPath)) {
			    Path targetPath = Files.createDirectories(Paths.get(tmpDir.toString(), "ini"));
				// Copies from the IniDir setting (default ../ini) with the .ini and leading-dot
				// name patterns; only a true result restores the flag.
				if (B2Utils.copyFile(iniDir, targetPath.toString(), new String[] {".*\\.ini$"}, new String[] {"^\\..*$"}))
					wartungspaket.setFlagConfig(true);
			}
		}

		// Logdateien einsammeln
		if (wartungspaket.isFlagLogfiles()) {
			// Same pattern as the configuration: cleared here, set again only when the LogDir
			// directory (default ../logs) exists and the copy returns true.
			wartungspaket.setFlagLogfiles(false);
			String logDir = B2Parameter.getInstance().get("LogDir", "../logs");
			Path logPath = Paths.get(logDir);
			if (Files.exists(logPath)) {
				// The protocol is flushed and rotated only when the log directory exists and log
				// files were requested, right before they are copied.
				B2Protocol.getInstance().flushAndRotate();
                Path targetPath = Files.createDirectories(Paths.get(tmpDir.toString(), "logs"));
				if (B2Utils.copyFile(logDir, targetPath.toString(), new String[] {".*\\.log$"}, new String[] {"^\\..*$"}))
					wartungspaket.setFlagLogfiles(true);
			}
		}

		// DB-Dump erstellen
		if (wartungspaket.isFlagStammdaten() || wartungspaket.isFlagInventare() || wartungspaket.isFlagEreignisprotokoll()
				|| wartungspaket.isFlagBenutzer()) {
			// This first selector list is built without filters only to learn which tables the
			// package covers; each of those tables then gets a mandant column filter set to the
			// package's Mandant, and the list is rebuilt with these filters for the real export.
			SelectorList selectors = WartungspaketSelector.createSelectorList(sqlBean.get(), wartungspaket, null, null);
            ColumnFilterValues filterValues = new ColumnFilterValues();
			for (Selector selector : (Collection<Selector>) selectors.getAll()) {
				filterValues.add(selector.getTableName(), "mandant", wartungspaket.getMandant());
			}
			selectors = WartungspaketSelector.createSelectorList(sqlBean.get(), wartungspaket, filterValues, null);
			// Kai_dbScriptRes names the create script handed to the dump, defaulting to
			// /db/create.sql.
			String fileName = B2Parameter.getInstance().get("Kai_dbScriptRes", "/db/create.sql");
			DBDump.executeExport(sqlBean.get(), dumpDir.toString(), selectors, fileName, true, true, Level.WARNING, new DBDumpListener() {
				@Override
				public void onProgress(String tabelle, int current, int total, int processed, int durationSeconds) {
					// Throwing from the listener aborts the running export, so a cancelled job
					// ends the step with this exception and no zip is produced.
					if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {    // cancelled?
						throw new JobCancelledException("Vorgang abgebrochen.");
					}

					// Progress is only published when a guid was passed; each event carries the
					// job id, current, 0, total and the table name.
					if (guid != null) {
						kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] {jeid, current, 0, total, tabelle });
					}

				}
			});
		}

		// Inhaltsliste anlegen
        try (FileOutputStream fos = new FileOutputStream(tmpDir.toString() + "/inhalt.properties")) {
            // Properties rejects null values, so the optional resource id and comment fall back to
            // empty strings; the flags are written after the collection steps above and so show
            // their final state.
            Properties props = new Properties();
            props.put("Version", wartungspaket.getVersion());
            props.put("Mandant", wartungspaket.getTargetMandant());
            props.put("Ersteller", wartungspaket.getUserid());
            props.put("ResourceID", Optional.ofNullable(wartungspaket.getResourceid()).orElse(""));
            // The package's creation time is stored twice, as a dd.MM.yyyy date and as an HH:mm:ss
            // time.
            props.put("Datum", new SimpleDateFormat("dd.MM.yyyy").format(wartungspaket.getCreationtime().getTime()));
            props.put("Uhrzeit", new SimpleDateFormat("HH:mm:ss").format(wartungspaket.getCreationtime().getTime()));
            props.put("Kommentar", Optional.ofNullable(wartungspaket.getComment()).orElse(""));
            props.put("Konfiguration", String.valueOf(wartungspaket.isFlagConfig()));
            props.put("Logdateien", String.valueOf(wartungspaket.isFlagLogfiles()));
            props.put("Stammdaten", String.valueOf(wartungspaket.isFlagStammdaten()));
            props.put("Inventare", String.valueOf(wartungspaket.isFlagInventare()));
            props.put("Fotos", String.valueOf(wartungspaket.isFlagFotos()));
            props.put("Historie", String.valueOf(wartungspaket.isFlagHistorie()));
            props.put("Inventuren", String.valueOf(wartungspaket.isFlagInventuren()));
            props.put("Ereignisprotokoll", String.valueOf(wartungspaket.isFlagEreignisprotokoll()));
            props.put("Benutzer", String.valueOf(wartungspaket.isFlagBenutzer()));
            props.put("Berechtigungen", String.valueOf(wartungspaket.isFlagBerechtigungen()));
            props.store(fos, null);
        }

		// Pakete einsammeln und zippen
		String zipFile = B2Parameter.getInstance().get("DumpDir", "../dump") + "/" + wartungspaket.getTargetMandant()
				+ "/" + wartungspaket.getFilename();
		// The zip is written to <DumpDir>/<targetMandant>/<filename>, where DumpDir defaults to
		// "../dump".
		// FileZipper meldet ein fehlendes Zielverzeichnis nur im Protokoll, daher vorher anlegen
		Files.createDirectories(Paths.get(zipFile).getParent());
		new FileZipper(tmpDir.toString(), zipFile, tmpDir.toString() + "/inhalt.properties" ).run();
		// FINISHED makes the tasklet run only once per step execution.
		return RepeatStatus.FINISHED;
	}
}
