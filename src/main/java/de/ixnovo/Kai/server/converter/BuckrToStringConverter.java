package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.Buchungskreis;

import org.springframework.stereotype.Component;

/**
 * Writes a Buchungskreis as compressed JSON. Null gives null.
 */
@Component
public class BuckrToStringConverter extends AbstractPojoToStringConverter<Buchungskreis> {
}
