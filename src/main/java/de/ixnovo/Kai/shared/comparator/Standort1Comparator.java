/*
 * Orders Standort1 objects by mandant, standort1, buckr and id, comparing each key only when every
 * earlier one ties.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Standort1;

import java.util.Comparator;

/**
 * Comparator für Standorte innerhalb eines Mandanten
 */
public class Standort1Comparator implements Comparator {
	private static Standort1Comparator instance = null;

	private Standort1Comparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Standort1)o1, (Standort1)o2);
	}

	public int compare(Standort1 o1, Standort1 o2) {
		// The null checks cover only the objects; a null key field on o1 throws
		// NullPointerException.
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
			
			// Buckr gleich?
			if (i == 0) {
				// Example: with equal mandant and standort1 but buckr "0001" versus "0002", this
				// step ends with a negative result.
				i = o1.getBuckr().compareTo(o2.getBuckr());
				// ID gleich?
				if (i == 0) {
					i = o1.getId().compareTo(o2.getId());
				}
			}
		}
			
		return i;
	}

	public static synchronized Standort1Comparator getInstance() {  
	    if (instance == null) {  
	      instance = new Standort1Comparator();  
	    }  
	    return instance;  
	}  
	
}
