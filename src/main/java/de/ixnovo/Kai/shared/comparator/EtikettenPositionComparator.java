/*
 * Sorts EtikettenPosition entries by Mandant, Etityp, Etilay, Xpos, Ypos, Buckr and finally Id.
 * Each key is looked at only when all earlier ones are equal and none is checked for null. Callers
 * share the single instance from getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.EtikettenPosition;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der Etikettenpositionen.
 */
public class EtikettenPositionComparator implements Comparator {

	private static EtikettenPositionComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((EtikettenPosition)o1, (EtikettenPosition)o2);
	}

	private EtikettenPositionComparator() {
		
	}
	
	public int compare(EtikettenPosition etippos1, EtikettenPosition etippos2) {
		// A null first argument gives -1 and a null second gives 1.
		if (etippos1==null)
			return -1;
		if (etippos2==null)
			return 1;

		int result = etippos1.getMandant().compareTo(etippos2.getMandant());

		if (result == 0) {
			result = etippos1.getEtityp().compareTo(etippos2.getEtityp());
			if (result == 0) {
				result = etippos1.getEtilay().compareTo(etippos2.getEtilay());
				if (result == 0) {
					// Xpos outranks Ypos, so on the same layout a position at x=1, y=9 comes
					// before one at x=2, y=1.
					result = etippos1.getXpos().compareTo(etippos2.getXpos());
					if (result == 0) {
						result = etippos1.getYpos().compareTo(etippos2.getYpos());
						if (result == 0) {
							// Buckr comes after both coordinates. Entries at the same spot on the
							// same layout are then ordered by Buckr, and only then by Id.
							result = etippos1.getBuckr().compareTo(etippos2.getBuckr());
							
							if (result == 0) {
								result = etippos1.getId().compareTo(etippos2.getId());
							}
						}
					}
				}
			}
		}

		return result;
	}

	public static synchronized EtikettenPositionComparator getInstance() {
		if (instance == null) {
			instance = new EtikettenPositionComparator();
		}
		return instance;
	}
}
