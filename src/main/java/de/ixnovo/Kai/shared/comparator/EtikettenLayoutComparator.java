/*
 * Sorts EtikettenLayout entries by Mandant, Etityp, Etilay, then Buckr, and finally Id. Buckr is
 * the only key checked for null. Layouts without a Buckr come before those with one.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.EtikettenLayout;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der Etikettenlayout.
 */
public class EtikettenLayoutComparator implements Comparator {

	private static EtikettenLayoutComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((EtikettenLayout)o1, (EtikettenLayout)o2);
	}

	private EtikettenLayoutComparator() {
		
	}
	
	public int compare(EtikettenLayout etilay1, EtikettenLayout etilay2) {
		// A null first argument gives -1 and a null second gives 1.
		if (etilay1==null)
			return -1;
		if (etilay2==null)
			return 1;

		int result = etilay1.getMandant().compareTo(etilay2.getMandant());

		if (result == 0) {
			result = etilay1.getEtityp().compareTo(etilay2.getEtityp());
			if (result == 0) {
				result = etilay1.getEtilay().compareTo(etilay2.getEtilay());
				if (result == 0) {
					// If only the first Buckr is null the result is -1, and if only the second is
					// null it is 1. Both return at once, so Id is not consulted.
					if (etilay1.getBuckr()==null && etilay2.getBuckr()!=null)
						return -1;
					if (etilay2.getBuckr()==null && etilay1.getBuckr()!=null)
						return 1;
					// When both Buckr values are null, result stays 0 from the Etilay tie and Id
					// decides.
					if (etilay1.getBuckr()!=null && etilay2.getBuckr()!=null)
						result = etilay1.getBuckr().compareTo(etilay2.getBuckr());
					if (result == 0) {
						result = etilay1.getId().compareTo(etilay2.getId());
					}
				}
			}
		}

		return result;
	}

	public static synchronized EtikettenLayoutComparator getInstance() {
		if (instance == null) {
			instance = new EtikettenLayoutComparator();
		}
		return instance;
	}
}
