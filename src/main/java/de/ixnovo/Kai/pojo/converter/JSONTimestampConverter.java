/*
 * Jackson serializer that writes a Timestamp as an ISO-8601 instant string in UTC.
 */
package de.ixnovo.Kai.pojo.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.time.format.DateTimeFormatter;

import java.io.IOException;
import java.sql.Timestamp;

public class JSONTimestampConverter extends StdSerializer<Timestamp> {

    public JSONTimestampConverter() {
        // Jackson creates the serializer named in @JsonSerialize through this no-argument
        // constructor.
        this(null);
    }

    public JSONTimestampConverter(Class<Timestamp> t) {
        super(t);
    }

    @Override
    public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // ISO_INSTANT always formats in UTC with a trailing "Z", whatever the JVM's default time
        // zone is.
        String isoDateTime = DateTimeFormatter.ISO_INSTANT.format(value.toInstant());
        gen.writeString(isoDateTime);
    }
}
