/*
 * Turns an object into a String for Spring's conversion: Jackson writes it as JSON, and the result
 * of B2Utils.compress on that JSON is returned. Subclasses only fix the type T.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractPojoToStringConverter<T> implements Converter<T, String> {
    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public String convert(T source) {
        try {
            // A null source yields null rather than a string, and any failure, checked or not, is
            // rethrown wrapped in a RuntimeException.
            if (source != null) {
                String json = objectMapper.writeValueAsString(source);
                return B2Utils.compress(json);
            }
            return null;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
