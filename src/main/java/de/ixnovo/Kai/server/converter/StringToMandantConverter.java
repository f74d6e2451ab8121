/*
 * Reads Mandant objects from strings; all decoding is done by the shared base converter, given
 * Mandant.class.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.Mandant;

import org.springframework.stereotype.Component;

@Component
public class StringToMandantConverter extends AbstractStringToPojoConverter<Mandant> {

    public StringToMandantConverter(ObjectMapper objectMapper) {
        super(Mandant.class);
    }
}
