package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.Mandant;

import org.springframework.stereotype.Component;

/**
 * Writes a Mandant as compressed JSON. Null gives null.
 */
@Component
public class MandantToStringConverter extends AbstractPojoToStringConverter<Mandant> {
}
