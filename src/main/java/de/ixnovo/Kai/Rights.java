/*
 * Holds a user's permissions as three rows: global, client (Mandant) and company code (Bukr). Each
 * row has five function levels plus ten org-unit and ten sub-unit strings. setRightsFor fills the
 * rows from the user service; when no specific permission exists, a row takes over the row above.
 * granted answers queries against a chosen row.
 */
package de.ixnovo.Kai;

import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Collection;

/**
 * Die Rechte der angemeldeten Person werden in einem Profil flach abgelegt.
 */
public class Rights {

	/**
	 * Columns 0 to 4 hold the online, offline, anl, config and admin levels, in the order that
	 * granted's tens digit indexes.
	 */
	private int[][] profile; // 1. Ebene: 0 global, 1 Mandant, 2 Bukr
	private String[][] orgEinheiten; // 1. Ebene: 0 global, 1 Mandant, 2 Bukr
	private String[][] unterEinheiten; // 1. Ebene: 0 global, 1 Mandant, 2 Bukr
	
	public Rights() {
		resetRights();
	}

	/**
	 * Creates fresh arrays instead of clearing them, which also ends any row sharing left by a
	 * previous setRightsFor.
	 */
	private void resetRights() {
		profile = new int[][] {
			{0,0,0,0,0},
			{0,0,0,0,0},
			{0,0,0,0,0}
		};
		orgEinheiten = new String[][] {
			{"", "", "", "", "", "", "", "", "", ""},
			{"", "", "", "", "", "", "", "", "", ""},
			{"", "", "", "", "", "", "", "", "", ""}
		};
		unterEinheiten = new String[][] {
			{"", "", "", "", "", "", "", "", "", ""},
			{"", "", "", "", "", "", "", "", "", ""},
			{"", "", "", "", "", "", "", "", "", ""}
		};
	};
	
	public void setRightsFor(ServiceProvider serviceProvider,
			User user,
			String mandant,
			String bukr) {

		resetRights();
		
		try {
			Collection<Permission> permissions = serviceProvider
					.getUserService()
					.getAllPermissionsPerUser(user, user);

			// Permissions with a blank client form the global row, and if several match, the last
			// one in collection order wins. getOeList and getBeList must hold at least ten
			// entries.
			permissions.stream()
				.filter(r -> r.getMandant().isBlank())
				.forEach(r -> {
					profile[0][0] = r.getP_online();
					profile[0][1] = r.getP_offline();
					profile[0][2] = r.getP_anl();
					profile[0][3] = r.getP_config();
					profile[0][4] = r.getP_admin();
					for(int i=0; i<10; i++) {
						orgEinheiten[0][i] = r.getOeList()[i];
						unterEinheiten[0][i] = r.getBeList()[i];
					}
				});
			
			// With a blank client, rows 1 and 2 stay all zero even if a company code is given.
			if (mandant != null && !mandant.isBlank()) {
				if (permissions.stream().anyMatch(r -> mandant.equals(r.getMandant()))) {
				permissions.stream().filter(r -> mandant.equals(r.getMandant())).forEach(r -> {
					profile[1][0] = r.getP_online(); // online
					profile[1][1] = r.getP_offline();
					profile[1][2] = r.getP_anl();
					profile[1][3] = r.getP_config();
					profile[1][4] = r.getP_admin();
					for(int i=0; i<10; i++) {
						orgEinheiten[1][i] = r.getOeList()[i];
						unterEinheiten[1][i] = r.getBeList()[i];
					}
				});
				} else {
					// The arrays are shared, not copied, so the client row then is the global row.
					profile[1] = profile[0];
					orgEinheiten[1] = orgEinheiten[0];
					unterEinheiten[1] = unterEinheiten[0];
				}

				if (bukr != null && !bukr.isBlank()) {
					if (permissions.stream().anyMatch(r -> mandant.equals(r.getMandant()) &&
							bukr.equals(r.getBuckr()))) {
						permissions.stream().filter(r -> mandant.equals(r.getMandant()) &&
								bukr.equals(r.getBuckr())).forEach(r -> {
							profile[2][0] = r.getP_online(); // online
							profile[2][1] = r.getP_offline();
							profile[2][2] = r.getP_anl();
							profile[2][3] = r.getP_config();
							// The admin level is always zero at company-code level, matching the
							// rejection in granted(int, int).
							profile[2][4] = 0;
							for(int i=0; i<10; i++) {
								orgEinheiten[2][i] = r.getOeList()[i];
								unterEinheiten[2][i] = r.getBeList()[i];
							}
						});
					} else {
						profile[2] = profile[1];
						orgEinheiten[2] = orgEinheiten[1];
						unterEinheiten[2] = unterEinheiten[1];
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	public int[][] getProfile() {
		return profile;
	}

	/**
	 * Concatenates the five levels of one row, e.g. {3,1,0,2,0} gives "31020".
	 */
	public String getProfile(int level) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<getProfile()[level].length; i++) {
			sb.append(getProfile()[level][i]);
		}
		return sb.toString();
	}

/**
 * Prüft, ob die Anwenderin die geforderte Berechtigung besitzt.
 * 
 * @param level die Ebene (0 global, 1 Mandant, 2 Bukr).
 * @param fkt die Funktion, die überprüft werden soll.
 * @return true, wenn das Recht auf der angegebenen Ebene zugestanden wurde.
 */
	public boolean granted(int level, int fkt) {
		// Functions from 41 upward address column 4, the admin level, which is only meaningful on
		// rows 0 and 1.
		if (level == 2 && fkt >= 41) { // Admin-Berechtigungen dürfen nur global oder auf Mandanten-Ebene abgefragt werden
			throw new RuntimeException("Fehlerhafte Berechtigungs-Abfrage: Admin-Berechtigung auf Buchungkreis-Ebene ist unzulässig."); //$NON-NLS-1$
		}
		
		return granted(getProfile()[level], fkt);
	}

	public static boolean granted(int[] anwPro, int fkt) {
		// The tens digit selects the column and the units digit the minimum level. For example,
		// fkt 23 checks column 2 (anl) for a level of at least 3. fkt must lie between 0 and 49.
		int art = fkt / 10;
		int lvl = fkt % 10;
		return anwPro[art] >= lvl;
	}

}
