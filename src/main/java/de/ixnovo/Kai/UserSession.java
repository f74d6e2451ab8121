/*
 * Keeps the logged-in user's current client and company code, and caches one Rights object per
 * client/company-code pair. setMandant resolves the requested codes against the mandanten service
 * and falls back to the lowest code in sorted order. It then computes or reuses the rights for the
 * resulting pair and logs the profile. The granted and getProfile queries only read the cache, so
 * they return false or all-zero levels until setMandant has run for the current pair.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * An Session werden aktuelle Daten der angemeldeten Anwenderin gespeichert
 */
public class UserSession {

	/**
	 * Keys are the trimmed client and company code joined by a bar, e.g. "01|100". Entries are
	 * never removed, not even when forceRefresh is set.
	 */
	private final Map rightsMap;
	private Mandant mandant;
	private Buchungskreis buckr;
	private Buchungskreis buckrParams;
	private final User user;
	
	public UserSession(User user) {
		this.user = user;
		this.rightsMap = new HashMap();
	};
	
	public Mandant getMandant() {
		return mandant;
	}

	public Buchungskreis getBuckr() {
		return buckr;
	}
	
	public void setMandant(ServiceProvider serviceProvider, String mandantStr, String buckrStr) {
		setMandant(serviceProvider, mandantStr, buckrStr, false);
	}
	
	public void setMandant(ServiceProvider serviceProvider,
			String mandantStr,
			String bckrStr,
			boolean forceRefresh) {
		TreeMap<String, Mandant> mandanteMap;

		// Clients are reloaded only when forced, when none is set yet, or when a different code is
		// requested; a reload also drops the company code.
		if (forceRefresh ||
				mandant == null ||
				!mandant.getMandant().equals(mandantStr)) {
			mandanteMap = serviceProvider
					.getMandantenService()
					.getAllMandanten(user, ManBuckrMode.ALL)
					.stream()
					.collect(Collectors.toMap(Mandant::getMandant, obj -> obj, (o1, o2) -> o2, TreeMap::new));

			mandant = null;
			if (!mandanteMap.isEmpty()) {
				if (Optional.ofNullable(mandantStr).isPresent()) {
					mandant = mandanteMap.get(mandantStr);
				}
				// An unknown or null code selects the lowest client. An empty list leaves mandant
				// null, which skips company codes entirely.
				if (mandant == null) {
					mandant = mandanteMap.firstEntry().getValue();
				}
			}
			buckr = null;
			buckrParams = null;
		} // Mandant-Objekt wird neu gelesen
		
		if (mandant != null && (
				forceRefresh ||
				buckr == null ||
				!buckr.getMandant().equals(mandantStr) ||
				!buckr.getBuckr().equals(bckrStr))) {
			TreeMap<String, Buchungskreis> bckrMap = serviceProvider.getMandantenService().
					getAllBuchungskreisePerMandant(user, mandant, ManBuckrMode.ALL).stream().collect(Collectors.toMap(Buchungskreis::getBuckr, obj -> obj, (o1, o2) -> o2, TreeMap::new));
			// If the client has no company codes, buckr and buckrParams keep whatever values they
			// held before.
			if (!bckrMap.isEmpty()) {
				buckr = null;
				buckrParams = null;
				if (Optional.ofNullable(bckrStr).isPresent()) {
					buckr = bckrMap.get(bckrStr);
				}
				if (buckr == null) {
					buckr = bckrMap.firstEntry().getValue();
				}
				
				if (buckr != null) {
					buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
				}
			}
		} // Buchungskreis-Objekt wird neu gelesen
	
		// The result is not used here; the call fills rightsMap for the selected pair so that
		// granted and getProfile find it.
		getRightsFor(serviceProvider, mandant, buckr);
			
		dumpProfile();
	}
	
	public User getUser() {
		return user;
	}

	public String getProfile(final int level) {
		String mandStr = mandant == null ? "" : mandant.getMandant().trim();
		String bckrStr = buckr == null ? "" : buckr.getBuckr().trim();
		// A missing cache entry yields a fresh all-zero Rights ("00000") without storing it.
		Rights rights = (Rights) rightsMap.get(mandStr + "|" + bckrStr);
		if (rights == null) {
			rights = new Rights();
		}
		return rights.getProfile(level);
	}

	public Rights getRightsFor(ServiceProvider serviceProvider,
			Mandant mand,
			Buchungskreis bckr) {
		
		String mandStr = mand == null ? "" : mand.getMandant().trim();
		String bckrStr = bckr == null ? "" : bckr.getBuckr().trim();

		// schaue in der Map nach den Daten
		Rights result = (Rights) rightsMap.get(mandStr + "|" + bckrStr);
		if (result == null) {
			result = new Rights();
			// Rights are computed once per pair from the trimmed codes and reused for the lifetime
			// of this session.
			result.setRightsFor(serviceProvider, user, mandStr, bckrStr);
			rightsMap.put(mandStr + "|" + bckrStr, result);
		}
		return result;
	}

	/**
	 * Prüft, ob die Anwenderin die geforderte Berechtigung besitzt.
	 * 
	 * @param fkt die Funktion, die überprüft werden soll.
	 * @return true, wenn das Recht auf Bukrs-Ebene zugestanden wurde.
	 */
	public boolean granted(int fkt) {
		// Codes are passed untrimmed; the overload trims them to match the cache keys.
		String mandStr = mandant == null ? "" : mandant.getMandant();
		String bckrStr = buckr == null ? "" : buckr.getBuckr();
		
		return granted(mandStr, bckrStr, fkt);
	}

	public boolean granted(String mandant, String buckr, int fkt) {
		boolean result = false;
		
		Rights rights = (Rights) rightsMap.get(mandant.trim() + "|" + buckr.trim());
		if (rights != null) {
			// This always checks the company-code row, so asking for admin functions (41 and up)
			// throws here.
			result = rights.granted(2, fkt);
		}

		return result;
	}
	
	public void dumpProfile() {
		B2Protocol.getInstance().severe("--------------------------------");
		B2Protocol.getInstance().severe("User Profile: " + user.getUserid());
		B2Protocol.getInstance().severe("[GLOBAL]: " + getProfile(0));
		if (mandant != null) {
			B2Protocol.getInstance().severe("[MANDANT " + mandant.getMandant() + "]: " + getProfile(1));
		}
		if (buckr != null) {
			B2Protocol.getInstance().severe("[BUCKR " + buckr.getBuckr() + "]: " + getProfile(2));
		}
		B2Protocol.getInstance().severe("--------------------------------");
	}
	
	/**
	 * Konvertiert das aktuelle Anwender-Objekt in ein kompatibles Alt-Format
	 */
	public DtaUser getDtaUser() {
		// Builds a DtaUser from the user's getters through PojoConverter; items without a matching
		// getter keep their defaults.
		return (DtaUser) PojoConverter.convertToDataGroup(user, DtaUser.class);
	}

	/**
	 * Puts the current codes into a key group, using empty strings when no client or company code
	 * is selected.
	 */
	public DtaMandantPKey getManHH() {
		var result = new DtaMandantPKey();
		result.mandant.fromExternalString(mandant == null ? "" : mandant.getMandant());
		result.haushalt.fromExternalString(buckr == null ? "" : buckr.getBuckr());
		return result;
	}
	
	public String getMandantString() {
		return getManHH().getMandant();
	}

	public String getBucKreisString() {
		return getManHH().getBucKr();
	}	
}
