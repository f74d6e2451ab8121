/*
 * Key converter for Bereich objects whose key is getBereich; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.Bereich;

public class BereichStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return Bereich.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((Bereich) object);
	}

	public String getKey(Bereich object) {
		return object.getBereich();
	}
}
