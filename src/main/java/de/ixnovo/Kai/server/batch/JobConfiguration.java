/*
 * Shared base configuration for batch jobs. Subclasses inherit the injected data source,
 * transaction manager, job repository, services, JSON mapper, event publisher and the two
 * listeners, along with job-scoped prepare and cleanup steps for export and import jobs.
 * getTotalRecordCount streams the named sheets of an .xlsx file with SAX and counts the data rows
 * below the header. convertBatchParameter turns a compressed JSON parameter list back into a map,
 * with typed values for ".class" keys and timestamps for "date" keys. Both helpers pass checked
 * exceptions on unchanged through sneakyThrow.
 */
package de.ixnovo.Kai.server.batch;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.spring.AnnotationHelper;

import java.io.InputStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

@Configuration
public abstract class JobConfiguration {

    /**
     * Verbindung zur Datenbank.
     */
    @Autowired
    protected DataSource kaiDataSource;

    /**
     * Transaktions-Manager für die Batch-Steps.
     */
    @Autowired
    protected PlatformTransactionManager kaiTransactionManager;

    /**
     * Repository für Spring-Batch.
     */
    @Autowired
    protected JobRepository jobRepository;

    /**
     * Hält Verbindung zu den Services.
     */
    @Autowired
    protected ServiceProvider serviceProvider;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected KaiSSEPublisher kaiSSEPublisher;

    @Autowired
    protected JobListener kaiJobListener;

    @Autowired
    protected ChunkListener kaiChunkListener;

    @JobScope
    @Bean
    public Step prepareExportStep() {
        // The tasklet gets a function that ignores its argument and always yields -1; the prepare
        // import step below does the same.
        return new StepBuilder("PrepareExportStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, c -> -1), this.kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step prepareImportStep() {
        return new StepBuilder("PrepareImportStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, c -> -1), this.kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step cleanUpExportStep() {
        return new StepBuilder("CleanUpExportStep", this.jobRepository)
                .tasklet(new ExportJobCleanupTasklet(serviceProvider), this.kaiTransactionManager)
                .build();
    }

    @JobScope
    @Bean
    public Step cleanUpImportStep() {
        return new StepBuilder("CleanUpImportStep", this.jobRepository)
                .tasklet(new ImportJobCleanupTasklet(serviceProvider), this.kaiTransactionManager)
                .build();
    }

    @Bean
    public JobListener kaiJobListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        return new JobListener(serviceProvider, kaiSSEPublisher);
    }

    @Bean
    public ChunkListener kaiChunkListener(KaiSSEPublisher kaiSSEPublisher) {
        return new ChunkListener(serviceProvider, kaiSSEPublisher);
    }

    /**
     * ResourcelessTransactionManager is not bound to kaiDataSource, so commit and rollback on it
     * do not reach the database.
     */
    @Bean(name = "kaiTransactionManager")
    public PlatformTransactionManager kaiTransactionManager() {
        return new ResourcelessTransactionManager();
    }

    /**
     * @param fileName das Exceldokument
     * @param classes  die Schemaklassen
     * @return die Gesamtanzahl der Sätze
     */
    protected int getTotalRecordCount(String fileName, Class<?>... classes) {
        // Each schema class is mapped to its sheet name by AnnotationHelper; sheets that no class
        // names are not counted.
        return getTotalRecordCount(fileName,
                Arrays.stream(classes)
                        .map(AnnotationHelper::getExcelSheetName)
                        .toList()

        );
    }

    protected int getTotalRecordCount(String fileName, List<String> sheetNames) {
        // A one-element array lets the anonymous handler increment the count, because locals
        // captured by an inner class must be effectively final.
        int[] totalRecordCount = new int[1];
        try (final OPCPackage opcPackage = OPCPackage.open(fileName)) {
            final XSSFReader xssfReader = new XSSFReader(opcPackage);
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // keine DTDs und damit keine externen Entitäten zulassen
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            final Iterator<InputStream> iterator = xssfReader.getSheetsData();
            // Only a SheetIterator exposes sheet names; with any other iterator type no sheet is
            // read and the result is 0.
            if (iterator instanceof XSSFReader.SheetIterator sheetIterator) {
                while (sheetIterator.hasNext()) {
                    // Each sheet stream is closed by try-with-resources, including the ones that
                    // are skipped by name.
                    try (final InputStream inputStream = sheetIterator.next()) {
                        if (sheetNames.contains(sheetIterator.getSheetName())) {
                            // A new parser and a new handler per sheet reset firstRow, so every
                            // counted sheet loses its own header row; sheets with 11 and 6 row
                            // elements give 10 + 5 = 15.
                            final SAXParser saxParser = factory.newSAXParser();
                            final DefaultHandler handler = new DefaultHandler() {
                                private boolean firstRow = true;

                                @Override
                                public void startElement(String uri, String localName, String qName,
                                                         Attributes attributes) {
                                    if (qName.equals("row")) {
                                        if (firstRow) { // First row contains the headers
                                            firstRow = false;
                                            return;
                                        }
                                        totalRecordCount[0]++;
                                    }
                                }
                            };
                            saxParser.parse(inputStream, handler);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // sneakyThrow always throws e itself, so the return below is reached only when parsing
            // succeeded.
            sneakyThrow(e);
        }
        return totalRecordCount[0];
    }

    /**
     * Decodiert und dekomprimiert die übergebenen Parameter zum dem normalen Zugriff genehmen Format.
     *
     * @param compressedProtocol der komprimierte und encodierte String
     * @return die zischengespeicherten Parameter
     */
    public static Map<String, Object> convertBatchParameter(ObjectMapper objectMapper, String compressedProtocol) {
        try {
            Map<String, Object> parameters = new HashMap<>();
            // A null argument yields an empty map.
            if (compressedProtocol != null) {
                // The decompressed text must be a JSON array of two-element arrays, each of them a
                // key followed by a value.
                for (Object[] parameter : objectMapper.readValue(B2Utils.decompress(compressedProtocol), Object[][].class)) {
                    Object value = parameter[1];
                    // The key "x.y.Z.class" loses its last six characters, ".class", so "x.y.Z" is
                    // loaded and the value text is read as JSON into that class; the full key,
                    // suffix included, stays the map key.
                    if (parameter[0].toString().endsWith(".class")) {
                        String className = parameter[0].toString().substring(0, parameter[0].toString().length() - 6);
                        value = objectMapper.readValue(parameter[1].toString(), Class.forName(className));
                    } else if (parameter[0].toString().endsWith("date")) {
                        try {
                            value = Timestamp.from(Instant.parse(parameter[1].toString()));
                        } catch (DateTimeParseException pe) {
                            // kein gültiges Datum, der Wert bleibt unverändert
                        }
                    }
                    // If a key occurs twice, the later pair replaces the earlier one.
                    parameters.put(
                            parameter[0].toString(),
                            value
                    );
                }
            }

            return parameters;
        } catch (Throwable e) {
            // Because sneakyThrow is declared to return a RuntimeException, the call can stand
            // after throw, which gives the compiler a path out of the method; the call itself
            // never returns.
            throw sneakyThrow(e);
        }
    }

    /**
     * Wirft die übergebene Ausnahme weiter, ohne dass sie deklariert werden muss.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception leaves unwrapped, although no
        // throws clause declares it.
        throw (T) thrown;
    }

}
