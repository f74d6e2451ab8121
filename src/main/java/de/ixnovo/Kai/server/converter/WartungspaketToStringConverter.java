package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.Wartungspaket;

import org.springframework.stereotype.Component;

/**
 * Writes a Wartungspaket as compressed JSON. Null gives null.
 */
@Component
public class WartungspaketToStringConverter extends AbstractPojoToStringConverter<Wartungspaket> {
}
