/*
 * Orders Zaehlliste entries by mandant, abinummer, gangnr, nummer, buckr and id, with each key
 * acting only as a tiebreak for the ones before it.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Zaehlliste;

import java.util.Comparator;

/**
 * Vergleicht Zähllisten anhand vorbestimmter Kriterien
 */
public class ZaehllisteComparator implements Comparator {
	private static ZaehllisteComparator instance = null;

	private ZaehllisteComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Zaehlliste)o1, (Zaehlliste)o2);
	}
	
	public int compare(Zaehlliste o1, Zaehlliste o2) {
		// A null o1 gives -1 before o2 is checked.
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// Mandant gleich?
		int i = o1.getMandant().compareTo(o2.getMandant());
		
		// Abi gleich?
		if (i == 0) {
			// Abinummer outranks gangnr and nummer, so entries group by abinummer and then by
			// gangnr within it.
			i = o1.getAbinummer().compareTo(o2.getAbinummer());
			
			// Gang gleich?
			if (i == 0) {
				i = o1.getGangnr().compareTo(o2.getGangnr());
				
				// Nummer gleich?
				if (i == 0) {
					// Nummer is read only for equal gangnr; a null nummer on o1 then throws
					// NullPointerException.
					i = o1.getNummer().compareTo(o2.getNummer());

					// Buckr gleich?
					if (i == 0) {
						i = o1.getBuckr().compareTo(o2.getBuckr());
						// ID gleich?
						if (i == 0) {
							i = o1.getId().compareTo(o2.getId());
						}
					}
				}
			}
		}
			
		return i;
	}
	public static synchronized ZaehllisteComparator getInstance() {  
	    if (instance == null) {  
	      instance = new ZaehllisteComparator();  
	    }  
	    return instance;  
	}  
}
