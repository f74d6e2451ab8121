/*
 * Sorts AbiGang entries by Mandant, then Abinummer, Gangnr, Buckr and finally Id, looking at each
 * key only when all earlier keys are equal. The untyped compare casts and forwards to the typed
 * one, and all callers share the instance from getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.AbiGang;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der AbiGang-Eintraege.
 */
public class AbiGangComparator implements Comparator {

	private static AbiGangComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((AbiGang)o1, (AbiGang)o2);
	}

	private AbiGangComparator() {
		
	}
	
	public int compare(AbiGang gang1, AbiGang gang2) {
		// A null first argument gives -1 whatever the second is, and a null second gives 1. The
		// keys themselves are compared without null checks.
		if (gang1==null)
			return -1;
		if (gang2==null)
			return 1;

		int result = gang1.getMandant().compareTo(gang2.getMandant());

		if (result == 0) {
			result = gang1.getAbinummer().compareTo(gang2.getAbinummer());
			
			if (result == 0) {
				result = gang1.getGangnr().compareTo(gang2.getGangnr());
				
				if (result == 0) {
					result = gang1.getBuckr().compareTo(gang2.getBuckr());
	
					if (result == 0) {
						result = gang1.getId().compareTo(gang2.getId());
					}
				}
			}
		}

		return result;
	}

	public static synchronized AbiGangComparator getInstance() {
		if (instance == null) {
			instance = new AbiGangComparator();
		}
		return instance;
	}
}
