package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

/**
 * Kai's Benutzerverwaltungsservice.
 */
public interface UserService {
	/**
	 * Liefert alle User ohne Berechtigungen.
	 *
	 * @return List<User> die Liste
	 */
	List<User> getAllUser(User anmeldeUser);

	/**
	 * Liefert alle aktiven User, die Berechtigungen für einen Mandanten besitzen
	 * oder besitzen könnten.
	 * 
	 * @param anmeldeUser der Anmeldebenutzer
	 * @param mandant der Mandant
	 * @param active selektiere nur aktive User
	 * @return die Liste der User
	 */
	List<User> getAllUserPerMandant(User anmeldeUser, Mandant mandant, Boolean active);

	/**
	 * Liefert die (gewünschten) Benutzer, die die angegebene Berechtigung für diesen Mandanten besitzen.
	 *
	 * @param anmeldeUser der eingeloggte Benutzer
	 * @param mandant der Mandant
	 * @param permissions Berechtigung(en), darf leer sein.
	 * @return die Liste der Benutzer
	 */
	List<User> getAllPermittedUserPerMandant(User anmeldeUser, Mandant mandant, Integer... permissions);

	/**
	 * Liefert den BERECHTIGTEN Benutzer.
	 *
	 * @return der Benutzer
	 */
	User getPermUser(User anmeldeUser);

	/**
	 * Liefert den User mit der angegebenen ID.
	 *
	 * @param anmeldeUser der Anmeldebenutzer
	 * @param id          die ID
	 * @return der User => nicht gefunden: leere Instanz
	 */
	User getUserById(
			User anmeldeUser,
			Long id);

	/**
	 * Liefert den Benutzernamen für die ID.
	 *
	 * @param anmeldeUser der Anmeldebenutzer
	 * @param id          die ID
	 * @return der Benutzername oder null
	 */
	String getUseridById(
			User anmeldeUser,
			Long id);

	/**
	 * Liefert alle Berechtigungen eines Users.
	 *
	 * @param anmeldeUser  der BENUTZER
	 * @return list of permission element
	 */
	List<Permission> getAllPermissions(User anmeldeUser) throws DatabaseException;

	/**
	 * Liefert alle Berechtigungen für einen User.
	 *
	 * @param anmeldeUser  BENUTZER
	 * @param permUser USER
	 * @return list of permission element
	 */
	List<Permission> getAllPermissionsPerUser(User anmeldeUser, User permUser);

	/**
	 * Liefert alle Berechtigungen für Mandanten für einen User.
	 *
	 * @param anmeldeUser BENUTZER
	 * @param permUser    the USER
	 * @param activeOnly  der Modus, welche Berechtigungen zu liefern sind.
	 * @return list of permission element
	 */
	List<Permission> getAllCompactMandantPermissions(User anmeldeUser, User permUser, ManBuckrMode activeOnly);

	/**
	 * Liefert alle Berechtigungen für Buckr für einen User.
	 *
	 * @param anmeldeUser BENUTZER
	 * @param permUser    USER
	 * @param activeOnly  der Modus, welche Berechtigungen zu liefern sind.
	 * @return list of permission element
	 */
	List<Permission> getAllCompactBuckrPermissions(User anmeldeUser, User permUser, ManBuckrMode activeOnly);
	
	/**
	 * Liefert alle Berechtigungen für einen Mandanten.
	 *
	 * @param anmeldeUser    der Benutzer
	 * @param mandant    der Mandant
	 * @param permUser der BERECHTIGTE
	 * @param activeOnly false: alle, true: nur die aktiven
	 * @return die Liste der Berechtigungen
	 */
	List<Permission> getAllPermissionsPerMandant(
			User anmeldeUser,
			Mandant mandant,
			User permUser,
			Boolean activeOnly) throws DatabaseException;

	/**
	 * Liefert die Berechtigungsübersicht für einen Benutzer für einen Buckr oder null.
	 *
	 * @param anmeldeUser    der Benutzer
	 * @param permUser der BERECHTIGTE
	 * @param buckr       the Buckr
	 * @param activeOnly   der Modus, welche Berechtigungen zu liefern sind
	 * @return die Berechtigungen oder null
	 */
	Permission getCompactBuckrPermissions(
			User anmeldeUser,
			User permUser, 
			Buchungskreis buckr, 
			ManBuckrMode activeOnly);

	/**
	* Liefert die Anzahl der Berechtigungen des Benutzers für einen Mandanten.
	 *
	 * @param anmeldeUser       BENUTZER
	 * @param mandant      Mandant
	 * @param permUser USER
	 * @return die Anzahl der Permission-Einträge
	 */
	Integer getUserPermissionCount(User anmeldeUser, Mandant mandant, User permUser);

	/**
	 * Legt einen neuen Benutzer an
	 *
	 * @param anmeldeUser          BENUTZER
	 * @param u          der neue Benutzer
	 * @param permList list of permissions to add for this user
	 * @return der angelegte Benutzer
	 */
	User insertUser(User anmeldeUser, User u, List<Permission> permList);

	/**
	 * Updated einen existierenden Benutzer. Bestehende Berechtigungen bleiben erhalten. Lediglich die zugeordneten
	 * Berechtigungen für's DeleteMan,UpdateMan,CreateMan werden ggf. geändert.
	 *
	 * @param anmeldeUser      BENUTZER
	 * @param user   der neue Benutzer
	 * @param permList list of permissions to add for this user
	 * @return der geänderte Benutzer
	 */
	User updateUser(User anmeldeUser, User user, List<Permission> permList);

	/**
	 * Ändert das Passwort eines Benutzers. Hierzu muss der BERECHTIGTE identisch mit dem BENUTZER sein oder über die
	 * CHANGEPASSWORT-Berechtigung verfügen.
	 *
	 * @param anmeldeUser      BENUTZER
	 * @param changedUser der BERECHTIGTE
	 * @param password    das Passwort
	 * @return User   wenn ok
	 */
	User changePassword(User anmeldeUser, User changedUser, String password) throws ServiceValidationException;

	/**
	 * Löscht einen bestehenden Benutzer. Dies geht nur, wenn
	 * - der Benutzer NICHT identisch mit dem BENUTZER ist UND
	 * - der BENUTZER über die DeleteUser-Berechtigung für alle Mandanten verfügt in denen der Benutzer die gleiche
	 *   Berechtigung besitzt.
	 *
	 * @param anmeldeUser BENUTZER
	 * @param byeUser der USER
	 * @return true, wenn erfolgreich
	 */
	Boolean deleteUser(User anmeldeUser, User byeUser) throws ServiceValidationException;

	/**
	 * Ausloggen
	 *
	 * @param anmeldeUser der USER
	 */
	void logout(User anmeldeUser);

	/**
	 * Anmelden.
	 *
	 * @param userid   die BenutzerID
	 * @param password das Passwort (optional)
	 * @param role     die Rolle oder null
	 * @return User falls erfolgreich ansonsten Exception
	 */
	User login(String userid, String password, String role, boolean db2AdminTest);

	/**
	 * Setzt die Anzahl fehlerhafter Anmeldungen des Benutzers auf Null.
	 *
	 * @param anmeldeUser der BENUTZER
	 * @param user        der Benutzer, dessen Versuchsanzahl geandert werden soll
	 * @return der geänderte Benutzer
	 */
	User resetFaultyLogin(User anmeldeUser, User user) throws ServiceValidationException;

	/**
	 * Importiert Benutzernamen, Passwörter und verschiedene optionale Daten aus einer Excel-Datei. Pflichtfeld: Name.
	 *
	 * @param anmeldeUser        AnmeldeUser
	 * @param mandant   der Ziel-Mandant, auf dessen Berechtigungen sich datoImport bezieht
	 * @param excelFile der Inhalt der Excel-Datei
	 * @param mode      der Import-Modus
	 */
	void excelImport(
			User anmeldeUser,
			Mandant mandant,
			byte[] excelFile,
			ImportMode mode,
			ProgressListener pl);
}
