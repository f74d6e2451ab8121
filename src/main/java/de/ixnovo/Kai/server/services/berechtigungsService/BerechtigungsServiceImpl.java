/*
 * Answers permission questions for a User by scanning the Permission records from the user
 * service. It tests their scope (mandant, buckr) and their levels (p_admin, p_offline). Several
 * checks delegate to isGlobalAdmin or isAdmin. Every method is @Cacheable in the BERECHTIGUNGEN
 * cache, so later permission changes are not seen while an entry stays cached.
 */
package de.ixnovo.Kai.server.services.berechtigungsService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Prüft Berechtigungen des aktuellen Nutzers
 */
@CacheConfig(cacheNames="BERECHTIGUNGEN")
@Primary
@Service
public class BerechtigungsServiceImpl extends AbstractKaiServiceImpl implements BerechtigungsService {
	/**
	 * @see BerechtigungsService#isGlobalAdmin(User)
	 */
	@Override
	@Cacheable
	public boolean isGlobalAdmin(User currentUser) {
		// Only unscoped grants count here. A Permission with mandant "A" and p_admin 1 fails this
		// check but still passes isAdmin.
		for (Permission permission : serviceProvider.getUserService().getAllPermissionsPerUser(currentUser, currentUser)) {
			if(permission.getMandant().isEmpty() && permission.getBuckr().isEmpty() && permission.getP_admin() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @see BerechtigungsService#isAdmin(User)
	 */
	@Override
	@Cacheable
	public boolean isAdmin(User currentUser) {
		for (Permission permission : serviceProvider.getUserService().getAllPermissionsPerUser(currentUser, currentUser)) {
			// Scope is ignored, so an admin grant on any single mandant or buckr is enough.
			if(permission.getP_admin() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @see BerechtigungsService#darfLizenzErstellen(User)
	 */
	@Override
	@Cacheable
	public boolean darfLizenzErstellen(User currentUser) {
		// Thanks to the short-circuit, the parameter is read only for global admins. It is
		// compared case-insensitively, so "TRUE" also enables it, and "false" is passed as the
		// fallback. Its value is cached along with the result.
		return isGlobalAdmin(currentUser) &&
				B2Parameter.getInstance().get("LizenzErstellen", "false").equalsIgnoreCase("true");
	}

	/**
	 * @see BerechtigungsService#darfLizenzVerwalten(User)
	 */
	@Override
	@Cacheable
	public boolean darfLizenzVerwalten(User currentUser) {
		return isGlobalAdmin(currentUser);
	}
	
	/**
	 * @see BerechtigungsService#darfMandantenVerwalten(User)
	 */
	@Override
	@Cacheable
	public boolean darfMandantenVerwalten(User currentUser) {
		return isGlobalAdmin(currentUser);
	}
	
	/**
	 * @see BerechtigungsService#darfMandantVerwalten(User, Mandant)
	 */
	@Override
	@Cacheable
	public boolean darfMandantVerwalten(User currentUser, Mandant mandant) {
		if(isGlobalAdmin(currentUser))
			return true;
		
		// Without global admin, the user needs an ADMIN-mode grant whose mandant equals the given
		// Mandant's code and whose p_admin is above zero.
		for (Permission permission : serviceProvider.getUserService().getAllCompactMandantPermissions(currentUser, currentUser, ManBuckrMode.ADMIN)) {
			if(permission.getMandant().equals(mandant.getMandant()) && permission.getP_admin() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see BerechtigungsService#darfBuchungskreiseVerwalten(User)
	 */
	@Override
	@Cacheable
	public boolean darfBuchungskreiseVerwalten(User currentUser) {
		return isAdmin(currentUser);
	}

	/**
	 * @see BerechtigungsService#darfBenutzerVerwalten(User)
	 */
	@Override
	@Cacheable
	public boolean darfBenutzerVerwalten(User currentUser) {
		return isAdmin(currentUser);
	}

	@Override
	@Cacheable
	public boolean darfSynchronisieren(User currentUser, Buchungskreis buchungskreis) {
		// Syncing needs p_offline of 2 or more on a grant that matches both mandant and buckr. A
		// level of 1 passes darfOfflineErfassen but fails here.
		for (Permission permission : serviceProvider.getUserService().getAllCompactBuckrPermissions(currentUser, currentUser, ManBuckrMode.SYNC)) {
			if( permission.getMandant().equals(buchungskreis.getMandant()) && 
					permission.getBuckr().equals(buchungskreis.getBuckr()) && 
					permission.getP_offline() > 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfOfflineErfassen(User currentUser, Buchungskreis buchungskreis) {
		for (Permission permission : serviceProvider.getUserService().getAllCompactBuckrPermissions(currentUser, currentUser, ManBuckrMode.OFFLINE)) {
			if( permission.getMandant().equals(buchungskreis.getMandant()) && 
					permission.getBuckr().equals(buchungskreis.getBuckr()) && 
					permission.getP_offline() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfEreignisProtokollAnzeigen(User currentUser, Mandant mandant) {
		// Only mandant is compared, so a grant on any buckr of that Mandant suffices. The level
		// tested is p_offline above 1, not p_admin.
		for (Permission permission : serviceProvider.getUserService().getAllCompactBuckrPermissions(currentUser, currentUser, ManBuckrMode.ADMIN)) {
			if( permission.getMandant().equals(mandant.getMandant()) && 
					permission.getP_offline() > 1) {
				return true;
			}
		}
		return false;
	}

}
