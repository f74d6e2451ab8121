/*
 * Orders LizenzFeature objects by ascending id, handing out one shared comparator through
 * getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.LizenzFeature;

import java.util.Comparator;

public class LizenzFeatureComparator implements Comparator {
	private static LizenzFeatureComparator instance = null;

	private LizenzFeatureComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		// A non-LizenzFeature argument throws ClassCastException here.
		return compare((LizenzFeature)o1, (LizenzFeature)o2);
	}

	public int compare(LizenzFeature o1, LizenzFeature o2) {
		// A null first argument gives -1 without checking the second, so two nulls also give -1.
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		return o1.getId().compareTo(o2.getId());
	}

	public static synchronized LizenzFeatureComparator getInstance() {  
	    if (instance == null) {  
	      instance = new LizenzFeatureComparator();  
	    }  
	    return instance;  
	}  
	
}
