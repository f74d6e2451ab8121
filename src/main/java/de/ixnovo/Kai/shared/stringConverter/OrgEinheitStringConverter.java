/*
 * Key converter for OrgEinheit objects whose key is getOrgeinheit; any other argument type fails
 * the cast in getKey(Object).
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Kai.pojo.OrgEinheit;

public class OrgEinheitStringConverter implements IStringConverter {
	@Override
	public Class getClassFor() {
		return OrgEinheit.class;
	}

	@Override
	public String getKey(Object object) {
		return getKey((OrgEinheit) object);
	}

	public String getKey(OrgEinheit object) {
		return object.getOrgeinheit();
	}
}
