/*
 * Orders UnterTyp objects by mandant, haupttyp, untertyp, buckr and id, comparing a key only after
 * all earlier keys tie.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.UnterTyp;

import java.util.Comparator;

/**
 * Comparator für Untertypen innerhalb eines Mandanten
 */
public class UnterTypComparator implements Comparator {
	private static UnterTypComparator instance = null;

	private UnterTypComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((UnterTyp)o1, (UnterTyp)o2);
	}

	public int compare(UnterTyp o1, UnterTyp o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// Mandant gleich?
		int i = o1.getMandant().compareTo(o2.getMandant());
		
		// Haupttyp gleich?
		if (i == 0) {
			// Haupttyp is compared before untertyp, so untertypen group beneath their haupttyp
			// within a mandant.
			i = o1.getHaupttyp().compareTo(o2.getHaupttyp());
			
			// Untertyp gleich?
			if (i == 0) {
				i = o1.getUntertyp().compareTo(o2.getUntertyp());
				
				// Buckr gleich?
				if (i == 0) {
					// Example: with equal mandant, haupttyp and untertyp, buckr "0001" and "0002"
					// gives a negative result here and id is never read.
					i = o1.getBuckr().compareTo(o2.getBuckr());
					// ID gleich?
					if (i == 0) {
						i = o1.getId().compareTo(o2.getId());
					}
				}
			}
		}
			
		return i;
	}

	public static synchronized UnterTypComparator getInstance() {  
	    if (instance == null) {  
	      instance = new UnterTypComparator();  
	    }  
	    return instance;  
	}  
	
}
