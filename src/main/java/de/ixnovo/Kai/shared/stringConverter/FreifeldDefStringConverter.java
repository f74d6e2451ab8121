/*
 * Key converter for FreifeldDef objects whose key is getName; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.FreifeldDef;

public class FreifeldDefStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return FreifeldDef.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((FreifeldDef) object);
	}

	public String getKey(FreifeldDef object) {
		return object.getName();
	}
}
