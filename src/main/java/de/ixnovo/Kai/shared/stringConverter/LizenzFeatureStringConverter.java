/*
 * Key converter for LizenzFeature objects whose key is getName; any other argument type fails the
 * cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.LizenzFeature;

public class LizenzFeatureStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return LizenzFeature.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((LizenzFeature) object);
	}

	public String getKey(LizenzFeature object) {
		return object.getName();
	}
}
