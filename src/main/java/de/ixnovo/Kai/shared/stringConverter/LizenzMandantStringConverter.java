/*
 * Key converter for LizenzMandant objects whose key is getName; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.LizenzMandant;

public class LizenzMandantStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return LizenzMandant.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((LizenzMandant) object);
	}

	public String getKey(LizenzMandant object) {
		return object.getName();
	}
}
