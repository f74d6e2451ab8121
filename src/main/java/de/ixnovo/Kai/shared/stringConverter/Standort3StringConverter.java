/*
 * Key converter for Standort3 objects whose key is getStandort3; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.Standort3;

public class Standort3StringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return Standort3.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((Standort3) object);
	}

	public String getKey(Standort3 object) {
		return object.getStandort3();
	}
}
