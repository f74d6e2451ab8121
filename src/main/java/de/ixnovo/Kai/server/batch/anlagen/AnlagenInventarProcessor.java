/*
 * Converts one asset record into a new Inventar, or into null when the record must not be
 * imported. The constructor merges the key and data field definitions of the dialog and import
 * tableaus into atfMap. process then fills the A-fields from the stored asset, builds the asset
 * key and refuses assets already linked to an inventory record. It then evaluates formulas, copies
 * I-fields into Inventar setters through the static translateMap and copies X-fields into free
 * fields. The AnlTabField objects in atfMap are reused and overwritten by every call to process,
 * so calls must not overlap.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.batch.item.ItemProcessor;

public class AnlagenInventarProcessor implements ItemProcessor<Map<String, Object>, Inventar> {
    /**
     * Parses numbers in German notation by dropping dots and turning the comma into a decimal
     * point; for example " 1.234,56 " becomes "1234.56". Blank input gives zero, null gives null,
     * and any other non-numeric text throws NumberFormatException.
     */
    private static final Function<String, BigDecimal> convertToBigDecimal = s -> {
        if (s == null)
            return null;
        else if (s.isBlank())
            return BigDecimal.ZERO;
        else
            return new BigDecimal(s.trim().replaceAll("\\.", "").replaceAll(",", "."));
    };
    /**
     * Blank or null input gives null. Text the date format cannot parse is logged and also yields
     * null, so a bad date leaves the field empty instead of failing the record.
     */
    private static final Function<String, Timestamp> convertToTimestamp = s -> {
        if (s == null || s.isBlank())
            return null;
        else
            try {
                return new Timestamp(Const.SDF_ddMMyyyy.parse(s).getTime());
            } catch (ParseException e) {
                B2Protocol.getInstance().printError(e);
                return null;
            }
    };

    /**
     * Pairs an Inventar setter with the converter for its argument; a null converter means the
     * field's string value is passed unchanged.
     */
    private record MethodMapping<O>(
        Method method,
        Function<String, O> converter
    ) {};

    /**
     * Maps I-field codes to Inventar setters. I0001 has no entry because process handles it as the
     * import switch.
     */
    private static final Map<String, MethodMapping<?>> translateMap;

    static {
        translateMap = new TreeMap<>();

        // Setters are looked up once by reflection. If one is missing, the RuntimeException aborts
        // class initialisation, so no processor can be created.
        try {
            translateMap.put("I0010", new MethodMapping<>(Inventar.class.getMethod("setNummer", String.class), null));
            translateMap.put("I0015", new MethodMapping<>(Inventar.class.getMethod("setFremdschluessel", String.class), null));
            translateMap.put("I0020", new MethodMapping<>(Inventar.class.getMethod("setBez", String.class), null));
            translateMap.put("I0030", new MethodMapping<>(Inventar.class.getMethod("setBeschreib", String.class), null));
            translateMap.put("I0040", new MethodMapping<>(Inventar.class.getMethod("setHaupttyp", String.class), null));
            translateMap.put("I0050", new MethodMapping<>(Inventar.class.getMethod("setUntertyp", String.class), null));
            translateMap.put("I0060", new MethodMapping<>(Inventar.class.getMethod("setStandort1", String.class), null));
            translateMap.put("I0070", new MethodMapping<>(Inventar.class.getMethod("setStandort2", String.class), null));
            translateMap.put("I0080", new MethodMapping<>(Inventar.class.getMethod("setStandort3", String.class), null));
            translateMap.put("I0090", new MethodMapping<>(Inventar.class.getMethod("setOrgeinheit", String.class), null));
            translateMap.put("I0100", new MethodMapping<>(Inventar.class.getMethod("setBereich", String.class), null));
            translateMap.put("I0110", new MethodMapping<>(Inventar.class.getMethod("setMenge", BigDecimal.class), convertToBigDecimal));
            translateMap.put("I0120", new MethodMapping<>(Inventar.class.getMethod("setEinheit", String.class), null));
            translateMap.put("I0130", new MethodMapping<>(Inventar.class.getMethod("setDatumzugang", Timestamp.class), convertToTimestamp));
            translateMap.put("I0140", new MethodMapping<>(Inventar.class.getMethod("setDatumabgang", Timestamp.class), convertToTimestamp));
            translateMap.put("I0150", new MethodMapping<>(Inventar.class.getMethod("setGrundabgang", String.class), null));
            translateMap.put("I0160", new MethodMapping<>(Inventar.class.getMethod("setKzabgang", String.class), null));
            translateMap.put("I0170", new MethodMapping<>(Inventar.class.getMethod("setInvmuster", String.class), null));
        } catch (NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    /**
     * Field definitions keyed by field name in a TreeMap, whose sorted order process relies on.
     * A-fields come before I-fields, which come before X-fields, and I0001 sorts ahead of every
     * code in translateMap. As a result, the Inventar exists before any setter or free-field
     * lookup needs it.
     */
    private final Map<String, AnlTabField> atfMap;
    private final String applid;

    public AnlagenInventarProcessor(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher, User user, Buchungskreis buckr) throws ServiceException {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;

        // Dialog fields are added before import fields, so when both tableaus define the same
        // field name, the merge function below keeps the dialog definition. The XPath picks only
        // fields flagged as key (isPKey) or data (isData).
        List<AnlTabFeldDef> atfds = new ArrayList<>();
        AnlTab tabDialog = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        if(tabDialog == null)
            throw new ServiceException("Zum Import ist ein Dialog-Tableau erforderlich.");
        atfds.addAll(serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, tabDialog, "//feld[@isPKey='X'] | //feld[@isData='X']", false));
        AnlTab tabImport = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getImporttab());
        if(tabImport == null)
            throw new ServiceException("Zum Import ist ein Import-Tableau erforderlich.");
        atfds.addAll(serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, tabImport, "//feld[@isPKey='X'] | //feld[@isData='X']", true));

        atfMap = atfds.stream().collect(Collectors.toMap(
            AnlTabFeldDef::getFieldname,
            atfd -> {
                try {
                    AnlTabField atf = new AnlTabField(atfd);
                    // Fields whose names start with "A" receive the asset values loaded in process
                    // and are put in category "Manuell".
                    if(atf.getName().startsWith("A"))
                        atf.setKategorie("Manuell");
                    return atf;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            },
            (atf1, atf2) -> atf1,
            TreeMap::new));

        // The import tableau's applid is stored on every new Inventar and is used to look up
        // existing links.
        applid = tabImport.getApplid();
    }

    @Override
    @SneakyThrows
    public Inventar process(Map<String, Object> item) {
        // lese Anlagenwert
        Map<String, Object> values = serviceProvider.getAnlagenService().getAnlage(user, buckr, item);

        // prüfe, ob der Schlüssel schon verwendet wird
        StringBuilder sb = new StringBuilder();
        // A-fields take the asset's stored values, with a missing value set to "", and every other
        // field is reset to "" so nothing carries over from the previous record. The string forms
        // of the key fields' data items are appended in field-name order without a separator; for
        // example, key parts "4711" and "01" give the asset key "471101".
        atfMap.values().forEach(atf -> {
            if(atf.getName().startsWith("A"))
                atf.setStringValue(values.getOrDefault(atf.getName(), "").toString());
            else
                atf.setStringValue("");
            if(atf.isPKey())
                sb.append(atf.getDataItem().toString());
        });
        // Looks for at most one inventory record in the stock list (ListArt.BESTAND) with the same
        // applid and asset key; any hit means the asset is already linked, and the record is
        // rejected.
        Suchkriterium krit = new Suchkriterium();
        krit.setMandant(buckr.getMandant());
        krit.setBuckr(buckr.getBuckr());
        krit.setListart(ListArt.BESTAND);
        krit.setSuchart(SuchArt.I);
        krit.setApplid(applid);
        krit.setAnlkey(sb.toString());
        List<Inventar> existing = serviceProvider.getInventarService().getInventare(user, buckr, krit, List.of("nummer"), null, 1);
        if(!existing.isEmpty()) {
            throw new ServiceException(String.format("Anlagegut %s ist bereits mit Inventargut %s verknüpft.",
                                                     Methods.getAnlPrintKey(atfMap, null),
                                                     existing.get(0).getNummer()));
        }

        // rechne Formeln
        FormelParser parser = new FormelParser();
        // Formulas run after the A-fields and the key are set, so I- and X-fields can be computed
        // from the asset values. Any error, checked or not, becomes a ServiceException.
        try {
            parser.init(atfMap, new FormelFunctions(serviceProvider, user, buckr));
            parser.computeAllFormeln(false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        Inventar inventar = null;
        Map<String, Freifeld> freifelder = null;

        // übertrage die Werte
        for(AnlTabField atf : atfMap.values()) {
            if(atf.getName().startsWith("I")) {
                // I0001 is the import switch: only "J", ignoring case and surrounding spaces,
                // creates the Inventar. Anything else returns null, which Spring Batch treats as a
                // filtered item that is never written.
                if(atf.getName().equals("I0001")) {
                    if(atf.getStringValue().trim().equalsIgnoreCase("J")) {
                        inventar = new Inventar();
                        inventar.setMandant(buckr.getMandant());
                        inventar.setBuckr(buckr.getBuckr());
                        inventar.setNoaanlbu(Boolean.FALSE);
                        inventar.setApplid(applid);
                        inventar.setAnlkey(sb.toString());
                        inventar.setIskoppelnummer(Boolean.FALSE);
                    } else {
                        // nicht importieren
                        return null;
                    }
                } else {
                    // I-fields without a translateMap entry are ignored, and mapped ones go
                    // through their converter; for example, I0110 with "2,5" calls setMenge with
                    // 2.5.
                    MethodMapping<?> methodMapping = translateMap.get(atf.getName());
                    if (methodMapping != null) {
                        if (methodMapping.converter() != null)
                            methodMapping.method().invoke(inventar, methodMapping.converter().apply(atf.getStringValue()));
                        else
                            methodMapping.method().invoke(inventar, atf.getStringValue());
                    }
                }
            } else if(atf.getName().startsWith("X")) {
                // Free-field definitions are loaded only on the first X-field of a record, for the
                // Inventar just built, and keyed by name; if two share a name, the first is kept.
                if(freifelder == null) {
                    // lade die Freifelder
                    freifelder = serviceProvider.getInventarService().getFreifelder(user, inventar, Boolean.FALSE, Boolean.FALSE)
                                                .stream()
                                                .collect(Collectors.toMap(
                                                    Freifeld::getName,
                                                    f -> f,
                                                    (f1, f2) -> f1,
                                                    TreeMap::new));
                }
                // An X-field's source names the free field it fills; sources without a matching
                // free field are ignored.
                var freifeld = freifelder.get(atf.getSource());
                if(freifeld != null)
                    freifeld.setValue(atf.getStringValue());
            }
        }

        // The free fields are stored as XML only if some X-field caused them to be loaded.
        if(freifelder != null && inventar != null)
            inventar.setFreeitemsdata(Freifeld.toXMLString(freifelder.values()));

        return inventar;
    }

}
