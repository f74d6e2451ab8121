/*
 * Checks which inventory entries of a Buchungskreis carry an asset key that is not among the keys
 * the asset service returns for the Buchungskreis' dialog tableau, and optionally clears those
 * keys. It loads the tableau's field definitions, evaluates its formulas to build a request, pages
 * through the assets to collect their primary keys, then iterates the matching inventories and
 * compares each anlkey with that list. Progress goes out as SSE events, cancellation is polled
 * between pages and every 100 inventories, and a text protocol is left in the job execution
 * context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

public class UeberpruefenProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public UeberpruefenProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    @SneakyThrows
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {

        JobParameters params = contribution.getStepExecution().getJobParameters();
        Buchungskreis buchungskreis = (Buchungskreis) params.getParameter("buckr").getValue();
        User user = (User) params.getParameter("user").getValue();
        Map<String, Object> parameters = JobConfiguration.convertBatchParameter(
                objectMapper,
                params.getString("parameter", null));
        // Defaults to false, so without an explicit delInvalidEntries flag the run only reports
        // invalid assignments and changes nothing.
        Boolean delInvalidEntries = (Boolean) parameters.getOrDefault("delInvalidEntries", Boolean.FALSE);
        String guid = params.getString("guid");
        Long jobId = contribution.getStepExecution().getJobExecutionId();

        // lade Dialogtableau des Buchungskreises
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(
                user, buchungskreis, buchungskreis.getDialogtab());
        // Without a dialog tableau there is no field list or applid to match against, so the step
        // fails before counting anything.
        if (anlTab == null) {
            throw new ServiceException("Zur Überprüfung ist ein Dialog-Tableau erforderlich.");
        }
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                new Object[] {jobId, 0, 0, 0, "Anzahl Inventare ermitteln."});

        // nur Inventare mit Zuordnung berücksichtigen
        Suchkriterium suchkriterium = new Suchkriterium();
        suchkriterium.setMandant(buchungskreis.getMandant());
        suchkriterium.setBuckr(buchungskreis.getBuckr());
        // The filter keeps inventories whose aapplid equals the tableau's applid, whose anlkey is
        // neither blank nor null, and whose noaanlbu and iskoppelnummer are blank; the same
        // Suchkriterium drives both the count and the InventarIterator below, so the progress
        // total matches the entries iterated. The applid is concatenated into the SQL text as is.
        suchkriterium.setSqlWhere(" and i.noaanlbu=' ' and i.aapplid='"+
                anlTab.getApplid()+"' and i.anlkey<>' ' and not i.anlkey is null and i.iskoppelnummer=' '");

        // und jetzt die Anzahl ermitteln
        int inventarAnzahl = serviceProvider.getInventarService().getInventarCount(user, buchungskreis, suchkriterium);

        // With no matching inventories there is nothing to verify, so the step fails with
        // NoDataException instead of loading assets.
        if (inventarAnzahl == 0) {
            throw new NoDataException("Keine Daten vorhanden.");
        }

        // lade Feldliste des Dialogtableaus
        List<AnlTabFeldDef> feldDefinitionen = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buchungskreis, anlTab,
                "//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']", false);

        // Felder kapseln und in Map übernehmen
        Map<String, AnlTabField> felder = feldDefinitionen.stream()
                .collect(Collectors.toMap(
                        AnlTabFeldDef::getFieldname,
                        feld -> {
                            // The AnlTabField constructor can throw a checked exception, which a
                            // stream lambda cannot pass on, so it is wrapped; duplicate field
                            // names keep the first entry, and the TreeMap sorts fields by name.
                            try {
                                return new AnlTabField(feld);
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }
                        },
                        (x, y) -> x,
                        TreeMap::new
                ));

        // Formeln und Funktionen initialisieren
        FormelParser formelParser = new FormelParser();
        FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, buchungskreis);
        try {
            // Formulas must be computed before the request map is built, because the request takes
            // each field's current string value; any parser failure becomes a ServiceException.
            formelParser.init(felder, formelFunctions);
            // alle Formeln berechnen
            formelParser.computeAllFormeln(false);
        } catch (Exception ex2) {
            throw new ServiceException(ex2);
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                new Object[] {jobId, 0, 0, 0, "Anlagen laden."});

        // The request maps each field name to its computed string value, keeping the TreeMap's
        // name order through the LinkedHashMap.
        Map<String, Object> request = felder.values().stream().collect(Collectors.toMap(
                AnlTabField::getName,
                AnlTabField::getStringValue,
                (x, y) -> x,
                LinkedHashMap::new
        ));

        // Holds the normalized primary key of every asset returned; being a List, contains below
        // compares each inventory with every entry in turn.
        List<String> zugeordneteKeys = new ArrayList<>();

        // Anlagen seitenweise laden, Fortsetzung über den Token des letzten Eintrags
        for (List<Map<String,Object>> daten = serviceProvider.getAnlagenService()
                    .getAnlagen(user, buchungskreis, request, null, null, 40);
                !daten.isEmpty() ;
                daten = serviceProvider.getAnlagenService()
                    .getAnlagen(user, buchungskreis, request, null, (String) daten.getLast().get("__TOKEN"), 40)) {

            // Pages hold up to 40 rows; the next page is requested with the __TOKEN of the last
            // row, and the loop stops on an empty page or when that token is __EOL.
            for (Map<String,Object> anl : daten) {
                // The key concatenates the values of all primary-key fields in field-definition
                // order with no separator, and a null value appends the text null; values "4711"
                // and "01  " give "471101" once trailing blanks are trimmed.
                StringBuilder key = new StringBuilder();
                for (AnlTabFeldDef def : feldDefinitionen) {
                    Object v = anl.get(def.getFieldname());
                    if (Boolean.TRUE.equals(def.getIspkey())) key.append(v); // hier ohne Anpassung z. B. keine deutschen Nachkommatrenner
                }

                zugeordneteKeys.add(B2Convert.withoutTrailingBlanks(key.toString()));
            }

            // Cancellation is checked only between pages, not after the last one; the progress
            // event reports the keys collected so far as both current and total, since the asset
            // total is not known.
            if ("__EOL".equals(daten.getLast().get("__TOKEN")))
                break; // Abbruch, wenn kein weiterer Token vorhanden
            else if (serviceProvider.getBatchService().isBatchJobCancelled(jobId)) {
                throw new JobCancelledException("Vorgang abgebrochen.");
            }
            else {
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                        new Object[] {jobId, zugeordneteKeys.size(), 0, zugeordneteKeys.size(), "Anlagen lesen."});
            }
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                new Object[] {jobId, 0, 0, inventarAnzahl, "Inventare lesen."});

        List<Inventar> updateInventarList = new ArrayList<>();
        // Inventories are read again with the same filter, sorted by nummer, 100 per fetch.
        Iterator<Inventar> iterator = new InventarIterator(serviceProvider, user, buchungskreis, suchkriterium, Arrays.asList("nummer"), 100);
        int i = 0;
        while(iterator.hasNext()) {
            Inventar inventar = iterator.next();
            i++;

            // Both sides are trimmed of trailing blanks so an anlkey padded with spaces still
            // matches; an inventory whose key is absent from the collected list is marked for
            // update.
            if (!zugeordneteKeys.contains(
                    B2Convert.withoutTrailingBlanks(inventar.getAnlkey()))) {
                updateInventarList.add(inventar);
            }

            // Cancellation and progress run only on every 100th inventory; with 250 inventories
            // they happen at 100 and 200, and the last 50 pass unchecked.
            if (i % 100 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobId))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                else {
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                            new Object[] {jobId, i, 0, inventarAnzahl, "Inventare lesen."});
                }
            }
        }

        List<String> protocol = new ArrayList<>();
        protocol.add(inventarAnzahl+" Inventare gelesen.");
        // Three outcomes: no invalid assignments, invalid ones only reported, or invalid ones
        // cleared when delInvalidEntries is true.
        if (updateInventarList.isEmpty()) {
            protocol.add("Alle Zuordnungen gültig.");
        } else if (!delInvalidEntries) {
            protocol.add(updateInventarList.size()+" ungültige Zuordnungen vorhanden.");
        } else {
            int j = 0;
            for (Inventar inv : updateInventarList) {
                // Clearing anlkey removes the assignment; each inventory is saved on its own, so a
                // failing save adds its message to the protocol and the loop goes on with the
                // rest.
                inv.setAnlkey(null);
                try {
                    serviceProvider.getInventarService().saveInventar(user, inv, null, null, false);
                    j++;
                    // Progress counts successful saves against the full list size, so current ends
                    // below total when any save fails.
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                            new Object[] {jobId, j, 0, updateInventarList.size(), "Zuordnung entfernen."});
                } catch (Exception se) {
                    protocol.add(se.getMessage());
                }
            }
            // The number reported counts only the saves that succeeded.
            protocol.add(j+" Zuordnungen entfernt.");
        }

        // ins Protokoll
        ExecutionContext executionContext = contribution.getStepExecution().getJobExecution().getExecutionContext();
        // The protocol list is stored under the key protocol in the job execution context, where
        // it outlives this step.
        executionContext.put("protocol", protocol);

        // A null return ends the tasklet after a single pass.
        return null;
    }
}
