/*
 * Sorts Bereich entries by Mandant, Buckr, Orgeinheit, Bereich and Id, in that priority. Each key
 * uses its own compareTo and is looked at only when all earlier keys are equal. Unlike the
 * AbiBereich ordering, Buckr is the second key here.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Bereich;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der Bereiche.
 */
public class BereichComparator implements Comparator {

	private static BereichComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((Bereich)o1, (Bereich)o2);
	}

	private BereichComparator() {
		
	}
	
	public int compare(Bereich bereich1, Bereich bereich2) {
		// A null first argument gives -1 and a null second gives 1. The keys are then compared
		// without null checks.
		if (bereich1==null)
			return -1;
		if (bereich2==null)
			return 1;

		int result = bereich1.getMandant().compareTo(bereich2.getMandant());

		if (result == 0) {
			result = bereich1.getBuckr().compareTo(bereich2.getBuckr());

			if (result == 0) {
				result = bereich1.getOrgeinheit().compareTo(bereich2.getOrgeinheit());
						
				if (result == 0) {
					result = bereich1.getBereich().compareTo(bereich2.getBereich());
					
					if (result == 0) {
						result = bereich1.getId().compareTo(bereich2.getId());
					}
				}
			}
		}

		return result;
	}

	public static synchronized BereichComparator getInstance() {
		if (instance == null) {
			instance = new BereichComparator();
		}
		return instance;
	}
}
