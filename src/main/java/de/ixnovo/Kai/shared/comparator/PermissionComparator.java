/*
 * Orders Permission objects by mandant, userid and buckr, treating a null field as an empty string
 * so that null fields do not throw.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.Permission;

import java.util.Comparator;
import java.util.Optional;

public class PermissionComparator implements Comparator {
	private static PermissionComparator instance = null;

	private PermissionComparator() {
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compare((Permission)o1, (Permission)o2);
	}

	public int compare(Permission o1, Permission o2) {
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		// A null value thus equals "" and sorts before any non-empty string.
		int j = ((String)Optional.ofNullable(o1.getMandant()).orElse("")).compareTo(((String)Optional.ofNullable(o2.getMandant()).orElse("")));
		
		if (j == 0) {
			j = ((String)Optional.ofNullable(o1.getUserid()).orElse("")).compareTo(((String)Optional.ofNullable(o2.getUserid()).orElse("")));
		}
		if (j == 0) {
			// No id tiebreak follows, so two permissions equal in all three fields compare as 0,
			// and a TreeSet would keep only one of them.
			j = ((String)Optional.ofNullable(o1.getBuckr()).orElse("")).compareTo(((String)Optional.ofNullable(o2.getBuckr()).orElse("")));
		}

		return j;
	}

	public static synchronized PermissionComparator getInstance() {  
	    if (instance == null) {  
	      instance = new PermissionComparator();  
	    }  
	    return instance;  
	}  
	
}
