/*
 * Compares Inventar records with their Anlagen and prints the differences as a PDF. execute reads
 * the user, Buchungskreis and search criteria from the job parameters, walks every matching
 * Inventar and calls applyChanges for each one. applyChanges splits the Inventar key into the
 * Anlage key fields, loads the Anlage, evaluates Freifelder and formulas, collects the fields that
 * differ in an AnlChangeSet and can write them back. Changed sets keep their iteration order and
 * go to LayoutAbgleichListe, which renders them into a file named in the job's execution context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.anl.AnlChangeItem;
import de.ixnovo.Kai.client.anl.AnlChangeSet;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutAbgleichListe;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;
import de.ixnovo.javaPrint.output.Pdf;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class AbgleichProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public AbgleichProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
        // anzahl counts the Inventare read; max is still 0 when the first progress event is sent.
        int anzahl = 0;
        Integer max = 0;
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // json des pojos de.ixnovo.Kai.pojo.Suchkriterium
        Map<String, Object> params = JobConfiguration.convertBatchParameter(objectMapper,
                jobParameters.getString("parameter", null));
        // The search criteria are stored under the class name plus ".class".
        Suchkriterium sk = (Suchkriterium) params.get(Suchkriterium.class.getName() + ".class");
        // Without an "update" entry the run only reports differences and writes nothing back to
        // the Anlagen.
        Boolean update = (Boolean) params.getOrDefault("update", Boolean.FALSE);
        String uuid = jobParameters.getString("guid");
        Long jobExecutionId = stepContribution.getStepExecution().getJobExecutionId();
        // The comparison is driven by the Buchungskreis's dialog tableau; without one the step
        // fails before any Inventar is read.
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if(anlTab==null)
            throw new ServiceException("Zum Abgleich ist ein Dialog-Tableau erforderlich.");
        // application im classpath (formel)
        Method applicationMethod = null;
        try {
            // The class name is built from the tableau's applid. If that class or its
            // getAbgangText(Map) method is missing, applicationMethod stays null and applyChanges
            // uses "?" as the Anlage status.
            Class<?> applicationClass = Class.forName("de.ixnovo."+anlTab.getApplid()+".Application");
            applicationMethod = applicationClass.getMethod("getAbgangText", Map.class);
        } catch (NoSuchMethodException | ClassNotFoundException ignore) { }
        // Fortschritt melden
        kaiSSEPublisher.publishEvent(uuid, null, null, "PROGRESS", "COUNT", new Object[]{ jobExecutionId, max, max, max, "Anzahl Inventare ermitteln." });
        // alle verprobaren atf-Felder
        Collection<AnlTabFeldDef> feldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
        Map<Inventar, AnlChangeSet> mapAllg = new LinkedHashMap<>();
        // A count of 0 ends the step with NoDataException before any Inventar is iterated.
        max = serviceProvider.getInventarService().getInventarCount(user, buckr, sk);
        if(max==0)
            throw new NoDataException("Keine Daten vorhanden.");
        // Inventare arrive sorted by "nummer" and are selected with the same search criteria as
        // the count.
        for(Iterator<Inventar> it = new InventarIterator(serviceProvider, user, buckr, sk, Arrays.asList("nummer"), 100); it.hasNext(); ) {
            Inventar inv = it.next();
            anzahl++;
            // Every 100th Inventar (100, 200, ...) checks for cancellation and reports progress,
            // so a cancellation can be noticed up to 99 Inventare late.
            if(anzahl%100==0) {
                if(serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(uuid, null, null, "PROGRESS", "COUNT", new Object[]{ jobExecutionId, anzahl, 0, max, "Inventare lesen." });
            }
            // A new field map is built per Inventar because applyChanges writes source values into
            // these AnlTabField objects and hands them to the formula parser. The TreeMap orders
            // fields by name, which sets the order in which key parts are cut from the Inventar
            // key. On duplicate names the first definition wins. A failing AnlTabField
            // construction escapes as a RuntimeException and aborts the whole step, unlike errors
            // inside applyChanges.
            Map<String, AnlTabField> fields = feldDefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, def -> {
                    try {
                        return new AnlTabField(def);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, (o1, o2) -> o1, TreeMap::new));
            AnlChangeSet pc = applyChanges(user, buckr, inv, fields, applicationMethod, update);
            // Inventare whose change set is empty are left out of the report.
            if(!pc.isEmpty())
                mapAllg.put(inv, pc);
        }
        // If no Inventar shows a difference, the step also ends with NoDataException, and no PDF
        // is written.
        if(mapAllg.isEmpty())
            throw new NoDataException("Keine Daten vorhanden.");
        // Abgleich-Ergebnis ausgeben
        String pdfFile = stepContribution.getStepExecution().getJobExecution().getExecutionContext().getString("exportTempFileName");
        Pdf pdf = new Pdf();
        pdf.execute(pdfFile, null, 1, 1, Integer.MAX_VALUE,
                new LayoutAbgleichListe(serviceProvider, user, buckr, mapAllg, update, null, new ProgressListener() {
                    @Override
                    public void onProgress(String msg, int count, int total) {
                        // The layout reports through this callback, so cancellation is also
                        // checked during PDF output; events are sent only when a guid was given.
                        if(serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        if(uuid!=null)
                            kaiSSEPublisher.publishEvent(uuid, null, null, "PROGRESS", "COUNT", new Object[]{ jobExecutionId, count, 0, total, msg });
                    }
                }));

        // Spring Batch treats a null result as FINISHED, so the tasklet runs once.
        return null;
    }

    /**
     * Builds the change set for one Inventar. Any exception in the steps below is caught at the
     * end and turned into an errored change set carrying its message, so one failing Inventar does
     * not stop the run.
     */
    private AnlChangeSet applyChanges(User user, Buchungskreis buchungskreis,
                                      Inventar inventar, Map<String, AnlTabField> fields,
                                      Method applicationMethod, boolean update) {
        AnlChangeSet result = new AnlChangeSet();
        try {
            // Inventar-Key in Map aufspalten
            Map<String, Object> key = new LinkedHashMap<>();
            String rest = inventar.getAnlkey();
            // The Inventar key is cut into consecutive pieces, one per key field in field-name
            // order, each as long as that field's external length. Example: key "1000ABC" with
            // fields of length 4 and 3 gives "1000" and "ABC"; a shorter key "10" gives "10" and
            // "".
            for(AnlTabField f: fields.values()) {
                if (f.isPKey()) {
                    int l = Math.min(rest.length(), f.getDataItem().extLen());
                    key.put(f.getName(), rest.substring(0, l));
                    rest = rest.substring(l);
                }
            }
            // aktuelle Anlage holen
            Map<String, Object> anlage = serviceProvider.getAnlagenService().getAnlage(user, buchungskreis, key);
            if(anlage==null)
                throw new Exception("Anlage "+inventar.getAnlkey()+" nicht gefunden.");
            StringBuilder schluessel = new StringBuilder();
            StringBuilder bezeichnung = new StringBuilder();
            for(AnlTabField f: fields.values()) {
                Object value = anlage.get(f.getName());
                if (f.isPKey()) {
                    // Key fields for which getMode(3) returns "A" are left out of the displayed
                    // key.
                    if (!"A".equals(f.getMode(3))) {
                        schluessel.append(value);
                    }
                } else if (f.isQueryDisplay()) {
                    // Query-display values are joined with spaces; the trim below removes the
                    // trailing one.
                    bezeichnung.append(value).append(" ");
                }
            }
            result.setAnlkey(schluessel.toString().trim());
            result.setAnlbez(bezeichnung.toString().trim());
            // "?" is the Anlage status when no getAbgangText method was found. The method is
            // invoked with a null target, so it must be static; it receives the whole Anlage map.
            String status2 = "?";
            if(applicationMethod!=null) {
                status2 = (String) applicationMethod.invoke(null, anlage);
            }
            String status1 = inventar.getKzabgang();
            // Maps the Inventar's Kzabgang code to the form of the Anlage status: " " or "U"
            // become "", "A" or "L" become "abgegangen", and any other code is compared unchanged.
            // Example: Kzabgang "L" against an Anlage status "" yields a STATUS change.
            if(status1.equals(" ") || status1.equals("U"))
                status1 = "";
            else if(status1.equals("A") || status1.equals("L"))
                status1 = "abgegangen";
            if(!status1.equals(status2)) {
                // Status hat sich geaendert
                AnlChangeItem anlChangeItem = new AnlChangeItem("STATUS", null, "Status Zugang/Abgang", "M", status2, status1);
                result.add(anlChangeItem);
            }
            // Freifelder
            Map<String, FreeItem> fullFields = new TreeMap<>();
            // Only the map is copied: the AnlTabField objects are created anew for each Inventar
            // of the run. A Freifeld with the same name replaces the AnlTabField entry, and that name is
            // then skipped by the AnlTabField-only loops.
            fullFields.putAll(fields);
            final Map<String, FreeItem> _fields = fullFields;
            // The Inventar's Freifelder are added as plain FreeItems, so sources and formulas can
            // refer to them by name.
            serviceProvider.getInventarService().getFreifelder(user, inventar, false, false)
                    .forEach(ff -> {
                        try {
                            FreeItem fi = new FreeItem(ff);
                            fi.setStringValue(ff.getStringValue());
                            _fields.put(fi.getName(), fi);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
            // source auswerten (Werte, Werte2)
            for(FreeItem fi: fullFields.values()) {
                if (!(fi instanceof AnlTabField))
                    continue;
                AnlTabField altf = (AnlTabField) fi;
                if( (altf.getKategorie().equals("Werte") || altf.getKategorie().equals("Werte2")) && !altf.getSource().isEmpty() ) {
                    FreeItem source = fullFields.get(altf.getSource());
                    if (source != null)
                        altf.setStringValue(source.getStringValue());
                }
            }
            // alle formeln berechnen
            FormelParser parser = new FormelParser();
            FormelFunctions functions = new FormelFunctions(serviceProvider, user, buchungskreis, (DtaInv) PojoConverter.convertToDataGroup(inventar, DtaInv.class));
            try {
                parser.init(fullFields, functions);
                // A formula failure is wrapped in ServiceException and becomes the error message
                // of this change set.
                parser.computeAllFormeln(false);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
            // Inhalt vergleichen
            for(FreeItem fi: fullFields.values()) {
                if (!(fi instanceof AnlTabField))
                    continue;
                AnlTabField f = (AnlTabField) fi;
                String updateMode = f.getUpdateMode();
                // Only fields with an update mode are compared; the others serve only as formula
                // inputs.
                if(updateMode==null || updateMode.isBlank())
                    continue;
                // A field missing from the Anlage counts as "". Values are compared after
                // trimming, so "12 " equals "12", but the item keeps the untrimmed values.
                String oldValue = anlage.getOrDefault(f.getName(), "").toString();
                String newValue = f.getStringValue();
                if(!oldValue.trim().equals(newValue.trim())) {
                    AnlChangeItem item = new AnlChangeItem(f.getName(), f.getDataItem().getFieldName(),
                            f.getBezeichnung(), f.getUpdateMode(), oldValue, newValue);
                    result.add(item);
                }
            }
            // Anlage aktualisieren
            if(update) {
                // The update map starts from the key parts, then adds the calculated value of each
                // mode "A" item. It holds one entry per key field, so whenever key fields exist it
                // is not empty, and updateAnlage runs even without mode "A" items.
                final Map<String, Object> data = new TreeMap<>(key);
                result.forEach(ac -> {
                    if(ac.getUpdateMode().equals("A"))
                        data.put(ac.getName(), ac.getCalcedValue());
                });
                if(!data.isEmpty())
                    serviceProvider.getAnlagenService().updateAnlage(user, buchungskreis, data);
            }
        } catch(Exception e) {
            // If the failure came before the key was set, the raw Inventar key is used so the
            // error can still be matched to its Inventar.
            if(result.getAnlkey()==null || result.getAnlkey().isEmpty())
                result.setAnlkey(inventar.getAnlkey());
            result.setErrorOccured(true);
            result.setMessage(e.getMessage());
        }
        return result;
    }

}
