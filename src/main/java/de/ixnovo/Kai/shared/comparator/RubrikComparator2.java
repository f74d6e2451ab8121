/*
 * Orders Rubrik objects by sort keys from Methods.getRubrikSortKey for the sort type passed to the
 * constructor, which is public, unlike the shared singletons beside it.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Rubrik;

import java.util.Comparator;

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
		String sortKey1 = Methods.getRubrikSortKey(o1, sortType.trim());
		String sortKey2 = Methods.getRubrikSortKey(o2, sortType.trim());
		// Trimming makes padded and unpadded keys compare alike.
		sortKey1 = sortKey1.trim();
		sortKey2 = sortKey2.trim();
		return sortKey1.compareTo(sortKey2);
	}

}
