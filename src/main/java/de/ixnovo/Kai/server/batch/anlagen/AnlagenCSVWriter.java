/*
 * Collects item maps into merged per-group field maps while the step runs, and writes output lines
 * only when the step ends. The constructor reads the connection's properties and picks the tableau
 * named by apfunction. It also looks up static export methods by reflection on an application
 * class whose name is built from the tableau's applid. open writes the optional header line. write
 * merges each item into resultMap under its group key, or under a fresh no-group key, and records
 * inventory ids per key in zuoMap. afterStep turns each merged map into lines with the reflected
 * method, writes them, and passes the ids to the inventory service.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.CSVWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.annotation.AfterStep;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

/**
 * Items are maps from field names to raw values or AnlTabField instances; the keys A0001 and A0002
 * are handled specially in write, and invid carries the inventory id.
 */
public class AnlagenCSVWriter extends CSVWriter<Map<String,Object>> implements StepExecutionListener {
    private final ServiceProvider serviceProvider;
    private final Buchungskreis buckr;
    private final User user;
    private Method methodGetExportString;
    private String headerString;
    private final Map<String, AnlTabField> atfMap;
    private final String applid;
    /**
     * A LinkedHashMap, so afterStep emits groups in the order each key first appeared.
     */
    private final Map<String, Map<String,AnlTabField>> resultMap;
    /**
     * Uses the same keys as resultMap, so afterStep can pair each merged record with its inventory
     * ids.
     */
    private final Map<String, List<Long>> zuoMap;
    private final String exportKoppelNummerFieldName;
    /**
     * Entries have the form group + tab + field name, so a conflict recorded in one group never
     * blocks the same field in another group.
     */
    private final List<String> emptyAtfList;
    private final String batchNum;

    public AnlagenCSVWriter(String filename, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String apfunction, String encoding) throws ServiceException {
        super(filename, encoding);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
		Connection connection = this.serviceProvider.getConnectionService().getConnection(this.user, this.buckr, this.buckr.getConname());
        Properties properties = new Properties();
        if (connection.getConfigparams()!=null) {
            try {
                // The stored config parameters are decompressed and then parsed as Java properties
                // text; when there are none, properties stays empty and only the XML default below
                // applies.
                properties.load(new StringReader(B2Utils.decompress(connection.getConfigparams())));
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        // The exportKoppelnummerFeld property overrides the field marked isKoppelNummer in the
        // XML; the XML lookup always runs, because Java evaluates the default argument before
        // getProperty is called.
        this.exportKoppelNummerFieldName = properties.getProperty("exportKoppelnummerFeld", XML.getValueFromDocument(connection.getApplid(), apfunction,"//feld[@isKoppelNummer='X']", "./@name"));
        AnlTab anlTab;
        if ("Export".equals(apfunction)) {
            anlTab = this.serviceProvider.getAnlagenTableauService().getAnlTab(this.user, this.buckr, this.buckr.getExporttab());
        } else if ("Dialog".equals(apfunction)) {
            anlTab = this.serviceProvider.getAnlagenTableauService().getAnlTab(this.user, this.buckr, this.buckr.getDialogtab());
        } else {
            throw new ServiceException(apfunction+"-Tableau erforderlich.");
        }
        try {
            // The class name is built from the tableau's applid, so an applid without a matching
            // Application class fails construction with a ServiceException.
            Class<?> applClass = Class.forName("de.ixnovo." + anlTab.getApplid() + ".Application");
            try {
                methodGetExportString = applClass.getMethod("getExportString", int.class, Map.class, String.class);
            } catch (NoSuchMethodException e) {
                // With no getExportString method, write ignores every item and nothing is
                // collected.
                methodGetExportString = null;
            }
            try {
                Method methodGetExportHeaderString = applClass.getMethod("getExportHeaderString");
                // invoke(null) only works for a static method; any lookup or call failure just
                // means no header line is written.
                headerString = (String) methodGetExportHeaderString.invoke(null);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                headerString = null;
            }
        } catch (ClassNotFoundException e) {
            throw new ServiceException(e);
        }
        Collection<AnlTabFeldDef> atfDefs = this.serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(this.user, this.buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']",true);
        // Sorted by field name; for duplicate names the first definition wins, and the checked
        // FreeItemException is rethrown unchecked because the lambda cannot throw it.
        atfMap = atfDefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, atfDef-> {
            try {
                return new AnlTabField(atfDef);
            } catch (FreeItemException e) {
                throw new RuntimeException(e);
            }
        }, (f1,f2) -> f1, TreeMap::new));
        applid = connection.getApplid();
        resultMap = new LinkedHashMap<>();
        zuoMap = new LinkedHashMap<>();
        emptyAtfList = new ArrayList<>();
        // The first letter of the applmode enum name plus the current epoch milliseconds, e.g. a
        // mode starting with E gives E followed by 13 digits, passed through B2Convert.fill with
        // 18 and trimmed.
        batchNum = B2Convert.fill(anlTab.getApplmode().name().charAt(0)+""+System.currentTimeMillis(), 18).trim();
	}

    @Override
    public void open(ExecutionContext executionContext) {
        super.open(executionContext);
        // The header is written at open, while data lines only come in afterStep, so it always
        // precedes them.
        if (headerString!=null) {
            try {
                writeLine(headerString);
            } catch (Exception e) {
                throw new ItemStreamException(e);
            }
        }
    }

    @Override
    public void write(Map<String, Object> item, Throwable exception) {
        if (methodGetExportString!=null) {
            // Each item starts from its own copy of every configured field, so all records share one key set.
            Map<String,AnlTabField> map = new TreeMap<>();
            atfMap.forEach((name, atf) -> map.put(name, (AnlTabField) atf.clone()));
            String group = "";
            for (Map.Entry<String,Object> entry : item.entrySet()) {
                // The A0001 entry is ignored completely.
                if (entry.getKey().equals("A0001")) continue;
                else if (entry.getKey().equals("A0002")) {
                    // A0002 carries the group key; items that share it are merged into one record.
                    group = entry.getValue().toString();
                }
                else if (entry.getValue() instanceof AnlTabField) {
                    // An AnlTabField value replaces the clone outright, so this instance itself
                    // goes into the record.
                    map.put(entry.getKey(), (AnlTabField) entry.getValue());
                } else {
                    AnlTabField atf = map.get(entry.getKey());
                    // Raw values are written into the matching clone as strings; keys that are not
                    // configured fields are dropped.
                    if (atf != null) atf.setStringValue(entry.getValue().toString());
                }
            }
            // Ungrouped items get a unique key built from the current record count, e.g. with two
            // records already stored, the key is 2__NOGROUP.
            if (group.isEmpty()) {
                Long invid = (Long) item.get("invid");
                if (invid!=null) {
                    // This must happen before resultMap.put; afterwards, size() would already be
                    // one higher and the keys would no longer match.
                    zuoMap.put(resultMap.size() + "__NOGROUP", List.of(invid));
                }
                resultMap.put(resultMap.size() + "__NOGROUP", map);
            }
            else {
                // füll ggf. andere Felder
                Map<String,AnlTabField> map1 = resultMap.get(group);
                if (map1 == null) {
                    // The first item of a group is stored unchanged and becomes the target that
                    // later items merge into.
                    resultMap.put(group, map);
                }
                else {
                    // emptyAtfList holds group-qualified field names. Once a field is blanked for a
                    // conflict, this loop skips it for the rest of that group only.
                    for (Map.Entry<String, AnlTabField> entry: map.entrySet()) {
                        if (emptyAtfList.contains(group + "\t" + entry.getKey())) continue;
                        AnlTabField atf = map1.get(entry.getKey());
                        // An empty target field takes the new item's value.
                        if (atf.isEmpty()) {
                            atf.setStringValue(entry.getValue().toString());
                        }
                        else {
                            B2DataElementItem item1 = atf.getDataItem();
                            if (item1 instanceof B2DataElementNumericItem) {
                                B2DataElementNumericItem item2 =(B2DataElementNumericItem) item1;
                                item1 = entry.getValue().getDataItem();
                                // Additive numeric fields are summed on their unscaled content,
                                // e.g. 150 + 250 gives 400, and continue skips the conflict check
                                // below.
                                if (item1 instanceof B2DataElementNumericItem && atf.isAdditiv()) {
                                    B2DataElementNumericItem item3 =(B2DataElementNumericItem) item1;
                                    item2.setContentUnscaled(item2.getContentUnscaled() + item3.getContentUnscaled());
                                    continue;
                                }
                            }
                            // Differing values blank the field and record the conflict; without
                            // that record, the now-empty field would be refilled at the isEmpty
                            // check by the next item.
                            if (!atf.toString().equals(entry.getValue().toString())) {
                                atf.setStringValue("");
                                emptyAtfList.add(group + "\t" + entry.getKey());
                            }
                        }
                    }
                }
                Long invid = (Long) item.get("invid");
                if (invid!=null) {
                    // Grouped items collect all of their inventory ids under the shared group key.
                    zuoMap.computeIfAbsent(group, key-> new ArrayList<>()).add(invid);
                }
            }
        }
    }

    @AfterStep
    public ExitStatus afterStep(StepExecution stepExecution) {
        try {
            Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
            for (Map.Entry<String,Map<String,AnlTabField>> entry : resultMap.entrySet()) {
                // Calls the static getExportString with 1, the merged field map and the link field
                // name; each string in the returned array is written as one line.
                String[] temp = (String[]) methodGetExportString.invoke(null, 1,entry.getValue(), exportKoppelNummerFieldName);
                for (String line : temp) {
                    writeLine(line);
                }
                List<Long> invids = zuoMap.get(entry.getKey());
                if (invids!=null && !invids.isEmpty()) {
                    // The inventory ids get the value of the record's link field, as named by
                    // exportKoppelNummerFieldName, and the shared batchNum.
                    serviceProvider.getInventarService().setAnlbuZuo(user, mandant, false, applid, null, invids, entry.getValue().get(exportKoppelNummerFieldName).getStringValue(), batchNum);
                }
            }
            // State is cleared only after every record succeeds; on an exception it stays, and
            // lines already written remain in the file.
            resultMap.clear();
            zuoMap.clear();
            emptyAtfList.clear();
        } catch (Exception e) {
            // Any failure turns into a FAILED exit status, with the error text from B2Protocol as
            // its description.
            return ExitStatus.FAILED.addExitDescription(B2Protocol.getInstance().error(e));
        }
        return ExitStatus.COMPLETED;
    }
}
