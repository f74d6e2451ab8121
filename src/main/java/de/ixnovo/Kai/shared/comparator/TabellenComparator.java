/*
 * Orders Tabelle rows by mandant, buckr, the six keys key1 through key6 and finally id, reaching
 * each comparison only when all before it return 0. Unlike the unit and location comparators here,
 * buckr comes right after mandant, so rows of one buckr stay together across all key values.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Tabelle;

import java.util.Comparator;

/**
 * Vergleicht Tabellen anhand vorbestimmter Kriterien
 */
public class TabellenComparator implements Comparator {
	private static TabellenComparator instance = null;

	private TabellenComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Tabelle)o1, (Tabelle)o2);
	}
	
	public int compare(Tabelle o1, Tabelle o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// Mandant gleich?
		int i = o1.getMandant().compareTo(o2.getMandant());
		
		// Buckr gleich?
		if (i == 0) {
			// Example: with the same mandant, buckr "0001" against "0002" returns a negative
			// result here, whatever key1 to key6 hold.
			i = o1.getBuckr().compareTo(o2.getBuckr());

			// Key1 gleich?
			if (i == 0) {
				i = o1.getKey1().compareTo(o2.getKey1());
				
				// Key2 gleich?
				if (i == 0) {
					i = o1.getKey2().compareTo(o2.getKey2());
					
					// Key3 gleich?
					if (i == 0) {
						i = o1.getKey3().compareTo(o2.getKey3());
						
						// Key4 gleich?
						if (i == 0) {
							i = o1.getKey4().compareTo(o2.getKey4());
							
							// Key5 gleich?
							if (i == 0) {
								i = o1.getKey5().compareTo(o2.getKey5());
								
								// Key6 gleich?
								if (i == 0) {
									i = o1.getKey6().compareTo(o2.getKey6());
									
									// ID gleich?
									if (i == 0) {
										// Only rows whose id and all other keys are equal compare
										// as 0.
										i = o1.getId().compareTo(o2.getId());
									}
								}
							}
						}
					}
				}
			}
		}
			
		return i;
	}
	  public static synchronized TabellenComparator getInstance() {  
	    if (instance == null) {  
	      instance = new TabellenComparator();  
	    }  
	    return instance;  
	  }  
}
