/*
 * Sorts AbiStamm entries by Mandant ascending, Abinummer descending, then Buckr and Id ascending.
 * The one shared instance comes from getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.AbiStamm;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der AbiStamm-Eintraege.
 */
public class AbiStammComparator implements Comparator {

	private static AbiStammComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((AbiStamm)o1, (AbiStamm)o2);
	}

	private AbiStammComparator() {
		
	}
	
	public int compare(AbiStamm stamm1, AbiStamm stamm2) {
		// A null first argument gives -1 and a null second gives 1, before any key is read.
		if (stamm1==null)
			return -1;
		if (stamm2==null)
			return 1;

		int result = stamm1.getMandant().compareTo(stamm2.getMandant());

		// The swapped operands reverse the order. With Abinummer 5 and 7, comparing 7 to 5 gives a
		// positive result, so the entry with 5 sorts after the one with 7.
		if (result == 0) {
			// Abinummer absteigend
			result = stamm2.getAbinummer().compareTo(stamm1.getAbinummer());
			
			if (result == 0) {
				result = stamm1.getBuckr().compareTo(stamm2.getBuckr());
	
				if (result == 0) {
					result = stamm1.getId().compareTo(stamm2.getId());
				}
			}
		}

		return result;
	}

	public static synchronized AbiStammComparator getInstance() {
		if (instance == null) {
			instance = new AbiStammComparator();
		}
		return instance;
	}
}
