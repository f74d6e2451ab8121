package de.ixnovo.Kai.server.converter;

import de.ixnovo.Kai.pojo.User;

import org.springframework.stereotype.Component;

/**
 * Writes a User as compressed JSON. Null gives null.
 */
@Component
public class UserToStringConverter extends AbstractPojoToStringConverter<User> {
}
