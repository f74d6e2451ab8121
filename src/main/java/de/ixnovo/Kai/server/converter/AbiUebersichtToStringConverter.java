package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.AbiUebersicht;

import org.springframework.stereotype.Component;

/**
 * Writes a AbiUebersicht as compressed JSON. Null gives null.
 */
@Component
public class AbiUebersichtToStringConverter extends AbstractPojoToStringConverter<AbiUebersicht> {
}
