/*
 * Key converter for Standort1 objects whose key is getStandort1; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.Standort1;

public class Standort1StringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return Standort1.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((Standort1) object);
	}

	public String getKey(Standort1 object) {
		return object.getStandort1();
	}
}
