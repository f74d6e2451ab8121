/*
 * Reads Buchungskreis objects from strings; the shared base converter, given Buchungskreis.class,
 * does the decoding and the null handling.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.Buchungskreis;

import org.springframework.stereotype.Component;

@Component
public class StringToBuckrConverter extends AbstractStringToPojoConverter<Buchungskreis> {

    public StringToBuckrConverter(ObjectMapper objectMapper) {
        super(Buchungskreis.class);
    }
}
