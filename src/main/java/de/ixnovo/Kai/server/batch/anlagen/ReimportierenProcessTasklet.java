/*
 * Links inventory records to assets through a shared coupling number and stores a text protocol of
 * the outcome in the job execution context under "protocol". It first counts the candidate
 * inventories, then builds a search from the dialog tableau's primary-key and coupling fields. It
 * pages through the matching assets and keys them by trimmed coupling number, then streams the
 * inventories and attaches each one to the asset with the same number. Finally it writes the
 * assignment per asset, or in test mode only records what would be written. Progress events go out
 * over SSE, and cancellation is polled between asset pages, every 100 inventories and every 10
 * assets.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.XML;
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
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ReimportierenProcessTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ObjectMapper objectMapper;

    public ReimportierenProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, ObjectMapper objectMapper) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.objectMapper = objectMapper;
    }

    @Override
    @SneakyThrows
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        Buchungskreis buchungskreis = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
        User user = (User) jobParameters.getParameter("user").getValue();
        // The optional JSON parameter only controls the "test" flag; when the flag is absent it is
        // false and the assignments are really written.
        Map<String, Object> param = JobConfiguration.convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
        Boolean test = (Boolean)param.getOrDefault("test", Boolean.FALSE);
        String guid = jobParameters.getString("guid");
        Long jobExecutionId = contribution.getStepExecution().getJobExecutionId();

        // The buchungskreis must name a dialog tableau; its applid scopes both the inventory
        // filter and the final write.
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buchungskreis, buchungskreis.getDialogtab());
        if (anlTab == null)
            throw new ServiceException("Zum Reimportieren ist ein Dialog-Tableau erforderlich.");

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, 0, 0, 0, "Anzahl Inventare ermitteln.");

        Suchkriterium inventarSuchkriterium = new Suchkriterium();
        inventarSuchkriterium.setMandant(buchungskreis.getMandant());
        inventarSuchkriterium.setBuckr(buchungskreis.getBuckr());
        // The same criterion is used for the count and for the inventory iterator below, so the
        // progress total matches the rows read. It selects inventories of this applid with a
        // non-null, non-blank anlkey, iskoppelnummer 'X' and a blank noaanlbu.
        inventarSuchkriterium.setSqlWhere(" and i.noaanlbu=' ' and i.aapplid='" + anlTab.getApplid() + "' and i.anlkey<>' ' and not i.anlkey is null and i.iskoppelnummer='X'");

        Integer countInventare = serviceProvider.getInventarService().getInventarCount(user, buchungskreis, inventarSuchkriterium);
        // A zero count aborts before any connection, parser or asset work is done.
        if (countInventare == 0)
            throw new NoDataException("Keine Daten vorhanden.");

        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buchungskreis.getMandant());
        Connection connection = serviceProvider.getConnectionService().getConnection(user, buchungskreis, buchungskreis.getConname());

        Properties properties = new Properties();
        if (connection.getConfigparams() != null) {
            try {
                // The connection's config parameters are stored compressed; they are decompressed
                // and parsed as properties, and a read error becomes a ServiceException.
                properties.load(new StringReader(B2Utils.decompress(connection.getConfigparams())));
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        // The connection property "dialogKoppelnummerFeld" wins; otherwise the field is looked up
        // in the connection's Dialog definition via the isKoppelNummer='X' attribute.
        String dialogKoppelnummerFeld = properties.getProperty("dialogKoppelnummerFeld",
                XML.getValueFromDocument(connection.getApplid(), "Dialog", "//feld[@isKoppelNummer='X']", "./@name")
        );

        // The XPath union restricts the definitions to primary-key fields plus the coupling field,
        // and these are the only fields used for searching and for building the asset key.
        List<AnlTabFeldDef> anlTabFeldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buchungskreis, anlTab, "//feld[@isPKey='X'] | //feld[@name='" + dialogKoppelnummerFeld + "']", false);
        // The TreeMap keys on field name and keeps the first definition for a duplicate name; the
        // checked exception is wrapped because the lambda cannot throw it.
        Map<String, FreeItem> fieldItemsMap = anlTabFeldDefs.stream().collect(Collectors.toMap(
                AnlTabFeldDef::getFieldname,
                anlTabFeldDef -> {
                    try {
                        return new AnlTabField(anlTabFeldDef);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                },
                (a, b) -> a,
                TreeMap::new
        ));

        FormelParser parser = new FormelParser();
        FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, buchungskreis);
        try {
            // Formulas of the field items are evaluated here, before their string values are read
            // as search defaults below.
            parser.init(fieldItemsMap, formelFunctions);
            parser.computeAllFormeln(false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, 0, 0, 0, "Anlagen laden.");

        // One entry per coupling number: the asset row, its concatenated primary key and the
        // inventories collected for it.
        record AnlageEntry(Map<String, Object> anlage, String anlkey, List<Inventar> invList) {
        }
        List<String> protocol = new ArrayList<>();

        // The search form is field name to current string value, in the sorted order of
        // fieldItemsMap.
        Map<String, Object> searchDialog = fieldItemsMap.values().stream().collect(Collectors.toMap(
                FreeItem::getName,
                FreeItem::getStringValue,
                (a, b) -> a,
                LinkedHashMap::new
        ));
        // Keyed by trimmed coupling number, so the final loop runs in sorted coupling order and a
        // later asset with the same number replaces the earlier one.
        Map<String, AnlageEntry> anlageMap = new TreeMap<>();
        // Anlagen seitenweise laden, bis das Token "__EOL" das Ende anzeigt
        List<Map<String, Object>> anlagen = serviceProvider.getAnlagenService().getAnlagen(user, buchungskreis, searchDialog, null, null, 40);
        while (!anlagen.isEmpty()) {
            for (Map<String, Object> anlage : anlagen) {
                String koppelnummer = (String)anlage.get(dialogKoppelnummerFeld);
                if (koppelnummer != null && !koppelnummer.isBlank()) {
                    // The key is the primary-key values concatenated without a separator, in
                    // definition order; for example "4711" and "0" give "47110", and a null value
                    // appends "null".
                    StringBuilder anskey = new StringBuilder();
                    for (AnlTabFeldDef anlTabFeldDef : anlTabFeldDefs) {
                        Object value_ = anlage.get(anlTabFeldDef.getFieldname());
                        if (Boolean.TRUE.equals(anlTabFeldDef.getIspkey())) {
                            anskey.append(value_);
                        }
                    }
                    // A non-null return means the number was already taken; the message names the
                    // replacing asset's key.
                    if (anlageMap.put(koppelnummer.trim(), new AnlageEntry(anlage, anskey.toString(), new ArrayList<>())) != null)
                        protocol.add(anskey.toString().trim() + ": Koppelnummer " + koppelnummer.trim() + " mehrfach vergeben.");
                }
            }
            // The continuation token is read from the last row of each page; "__EOL" ends paging,
            // and so does an empty page.
            String token = (String) anlagen.getLast().get("__TOKEN");
            if ("__EOL".equals(token))
                break;
            if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                throw new JobCancelledException("Vorgang abgebrochen.");
            // The reported value is the current page size, not a running total.
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, 0, 0, anlagen.size(), "Anlagen lesen.");
            anlagen = serviceProvider.getAnlagenService().getAnlagen(user, buchungskreis, searchDialog, null, token, 40);
        }

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, 0, 0, countInventare, "Inventare lesen.");

        // Inventories are streamed ordered by "nummer" with a batch size of 100, so they are never
        // all held in memory at once.
        Iterator<Inventar> inventare = new InventarIterator(serviceProvider, user, buchungskreis, inventarSuchkriterium, List.of("nummer"), 100);
        int i = 0;
        while (inventare.hasNext()) {
            Inventar inventar = inventare.next();
            i++;
            // Trimmed to match the trimmed map keys; the SQL filter guarantees a non-null anlkey.
            String kopplungsnummer = inventar.getAnlkey().trim();
            AnlageEntry anlageEntry = anlageMap.get(kopplungsnummer);
            // An inventory whose coupling number has no asset is reported and skipped.
            if (anlageEntry == null)
                protocol.add(inventar.getNummer().trim() + ": Koppelnummer " + kopplungsnummer.trim() + " ungültig.");
            else
                anlageEntry.invList.add(inventar);

            // Cancellation and progress are checked only on every 100th inventory to limit service
            // calls.
            if (i % 100 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, i, 0, countInventare, "Inventare lesen.");
            }
        }

        i = 0;
        for (Map.Entry<String, AnlageEntry> e : anlageMap.entrySet()) {
            AnlageEntry anlageEntry = e.getValue();
            if (anlageEntry.anlage != null) {
                try {
                    if (!test) {
                        // All inventory ids of one asset go into a single call; an asset that
                        // collected no inventories is still passed, with an empty list.
                        serviceProvider.getInventarService().setAnlbuZuo(user, mandant, false, anlTab.getApplid(), anlageEntry.anlage, anlageEntry.invList.stream().map(Inventar::getId).toList(), null, null);
                        for (Inventar inventar : anlageEntry.invList) {
                            protocol.add(inventar.getNummer().trim() + ": Anlagennummer reimportiert: " + anlageEntry.anlkey.trim());
                        }
                    } else {
                        for (Inventar inventar : anlageEntry.invList) {
                            protocol.add(inventar.getNummer().trim() + ": Anlagennummer reimportiert (Test): " + anlageEntry.anlkey.trim());
                        }
                    }
                    if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                        throw new JobCancelledException("Vorgang abgebrochen.");
                } catch (ServiceException se) {
                    protocol.add(se.getMessage());
                }
            } else {
                protocol.add("Keine Anlage zu Koppelnummer " + e.getKey().trim() + " gefunden.");
            }

            i++;
            // Progress here counts assets against anlageMap.size(), every 10 assets.
            if (i % 10 == 0) {
                if (serviceProvider.getBatchService().isBatchJobCancelled(jobExecutionId))
                    throw new JobCancelledException("Vorgang abgebrochen.");
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", jobExecutionId, i, 0, anlageMap.size(), "Inventare lesen.");
            }
        }

        // The protocol is stored only when at least one line was produced.
        if (!protocol.isEmpty())
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", protocol);

        // Spring Batch treats a null status as FINISHED, so the tasklet runs once.
        return null;
    }
}
