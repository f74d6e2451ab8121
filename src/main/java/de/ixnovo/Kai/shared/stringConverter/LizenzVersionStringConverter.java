/*
 * Key converter for LizenzVersion objects whose key is getName; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.LizenzVersion;

public class LizenzVersionStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return LizenzVersion.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((LizenzVersion) object);
	}

	public String getKey(LizenzVersion object) {
		return object.getName();
	}
}
