/*
 * Starts the KaiServer context against a MariaDB database of its own and drives the batch jobs
 * through the real BatchService. A static block loads application.properties into B2Parameter
 * before Spring starts and recreates the database; setup inserts a mandant TST with buchungskreise
 * 0000 and 0001 and two units. One test checks that every job name exists as a bean and that the
 * bean methods of the batch configurations can get their arguments. Most other tests export with
 * one job, edit the workbook with POI, import it with another and check the tables or the error
 * file. Jobs run on their own, so fertig polls the job list until the finished row appears.
 */
package de.ixnovo.Kai.server.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiServer;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.spring.SQLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.PdfTextExtractor;
import org.springframework.batch.core.Job;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.MethodParameter;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Die Batch-Jobs im Server-Kontext (KaiServer) auf einer eigenen MariaDB-Datenbank
 * (-Dkai.test.mariadb=jdbc:mariadb://host:port/, Vorgabe 127.0.0.1:3306, root ohne Passwort):
 * Verdrahtung aller Jobs, ein Export und ein Import durch die echten Jobs, der Abbruch.
 */
@SpringBootTest(classes = KaiServer.class)
@DirtiesContext
class BatchJobsTest {

    /**
     * The MariaDB server URL without a database; the system property kai.test.mariadb replaces the
     * local default.
     */
    private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
    private static final String DB = "kai_test_batch";
    /**
     * The content type an export job must report for its Excel result.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    static {
        // wie KaiServer.main: die Einstellungen vor dem Start in die B2Parameter, Datenbank des Tests
        try (InputStream is = KaiServer.class.getResourceAsStream("/application.properties");
             Connection c = DriverManager.getConnection(SERVER, "root", "")) {
            // Each key from application.properties is copied only where B2Parameter has no value
            // yet, so parameters set earlier win.
            Properties properties = new Properties();
            properties.load(is);
            properties.forEach((key, value) -> {
                if (B2Parameter.getInstance().get((String) key) == null)
                    B2Parameter.getInstance().setProperty((String) key, value);
            });
            // Set after the copy loop, so the test database replaces whatever
            // application.properties names.
            B2Parameter.getInstance().setProperty("Kai_dbName", SERVER + DB);
            c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
            c.createStatement().execute("CREATE DATABASE " + DB);
        } catch (Exception e) {
            // A failure here stops the class from loading, so no test runs against a half-prepared
            // database.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Ruft den Klassen-Initialisierer vor dem Aufbau des Kontexts auf; die Datenbank des Tests geht
     * vor application.properties.
     */
    @DynamicPropertySource
    static void datenbank(DynamicPropertyRegistry registry) {
        // The same database name is also given to Spring's environment, ahead of
        // application.properties.
        registry.add("Kai_dbName", () -> SERVER + DB);
    }

    @Autowired
    private ConfigurableListableBeanFactory beanFactory;
    @Autowired
    private List<Job> jobs;
    @Autowired
    private BatchService batchService;
    @Autowired
    private KaiSQLBean sqlBean;
    @Autowired
    private AnlagenService anlagenService;
    @Autowired
    private InventarService inventarService;
    @Autowired
    private MandantenService mandantenService;
    @Autowired
    private ServerInfoService serverInfoService;

    private static User admin;
    private static Buchungskreis buckr;

    @BeforeAll
    static void daten(@Autowired KaiSQLBean sqlBean) throws Exception {
        // create.sql has already run when the context started; only test data is added here: TST,
        // its buchungskreise 0000 and 0001, and the units STK and KG in 0001.
        for (String sql : new String[] {
                "INSERT INTO mandanten (mandant, bezeichnung) VALUES ('TST','Testmandant')",
                "INSERT INTO buchungskreise (mandant, buckr, bezeichnung, invnumformatclass) VALUES ('TST','0000','Gesamt','de.ixnovo.Kai.formatter.StandardPattern'),('TST','0001','Werk Nord','de.ixnovo.Kai.formatter.StandardPattern')",
                "INSERT INTO mengeneinheit (mandant, haushalt, einheit, bezeichnung) VALUES ('TST','0001','STK','Stueck'),('TST','0001','KG','Kilogramm')" })
            sqlBean.get().executeUpdate(sql, new Object[0]);
        User u = new User();
        u.setMandant("");
        u.setUserid("ADMIN");
        // The first global administrator from create.sql, loaded by search key so that its id and
        // other columns are filled.
        admin = SQLHelper.selectSearchKey(sqlBean.get(), u, "SKEY_MANDANT_USERID");
        Buchungskreis b = new Buchungskreis();
        b.setMandant("TST");
        b.setBuckr("0001");
        // Most jobs run under TST/0001; fertig looks for finished jobs under this buchungskreis by
        // default.
        buckr = SQLHelper.selectSearchKey(sqlBean.get(), b, "SKEY_MANDANT_BUCKR");
    }

    @AfterAll
    static void aufraeumen() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
            c.createStatement().execute("DROP DATABASE " + DB);
        }
    }

    /**
     * Jeder Job von JobConst ist da, und jeder Parameter der @Bean-Methoden der Batch-Konfigurationen
     * (Steps, Reader, Writer) findet genau eine Bean; die Steps werden erst beim Lauf erzeugt.
     */
    @Test
    void jobsUndStepsSindVerdrahtet() throws Exception {
        Set<String> jobNamen = jobs.stream().map(Job::getName).collect(Collectors.toSet());
        // Each public static String constant of JobConst must be the name of a Job bean in the
        // context.
        for (Field f : JobConst.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                assertTrue(jobNamen.contains(f.get(null)), "Job " + f.get(null));
            }
        }
        List<String> fehler = new ArrayList<>();
        for (String name : beanFactory.getBeanDefinitionNames()) {
            // Only beans made by factory methods of classes whose package starts with JobConst's
            // package are checked.
            if (beanFactory.getMergedBeanDefinition(name) instanceof RootBeanDefinition bd && bd.getResolvedFactoryMethod() != null
                    && bd.getResolvedFactoryMethod().getDeclaringClass().getPackageName().startsWith(JobConst.class.getPackageName())) {
                Method m = bd.getResolvedFactoryMethod();
                for (int i = 0; i < m.getParameterCount(); i++) {
                    MethodParameter p = new MethodParameter(m, i);
                    try {
                        // Parameters filled from @Value are skipped; every other parameter is
                        // resolved as required, which throws when no bean or more than one bean
                        // fits.
                        if (!p.hasParameterAnnotation(Value.class))
                            beanFactory.resolveDependency(new DependencyDescriptor(p, true), name);
                    } catch (Exception e) {
                        fehler.add(name + ": " + e.getMessage());
                    }
                }
            }
        }
        // Comparing with an empty list shows every failing bean and message at once.
        assertEquals(List.of(), fehler);
    }

    /**
     * Export und Import der Mengeneinheiten durch die echten Jobs: die Export-Datei listet die Daten,
     * der Import einer geänderten Datei ändert sie und meldet die fehlerhafte Zeile in der Fehlerdatei.
     */
    @Test
    void exportUndImportMitFehlerzeile() throws Exception {
        // Exports the units of 0001; the Long array holding 0 is passed as the job's selection.
        BatchJob export = fertig(batchService.createExportJob(admin, JobConst.MENGENEINHEIT_EXPORT_JOB, null, buckr, new Long[] { 0L }));
        assertEquals("COMPLETED", export.getExitcode());
        assertEquals(XLSX, export.getResulttype());
        byte[] xlsx = ergebnis(export);
        // The first sheet has a header row and then the units in the order KG, STK; cells are
        // joined with a bar.
        assertEquals(List.of("Einheit|Bezeichnung", "KG|Kilogramm", "STK|Stueck"), zeilen(xlsx));

        Path datei = Files.createTempFile("KAI", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx)); OutputStream os = Files.newOutputStream(datei)) {
            Sheet sheet = wb.getSheetAt(0);
            // The old cell is removed before a new one is made, for the same reason zelle does it.
            sheet.getRow(1).removeCell(sheet.getRow(1).getCell(1));
            sheet.getRow(1).createCell(1).setCellValue("Kilogramm netto");
            // Row 3 adds unit XX, which does not exist, so an update must fail for it.
            Row neu = sheet.createRow(3);
            neu.createCell(0).setCellValue("XX");
            neu.createCell(1).setCellValue("gibt es nicht");
            wb.write(os);
        }
        BatchJob imp = fertig(batchService.createImportJob(admin, JobConst.MENGENEINHEIT_IMPORT_JOB, null, buckr, new Long[0],
                ImportMode.UPDATE, datei.toString(), StandardCharsets.UTF_8));
        // Only the XX row fails; the changed KG row is saved.
        assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
        List<String> fehlerdatei = zeilen(ergebnis(imp));
        assertEquals(2, fehlerdatei.size());
        // The error file repeats the header and the failed row with its cell values, followed by a
        // message saying it does not exist.
        assertTrue(fehlerdatei.get(1).startsWith("XX|gibt es nicht|") && fehlerdatei.get(1).contains("nicht vorhanden"), fehlerdatei.get(1));
        ResultSet rs = sqlBean.get().executeQuery("select bezeichnung from mengeneinheit where einheit='KG'");
        try {
            assertTrue(rs.next());
            // Trimmed because the stored description may come back padded.
            assertEquals("Kilogramm netto", rs.getString(1).trim());
        } finally {
            sqlBean.get().close(rs);
        }
        // The import deletes the file it was given.
        assertFalse(Files.exists(datei), "die hochgeladene Datei wird nach dem Import gelöscht");
    }

    /**
     * Inventar-Import: die Menge einer Zahlzelle (1) und einer Textzelle ("2,5") kommt unverändert
     * an, auch wenn der Server nicht deutsch eingestellt ist.
     */
    @Test
    void inventarImportMitMenge() throws Exception {
        Locale vorgabe = Locale.getDefault();
        // The default locale is switched to US so that decimal parsing cannot depend on a German
        // default.
        Locale.setDefault(Locale.US);
        try {
            sqlBean.get().executeUpdate("insert into inventar (mandant,haushalt,nummer,bezeichnung,menge,einheit) values ('TST','0001','0000004711','Tisch',5,'STK'),('TST','0001','0000004712','Stuhl',5,'STK')", new Object[0]);
            // One quantity is a numeric cell, the other a text cell with a decimal comma.
            Path datei = xlsx("Inventare", List.of(List.of("nummer", "menge"), List.of("0000004711", 1.0), List.of("0000004712", "2,5")));
            BatchJob imp = fertig(batchService.createImportJob(admin, JobConst.INVENTAR_IMPORT_JOB, null, buckr, new Long[0],
                    ImportMode.UPDATE, datei.toString(), StandardCharsets.UTF_8));
            assertEquals("2 Datensätze verarbeitet.", imp.getExitmessage());
            // Both arrive as given, 1 and 2.5, shown as 1.00 and 2.50 by the query.
            assertEquals(List.of("1.00", "2.50"), spalte("select menge from inventar where mandant='TST' and nummer like '00000047%' order by nummer"));
        } finally {
            Locale.setDefault(vorgabe);
        }
    }

    /**
     * Inventar-Import neuer Bewegungen: ein leeres Blatt der ersten Bewegungsrubrik beendet das Lesen
     * nicht, und die Zeile mit LfdNr 0 der zweiten Rubrik wird als neue Bewegung gespeichert.
     */
    @Test
    void bewegungsImportNachLeeremBlatt() throws Exception {
        // Two movement rubrics BWA and BWB with one text field each, and an inventory row without
        // movements.
        for (String sql : new String[] {
                "INSERT INTO rubrik (mandant,haushalt,rubrik,bezeichnung,pos,bewegung,aenderbar,fsichtbar) VALUES ('TST','0001','BWA','Bewegung A',11,1,1,''),('TST','0001','BWB','Bewegung B',12,1,1,'')",
                "INSERT INTO freeitemsdef (mandant,haushalt,haupttyp,untertyp,name,bezeichnung,datatyp,len,scale,withthousandseparator,withleadingzeroes,blankwhenzeroes,withsign,keyformat,fillchar,alignment,dateformat,numtyp,rubrik,pos,pflichtfeld,laptoppflichtfeld,laptopsyncfeld,suchfeldnr,kategorie,aufteilung,musterflag) VALUES ('TST','0001','','','BWAWERT','Wert A','Text',20,0,0,0,0,0,'','','','','','BWA',1,0,0,0,0,'Manuell','',''),('TST','0001','','','BWBWERT','Wert B','Text',20,0,0,0,0,0,'','','','','','BWB',1,0,0,0,0,'Manuell','','')",
                "insert into inventar (mandant,haushalt,nummer,bezeichnung,einheit) values ('TST','0001','0000004721','Schrank','STK')",
                // der InventarImport des Tests davor kann in derselben Sekunde begonnen haben (Schlüssel der Jobzeile)
                "delete from batchjob where jobname='InventarImport'" })
            sqlBean.get().executeUpdate(sql, new Object[0]);
        // an SQL vorbei eingefügt: Rubriken und Freifeld-Definitionen neu lesen
        serverInfoService.clearCache(admin.getUserid(), "RUBRIKEN", "FREIFELDDEF");
        Path datei = Files.createTempFile("KAI", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(datei)) {
            // Sheet Inventare and sheet BWA hold only a header; sheet BWB holds one row with lfdnr
            // 0 and value neu for 0000004721.
            String[] namen = { "Inventare", "BWA", "BWB" };
            String[][][] blaetter = { { { "nummer" } }, { { "nummer", "lfdnr", "#BWAWERT" } },
                    { { "nummer", "lfdnr", "#BWBWERT" }, { "0000004721", "0", "neu" } } };
            for (int b = 0; b < namen.length; b++) {
                Sheet sheet = wb.createSheet(namen[b]);
                for (int r = 0; r < blaetter[b].length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < blaetter[b][r].length; c++)
                        zelle(row, c, blaetter[b][r][c]);
                }
            }
            wb.write(os);
        }
        BatchJob imp = fertig(batchService.createImportJob(admin, JobConst.INVENTAR_IMPORT_JOB, null, buckr, new Long[0],
                ImportMode.INSERT, datei.toString(), StandardCharsets.UTF_8));
        // The exit message is passed along so that a failed run shows its reason.
        assertEquals("COMPLETED", imp.getExitcode(), imp.getExitmessage());
        // Only the BWB row is stored, so the empty BWA sheet neither stopped reading nor added a
        // value.
        assertEquals(List.of("BWB BWBWERT neu"), spalte("select concat(rubrik,' ',name,' ',value) from bewcolvalue where mandant='TST' and nummer='0000004721'"));
    }

    /**
     * Etiketten-Import: ein fehlerhaftes Darstellungselement wird gemeldet, die gespeicherte Position
     * bleibt; die übrigen werden geändert.
     */
    @Test
    void etikettenImportBehaeltPositionen() throws Exception {
        // A label type Bogen with one layout Standard and two elements, at ypos 90 and 160 with
        // sizes 9 and 20.
        for (String sql : new String[] {
                "INSERT INTO etityp (mandant,haushalt,etityp,bezeichnung,papierbreite,papierhoehe,papierausrichtung,papierrandoben,papierrandunten,papierrandlinks,papierrandrechts,anzahlspalten,anzahlzeilen,etikettenzeilenabstand,etikettenspaltenabstand,veraenderbar) VALUES ('TST','0001','Bogen','Bogen',2100,2970,'H',150,170,70,70,3,9,0,20,1)",
                "INSERT INTO etilay (mandant,haushalt,etityp,etilay,bezeichnung,invetikett,anlagenetikett,raumetikett,veraenderbar) VALUES ('TST','0001','Bogen','Standard','Etikett',1,0,0,1)",
                "INSERT INTO etipos (mandant,haushalt,etityp,etilay,xpos,ypos,breite,ausrichtung,schrift,groesse,fett,kursiv,unterstrichen,formel) VALUES ('TST','0001','Bogen','Standard',0,90,640,1,'Arial',9,1,0,0,'@KOPF'),('TST','0001','Bogen','Standard',0,160,640,1,'Barcode',20,0,0,0,'@BARCODE')" })
            sqlBean.get().executeUpdate(sql, new Object[0]);
        BatchJob export = fertig(batchService.createExportJob(admin, JobConst.ETIKETTEN_EXPORT_JOB, null, buckr, new Long[] { 0L }));
        Path datei = Files.createTempFile("KAI", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(ergebnis(export))); OutputStream os = Files.newOutputStream(datei)) {
            // Row 1 is the element at ypos 90, whose column 7 gets 12; row 2 gets an unknown
            // formula in column 11.
            Sheet sheet = wb.getSheet("Darstellungselemente");
            zelle(sheet.getRow(1), 7, 12.0);
            zelle(sheet.getRow(2), 11, "@GIBTSNICHT");
            wb.write(os);
        }
        BatchJob imp = fertig(batchService.createImportJob(admin, JobConst.ETIKETTEN_IMPORT_JOB, null, buckr, new Long[0],
                ImportMode.UPDATE, datei.toString(), StandardCharsets.UTF_8));
        // The unknown formula is the only error.
        assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
        // The first element now has size 12; the second keeps its size 20 and its formula, so the
        // failing row changed nothing.
        assertEquals(List.of("90 12 @KOPF", "160 20 @BARCODE"),
                spalte("select concat(ypos,' ',groesse,' ',formel) from etipos where mandant='TST' order by ypos"));
    }

    /**
     * Etiketten-Import im Modus DELETE: das Layout der Datei wird gelöscht, das andere Layout des
     * Typs bleibt.
     */
    @Test
    void etikettenImportLoeschtLayout() throws Exception {
        // Type Rolle with two layouts, Klein and Gross, and no elements.
        for (String sql : new String[] {
                "INSERT INTO etityp (mandant,haushalt,etityp,bezeichnung,papierbreite,papierhoehe,papierausrichtung,papierrandoben,papierrandunten,papierrandlinks,papierrandrechts,anzahlspalten,anzahlzeilen,etikettenzeilenabstand,etikettenspaltenabstand,veraenderbar) VALUES ('TST','0001','Rolle','Rolle',1000,500,'H',0,0,0,0,1,1,0,0,1)",
                "INSERT INTO etilay (mandant,haushalt,etityp,etilay,bezeichnung,invetikett,anlagenetikett,raumetikett,veraenderbar) VALUES ('TST','0001','Rolle','Klein','Klein',1,0,0,1),('TST','0001','Rolle','Gross','Gross',1,0,0,1)",
                // die Etiketten-Jobs des Tests davor würden sonst als diese erkannt
                "delete from batchjob where jobname in ('EtikettenExport','EtikettenImport')" })
            sqlBean.get().executeUpdate(sql, new Object[0]);
        BatchJob export = fertig(batchService.createExportJob(admin, JobConst.ETIKETTEN_EXPORT_JOB, null, buckr, new Long[] { 0L }));
        Path datei = Files.createTempFile("KAI", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(ergebnis(export))); OutputStream os = Files.newOutputStream(datei)) {
            // nur die Zeile des Layouts Klein bleibt in der Datei
            for (Sheet sheet : wb)
                for (int r = sheet.getLastRowNum(); r > 0; r--)
                    if (sheet.getRow(r) != null && !(sheet.getSheetName().equals("Etikettenlayouts")
                            && sheet.getRow(r).getCell(0).toString().equals("Rolle") && sheet.getRow(r).getCell(1).toString().equals("Klein")))
                        sheet.removeRow(sheet.getRow(r));
            wb.write(os);
        }
        // In DELETE mode the remaining row names the layout to delete.
        BatchJob imp = fertig(batchService.createImportJob(admin, JobConst.ETIKETTEN_IMPORT_JOB, null, buckr, new Long[0],
                ImportMode.DELETE, datei.toString(), StandardCharsets.UTF_8));
        assertEquals("COMPLETED", imp.getExitcode(), imp.getExitmessage());
        // Klein is deleted and Gross, which was not in the file, remains.
        assertEquals(List.of("Gross"), spalte("select etilay from etilay where mandant='TST' and etityp='Rolle'"));
    }

    /**
     * Freifeld-Definitionen: die unveränderte Zeile wird gespeichert (ohne Unterschied fürs Journal),
     * die unbekannte mit ihrer Meldung in die Fehlerdatei geschrieben.
     */
    @Test
    void freifelddefImportMeldetFehler() throws Exception {
        // Rubric ALLG with one field FARBE, whose export row is imported again unchanged.
        for (String sql : new String[] {
                "INSERT INTO rubrik (mandant,haushalt,rubrik,bezeichnung,pos,bewegung,aenderbar,fsichtbar) VALUES ('TST','0001','ALLG','Allgemein',1,0,1,'')",
                "INSERT INTO freeitemsdef (mandant,haushalt,haupttyp,untertyp,name,bezeichnung,datatyp,len,scale,withthousandseparator,withleadingzeroes,blankwhenzeroes,withsign,keyformat,fillchar,alignment,dateformat,numtyp,rubrik,pos,pflichtfeld,laptoppflichtfeld,laptopsyncfeld,suchfeldnr,kategorie,aufteilung,musterflag) VALUES ('TST','0001','','','FARBE','Farbe','Text',20,0,0,0,0,0,'','','','','','ALLG',1,0,0,0,0,'Manuell','','W')" })
            sqlBean.get().executeUpdate(sql, new Object[0]);
        BatchJob export = fertig(batchService.createExportJob(admin, JobConst.FREIFELDDEF_EXPORT_JOB, null, buckr, new Long[] { 0L }));
        Path datei = Files.createTempFile("KAI", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(ergebnis(export))); OutputStream os = Files.newOutputStream(datei)) {
            // Row 2 adds the unknown field GIBTS in the name column, so exactly this row must
            // fail.
            Row neu = wb.getSheetAt(0).createRow(2);
            for (int i = 0; i < 5; i++)
                neu.createCell(i).setCellValue(new String[] { "", "", "GIBTS", "neu", "Text" }[i]);
            wb.write(os);
        }
        BatchJob imp = fertig(batchService.createImportJob(admin, JobConst.FREIFELDDEF_IMPORT_JOB, null, buckr, new Long[0],
                ImportMode.UPDATE, datei.toString(), StandardCharsets.UTF_8));
        assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
        List<String> fehlerdatei = zeilen(ergebnis(imp));
        assertEquals(2, fehlerdatei.size());
        // The failed row ends with the message naming the unknown field.
        assertTrue(fehlerdatei.get(1).endsWith("|Freifeld-Definition GIBTS nicht vorhanden."), fehlerdatei.get(1));
    }

    /**
     * Muster-Reorganisation ohne übersprungenen Satz speichert wie die Inventar-Reorganisation keine
     * (leere) Fehlerdatei.
     */
    @Test
    void musterReorgOhneFehlerdatei() throws Exception {
        // One inventory row that the search below is to treat as a pattern; with SuchArt M the
        // reorganisation processes exactly this row.
        sqlBean.get().executeUpdate("insert into inventar (mandant,haushalt,nummer,bezeichnung,einheit) values ('TST','0001','98000001','Muster Tisch','STK')", new Object[0]);
        Suchkriterium muster = new Suchkriterium();
        muster.setMandant("TST");
        muster.setBuckr("0001");
        muster.setSuchart(SuchArt.M);
        // Reorganises the pattern inventory with nummer as the field list.
        BatchJob job = fertig(batchService.createMusterReorgJob(admin, JobConst.MUSTER_REORG_JOB, muster, new String[] { "nummer" }));
        assertEquals("1 Datensätze verarbeitet.", job.getExitmessage());
        // A run without skipped rows reports no result type, and its result has size 0.
        assertNull(job.getResulttype());
        assertEquals(0, batchService.getBatchJobResultSize(admin, job));
    }

    /**
     * Nur ein laufender Job lässt sich abbrechen; er endet mit "Vorgang abgebrochen." und dem
     * gespeicherten Fehler.
     */
    @Test
    void abbruch() throws Exception {
        // Starts the long-running job and asks to cancel it at once, while it is still running.
        BatchJob gestartet = batchService.createJob(admin, JobConst.LONGPLAYER_JOB, null, buckr, null, null);
        assertTrue(batchService.cancelBatchJob(admin, gestartet));
        assertTrue(batchService.isBatchJobCancelled(gestartet.getJeid()));
        BatchJob job = fertig(gestartet);
        // der JobListener schreibt den Fehler nach der Zeile und gibt den Abbruch zuletzt frei
        for (int i = 0; i < 100 && batchService.isBatchJobCancelled(gestartet.getJeid()); i++)
            Thread.sleep(100);
        assertEquals("FAILED", job.getExitcode());
        assertEquals("Vorgang abgebrochen.", job.getExitmessage());
        assertTrue(job.getHaserror());
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        // The stored error of the job must contain the exception that ended it.
        batchService.streamBatchJobError(admin, job, error);
        assertTrue(error.toString(StandardCharsets.UTF_8).contains("JobCancelledException"));
        // Cancelling again fails for the finished job, and also for a job object with no fields
        // set.
        assertFalse(batchService.cancelBatchJob(admin, gestartet), "ein beendeter Job");
        assertFalse(batchService.cancelBatchJob(admin, new BatchJob()), "ein unbekannter Job");
    }

    /**
     * Ein Wartungspaket nennt keinen Buchungskreis: sein Job steht unter 0000 des Mandanten.
     */
    @Test
    void wartungspaketJobImZentralenBuchungskreis() throws Exception {
        Wartungspaket wp = new Wartungspaket();
        wp.setMandant("TST");
        wp.setFlagStammdaten(true);
        Buchungskreis zentral = new Buchungskreis();
        zentral.setMandant("TST");
        zentral.setBuckr("0000");
        // The job is searched under 0000 instead of 0001, because the export has no buchungskreis
        // of its own.
        BatchJob job = fertig(batchService.createWartungspaketExportJob(admin, JobConst.WARTUNGSPAKET_EXPORT_JOB, wp), zentral);
        assertEquals("COMPLETED", job.getExitcode());
    }

    /**
     * Anlagen-Jobs gegen die Anlagenbuchhaltung aus stubs/ (dav2, Verbindung "Client"): 400001 ist mit
     * Anlage 7 verknüpft, 400002 mit der unbekannten 999, Anlage 8 trägt die Koppelnummer 400003.
     */
    @Test
    void anlagenJobs() throws Exception {
        // Buchungskreis 0002 with a client connection named ANLBU for dav2 and its dialog and
        // export tables; 400001 has no link, 400002 points at 999, and 400003 is a coupling number
        // with key 400003.
        for (String sql : new String[] {
                "INSERT INTO buchungskreise (mandant,buckr,bezeichnung,invnumformatclass,conname,dialogtab,exporttab) VALUES ('TST','0002','Anlagen','de.ixnovo.Kai.formatter.StandardPattern','ANLBU','DIALOG','EXPORT')",
                "INSERT INTO connections (mandant,haushalt,name,applid,type,configparams) VALUES ('TST','0002','ANLBU','dav2','Client','')",
                "INSERT INTO anltab (mandant,haushalt,tabname,applid,applmode,version) VALUES ('TST','0002','DIALOG','dav2','Dialog',1),('TST','0002','EXPORT','dav2','Export',1)",
                "INSERT INTO inventar (mandant,haushalt,nummer,bezeichnung,noaanlbu,aapplid,anlkey,iskoppelnummer) VALUES ('TST','0002','400001','Notebook',' ',null,null,' '),('TST','0002','400002','Monitor',' ','dav2','999',' '),('TST','0002','400003','Drucker',' ','dav2','400003','X')" })
            sqlBean.get().executeUpdate(sql, new Object[0]);
        Buchungskreis b = new Buchungskreis();
        b.setMandant("TST");
        b.setBuckr("0002");
        Buchungskreis bk = SQLHelper.selectSearchKey(sqlBean.get(), b, "SKEY_MANDANT_BUCKR");
        // Creates asset 7 and asset 8; only asset 8 carries coupling number 400003 in A0080.
        anlagenService.createAnlage(admin, bk, Map.of("A0020", "7", "A0030", "Laptop", "A0040", "15.03.2024", "A0050", "1499,00"));
        anlagenService.createAnlage(admin, bk, Map.of("A0020", "8", "A0030", "Drucker", "A0040", "01.02.2023", "A0050", "299,00", "A0080", "400003"));
        // Links inventory 400001, found by its id, to asset 7.
        inventarService.setAnlbuZuo(admin, mandantenService.getMandant(admin, "TST"), false, "dav2", Map.of("A0020", "7"),
                List.of(Long.valueOf(spalte("select id from inventar where nummer='400001'").get(0))), null, null);

        // A check that only reports; the fertig overloads with bk look for jobs under 0002.
        BatchJob pruefen = fertig(batchService.createJob(admin, JobConst.UEBERPRUEFEN_JOB, null, bk, B2Utils.compress("[[\"delInvalidEntries\",false]]"), null), bk);
        assertEquals("[\"2 Inventare gelesen.\",\"1 ungültige Zuordnungen vorhanden.\"]", protokoll(pruefen));
        // fertig takes the first finished job with the same name, so this run is deleted to keep
        // the second check below from finding it.
        batchService.deleteBatchJob(admin, pruefen);
        PdfReader pdf = new PdfReader(ergebnis(fertig(batchService.createJob(admin, JobConst.UEBERBLICK_PRINT_JOB, null, bk, null, null), bk)));
        StringBuilder ueberblick = new StringBuilder();
        // Text from every page is joined and whitespace collapsed to single spaces before the
        // regular expression is matched.
        for (int i = 1; i <= pdf.getNumberOfPages(); i++)
            ueberblick.append(new PdfTextExtractor(pdf).getTextFromPage(i).replaceAll("\\s+", " "));
        assertTrue(ueberblick.toString().matches(".*Verknüpfte Anlagen .* 7 Laptop 400001 Notebook.*Ungültige Anlagennummern .* 999 400002 Monitor.*Nicht reimportierte Anlagennummern .* 8 Drucker 400003 400003 Drucker.*"), ueberblick.toString());
        // The reimport writes asset 8 onto 400003 and reports that in its protocol.
        assertEquals("[\"400003: Anlagennummer reimportiert: 8\"]", protokoll(fertig(batchService.createJob(admin, JobConst.REIMPORTIEREN_JOB, null, bk, null, null), bk)));
        // Exports both assets as semicolon-separated lines with a header; number fields are empty
        // and the coupling number appears only for the printer.
        assertEquals("Bnr;Mnr;Bezeichnung;Anschaffungsdatum;AHK;Kostenstelle;Koppelnummer\n;;Laptop;15.03.2024;1499,00;;\n;;Drucker;01.02.2023;299,00;;400003\n",
                new String(ergebnis(fertig(batchService.createAnlagenExportJob(admin, JobConst.SPIEGELDB_EXPORT_JOB, bk, null, new String[] { "A0020" }), bk)), StandardCharsets.UTF_8));
        // Checking again, this time deleting invalid entries, removes the one link to unknown
        // asset 999.
        assertEquals("[\"3 Inventare gelesen.\",\"1 Zuordnungen entfernt.\"]", protokoll(fertig(batchService.createJob(admin, JobConst.UEBERPRUEFEN_JOB, null, bk, B2Utils.compress("[[\"delInvalidEntries\",true]]"), null), bk)));
        // 400001 keeps 7, 400002 loses 999 and 400003 now holds 8 from the reimport.
        assertEquals(List.of("400001 7", "400002 ", "400003 8"), spalte("select concat(nummer,' ',trim(ifnull(anlkey,''))) from inventar where haushalt='0002' order by nummer"));
    }

    /**
     * Waits for the job under the default buchungskreis 0001.
     */
    private BatchJob fertig(BatchJob gestartet) throws InterruptedException {
        return fertig(gestartet, buckr);
    }

    /**
     * Wartet, bis der Job mit Endstand gespeichert ist (der JobListener trägt ihn zuletzt ein).
     */
    private BatchJob fertig(BatchJob gestartet, Buchungskreis bk) throws InterruptedException {
        assertNotNull(gestartet.getJeid());
        // At most 300 rounds of 100 ms, about thirty seconds, before the wait fails.
        for (int i = 0; i < 300; i++) {
            List<BatchJob> list = batchService.getBatchJobList(admin, bk);
            // A job still listed with its execution id is taken as running; only after that entry
            // is gone is a stored row accepted.
            if (list.stream().noneMatch(b -> gestartet.getJeid().equals(b.getJeid()))) {
                // Matches by job name only: the first listed row with an id, an end time and a
                // known exit code counts, so an earlier finished job of the same name could be
                // returned.
                BatchJob job = list.stream().filter(b -> b.getId() != null && b.getJobname().equals(gestartet.getJobname()) && b.getEndtime() != null)
                        .findFirst().orElse(null);
                if (job != null && !"UNKNOWN".equals(job.getExitcode()))
                    return job;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Job " + gestartet.getJobname() + " endet nicht.");
    }

    private String protokoll(BatchJob job) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The protocol as text, which some jobs write as a JSON array of strings.
        batchService.streamBatchJobProtocol(admin, job, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private byte[] ergebnis(BatchJob job) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        batchService.streamBatchJobResult(admin, job, out);
        // The reported result size must equal the number of streamed bytes.
        assertEquals(out.size(), batchService.getBatchJobResultSize(admin, job));
        return out.toByteArray();
    }

    /** Eine Arbeitsmappe mit einem Blatt aus den Zeilen (Text oder Zahl) als temporäre Datei */
    private static Path xlsx(String blatt, List<List<?>> zeilen) throws Exception {
        // Each cell goes through zelle, so a Double becomes a numeric cell and anything else must
        // be a String.
        Path datei = Files.createTempFile("KAI", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(datei)) {
            Sheet sheet = wb.createSheet(blatt);
            for (int r = 0; r < zeilen.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < zeilen.get(r).size(); c++)
                    zelle(row, c, zeilen.get(r).get(c));
            }
            wb.write(os);
        }
        return datei;
    }

    /** Setzt eine Zelle neu (eine vorhandene Inline-Textzelle behielte sonst ihren Wert) */
    private static void zelle(Row row, int spalte, Object wert) {
        // An existing cell is removed first, so the new value replaces it.
        if (row.getCell(spalte) != null)
            row.removeCell(row.getCell(spalte));
        // Only a Double becomes a numeric cell; any other type is cast to String and fails with a
        // ClassCastException if it is not one.
        if (wert instanceof Double d)
            row.createCell(spalte).setCellValue(d);
        else
            row.createCell(spalte).setCellValue((String) wert);
    }

    private List<String> spalte(String sql) throws Exception {
        List<String> werte = new ArrayList<>();
        // Same as strings in AdminJobsTest: the first column of each row, with the result set
        // closed in any case.
        ResultSet rs = sqlBean.get().executeQuery(sql);
        try {
            while (rs.next())
                werte.add(rs.getString(1));
        } finally {
            sqlBean.get().close(rs);
        }
        return werte;
    }

    private static List<String> zeilen(byte[] xlsx) throws Exception {
        List<String> zeilen = new ArrayList<>();
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // Reads only the first sheet; the row iterator skips rows that do not exist.
            for (Row row : wb.getSheetAt(0)) {
                List<String> zellen = new ArrayList<>();
                // Only existing cells are joined, so a gap between cells leaves no empty field
                // between the bars.
                row.forEach(cell -> zellen.add(cell.toString()));
                zeilen.add(String.join("|", zellen));
            }
        }
        return zeilen;
    }
}
