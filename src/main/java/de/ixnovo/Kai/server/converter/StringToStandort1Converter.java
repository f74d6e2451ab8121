/*
 * Reads Standort1 objects from strings; the shared base converter, given Standort1.class, does the
 * decoding and the null handling.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.Standort1;

import org.springframework.stereotype.Component;

@Component
public class StringToStandort1Converter extends AbstractStringToPojoConverter<Standort1> {
    public StringToStandort1Converter(ObjectMapper objectMapper) {
        super(Standort1.class);
    }
}
