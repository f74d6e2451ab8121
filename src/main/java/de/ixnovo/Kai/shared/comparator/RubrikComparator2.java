package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Rubrik;

import java.util.Comparator;

/**
 * This is not a singleton, because each instance carries its own sort type.
 */
public class RubrikComparator2 implements Comparator {
	private String sortType = "";

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Rubrik)o1, (Rubrik)o2);
	}

	public RubrikComparator2(String sortiertyp) {
		sortType = sortiertyp;
	}

	public int compare(Rubrik o1, Rubrik o2) {
		String srh1 = Methods.getRubrikSortKey(o1, sortType.trim());
		String srh2 = Methods.getRubrikSortKey(o2, sortType.trim());
		// The keys are trimmed so leading or trailing blanks do not affect the order.
		srh1 = srh1.trim();
		srh2 = srh2.trim();
		int i = srh1.compareTo(srh2);
		return i;
	}

}
