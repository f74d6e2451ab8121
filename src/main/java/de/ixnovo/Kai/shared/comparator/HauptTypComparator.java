/*
 * Sorts HauptTyp entries by Mandant, Haupttyp, Buckr and Id, looking at each key only when all
 * earlier ones are equal. The untyped compare casts and forwards to the typed overload, and
 * getInstance returns the one shared instance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.HauptTyp;

import java.util.Comparator;

public class HauptTypComparator implements Comparator {

	private static HauptTypComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((HauptTyp)o1, (HauptTyp)o2);
	}

	private HauptTypComparator() {
		
	}
	
	public int compare(HauptTyp haupttyp1, HauptTyp haupttyp2) {
		// A null first argument gives -1 and a null second gives 1. The keys are read without null
		// checks.
		if (haupttyp1==null)
			return -1;
		if (haupttyp2==null)
			return 1;

		int result = haupttyp1.getMandant().compareTo(haupttyp2.getMandant());

		if (result == 0) {
			result = haupttyp1.getHaupttyp().compareTo(haupttyp2.getHaupttyp());
			if (result == 0) {
				result = haupttyp1.getBuckr().compareTo(haupttyp2.getBuckr());
				if (result == 0) {
					result = haupttyp1.getId().compareTo(haupttyp2.getId());
				}
			}
		}

		return result;
	}

	public static synchronized HauptTypComparator getInstance() {
		if (instance == null) {
			instance = new HauptTypComparator();
		}
		return instance;
	}
}
