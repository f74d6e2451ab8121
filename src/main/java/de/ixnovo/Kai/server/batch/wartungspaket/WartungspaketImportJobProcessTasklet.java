/*
 * Imports a maintenance package (Wartungspaket) into a target mandant as a Spring Batch tasklet.
 * It logs users out, locks the mandant and writes a journal entry. It then unzips the package into
 * the job's temp directory and imports the tables chosen by WartungspaketSelector through DBDump,
 * reporting progress over SSE. Cancellation is checked while unzipping and on every import
 * progress callback. If the package's schema version differs from the live database, the data
 * first passes through a temporary Derby database that is upgraded and re-exported. The target
 * mandant is deleted before the import and saved again afterwards.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;
import de.ixnovo.halloServer.dump.ColumnChangeValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;
import de.ixnovo.halloServer.dump.SelectorList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class WartungspaketImportJobProcessTasklet implements Tasklet {

	private final ServiceProvider serviceProvider;

	private final KaiSSEPublisher kaiSSEPublisher;

	/**
	 * Taken once from the service provider; each use calls get() again to obtain the SQL access
	 * object.
	 */
	private final KaiSQLBean sqlBean;

	public WartungspaketImportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
		this.sqlBean = serviceProvider.getSqlBean();
	}

	@Override
	@SneakyThrows
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
		JobParameters params = contribution.getStepExecution().getJobParameters();

		// The job parameters must carry "wartungspaket" and "user" as object values.
		Wartungspaket wp = (Wartungspaket) params.getParameter("wartungspaket").getValue();
		String guid = params.getString("guid");
		Long jeid = contribution.getStepExecution().getJobExecutionId();
		User user = (User) params.getParameter("user").getValue();

		// Aussperren
		kaiSSEPublisher.publishEvent(null, null, wp.getTargetMandant(), "MESSAGE", "LOGOUT", "Benutzer \"" + user.getUserid() + "\" spielt ein Wartungspaket ein.");
		// Users are sent the LOGOUT message first; only then is the target mandant fetched and
		// locked, before any data is touched.
		Mandant mandant = serviceProvider.getMandantenService().getMandant(user, wp.getTargetMandant());
		serviceProvider.getMandantenService().setSperre(user, mandant, "Benutzer \"" + user.getUserid() + "\" spielt ein Wartungspaket ein.");

		// Journal schreiben
		serviceProvider.getJournalService().log("SUPPGET", "IMPO", user, 0, "Wartungspaket \"" + wp.getFilename() + "\" wird eingespielt.");

		// "tmpDir" must already have been placed in the job execution context by an earlier step.
		String source = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir");
		final Path sourcePath = Paths.get(source);
		Integer zero = 0;
		String dumpDir = B2Parameter.getInstance().get("DumpDir", "../dump");
		// The package is looked up as DumpDir/targetMandant/filename, with DumpDir defaulting to
		// "../dump".
		Path wartungspaket = Paths.get(dumpDir, wp.getTargetMandant(), wp.getFilename());
		if(!Files.exists(wartungspaket)) {
			throw new RuntimeException("Datei " + wartungspaket + " existiert nicht.");
		}

		// Datei entpacken
		kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, zero, zero, zero, "Wartungspaket wird entpackt." });
		// Builds <tmpDir>/Kai-<first five characters of the version>_<package userid>_<creation
		// time as yyyyMMdd-HHmmss>_<source mandant>_SPS/db, so the version string needs at least
		// five characters. The directory is created before unzipping because writing an entry does
		// not create parent directories.
		Path dbDir = Files.createDirectories(Paths.get(sourcePath.toString(), "Kai-" + wp.getVersion().substring(0,5) + "_" + wp.getUserid() + "_" + new SimpleDateFormat("yyyyMMdd'-'HHmmss").format(wp.getCreationtime().getTime()) + "_" + wp.getMandant() + "_SPS", "db"));
		entpacken(wartungspaket, sourcePath, jeid);

		// einspielen
		einspielen(user, dbDir, wp, new DBDumpListener() {
			@Override
			public void onProgress(String string, int current, int max, int warnings, int errors) {
				// Throwing here aborts the running DBDump import, so a cancelled job stops at the
				// next progress report.
				if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
					throw new JobCancelledException("Vorgang abgebrochen.");
				}
				if(guid != null) {
					kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[] { jeid, current, 0, max, string });
				}
			}
		});
		// Runs after the import has finished and the mandant has been saved again. Inventories and
		// photos are cleaned up only when the package did not bring those tables.
		Application.updateAnlTab(sqlBean.get(), wp.getTargetMandant());
		Application.cleanUpPermissions(sqlBean.get());
		if(!wp.isFlagInventuren()) {
			Application.cleanUpInventuren(sqlBean.get(), wp.getTargetMandant());
		}
		if(!wp.isFlagFotos()) {
			Application.cleanUpFotos(sqlBean.get(), wp.getTargetMandant());
		}

		return RepeatStatus.FINISHED;
	}

	/**
	 * Extracts only .xml, .sql and .dat entries and skips all others. Each entry name is resolved
	 * against the normalized destination and rejected with an IOException if it leads outside that
	 * directory. Cancellation is checked before every entry.
	 */
	private void entpacken(Path zipFile, Path destination, Long jeid) throws IOException {
		final Path base = destination.toAbsolutePath().normalize();
		try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
			for (ZipEntry entry = inputStream.getNextEntry(); entry != null; entry = inputStream.getNextEntry()) {
				if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
					throw new JobCancelledException("Vorgang abgebrochen.");
				}
				if(entry.getName().endsWith(".xml") ||
						entry.getName().endsWith(".sql") ||
						entry.getName().endsWith(".dat")) {
					Path target = base.resolve(entry.getName()).normalize();
					if(!target.startsWith(base)) {
						throw new IOException("Ungültiger Eintrag " + entry.getName() + " im Wartungspaket.");
					}
					try (FileOutputStream out = new FileOutputStream(target.toFile())) {
						inputStream.transferTo(out);
					}
				}
			}
		} catch (ZipException e) {
			// A ZipException whose message starts with "encrypted" becomes a readable error; any
			// other ZipException is rethrown unchanged.
			if(e.getMessage() != null && e.getMessage().startsWith("encrypted")) {
				throw new RuntimeException("Die Datei ist verschlüsselt.");
			}
			throw e;
		}
	}

	/**
	 * Expects the unzipped db directory containing create.sql and .metadata.xml. The list of table
	 * names is taken from the selector without column changes and is used for the re-export and
	 * for mandant renaming.
	 */
	private void einspielen(User user, Path path, Wartungspaket wp, DBDumpListener dbDumpListener) throws Exception {

		if(!Files.isDirectory(path))
			throw new IOException(path + " is kein Verzeichnis.");
			
		// Versuchen, die aktuelle Version der DB zu erkennen
		int sourceDBVersion = getDBVersionFromSqlScript(Paths.get(path.toString(), "create.sql"));
		// -1 means the btfsystem table is missing; 0 means the table exists but has no row.
		int destDBVersion = getDBVersionFromDatabase(sqlBean.get());

		// Tabellennamen des Wartungspakets merken
		List<String> tableNameList = new ArrayList<>();
		SelectorList mySelectorList = WartungspaketSelector.createSelectorList(sqlBean.get(), wp, null, null);
		for(Selector selector: (Collection<Selector>) mySelectorList.getAll()) {
			tableNameList.add(selector.getTableName());
		}
		
		// When the versions differ, the data is loaded into a Derby database under <path>/Kai that
		// uses the package's own create.sql. That database is then upgraded with the current
		// script, and only the selected tables are exported back into the same directory.
		if(sourceDBVersion != destDBVersion) {
			// temporäre Derby-DB in der Version des Wartungspakets anlegen, die Dateien dort importieren,
			// die DB auf die aktuelle Version bringen und wieder exportieren
			Path kai = Paths.get(path.toString(), "Kai");
			AbstractSql tmpSql = Derby.getInstance(kai.toString(), null, null, null);
			try {
				// Derby-DB in der Version des Wartungspakets anlegen
				tmpSql.checkDBVersion(Paths.get(path.toString(), "create.sql").toString(), "btfsystem", "dbversion", false);

				// alle Tabellen des Wartungspakets in die Derby-DB laden
				SelectorList selectorList1 = DBDump.createSelectorList(tmpSql, null, null, DBDump.createTablenameListFromMetadata(path + "/.metadata.xml"));
				DBDump.executeImport(tmpSql, path.toString(), selectorList1, true, false, false, Level.INFO, dbDumpListener);

				// Dateien löschen, da sie neu exportiert werden
				for(File f: Objects.requireNonNull(path.toFile().listFiles())) {
					if(f.isFile()) {
						if(!f.delete()) {
							throw new IOException("Datei " + f.getAbsolutePath() + " kann nicht gelöscht werden.");
						}
					}
				}

				// auf die aktuelle DB-Version bringen und wieder exportieren
				tmpSql.checkDBVersion(B2Parameter.getInstance().get("Kai_dbScriptRes", "/db/create.sql"), "btfsystem", "dbversion", false);
				DBDump.executeExport(tmpSql, path.toString(),
						DBDump.createSelectorList(tmpSql, null, null, tableNameList), null,
						true, true, Level.WARNING, dbDumpListener);

			} finally {
				// temporäre Derby-DB herunterfahren
				Derby.shutdown(kai.toString());
			}
		}
		

		String destMandant = wp.getTargetMandant();
		String sourceMandant = wp.getMandant();

		// ein Quellmandant kann in einen anderen Ziel-Mandanten importiert werden
		ColumnChangeValues ccv = null;
		// For example, with source "A" and target "B", the mandant column of every selected table
		// is rewritten from A to B during import. No mapping is made when the target is null or
		// equals the source.
		if(destMandant != null && !sourceMandant.equals(destMandant)) {
			ccv = new ColumnChangeValues();
			for(String tableName: tableNameList) {
				ccv.add(tableName, "mandant", sourceMandant, destMandant);
			}
		}

		// Zielmandant wird vor dem Import gelöscht und danach wieder gespeichert
		final Mandant mand = serviceProvider.getMandantenService().getMandant(user, destMandant);
		// The mandant record is removed first and saved again in both outcomes: in the catch
		// before rethrowing, and after a successful import.
		serviceProvider.getMandantenService().deleteMandant(user, mand, false, true, null);
		try {
			DBDump.executeImport(sqlBean.get(), path.toString(),
					WartungspaketSelector.createSelectorList(sqlBean.get(), wp, null, ccv),
					true, false, false, Level.INFO, dbDumpListener);
			if(wp.isDeleteAnlbuVerbindung()) {
				sqlBean.get().executeUpdate("update buchungskreise set conname=?, dialogtab=?, exporttab=?, importtab=? where mandant=?", new Object[]{ null, null, null, null, destMandant });
			}
		} catch (Throwable t) {
			try {
				serviceProvider.getMandantenService().saveMandant(user, mand);
			} catch (ServiceException ignore) {
				// If saving fails and no mandant with that id exists any more, the id is cleared
				// so that the next save stores it as a new record.
				if(serviceProvider.getMandantenService().getMandantById(user, mand.getId()) == null) {
					mand.setId(null);
					serviceProvider.getMandantenService().saveMandant(user, mand);
				}
			}
			throw t;
		}
		try {
			serviceProvider.getMandantenService().saveMandant(user, mand);
		} catch (ServiceException ignore) {
			if(serviceProvider.getMandantenService().getMandantById(user, mand.getId()) == null) {
				mand.setId(null);
				serviceProvider.getMandantenService().saveMandant(user, mand);
			}
		}
	}
	
	@SneakyThrows
	private int getDBVersionFromDatabase(AbstractSql sql) throws SQLException {
		ResultSet rs;
		try {
			rs = sql.executeQuery("select dbversion from btfsystem", null);
			int dbVersion=0;
			try {
				if(rs.next()) {
					dbVersion = rs.getInt("dbversion");
				}
			} finally {
				rs.close();
			}
			return dbVersion;
		} catch (SQLException e) {
			if(e.getErrorCode() == -204 ||
					e.getErrorCode() == -206 ||
					e.getErrorCode() == 942 ||
					e.getErrorCode() == 30000 ||
					(e.getSQLState() != null &&
					(e.getSQLState().equals("S0002") ||
							e.getSQLState().equals("42S02") ||
							e.getSQLState().equals("42P01") ||
							e.getSQLState().equals("42X05")))) {
				// Tabelle btfsystem nicht vorhanden, also keine Version
				return -1;
			} else {
				throw e;
			}
		}
	}

	/**
	 * liefert die DB-Version aus der letzten Zeile des Skripts, die weder leer noch Kommentar ist
	 *
	 * @param sqlScript Pfad des SQL-Skripts
	 * @return dbVersion, oder 0, wenn keine solche Zeile vorhanden ist
	 */
	private int getDBVersionFromSqlScript(Path sqlScript) throws IOException {
		int dbVersion;
		try (InputStream in = new FileInputStream(sqlScript.toFile());
			 BufferedReader r = new BufferedReader(new InputStreamReader(new BufferedInputStream(in)))) {
			String line = r.readLine();
			dbVersion = 0;
			while (line != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					// Every counted line must start with an integer followed by a colon. A line
					// "57:…" yields 57, and each later counted line overwrites the value, so the
					// last one wins. Lines starting with "#" only count as comments when the "#"
					// is in the first column.
					dbVersion = Integer.parseInt(line.substring(0, line.indexOf(":")));
				}
				line = r.readLine();
			}
		}
		return dbVersion;
	}
}
