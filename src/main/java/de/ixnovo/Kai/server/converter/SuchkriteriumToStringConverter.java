package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.Suchkriterium;

import org.springframework.stereotype.Component;

/**
 * Writes a Suchkriterium as compressed JSON. Null gives null.
 */
@Component
public class SuchkriteriumToStringConverter extends AbstractPojoToStringConverter<Suchkriterium> {
}
