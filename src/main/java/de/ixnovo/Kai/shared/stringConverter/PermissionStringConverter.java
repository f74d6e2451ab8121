/*
 * Key converter for Permission objects that builds a slash-separated key from the user id, the
 * mandant and buckr.
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.Permission;

import java.util.Optional;

public class PermissionStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return Permission.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((Permission) object);
	}

	public String getKey(Permission object) {
		StringBuilder buf = new StringBuilder();
		buf.append(object.getUserid()).append("/");
		// A null or blank mandant or buckr becomes "-", while a non-blank value is appended
		// untrimmed; for example user id u1, mandant null and buckr B1 give "u1/-/B1".
		buf.append(Optional.ofNullable(object.getMandant()).orElse("").trim().isEmpty() ? "-" : object.getMandant()).append("/");
		buf.append(Optional.ofNullable(object.getBuckr()).orElse("").trim().isEmpty() ? "-" : object.getBuckr());
		return buf.toString();
	}
}
