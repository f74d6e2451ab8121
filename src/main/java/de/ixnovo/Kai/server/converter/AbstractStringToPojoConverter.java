/*
 * Reverses the object-to-string converters. A string is passed through B2Utils.decompress, and
 * Jackson reads the resulting JSON into the class that each subclass hands to the constructor.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractStringToPojoConverter<T> implements Converter<String, T> {
    @Autowired
    private ObjectMapper objectMapper;
    /**
     * Target type for Jackson, supplied per subclass because the generic T is erased at runtime.
     */
    private final Class<T> clazz;

    public AbstractStringToPojoConverter(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T convert(String source) {
        try {
            // Both null and empty input give null, so an empty string never reaches decompress;
            // any failure is wrapped in a RuntimeException.
            if (source != null && !source.isEmpty()) {
                String json = B2Utils.decompress(source);
                return objectMapper.readValue(json, this.clazz);
            }
            return null;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
