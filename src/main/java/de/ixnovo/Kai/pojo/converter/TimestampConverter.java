/*
 * Converts a Timestamp to and from a date-only string in BASIC_ISO_DATE form, with eight digits
 * for year, month and day. The time of day is not kept.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Protocol;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.sql.Timestamp;

public class TimestampConverter extends DBDataConverter {
    @Override
    public Object convert2Java(Object value) {
        final String date = (String)value;
        // The local variable's type is String, so this call goes to the String overload rather
        // than back into this method.
        return convert2Java(date);
    }

    @Override
    public Object convert2Jdbc(Object value) {
        final Timestamp timestamp = (Timestamp)value;
        return convert2Jdbc(timestamp);
    }

    public Timestamp convert2Java(String value) {
        if(value != null && !value.isBlank()) {
            try {
                // Text that does not parse throws a DateTimeParseException, which is logged below
                // and then rethrown.
                LocalDate ld = LocalDate.from(DateTimeFormatter.BASIC_ISO_DATE.parse(value));
                // The parsed date is set to midnight in the JVM's default time zone.
                return Timestamp.valueOf(ld.atStartOfDay());
            } catch (Exception e) {
                B2Protocol.getInstance().severe("TimestampConverter.convert2Java([" + value.getClass().getSimpleName() + "]" + value + ")");
                // Only RuntimeExceptions can reach this point, so the exception can be rethrown
                // without wrapping.
                throw e;
            }
        } else
            return null;
    }

    public String convert2Jdbc(Timestamp value) {
        if(value != null) {
            // Formatting drops the time part, so a saved and reloaded value comes back at midnight
            // of the same local date.
            return DateTimeFormatter.BASIC_ISO_DATE.format(value.toLocalDateTime());
        } else
            return null;
    }
}
