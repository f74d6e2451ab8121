package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.Standort1;

import org.springframework.stereotype.Component;

/**
 * Writes a Standort1 as compressed JSON. Null gives null.
 */
@Component
public class Standort1ToStringConverter extends AbstractPojoToStringConverter<Standort1> {
}
