/*
 * Key converter for Standort2 objects whose key is getStandort2; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.Standort2;

public class Standort2StringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return Standort2.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((Standort2) object);
	}

	public String getKey(Standort2 object) {
		return object.getStandort2();
	}
}
