/*
 * Maps Boolean fields to a string column that holds "X" for true.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;

public class BooleanConverter extends DBDataConverter {
    @Override
    public Object convert2Java(Object value) {
        if(value == null) return null;
        String s = value.toString().trim();
        // Trims and ignores case, so " x " reads as true. Any other text, including an empty
        // string, reads as false.
        return s.equalsIgnoreCase("X");
    }

    @Override
    public Object convert2Jdbc(Object value) {
        // Returns "" for false, for null and for any value that is not a Boolean.
        if(value instanceof Boolean && (Boolean)value)
            return "X";
        else
            return "";
    }
}
