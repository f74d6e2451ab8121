/*
 * Orders Buchungskreis objects by Mandant and then Buckr. Two objects with the same Mandant and
 * Buckr compare as 0, because no further key follows.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Buchungskreis;

import java.util.Comparator;

public class BuckrComparator implements Comparator {

	private static BuckrComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((Buchungskreis)o1, (Buchungskreis)o2);
	}

	private BuckrComparator() {
		
	}
	
	public int compare(Buchungskreis buckr1, Buchungskreis buckr2) {
		// A null first argument gives -1 and a null second gives 1, before Mandant is read.
		if (buckr1==null)
			return -1;
		if (buckr2==null)
			return 1;

		int result = buckr1.getMandant().compareTo(buckr2.getMandant());

		if (result == 0) {
			result = buckr1.getBuckr().compareTo(buckr2.getBuckr());
		}

		return result;
	}

	public static synchronized BuckrComparator getInstance() {
		if (instance == null) {
			instance = new BuckrComparator();
		}
		return instance;
	}
}
