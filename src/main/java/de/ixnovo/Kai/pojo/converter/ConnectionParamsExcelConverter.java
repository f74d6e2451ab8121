/*
 * Compresses text with B2Utils when it comes in from Excel and decompresses it when it goes out to
 * Excel.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Basics.B2Utils;

public class ConnectionParamsExcelConverter extends ExcelDataConverter {
    @Override
    public Object convert2Java(Object value) {
        if(value == null) return null;
        // Trims before compressing, so leading and trailing blanks from the cell are not kept.
        return B2Utils.compress(value.toString().trim());
    }

    @Override
    public Object convert2Excel(Object value) {
        if(value == null) return null;
        // Input is trimmed here as well before it is decompressed.
        return B2Utils.decompress(value.toString().trim());
    }

    public Class<?> getJavaClass() {
        return String.class;
    }

    @Override
    public Class<?> getExcelClass() {
        return String.class;
    }
}
