/*
 * Orders Mandant objects by their mandant value through a lazily created shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Mandant;

import java.util.Comparator;

public class MandantComparator implements Comparator {
	private static MandantComparator instance = null;

	private MandantComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Mandant)o1, (Mandant)o2);
	}

	public int compare(Mandant o1, Mandant o2) {
		// A null first argument returns -1 before o2 is checked; a null o2 alone returns 1.
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// A null mandant on o1 throws NullPointerException.
		return o1.getMandant().compareTo(o2.getMandant());
	}

	public static synchronized MandantComparator getInstance() {  
	    if (instance == null) {  
	      instance = new MandantComparator();  
	    }  
	    return instance;  
	}  
	
}
