/*
 * Sorts EtikettenTyp entries by Mandant and Etityp, then by a Buckr that may be null, and finally
 * by Id. Entries without a Buckr come before those with one.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.EtikettenTyp;

import java.util.Comparator;

/**
 * Sorgt fuer die "richtige" Sortierung der Etikettentypen.
 */
public class EtikettenTypComparator implements Comparator {

	private static EtikettenTypComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((EtikettenTyp)o1, (EtikettenTyp)o2);
	}

	private EtikettenTypComparator() {
		
	}
	
	public int compare(EtikettenTyp etityp1, EtikettenTyp etityp2) {
		// A null first argument gives -1 and a null second gives 1.
		if (etityp1==null)
			return -1;
		if (etityp2==null)
			return 1;

		int result = etityp1.getMandant().compareTo(etityp2.getMandant());

		if (result == 0) {
			result = etityp1.getEtityp().compareTo(etityp2.getEtityp());
			if (result == 0) {
				// When exactly one Buckr is null, the method returns -1 or 1 at once. When both
				// are null, result stays 0 from the Etityp tie and Id decides.
				if (etityp1.getBuckr()==null && etityp2.getBuckr()!=null)
					return -1;
				if (etityp2.getBuckr()==null && etityp1.getBuckr()!=null)
					return 1;
				if (etityp1.getBuckr()!=null && etityp2.getBuckr()!=null)
					result = etityp1.getBuckr().compareTo(etityp2.getBuckr());
				if (result == 0) {
					result = etityp1.getId().compareTo(etityp2.getId());
				}
			}
		}

		return result;
	}

	public static synchronized EtikettenTypComparator getInstance() {
		if (instance == null) {
			instance = new EtikettenTypComparator();
		}
		return instance;
	}
}
