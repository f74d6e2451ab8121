/*
 * Reads Wartungspaket objects from strings through the shared base converter, given
 * Wartungspaket.class.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.Wartungspaket;

import org.springframework.stereotype.Component;

@Component
public class StringToWartungspaketConverter extends AbstractStringToPojoConverter<Wartungspaket> {

    public StringToWartungspaketConverter(ObjectMapper objectMapper) {
        super(Wartungspaket.class);
    }

    /**
     * Only delegates to the base class, so null or empty input still yields null and failures
     * still come wrapped in a RuntimeException.
     */
    @Override
    public Wartungspaket convert(String source) {
        return super.convert(source);
    }
}
