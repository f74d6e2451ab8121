/*
 * Turns one Inventar into a sorted map of tableau fields for export. The constructor loads the key
 * and data field definitions of the export or dialog tableau once per processor. process builds
 * fresh fields from those definitions for each inventory and adds the inventory's free fields. It
 * then copies source values into fields of category Werte or Werte2, evaluates all formulas
 * against the inventory and collects the tableau fields. An inventory whose field A0001 is not J
 * is dropped by returning null.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.batch.item.ItemProcessor;

public class InventarAnlbuProcessor implements ItemProcessor<Inventar, Map<String, Object>> {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    /**
     * Definitions of the fields marked isPKey or isData, read by every process call.
     */
    private final List<AnlTabFeldDef> atfdList;

    /**
     * which must be Export or Dialog. Any other value leaves anlTab null and fails with a
     * ServiceException, as does a null tableau from the service.
     */
    public InventarAnlbuProcessor(ServiceProvider serviceProvider, User user, Buchungskreis buckr, String which) throws ServiceException {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        AnlTab anlTab = null;
        if("Export".equals(which))
            anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getExporttab());
        else if("Dialog".equals(which))
            anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if(anlTab == null) {
            throw new ServiceException("Zum Abgleich ist ein " + which + "-Tableau erforderlich.");
        }
        atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
    }

    @Override
    @SneakyThrows
    public Map<String, Object> process(Inventar inventar) {

        // A sorted map seeded with nummer and invid; a tableau field with either name would
        // overwrite these entries.
        Map<String, Object> result = new TreeMap<>();
        result.put("nummer", inventar.getNummer());
        result.put("invid", inventar.getId());

        // Den Buchungskreis wählen, falls dieser nicht explizit gesetzt war
        if (inventar.getMandant() == null)
            inventar.setMandant(buckr.getMandant());
        // This fallback changes the passed Inventar itself, and that Inventar is converted for the
        // formula functions below.
        if (inventar.getBuckr() == null)
            inventar.setBuckr(buckr.getBuckr());

        // Templates zum Befüllen und Freifelder holen
        Map<String, FreeItem> tabDict = atfdList.stream().collect(Collectors.toMap(
                AnlTabFeldDef::getFieldname,
                def -> {
                    try {
                        return new AnlTabField(def);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                },
                (existing, duplicate) -> existing,
                TreeMap::new
        ));
        // Free fields are put in after the tableau fields, so a free field whose name equals a
        // tableau field replaces it in the dict.
        serviceProvider.getInventarService().getFreifelder(user, inventar, false, false).forEach(freifeld -> {
            try {
                FreeItem freeItem = new FreeItem(freifeld);
                freeItem.setStringValue(freifeld.getStringValue());
                tabDict.put(freeItem.getName(), freeItem);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Ersetzen der Tabellenwerte im Freifelder-Dict durch die Werte ihrer Quellfelder
        for (FreeItem v : tabDict.values()) {
            if (v instanceof AnlTabField) {
                // Values are copied in the dict's sorted name order. If field A1 takes its value
                // from A2 and A2 takes its value from B, then A1 receives A2's value from before
                // A2 was updated.
                if (v.getKategorie().equals("Werte") || v.getKategorie().equals("Werte2")) {
                    AnlTabField avf = (AnlTabField) v;
                    // An empty source, or a source not present in the dict, leaves the field's
                    // value unchanged.
                    if (!avf.getSource().isEmpty()) {
                        FreeItem avf2 = tabDict.get(avf.getSource());
                        if (avf2 != null) {
                            v.setStringValue(avf2.getStringValue());
                        }
                    }
                }
            }
        }

        // Nun das Dict durch die Formel-Parsen-Maschine jagen
        FormelParser formelParser = new FormelParser();
        // The inventory is handed to the formula functions as a DtaInv data group.
        FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, buckr,
                (DtaInv) PojoConverter.convertToDataGroup(inventar, DtaInv.class));
        try {
            formelParser.init(tabDict, formelFunctions);
            formelParser.computeAllFormeln(false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        // Ergebnisse ins Ergebnis-Dict schreiben mit den restlichen reinen Inventarfeldern
        for (FreeItem freeItem : tabDict.values()) {
            if (freeItem instanceof AnlTabField) {
                AnlTabField atf = (AnlTabField) freeItem;
                // Any value other than J, ignoring case and surrounding spaces, returns null.
                // Fields that sort before A0001 have already been added to result but are
                // discarded with it.
                if (atf.getName().equals("A0001")) {
                    if (!atf.getStringValue().trim().equalsIgnoreCase("J"))
                        return null;
                }
                // The field object itself is stored, not its string value.
                result.put(atf.getName(), atf);
            }
        }
        return result;
    }

}
