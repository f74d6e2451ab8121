/*
 * Converts ApplMode values to and from their constant names for Excel import and export.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

public class ApplModeExcelConverter extends ExcelDataConverter {

    @Override
    public Object convert2Java(Object value) {
        if (value == null) return null;
        try {
            // valueOf needs an exact, case-sensitive match with a constant name. Any other text is
            // rethrown as a RuntimeException that names the value.
            return ApplMode.valueOf(value.toString());
        } catch (IllegalArgumentException iae) {
            throw new RuntimeException("Wert " + value.toString() + " für ApplMode ungültig.");
        }
    }

    @Override
    public Object convert2Excel(Object value) {
        if (value == null) return null;
        // Writes name(), which is the same text convert2Java parses, so a round trip gives back
        // the same constant.
        return ((ApplMode) value).name();
    }

    public Class<?> getJavaClass() {
        return ApplMode.class;
    }

    @Override
    public Class<?> getExcelClass() {
        return String.class;
    }
}
