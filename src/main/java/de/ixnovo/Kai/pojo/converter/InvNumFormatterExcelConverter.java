/*
 * Translates between the formatter name shown in Excel and the formatter class name kept on the
 * Java side, with both lookups done by InvNumFormatterFactory.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

public class InvNumFormatterExcelConverter extends ExcelDataConverter {

    // von EXCEL nach DB
    @Override
    public Object convert2Java(Object value) {
        if(value == null) return null;
        // Casts to String, so a cell value of any other type fails with a ClassCastException.
        return InvNumFormatterFactory.getFormatterClassName((String)value);
    }

    // von DB nach EXCEL
    @Override
    public Object convert2Excel(Object value) {
        if(value == null)
            return null;
        return InvNumFormatterFactory.getFormatterName((String)value);
    }

    public Class<?> getJavaClass() {
        return String.class;
    }

    @Override
    public Class<?> getExcelClass() {
        return String.class;
    }
}
