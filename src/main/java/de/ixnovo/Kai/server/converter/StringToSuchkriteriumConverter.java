/*
 * Reads Suchkriterium objects from strings; the shared base converter, given Suchkriterium.class,
 * does the decoding and the null handling.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.Suchkriterium;

import org.springframework.stereotype.Component;

@Component
public class StringToSuchkriteriumConverter extends AbstractStringToPojoConverter<Suchkriterium> {
    public StringToSuchkriteriumConverter(ObjectMapper objectMapper) {
        super(Suchkriterium.class);
    }

}
