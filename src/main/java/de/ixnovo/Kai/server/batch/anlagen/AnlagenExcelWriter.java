/*
 * Writes item maps to the sheet Datenübergabe Anlagenbuch, with the same column layout the reader
 * declares. The constructor builds every key and data field of the dialog tableau plus its format
 * info. createCellValue turns an AnlTabField into a typed cell value through FeldDef.convertValue
 * and that field's formatter, and passes other values through unchanged.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.item.ExecutionContext;

public class AnlagenExcelWriter extends ExcelWriter<Map<String,Object>> {
    private final Map<String, AnlTabField> atfMap;
    /**
     * Filled as a side effect of the atfMap collector, keyed by field name.
     */
    private final Map<String, FieldFormat> dufMap = new TreeMap<>();

    public AnlagenExcelWriter(String file, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String linemapper) {
        super(file,null, linemapper);
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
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
    protected String getDefaultSheetName() {
        return "Datenübergabe Anlagenbuch";
    }

    @Override
    protected Object createCellValue(Map<String, Object> item, ExcelAnnotationValue eav) {
        // Looks the value up by the column's field name, not its caption, so nummer and the field
        // names map straight to item keys.
        Object o = item.get(eav.getFieldName());
        if (o instanceof AnlTabField) {
            AnlTabField atf = (AnlTabField) o;
            FieldFormat fieldFormat = dufMap.get(atf.getName());
            if (fieldFormat!=null) {
                // Converts the field's string value with its definition and formatter.
                o = FeldDef.convertValue(atf.getStringValue(), false, fieldFormat.def, fieldFormat.formatter);
            } else {
                // A field with no format info is written as its plain string.
                o = atf.getStringValue();
            }
        }
        return o;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext executionContext, String fileName, Collection<ExcelAnnotationValue> schema) {
        ExcelAnnotationValue av;
        int seq=1;
        Class<?> cl = String.class;
        String cap = "nummer";
        String format = null;
        av = new ExcelAnnotationValue(cl, "nummer", cap, format, Const.DF_000.format(seq++)+"nummer");
        schema.add(av);
        for (AnlTabField atf : atfMap.values()) {
            // Fields whose mode 0 is A get no column, just as in the reader.
            if ("A".equalsIgnoreCase(atf.getMode(0))) continue;
            FieldFormat fieldFormat = dufMap.get(atf.getName());
            if (fieldFormat!=null) {
                // The datatype Zahlen becomes a BigDecimal column and Datum a Date column; any
                // other datatype becomes String.
                cl = fieldFormat.def.getDatatyp().equals("Zahlen") ? BigDecimal.class
                        : fieldFormat.def.getDatatyp().equals("Datum") ? Date.class
                        : String.class;
                format = Methods.freifeldDef2ColumnFormatString(fieldFormat.def);
            } else {
                cl = String.class;
                format = null;
            }
            // The caption is name:Bezeichnung, the same form that AnlagenExcelReader splits at the
            // first colon.
            av = new ExcelAnnotationValue(cl, atf.getName(), atf.getName() + ":" + atf.getBezeichnung(), format, Const.DF_000.format(seq++) + atf.getName());
            schema.add(av);
        }
        return schema;
    }

    private final static record FieldFormat(AnlTabFeldDef def, B2DataElementItem formatter) {
    }
}
