/*
 * Stores a list of SuchKriteriumFreifeld as a compressed JSON array string, and reads that string
 * back into a list.
 */
package de.ixnovo.Kai.pojo.converter;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.spring.PojoHelper;

import java.util.Arrays;
import java.util.List;

public class SuchKriteriumFreifelderConverter extends DBDataConverter {

    @Override
    public Object convert2Jdbc(Object value) {
        // The cast is unchecked. A value that is not a List fails with a ClassCastException here,
        // while a List of the wrong element type fails only when it is converted to an array.
        return convert2Jdbc((List<SuchKriteriumFreifeld>)value);
    }

    public Object convert2Jdbc(List<SuchKriteriumFreifeld> value) {
        if(value != null) {
            try {
                // The list is converted to an array so that the JSON is an array, which matches
                // the SuchKriteriumFreifeld[] type convert2Java parses.
                SuchKriteriumFreifeld[] kf = value.toArray(new SuchKriteriumFreifeld[0]);
                return B2Utils.compress(PojoHelper.pojo2json(kf));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        } else
            return value;
    }

    @Override
    public List<SuchKriteriumFreifeld> convert2Java(Object value) {
        // A null value, a non-String value or a blank string all return null rather than an empty
        // list.
        if(value instanceof String && !value.toString().trim().isEmpty()) {
            try {
                SuchKriteriumFreifeld[] kf = (SuchKriteriumFreifeld[]) PojoHelper.json2pojo(SuchKriteriumFreifeld[].class, B2Utils.decompress(value.toString()));
                // Arrays.asList returns a fixed-size list, so add and remove on the result throw
                // UnsupportedOperationException.
                return Arrays.asList(kf);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        } else
            return null;
    }
}
