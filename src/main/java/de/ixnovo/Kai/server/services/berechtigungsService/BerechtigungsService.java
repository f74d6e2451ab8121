package de.ixnovo.Kai.server.services.berechtigungsService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;

/**
 * Every check takes the user whose rights are tested and answers only true or false; none declares
 * an exception. The admin checks have two levels. isGlobalAdmin concerns the first level only.
 * isAdmin also counts admin rights held for single Mandanten. Creating a licence also depends on a
 * server parameter, so the same user can get different answers on different servers.
 */
public interface BerechtigungsService {
	/**
	 * Berechtigungsprüfung für die erste Ebene
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn eine Berechtigung vorliegt
	 */
	boolean isGlobalAdmin(User currentUser);

	/**
	 * Berechtigungsprüfung für die erste Ebene unter Berücksichtigung von
	 * Administrations-Berechtigungen über alle Mandanten.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn eine Berechtigung vorliegt
	 */
	boolean isAdmin(User currentUser);

	/**
	 * Prüft, ob ein Nutzer eine Lizenz erstellen darf. Das Recht muss
	 * zusätzlich am Server (B2Parameter) eingeschaltet sein.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn eine Lizenz erstellt werden darf.
	 */
	boolean darfLizenzErstellen(User currentUser);

	/**
	 * Prüft, ob ein Nutzer eine Lizenz verwalten darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn eine Lizenz verwaltet werden darf
	 */
	boolean darfLizenzVerwalten(User currentUser);
	
	/**
	 * Prüft, ob ein Nutzer Mandanten verwalten darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn Mandanten verwaltet werden dürfen
	 */
	boolean darfMandantenVerwalten(User currentUser);
	
	/**
	 * Prüft, ob ein Nutzer den gegebenen Mandanten verwalten darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn der Mandant verwaltet werden darf
	 */
	boolean darfMandantVerwalten(User currentUser, Mandant mandant);
	
	/**
	 * Prüft, ob ein Nutzer Buchungskreise verwalten darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn Buchungskreise verwaltet werden dürfen
	 */
	boolean darfBuchungskreiseVerwalten(User currentUser);
	
	/**
	 * Prüft, ob ein Nutzer Benutzer verwalten darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn Benutzer verwaltet werden dürfen
	 */
	boolean darfBenutzerVerwalten(User currentUser);
	
	/**
	 * Prüft, ob ein Nutzer im gegebenen Buchungskreis Synchronisationen durchführen darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn synchronisiert werden darf
	 */
	boolean darfSynchronisieren(User currentUser, Buchungskreis buchungskreis);
	
	/**
	 * Prüft, ob ein Nutzer im gegebenen Buchungskreis offline erfassen darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn Offlineverfahren durchgeführt werden dürfen
	 */
	boolean darfOfflineErfassen(User currentUser, Buchungskreis buchungskreis);
		
	/**
	 * Prüft, ob ein Nutzer das Ereignisprotokoll eines gegebenen Mandanten anzeigen darf.
	 * 
	 * @param currentUser	Der Nutzer, für den die Berechtigung geprüft werden soll
	 * @return	true, wenn die Mandanten-Ereignisse angezeigt werden dürfen
	 */
	boolean darfEreignisProtokollAnzeigen(User currentUser, Mandant mandant);
}
