/*
 * Orders MengenEinheit objects by mandant, then einheit, then buckr, then id, reading each key
 * only when all earlier ones are equal.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.MengenEinheit;

import java.util.Comparator;

/**
 * Comparator für Mengeneinheiten innerhalb eines Mandanten
 */
public class MengenEinheitComparator implements Comparator {
	private static MengenEinheitComparator instance = null;

	private MengenEinheitComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((MengenEinheit)o1, (MengenEinheit)o2);
	}

	public int compare(MengenEinheit o1, MengenEinheit o2) {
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
			// Example: with the same mandant, einheit "KG" versus "ST" gives a negative result
			// here, and buckr and id are never read.
			i = o1.getEinheit().compareTo(o2.getEinheit());
			
			// Buckr gleich?
			if (i == 0) {
				// Buckr comes after einheit, so the units of one mandant group by einheit before
				// buckr.
				i = o1.getBuckr().compareTo(o2.getBuckr());
				// ID gleich?
				if (i == 0) {
					i = o1.getId().compareTo(o2.getId());
				}
			}
		}
			
		return i;
	}

	public static synchronized MengenEinheitComparator getInstance() {  
	    if (instance == null) {  
	      instance = new MengenEinheitComparator();  
	    }  
	    return instance;  
	}  
	
}
