/*
 * Reads AbiUebersicht objects from strings by handing AbiUebersicht.class to the shared
 * string-to-object base converter, which does all the work.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.AbiUebersicht;

import org.springframework.stereotype.Component;

@Component
public class StringToAbiUebersichtConverter extends AbstractStringToPojoConverter<AbiUebersicht> {

    public StringToAbiUebersichtConverter(ObjectMapper objectMapper) {
        super(AbiUebersicht.class);
    }
}
