/*
 * Reads the rows of the sheet Datenübergabe Anlagenbuch into maps keyed by field name. The
 * constructor builds the primary-key fields of the dialog tableau and computes their formulas
 * once, then builds all key and data fields together with their format info. setPojoValues starts
 * every row from those computed key fields, converts each mapped cell, and stores columns whose
 * caption starts with A as cloned AnlTabField values and all others raw. updateColumnList declares
 * the expected columns: nummer first, then each field whose mode 0 is not A.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.springframework.batch.item.ExecutionContext;

public class AnlagenExcelReader extends ExcelReader<Map<String,Object>> {
    private final Map<String, AnlTabField> atfPKeyMap;
    private final Map<String, AnlTabField> atfMap;
    /**
     * Filled as a side effect of the atfMap collector in the constructor, one entry per field
     * name.
     */
    private final Map<String, FieldFormat> dufMap = new TreeMap<>();

    public AnlagenExcelReader(String file, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String linemapper) throws ServiceException {
        super(file,null, linemapper);
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        Collection<AnlTabFeldDef> pkeyDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X']", false);
        try {
            atfPKeyMap = pkeyDefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, atfDef-> {
                try {
                    return new AnlTabField(atfDef);
                } catch (FreeItemException e) {
                    throw new RuntimeException(e);
                }
            }, (f1, f2) -> f1, TreeMap::new));
            FormelParser formelParser = new FormelParser();
            formelParser.init(atfPKeyMap, new FormelFunctions(serviceProvider, user, buckr));
            // Formulas run once here, so every row starts with the same computed key values.
            formelParser.computeAllFormeln(false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        Collection<AnlTabFeldDef> anlTabFeldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']",true);
        atfMap = anlTabFeldDefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, atfDef-> {
            try {
                dufMap.put(atfDef.getFieldname(), new FieldFormat(atfDef, FeldDef.createFormatter(atfDef)));
                return new AnlTabField(atfDef);
            } catch (FreeItemException e) {
                throw new RuntimeException(e);
            }
        }, (field, field2) -> field, TreeMap::new));
    }

    @Override
    protected String getSheetName() {
        return "Datenübergabe Anlagenbuch";
    }

    @Override
    @SneakyThrows
    protected Map<String,Object> setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) {
        // Copies the key-field references, so a row with no cell for a key field keeps the
        // computed value.
        Map<String,Object> valueMap = new TreeMap<>(atfPKeyMap);
        try {
            // POI's getLastCellNum is one past the last cell index; at the extra index, getCell
            // returns null and the cell is skipped.
            for (Integer ix=0; ix<=row.getLastCellNum(); ix++) {
                ExcelAnnotationValue eav = columnMap.get(ix);
                if (eav==null) continue;
                Cell cell = row.getCell(ix);
                if (cell!=null) {
                    Object cellValue = ExcelUtils.getCellValue(cell, eav);
                    if (cellValue instanceof Date) {
                        // Dates become text in the column's output format before they reach the
                        // field.
                        DateFormat df = new SimpleDateFormat(eav.getOutputFormatString());
                        cellValue = df.format(cellValue);
                    }
                    else if (cellValue instanceof BigDecimal) {
                        DecimalFormat df = new DecimalFormat(eav.getOutputFormatString());
                        cellValue = df.format(cellValue);
                    }
                    if (eav.getCaption().startsWith("A")) {
                        // The caption has the form name:Bezeichnung, as built in updateColumnList,
                        // e.g. A0005:Text gives the key A0005.
                        String key = eav.getCaption().split(":", 2)[0];
                        // A caption key that is not a configured field makes get return null, and
                        // the resulting exception is rethrown as ExcelImportException.
                        AnlTabField atf = (AnlTabField) atfMap.get(key).clone();
                        // An empty cell value becomes an empty string rather than null.
                        atf.setStringValue(cellValue==null ? "" : cellValue.toString());
                        valueMap.put(atf.getName(), atf);
                    } else {
                        // Non-A captions such as nummer keep the converted cell value itself.
                        valueMap.put(eav.getCaption(), cellValue);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in the row is reported with the sheet name and the row.
            throw new ExcelImportException(getSheetName(),row,e);
        }
        return valueMap;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext executionContext, Collection<ExcelAnnotationValue> schema) {
        ExcelAnnotationValue av;
        int seq=1;
        Class<?> cl = String.class;
        String cap = "nummer";
        String format = null;
        // The sort key is the formatted sequence number plus the name, so nummer stays the first
        // column.
        av = new ExcelAnnotationValue(cl, "nummer", cap, format, Const.DF_000.format(seq++)+"nummer");
        schema.add(av);
        for (AnlTabField atf : atfMap.values()) {
            // Fields whose mode 0 is A get no column.
            if ("A".equalsIgnoreCase(atf.getMode(0))) continue;
            FieldFormat fieldFormat = dufMap.get(atf.getName());
            if (fieldFormat!=null) {
                // The datatype Zahlen maps to BigDecimal and Datum to Date; any other datatype is
                // read as String.
                cl = fieldFormat.def.getDatatyp().equals("Zahlen") ? BigDecimal.class
                        : fieldFormat.def.getDatatyp().equals("Datum") ? Date.class
                        : String.class;
                format = Methods.freifeldDef2ColumnFormatString(fieldFormat.def);
            } else {
                cl = String.class;
                format = null;
            }
            // The caption joins name and Bezeichnung with a colon, the exact form that
            // setPojoValues splits back apart.
            av = new ExcelAnnotationValue(cl, atf.getName(), atf.getName() + ":" + atf.getBezeichnung(), format, Const.DF_000.format(seq++) + atf.getName());
            schema.add(av);
        }
        return schema;
    }

    private final static record FieldFormat(AnlTabFeldDef def, B2DataElementItem formatter) {
    }
}
