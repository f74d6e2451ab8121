/*
 * Runs one batch step that imports an uploaded file for a company code, choosing the format from
 * the code's import metadata. GDPdU archives are unpacked into the job's temp directory and each
 * data directory is read table by table into import calls. Plain CSV files are mapped through the
 * tableau's field definitions and turned into new asset records. Both paths check for cancellation
 * before every row and publish SSE progress at the start and at every 100th row. Row failures are
 * collected and thrown together once the reader is closed.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Translator.CSVReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Holds only the injected services, so the per-file state lives in local variables and one
 * instance can run several executions.
 */
public class SpiegelDBImportJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public SpiegelDBImportJobProcessTasklet(
            ServiceProvider serviceProvider,
            KaiSSEPublisher kaiSSEPublisher,
            ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    @SneakyThrows
    public RepeatStatus execute(
            StepContribution stepContribution,
            ChunkContext chunkContext)  {
        // tmpDir and tmpFile are read from the job execution context, so an earlier step must have
        // stored them there; if either is missing, the null default is passed to Paths.get and the
        // step fails.
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        // User
        User user = (User) jobParameters.getParameter("user").getValue();
        // Buchungskreis
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        // Ziel-Charset
        Charset charset = (Charset) jobParameters.getParameter("charset").getValue();
        // Client
        String clientId = jobParameters.getString("guid");
        // JobExecutionId
        Long jobExecutionId = stepContribution.getStepExecution().getJobExecutionId();
        // Temp-Verzeichnis
        Path tmpDir = Paths.get(stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir", null));
        // Temp-Datei
        Path tmpFile = Paths.get(stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpFile", null));
        if(!Files.exists(tmpFile)) {
            throw new ServiceException("Datei " + tmpFile.toString() + " existiert nicht.");
        }
        // MetaData?
        AnlbuMetaData anlBuMetaData = serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckr);
        // When both flags are set, the GDPdU path wins; unzip must come first because processGDPdU
        // only walks what was extracted into tmpDir.
        if(anlBuMetaData.getCanGDPdUImport()) {
            unzip(clientId, jobExecutionId, tmpFile, tmpDir, user, buckr);
            processGDPdU(clientId, jobExecutionId, tmpDir, user, buckr, charset);
        } else if(anlBuMetaData.getCanFileImport()) {
            processFile(clientId, jobExecutionId, tmpFile, user, buckr, charset, anlBuMetaData.getDoesFileImportWithHeadline());
        } else {
            throw new ServiceException("Import wird nicht unterstützt.");
        }
        // Spring Batch treats a null status as FINISHED, so the step runs exactly once.
        return null;
    }

    @SneakyThrows
    private void unzip(String clientId, Long jobExecutionId, Path zipFileName, Path extractFolder, User user, Buchungskreis buckr) {
        kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                jobExecutionId, 0, 0, 0, "GDPdU-Daten werden entpackt.");

        try(FileSystem zipFileSystem = FileSystems.newFileSystem(zipFileName)) {
            final Path root = zipFileSystem.getPath("/");
            final Path baseFolder = extractFolder.toAbsolutePath().normalize();
            Files.walk(root).forEach(source -> {
                // The entry is resolved as a string because the entry and the folder belong to
                // different file systems; the normalized result must still start with the base
                // folder, so an entry like "../x" aborts the unzip.
                Path destination = baseFolder.resolve(root.relativize(source).toString()).normalize();
                try {
                    if (!destination.startsWith(baseFolder)) {
                        throw new IOException("Ungültiger Eintrag im Archiv: " + source);
                    }
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(destination);
                    } else {
                        // Parent directories are created for each file as well, because an archive
                        // may list a file without a separate entry for its folder.
                        Files.createDirectories(destination.getParent());
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (final IOException e) {
                    // The forEach lambda cannot throw checked exceptions, so IO failures leave the
                    // walk wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @SneakyThrows
    private void processGDPdU(String clientId, Long jobExecutionId, Path tmpDir, User user,
                              Buchungskreis buckr, Charset charset) {
        kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                jobExecutionId, 0, 0, 0, "GDPdU-Daten werden verarbeitet.");

        try (Stream<Path> stream = Files.walk(tmpDir);) {
            // walk leaf directories
            List<Path> allDirs = stream
                    .filter(Files::isDirectory)
                    .filter(path -> {
                        try (Stream<Path> children = Files.list(path)) {
                            return children.noneMatch(Files::isDirectory);
                        } catch(IOException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .toList();

            for (Path dir : allDirs) {
                GDPdUReader gdPdUReader = new GDPdUReader(serviceProvider, user, buckr);
                try {
                    // Errors are collected per directory and thrown after the reader closes, so a
                    // directory with bad rows stops the directories that come after it.
                    ServiceException serviceException = new ServiceException("Import-Fehler");
                    gdPdUReader.open(dir, charset);
                    try {
                        long errorCount = 0;
                        long rowNum = 1;
                        long rowCount = gdPdUReader.getRecordCount();
                        kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                                jobExecutionId, rowNum, errorCount, rowCount, "Tabelle " + gdPdUReader.getTableDescriptor().getName());
                        Map<String, Object> content = gdPdUReader.getNextRecord();
                        String currentEntity = null;
                        while (content != null) {
                            // on a new table, clear its mirror table first
                            TableDescriptor tableDescriptor = (TableDescriptor) content.get("@TD");
                            if(tableDescriptor != null) {
                                if (!tableDescriptor.getName().equals(currentEntity)) {
                                    currentEntity = tableDescriptor.getName();
                                    serviceProvider.getAnlagenService().clearSpiegelTable(user, buckr, content);
                                }
                            }
                            if(serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                                throw new JobCancelledException("Vorgang abgebrochen.");
                            }
                            // With rowNum starting at 1, progress is published at rows 100, 200
                            // and so on, on top of the event sent before the first record.
                            if(rowNum % 100 == 0) {
                                kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                                        jobExecutionId, rowNum, errorCount, rowCount, "Tabelle " + gdPdUReader.getTableDescriptor().getName());
                            }
                            // A failing row does not stop the loop; its root-cause message is
                            // recorded with "Zeile: n" and errorCount rises.
                            try {
                                serviceProvider.getAnlagenService().importAnlage(user, buckr, content);
                            } catch(Exception e) {
                                errorCount++;
                                serviceException.addMessage(B2Utils.getCause(e).getMessage(), "Zeile: " + rowNum);
                            }
                            content = gdPdUReader.getNextRecord();
                            rowNum++;
                        }
                    } finally {
                        gdPdUReader.close();
                        if(!serviceException.isEmpty())
                            throw serviceException;
                    }
                } catch (ServiceException e) {
                    // ServiceExceptions, including the collected row errors, pass through
                    // unchanged; any other failure is wrapped.
                    throw e;
                } catch (Exception e) {
                    throw new ServiceException(e);
                }
            }
        }
    }

    /**
     * Matches whitespace, parentheses, slashes and dots, which are removed from header names.
     */
    private static Pattern pattern = Pattern.compile("[\\s\\(\\)/\\.]");
    /**
     * Lowercases first, so upper-case umlauts are converted too; for example "Kostenst./Größe"
     * becomes "kostenstgroesse".
     */
    private static String normalizeFieldname(String name) {
        String s = name.toLowerCase()
                .replace("ü", "ue")
                .replace("ö", "oe")
                .replace("ä", "ae")
                .replace("ß", "ss");
        s = pattern.matcher(s).replaceAll("");
        return s;
    }

    @SneakyThrows
    private void processFile(String clientId, Long jobExecutionId, Path tmpFile, User user, Buchungskreis buckr, Charset charset, boolean isHeadline) {
        kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                jobExecutionId, 0, 0, 0, "Daten werden verarbeitet.");

        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        // Field definitions are keyed by fieldname in a TreeMap, which sorts the fields and keeps
        // the first definition when names repeat.
        Map<String, AnlTabField> fieldMap = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(
                        user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true)
                .stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, (AnlTabFeldDef anlTabFeldDef) -> {
                    try {
                        return new AnlTabField(anlTabFeldDef);
                    } catch (FreeItemException e) {
                        // The collector lambda cannot throw the checked FreeItemException, so it
                        // is wrapped.
                        throw new RuntimeException(e);
                    }
                }, (a, b) -> a, TreeMap::new));
        try {
            FormelParser formelParser = new FormelParser();
            formelParser.init(fieldMap, new FormelFunctions(serviceProvider, user, buckr));
            // Formulas are computed once, before any row is read, and any failure aborts the
            // import inside a ServiceException; the first formula error message is the one
            // reported.
            List<String> formelErrors = formelParser.computeAllFormeln(true);
            if(formelErrors != null && !formelErrors.isEmpty()) {
                throw new ServiceException(formelErrors.get(0));
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        Stream<Element> fields = XML.getResultList(anlTab.getApplid(), "Dialog", "//feld").stream();
        // Maps each dialog field name to the key of its value in a row, skipping the first field
        // for the "huh" and "sage" applids. With a headline, the key is the field's dbfieldname,
        // which has to be in normalized form to match a header. Without one, it is the field name
        // itself.
        Map<String, String> columnMap = fields
                .skip(anlTab.getApplid().equals("huh") || anlTab.getApplid().equals("sage") ? 1 : 0)
                .collect(Collectors.toMap(
                        e -> e.getAttribute("name").getValue(),
                        e2 -> isHeadline
                                ? e2.getChildText("dbfieldname")
                                : e2.getAttribute("name").getValue(),
                        (a, b) -> a,
                        TreeMap::new));

        CSVReader csvReader = new CSVReader().setCharset(charset);
        try {
            ServiceException serviceException = new ServiceException("Import-Fehler");
            if(isHeadline) {
                csvReader.open(null, tmpFile, true);
            } else {
                // Without a headline, the column names are the map's values in ascending order of
                // field name, so the file's columns must come in that order.
                csvReader.open(null, tmpFile, columnMap.values().toArray(new String[0]));
            }
            // With a headline, counting starts at 2, so "Zeile" in error messages matches the line
            // number in the file.
            long rowNum = isHeadline ? 2 : 1;
            try {
                long errorCount = 0;
                long rowCount = csvReader.getRecordCount();
                kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                        jobExecutionId, rowNum, errorCount, rowCount, "Import...");
                Object content = csvReader.getNextRecord();
                while (content != null) {
                    if(serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId)) {
                        throw new JobCancelledException("Vorgang abgebrochen.");
                    }
                    if(rowNum % 100 == 0) {
                        kaiSSEPublisher.publishEvent(clientId, user.getId(), buckr.getMandant(), "PROGRESS", "COUNT",
                                jobExecutionId, rowNum, errorCount, rowCount, "Import...");
                    }
                    try {
                        final Map<String, Object> anlagendaten;
                        if (isHeadline) {
                            // Header keys are normalized so that they can match dbfieldname
                            // values; if two headers normalize to the same key, the first column
                            // wins.
                            anlagendaten = ((Map<String, Object>) content).entrySet()
                                    .stream()
                                    .collect(Collectors.toMap(x -> normalizeFieldname(x.getKey()), Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
                        } else {
                            anlagendaten = (Map<String, Object>) content;
                        }
                        // Every selected field gets a value in sorted field order. For example, if
                        // "bezeichnung" has no matching column in the row, its computed
                        // getStringValue is used instead.
                        Map<String, Object> anlage = fieldMap.values().stream().collect(Collectors.toMap(
                                AnlTabField::getName,
                                x -> anlagendaten.getOrDefault(columnMap.get(x.getName()), x.getStringValue()),
                                (a, b) -> a, LinkedHashMap::new
                        ));
                        serviceProvider.getAnlagenService().createAnlage(user, buckr, anlage);
                    } catch(Exception e) {
                        errorCount++;
                        serviceException.addMessage(B2Utils.getCause(e).getMessage(), "Zeile: " + rowNum);
                    }
                    content = csvReader.getNextRecord();
                    rowNum++;
                }
            } finally {
                // The reader is closed before collected row errors are thrown, so the file handle
                // is released even when rows failed.
                csvReader.close();
                if(!serviceException.isEmpty())
                    throw serviceException;
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
