/*
 * Key converter for UnterTyp objects whose key is getUntertyp; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.UnterTyp;

public class UnterTypStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return UnterTyp.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((UnterTyp) object);
	}

	public String getKey(UnterTyp object) {
		return object.getUntertyp();
	}
}
