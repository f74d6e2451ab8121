/*
 * Orders User objects by Userid alone, using that value's own compareTo. The untyped compare casts
 * and forwards, and the shared instance comes from getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.pojo.User;

import java.util.Comparator;

/**
 * Benutzercomparator fuer die Sortierung von Listen.
 */
public class BenutzerComparator implements Comparator {

	private static BenutzerComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((User)o1, (User)o2);
	}
	
	private BenutzerComparator() {
		
	}

	public int compare(User user1, User user2) {
		// A null first user gives -1 and a null second gives 1. Two users with the same Userid
		// compare as 0 whatever their other fields are.
		if (user1==null)
			return -1;
		if (user2==null)
			return 1;

		return user1.getUserid().compareTo(user2.getUserid());
	}

	public static synchronized BenutzerComparator getInstance() {
		if (instance == null) {
			instance = new BenutzerComparator();
		}
		return instance;
	}
}
