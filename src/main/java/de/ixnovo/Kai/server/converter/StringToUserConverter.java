/*
 * Reads User objects from strings; all decoding is done by the shared base converter, given
 * User.class.
 */
package de.ixnovo.Kai.server.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Kai.pojo.User;

import org.springframework.stereotype.Component;

@Component
public class StringToUserConverter extends AbstractStringToPojoConverter<User> {
    public StringToUserConverter(ObjectMapper objectMapper) {
        super(User.class);
    }

}
