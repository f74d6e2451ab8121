/*
 * Orders Standort3 objects by mandant, standort1, standort2, standort3, buckr and id, with each
 * key acting only as a tiebreak for those before it.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Standort3;

import java.util.Comparator;

/**
 * Comparator für Standorte innerhalb eines Mandanten
 */
public class Standort3Comparator implements Comparator {
	private static Standort3Comparator instance = null;

	private Standort3Comparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Standort3)o1, (Standort3)o2);
	}

	public int compare(Standort3 o1, Standort3 o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// Mandant gleich?
		int i = o1.getMandant().compareTo(o2.getMandant());
		
		// Standort1 gleich?
		if (i == 0) {
			i = o1.getStandort1().compareTo(o2.getStandort1());
			
			// Standort2 gleich?
			if (i == 0) {
				i = o1.getStandort2().compareTo(o2.getStandort2());

				// Standort3 gleich?
				if (i == 0) {
					// Example: two entries sharing mandant, standort1 and standort2, with
					// standort3 "A" and "B", get a negative result here, so buckr and id are
					// skipped.
					i = o1.getStandort3().compareTo(o2.getStandort3());

					// Buckr gleich?
					if (i == 0) {
						i = o1.getBuckr().compareTo(o2.getBuckr());
						// ID gleich?
						if (i == 0) {
							// A null id on o1 throws NullPointerException once all other keys tie.
							i = o1.getId().compareTo(o2.getId());
						}
					}
				}
			}
		}
			
		return i;
	}

	public static synchronized Standort3Comparator getInstance() {  
	    if (instance == null) {  
	      instance = new Standort3Comparator();  
	    }  
	    return instance;  
	}  
	
}
