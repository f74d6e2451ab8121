/*
 * Orders OrgEinheit objects by mandant, then orgeinheit, then buckr, and last id, falling through
 * to a key only on a tie.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.OrgEinheit;

import java.util.Comparator;

/**
 * Comparator für Organisationseinheiten innerhalb eines Mandanten
 */
public class OrgEinheitComparator implements Comparator {
	private static OrgEinheitComparator instance = null;

	private OrgEinheitComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((OrgEinheit)o1, (OrgEinheit)o2);
	}

	public int compare(OrgEinheit o1, OrgEinheit o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// Mandant gleich?
		int i = o1.getMandant().compareTo(o2.getMandant());
		
		// Einheit gleich?
		if (i == 0) {
			// Reached only when both mandant values are equal; a null orgeinheit on o1 throws
			// NullPointerException.
			i = o1.getOrgeinheit().compareTo(o2.getOrgeinheit());
			
			// Buckr gleich?
			if (i == 0) {
				i = o1.getBuckr().compareTo(o2.getBuckr());
				// ID gleich?
				if (i == 0) {
					// Id breaks the last tie, keeping records whose other keys are equal apart
					// when their ids differ.
					i = o1.getId().compareTo(o2.getId());
				}
			}
		}
			
		return i;
	}

	public static synchronized OrgEinheitComparator getInstance() {  
	    if (instance == null) {  
	      instance = new OrgEinheitComparator();  
	    }  
	    return instance;  
	}  
	
}
