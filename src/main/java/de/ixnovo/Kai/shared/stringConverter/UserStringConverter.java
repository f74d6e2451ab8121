/*
 * Key converter for User objects whose key is getUserid; any other argument type fails the cast in
 * getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.User;

public class UserStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return User.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((User) object);
	}

	public String getKey(User object) {
		return object.getUserid();
	}
}
