/*
 * Key converter for HauptTyp objects whose key is getHaupttyp; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.HauptTyp;

public class HauptTypStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return HauptTyp.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((HauptTyp) object);
	}

	public String getKey(HauptTyp object) {
		return object.getHaupttyp();
	}
}
