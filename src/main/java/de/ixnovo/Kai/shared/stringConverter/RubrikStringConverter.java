/*
 * Key converter for Rubrik objects whose key is getRubrik; any other argument type fails the cast
 * in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.Rubrik;

public class RubrikStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return Rubrik.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((Rubrik) object);
	}

	public String getKey(Rubrik object) {
		return object.getRubrik();
	}
}
