/*
 * Reads a GDPdU export directory table by table and returns one map per CSV record, each enriched
 * with the Mandant and Berater values. open must be called first. It evaluates the dialog
 * tableau's formulas to get the expected Berater and Mandant numbers, loads or builds the Mandant
 * data group, checks the numbers against it and opens the first data table. getNextRecord then
 * drains the current reader and moves the shared descriptor iterator on to the next existing file
 * that is not the Mandant table, so td names the table of the last returned record. getRecordCount
 * opens every data file on its own without using that iterator, and close releases only the
 * current reader.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.filterCtrl.reader.CSVReader2;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.GDPdU.GDPdUHelper;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptorFactory;
import de.ixnovo.Translator.CSVReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * GDPdU-Reader. Liefert je Daten-Satz ein Map&lt;String,Object&gt;.
 */
public class GDPdUReader {
    /**
     * Created in open and needed by every other method for the data directory, the descriptors and
     * the Mandant table URL and field names, so none of them may be called before open.
     */
    private TableDescriptorFactory tdf;
    private CSVReader csvReader;
    /**
     * Shared cursor over the table descriptors: open advances it to the first readable data table
     * and getNextRecord continues from there, so each descriptor is visited once per open.
     */
    private Iterator<TableDescriptor> tdIterator;
    private TableDescriptor td;
    /**
     * Mandant data group whose Berater and Mandant items are copied into every record that
     * getNextRecord returns.
     */
    private B3DataGroupItem mandant;
    /**
     * Kept from open so that later readers, including those in getRecordCount, decode with the
     * same charset.
     */
    private Charset charSet;

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    public GDPdUReader(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    /**
     * Returns true whenever it does not throw. It throws on a Mandant table with zero or several
     * records, a missing dialog field, or a Berater or Mandant number that differs from the
     * tableau value.
     */
    public boolean open(Path path, Charset charSet) throws Exception {
        // Verbindung laden
        Connection connection = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

        // Templates zum Befüllen holen
        List<AnlTabFeldDef> tabDictDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab()), "//feld[@isSKey='X']", true);
        // Builds one AnlTabField per key field of the dialog tableau, keyed by field name in
        // sorted order. On duplicate names the first definition wins, and a FreeItemException is
        // rethrown unchecked because the lambda cannot throw it.
        Map<String, FreeItem> tabDict = tabDictDefs.stream().collect(Collectors.toMap(
                AnlTabFeldDef::getFieldname,
                def -> {
                    try {
                        return new AnlTabField(def);
                    } catch (FreeItemException e) {
                        throw new RuntimeException(e);
                    }
                },
                (existing, duplicate) -> existing,
                TreeMap::new
        ));

        FormelParser formelParser = new FormelParser();
        formelParser.init(tabDict, new FormelFunctions(serviceProvider, user, buckr));
        // Computes the tableau formulas so the Berater and Mandant fields hold the values that the
        // import data is checked against below.
        formelParser.computeAllFormeln(false);

        // CSV Reader
        this.tdf = new TableDescriptorFactory(path.toString(), connection.getApplid());

        tdIterator = tdf.getTableDescriptors().iterator();
        this.charSet = charSet;
        CSVReader mandantReader = new CSVReader2().setCharset(charSet);

        // Mandant und Beraternr.
        TableDescriptor tc = tdf.getTableDescriptor(tdf.getMandantenTableUrl());
        // When the factory reports no Mandant table, a one-item data group is built from the
        // tableau's Mandant field instead of reading a file, and no Berater check takes place.
        if ("NO_MANDANT_URL".equals(tc.getUrl())) {
            String mandantFieldName = XML.getValueFromDocument(connection.getApplid(), "Dialog", "//feld[@isMandantField='X']", "./@name");
            if(mandantFieldName == null)
                throw new Exception("Feld für Mandant im Dialog-Tableau nicht konfiguriert.");
            AnlTabField mandantField = (AnlTabField) tabDict.get(mandantFieldName);
            if (mandantField == null) {
                throw new Exception("Feld " + mandantFieldName + " nicht vorhanden.");
            }
            mandant = new B3DataGroupItem();
            B2DataElementStringItem adh = new B2DataElementStringItem(3);
            adh.fromExternalString(mandantField.getDataItem().toExternalString());
            // The item is registered under the factory's Mandant field name, which is the name
            // getNextRecord uses to look it up.
            adh.setFieldName(tdf.getMandantFieldName());
            mandant.registerItem(adh, false, tdf.getMandantFieldName());
        } else if (mandantReader.open(null, tdf.getDataDir() + "/" + tc.getUrl(), (String[]) tc.getFieldNames().toArray(new String[0]))) {
            try {
                // Exactly one Mandant record is required; the count is checked before anything is
                // read, so a file with two records fails without building a group.
                if (mandantReader.getRecordCount() == 0) {
                    throw new Exception("Kein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
                }
                if (mandantReader.getRecordCount() > 1) {
                    throw new Exception("Mehr als ein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
                }
                mandant = GDPdUHelper.createDataGroup(tc, (Map) mandantReader.getNextRecord());

                // Beraternr.
                String beraterFieldName = XML.getValueFromDocument(connection.getApplid(), "Dialog",
                        "//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getBeraterFieldName() + "']",
                        "./@name");
                // The dialog field was looked up by dbfieldname, formed as the inventory master
                // table name followed by the Berater field name, and its name attribute now keys
                // into tabDict.
                AnlTabField beraterField = (AnlTabField) tabDict.get(beraterFieldName);
                if (beraterField == null) {
                    throw new Exception("Feld " + beraterFieldName + " nicht vorhanden.");
                }
                // Only the file value is trimmed, so a file value of '1234 ' matches a tableau
                // value of '1234', but a tableau value with spaces does not match.
                if (!beraterField.getStringValue().equals(mandant.getItemByFieldName(tdf.getBeraterFieldName()).toString().trim())) {
                    throw new Exception("Keine Import-Daten für Berater-Nr. " + beraterField.getStringValue() + " vorhanden.");
                }

                // Mandant
                String mandantFieldName = XML.getValueFromDocument(connection.getApplid(), "Dialog",
                        "//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getMandantFieldName() + "']",
                        "./@name");
                AnlTabField mandantField = (AnlTabField) tabDict.get(mandantFieldName);
                if (mandantField == null) {
                    throw new Exception("Feld " + mandantFieldName + " nicht vorhanden.");
                }
                if (!mandantField.getStringValue().equals(mandant.getItemByFieldName(tdf.getMandantFieldName()).toString().trim())) {
                    throw new Exception("Keine Import-Daten für Mandant-Nr. " + mandantField.getStringValue() + " vorhanden.");
                }
            } finally {
                // Closed in finally so the Mandant file is released even when one of the checks
                // throws.
                mandantReader.close();
            }
        }

        // Ersten Tabellen-Daten-Leser erzeugen
        while (tdIterator.hasNext()) {
            // Descriptors whose file does not exist and the Mandant table are skipped. The first
            // remaining file stays open as the current reader.
            td = tdIterator.next();
            String url = tdf.getDataDir() + "/" + td.getUrl();
            csvReader = new CSVReader2().setCharset(charSet);
            File f = new File(url);
            if (f.exists() && !td.getUrl().equals(tdf.getMandantenTableUrl())) {
                csvReader.open(null, url, (String[]) td.getFieldNames().toArray(new String[0]));
                break;
            }
        }

        return true;
    }

    /**
     * Closes only the current table reader; the Mandant reader was already closed in open.
     */
    public void close() throws IOException {
        if (csvReader != null) {
            csvReader.close();
        }
    }

    /**
     * Sums the record counts of every existing data file except the Mandant table, opening and
     * closing a separate reader per file; files with 10 and 5 records give 15. Missing files are
     * logged as severe and add nothing, and open failures are rethrown unchecked.
     */
    public int getRecordCount() {
        int rc = 0;
        for (TableDescriptor td : (Collection<TableDescriptor>) tdf.getTableDescriptors()) {
            if (!td.getUrl().equals(tdf.getMandantenTableUrl())) {
                String url = tdf.getDataDir() + "/" + td.getUrl();
                File f = new File(url);
                if (f.exists()) {
                    CSVReader csvReader = new CSVReader2().setCharset(charSet);
                    try {
                        if (csvReader.open(null, url, (String[]) td.getFieldNames().toArray(new String[0]))) {
                            try {
                                rc += csvReader.getRecordCount();
                            } finally {
                                csvReader.close();
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    B2Protocol.getInstance().severe("Keine Daten für " + td.getUrl() + " vorhanden.");
                }
            }
        }
        return rc;
    }

    /**
     * Returns null once the current reader and all remaining descriptors are exhausted. A table
     * that yields no record is passed over because the loop keeps advancing until a record is read
     * or the iterator ends.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getNextRecord() throws IOException {
        Map<String, Object> values = (Map<String, Object>) csvReader.getNextRecord();
        while (values == null && tdIterator.hasNext()) {
            // The exhausted reader is closed before its replacement is created, so only one table
            // reader is held at a time.
            csvReader.close();
            csvReader = new CSVReader2().setCharset(charSet);
            td = tdIterator.next();
            String url = tdf.getDataDir() + "/" + td.getUrl();
            File f = new File(url);
            if (f.exists() && !td.getUrl().equals(tdf.getMandantenTableUrl())) {
                csvReader.open(null, url, (String[]) td.getFieldNames().toArray(new String[0]));
                values = (Map<String, Object>) csvReader.getNextRecord();
            }
        }
        if (values != null) {
            // The map the reader returned gains the keys @TD and @TDF for the descriptor and
            // factory, plus the Berater and Mandant items under the factory's field names, each
            // added only when that name is non-null.
            values.put("@TD", td);
            values.put("@TDF", tdf);
            if (tdf.getBeraterFieldName() != null)
                values.put(tdf.getBeraterFieldName(), mandant.getItemByFieldName(tdf.getBeraterFieldName()));
            if (tdf.getMandantFieldName() != null)
                values.put(tdf.getMandantFieldName(), mandant.getItemByFieldName(tdf.getMandantFieldName()));
        }
        return values;
    }

    /**
     * Null until open has run.
     */
    public TableDescriptorFactory getTableDescriptorFactory() {
        return tdf;
    }

    /**
     * Descriptor of the table that the most recently returned record came from.
     */
    public TableDescriptor getTableDescriptor() {
        return td;
    }
}
