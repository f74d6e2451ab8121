/*
 * Orders User objects by one signature string per user, built from Mandant and then Userid, so
 * Mandant leads the ordering. The untyped compare casts and forwards, and callers share the
 * instance from getInstance.
 */
package de.ixnovo.Kai.shared.comparator;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.User;

import java.util.Comparator;

/**
 * Benutzercomparator fuer die Sortierung von Listen.
 */
public class BenutzerMandantComparator implements Comparator {

	private static BenutzerMandantComparator instance = null;
	
	@Override
	public int compare(Object o1, Object o2) {
		return compare((User)o1, (User)o2);
	}
	
	private BenutzerMandantComparator() {
		
	}

	/**
	 * The signature is Mandant passed through Methods.padRight with width 3, followed directly by
	 * Userid. Compare orders users by this whole string.
	 */
	private String createSignature(User user) {
		String padded = Methods.padRight(user.getMandant(), 3);
		return padded + user.getUserid();
	}
	
	public int compare(User user1, User user2) {
		if (user1==null)
			return -1;
		if (user2==null)
			return 1;

		String sig1 = createSignature(user1);
		String sig2 = createSignature(user2);
		// Plain String ordering, so it is case-sensitive and goes character by character across
		// the padded Mandant and then the Userid.
		return sig1.compareTo(sig2);
	}

	public static synchronized BenutzerMandantComparator getInstance() {
		if (instance == null) {
			instance = new BenutzerMandantComparator();
		}
		return instance;
	}
}
