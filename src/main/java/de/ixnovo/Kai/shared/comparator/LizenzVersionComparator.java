/*
 * Orders LizenzVersion objects by ascending id; callers share the single instance from
 * getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.LizenzVersion;

import java.util.Comparator;

public class LizenzVersionComparator implements Comparator {
	private static LizenzVersionComparator instance = null;

	private LizenzVersionComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Raw Comparator entry point; the casts throw ClassCastException for other types.
		return compare((LizenzVersion)o1, (LizenzVersion)o2);
	}

	public int compare(LizenzVersion o1, LizenzVersion o2) {
		// A null o1 is handled first, so compare(null, null) is -1.
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		return o1.getId().compareTo(o2.getId());
	}

	public static synchronized LizenzVersionComparator getInstance() {  
	    if (instance == null) {  
	      instance = new LizenzVersionComparator();  
	    }  
	    return instance;  
	}  
	
}
