/*
 * Stores a Timestamp as its epoch milliseconds written as decimal text, and parses that text back
 * into a Timestamp.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Protocol;

import java.sql.Timestamp;

public class TimestampConverter2 extends DBDataConverter {
    @Override
    public Object convert2Java(Object value) {
        final String ts = (String)value;
        // The cast to String selects the String overload, so the call does not recurse into this
        // method.
        return convert2Java(ts);
    }

    @Override
    public Object convert2Jdbc(Object value) {
        final Timestamp timestamp = (Timestamp)value;
        return convert2Jdbc(timestamp);
    }

    public Timestamp convert2Java(String value) {
        if(value != null && !value.toString().trim().isEmpty()) {
            try {
                // Parses the text as milliseconds since the epoch, so "1500" gives a Timestamp 1.5
                // seconds after the epoch. Text with blanks or non-digits throws a
                // NumberFormatException.
                return new Timestamp(Long.valueOf(value));
            } catch (Exception e) {
                B2Protocol.getInstance().severe("TimestampConverter2.convert2Java([" + value.getClass().getSimpleName() + "]" + value + ")");
                // The failure is logged, and RuntimeExceptions are then rethrown as they are,
                // while any other exception is wrapped.
                if(e instanceof RuntimeException)
                    throw (RuntimeException)e;
                else
                    throw new RuntimeException(e);
            }
        } else
            return null;
    }

    public String convert2Jdbc(Timestamp value) {
        if(value != null)
            return "" + value.getTime();
        else
            return null;
    }
}
