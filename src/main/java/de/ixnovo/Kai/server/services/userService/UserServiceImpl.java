/*
 * Manages users, their logins and their permission rows through SQLHelper queries, with reads
 * cached in BENUTZER and BERECHTIGUNGEN. Effective rights are read by first swapping in the
 * permission parent (getPermUser), loading that user's rows, then condensing them through compact
 * and kopf into one row per Mandant or Buchungskreis, filtered by imModus. Each write checks the
 * caller with pruefeBerechtigung, turns mandant, userid and buckr into trimmed upper case,
 * replaces permission rows as a whole, evicts the caches and writes a journal entry.
 */
package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.PasswordExpiredException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Benutzer, Anmeldung und Berechtigungen.
 * <p>
 * Ein Benutzer gehört zu einem Mandanten oder (Mandant leer) ist global. Seine Berechtigungen
 * (Tabelle permissions, Schlüssel userid) gelten global (Mandant und Buchungskreis leer), für einen
 * Mandanten (Buchungskreis leer) oder für einen Buchungskreis; die speziellste Zeile gilt, nur das
 * Administrationsrecht kommt aus der höchsten Stufe (auf Buchungskreisebene wird es nicht vergeben).
 * Ein Benutzer mit permissionparent übernimmt die Berechtigungen dieses Benutzers.
 * Passwörter kommen mit B2Utils.encryptAES verschlüsselt an und werden als
 * B2Utils.cryptWithSha256(Passwort, 20) gespeichert.
 */
@CacheConfig(cacheNames = "BENUTZER")
@Primary
@Service
public class UserServiceImpl extends AbstractKaiServiceImpl implements UserService {

    @Override
    @Cacheable
    public List<User> getAllUser(User anmeldeUser) {
        // Copies the query result into a new ArrayList so callers get their own list rather than
        // the one SQLHelper returned.
        return new ArrayList<>(SQLHelper.selectAll(getSql(), User.class));
    }

    @Override
    @Cacheable
    public List<User> getAllUserPerMandant(User anmeldeUser, Mandant mandant, Boolean active) {
        // A null Mandant is searched as the empty Mandant, so this call with null returns the
        // global users.
        User searchData = new User();
        searchData.setMandant(mandant == null ? "" : mandant.getMandant());
        List<User> users = new ArrayList<>(SQLHelper.selectAllSearchKey(getSql(), searchData, User.SKEY_MANDANT));
        // Only TRUE filters locked users out; null and FALSE both return locked and unlocked users
        // alike.
        if (Boolean.TRUE.equals(active))
            users.removeIf(u -> Boolean.TRUE.equals(u.getGesperrt()));
        return users;
    }

    @Override
    public List<User> getAllPermittedUserPerMandant(User anmeldeUser, Mandant mandant, Integer... permissions) {
        // Candidates are the active global users plus, for a non-blank Mandant, that Mandant's
        // active users, since global users can also work in any Mandant.
        List<User> users = new ArrayList<>(serviceProvider.getUserService().getAllUserPerMandant(anmeldeUser, null, true));
        if (mandant != null && !leer(mandant.getMandant()))
            users.addAll(serviceProvider.getUserService().getAllUserPerMandant(anmeldeUser, mandant, true));
        String m = mandant == null ? "" : mandant.getMandant();
        users.removeIf(u -> {
            // Condenses the user's rows to the Mandant level (empty Buchungskreis), so the global
            // row or the Mandant row decides; a user with no matching row is dropped.
            Permission p = compact(serviceProvider.getUserService().getAllPermissionsPerUser(anmeldeUser, u), m, "");
            if (p == null)
                return true;
            // Indexes follow rechte: 0 online, 1 offline, 2 anl, 3 config, 4 admin.
            int[] rechte = rechte(p);
            // With no permissions given, a user stays if any right is above 0; otherwise every
            // listed index must be non-zero, e.g. permissions {1, 4} drops a user with offline 2
            // but admin 0.
            if (permissions == null || permissions.length == 0)
                return Arrays.stream(rechte).sum() == 0;
            return Arrays.stream(permissions).anyMatch(i -> rechte[i] == 0);
        });
        return users;
    }

    @Override
    @Cacheable
    public User getPermUser(User anmeldeUser) {
        // Follows permissionparent one level only: the parent's own permissionparent is not
        // followed further.
        if (!leer(anmeldeUser.getPermissionparent())) {
            User searchData = new User();
            // The parent is searched in the same Mandant as the user, so a global user can only
            // name a global parent; a parent that is not found falls back to the user itself.
            searchData.setMandant(Optional.ofNullable(anmeldeUser.getMandant()).orElse(""));
            searchData.setUserid(anmeldeUser.getPermissionparent());
            User parent = SQLHelper.selectSearchKey(getSql(), searchData, User.SKEY_MANDANT_USERID);
            if (parent != null)
                return parent;
        }
        return anmeldeUser;
    }

    @Override
    @Cacheable
    public User getUserById(User anmeldeUser, Long id) {
        // Returns an empty User instead of null for a null or unknown id.
        User user = id == null ? null : getPojoById(id, User.class);
        return user == null ? new User() : user;
    }

    @Override
    @Cacheable
    public String getUseridById(User anmeldeUser, Long id) {
        User user = id == null ? null : getPojoById(id, User.class);
        return user == null ? null : user.getUserid();
    }

    @Override
    @Cacheable(cacheNames = "BERECHTIGUNGEN")
    public List<Permission> getAllPermissions(User anmeldeUser) throws DatabaseException {
        return new ArrayList<>(SQLHelper.selectAll(getSql(), Permission.class));
    }

    @Override
    @Cacheable(cacheNames = "BERECHTIGUNGEN")
    public List<Permission> getAllPermissionsPerUser(User anmeldeUser, User permUser) {
        // Rows are read for the permission parent if one exists, so a child user sees exactly the
        // parent's rows, still carrying the parent's userid.
        User user = serviceProvider.getUserService().getPermUser(permUser);
        Permission searchData = new Permission();
        searchData.setUserid(user.getUserid());
        // A global user's rows are searched by userid alone and so cover every Mandant; a Mandant
        // user's search is limited to its own Mandant.
        if (leer(user.getMandant()))
            return new ArrayList<>(SQLHelper.selectAllSearchKey(getSql(), searchData, Permission.SKEY_USERID));
        searchData.setMandant(user.getMandant());
        return new ArrayList<>(SQLHelper.selectAllSearchKey(getSql(), searchData, Permission.SKEY_MANDANT_USERID));
    }

    @Override
    @Cacheable(cacheNames = "BERECHTIGUNGEN")
    public List<Permission> getAllCompactMandantPermissions(User anmeldeUser, User permUser, ManBuckrMode activeOnly) {
        List<Permission> rows = serviceProvider.getUserService().getAllPermissionsPerUser(anmeldeUser, permUser);
        List<Permission> result = new ArrayList<>();
        // The global entry uses compact with empty Mandant and Buchungskreis, so only global rows
        // take part.
        Permission global = compact(rows, "", "");
        if (global != null)
            result.add(global);
        // je Mandant die Mandantenzeile mit dem Höchsten aller Zeilen dieses Mandanten
        rows.stream().map(p -> text(p.getMandant())).filter(m -> !m.isEmpty()).distinct().forEach(m -> {
            List<Permission> mRows = rows.stream().filter(p -> text(p.getMandant()).equals(m)).toList();
            Permission c = PojoHelper.createPojoClone(mRows.stream().filter(p -> leer(p.getBuckr())).findFirst().orElse(mRows.get(0)));
            int[] max = new int[5];
            mRows.forEach(p -> {
                int[] r = rechte(p);
                for (int i = 0; i < max.length; i++)
                    max[i] = Math.max(max[i], r[i]);
            });
            result.add(kopf(c, m, "", max));
        });
        // Mode filtering is applied after condensing, so it sees the maxima, not the single rows.
        result.removeIf(p -> !imModus(p, activeOnly));
        // Resets userid to the requested user, because the rows may have come from the permission
        // parent.
        result.forEach(p -> p.setUserid(permUser.getUserid()));
        return result;
    }

    /**
     * Nicht im Cache: das Ergebnis hängt auch an den Buchungskreisen, deren Änderungen BERECHTIGUNGEN nicht leeren.
     */
    @Override
    public List<Permission> getAllCompactBuckrPermissions(User anmeldeUser, User permUser, ManBuckrMode activeOnly) {
        List<Permission> rows = serviceProvider.getUserService().getAllPermissionsPerUser(anmeldeUser, permUser);
        List<Permission> result = new ArrayList<>();
        // Yields at most one condensed row per existing Buchungskreis; a Buchungskreis for which
        // no row applies, not even a global one, is left out.
        for (Buchungskreis b : SQLHelper.selectAll(getSql(), Buchungskreis.class)) {
            Permission p = compact(rows, b.getMandant(), b.getBuckr());
            if (p != null && imModus(p, activeOnly)) {
                p.setUserid(permUser.getUserid());
                result.add(p);
            }
        }
        return result;
    }

    @Override
    @Cacheable(cacheNames = "BERECHTIGUNGEN")
    public List<Permission> getAllPermissionsPerMandant(User anmeldeUser, Mandant mandant, User permUser, Boolean activeOnly) throws DatabaseException {
        Permission searchData = new Permission();
        searchData.setMandant(mandant == null ? "" : mandant.getMandant());
        // The search uses only the Mandant, so rows of every user in that Mandant come back; a
        // null Mandant searches the empty one.
        List<Permission> result = new ArrayList<>(SQLHelper.selectAllSearchKey(getSql(), searchData, Permission.SKEY_MANDANT));
        // Compares the trimmed userid of the row against the given user's userid as it stands.
        if (permUser != null)
            result.removeIf(p -> !text(p.getUserid()).equals(permUser.getUserid()));
        if (Boolean.TRUE.equals(activeOnly)) {
            // nur Berechtigungen nicht gesperrter Benutzer
            List<String> aktive = serviceProvider.getUserService().getAllUserPerMandant(anmeldeUser, null, true).stream().map(User::getUserid).collect(Collectors.toList());
            if (mandant != null && !leer(mandant.getMandant()))
                serviceProvider.getUserService().getAllUserPerMandant(anmeldeUser, mandant, true).forEach(u -> aktive.add(u.getUserid()));
            result.removeIf(p -> !aktive.contains(p.getUserid()));
        }
        return result;
    }

    @Override
    public Permission getCompactBuckrPermissions(User anmeldeUser, User permUser, Buchungskreis buckr, ManBuckrMode activeOnly) {
        // Picks the entry by Mandant and Buchungskreis out of the full list; compact sets both
        // fields from the Buchungskreis, so equal values match, and null is returned when none
        // matches or the mode filters it out.
        return serviceProvider.getUserService().getAllCompactBuckrPermissions(anmeldeUser, permUser, activeOnly).stream()
                .filter(p -> p.getMandant().equals(buckr.getMandant()) && p.getBuckr().equals(buckr.getBuckr()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public Integer getUserPermissionCount(User anmeldeUser, Mandant mandant, User permUser) {
        // Anzahl der Zeilen des Benutzer-Exports: Benutzer und Berechtigungen
        List<User> users = mandant != null ? getAllUserPerMandant(anmeldeUser, mandant, false) : getAllUser(anmeldeUser);
        // With permUser given, only the user with the same id is kept, so users.size() is 0 or 1.
        users.removeIf(u -> permUser != null && !u.getId().equals(permUser.getId()));
        // The permission count uses the same scope as the user list: the Mandant's rows, one
        // user's rows (possibly from the parent), or all rows.
        List<Permission> perms = mandant != null ? getAllPermissionsPerMandant(anmeldeUser, mandant, permUser, false)
                : permUser != null ? getAllPermissionsPerUser(anmeldeUser, permUser) : getAllPermissions(anmeldeUser);
        return users.size() + perms.size();
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true, cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "MANDANTEN", "ORGEINHEITEN"})
    @SneakyThrows
    public User insertUser(User anmeldeUser, User u, List<Permission> permList) {
        // Works on a clone so the caller's User object keeps its values; the returned object is
        // the stored clone.
        User user = PojoHelper.createPojoClone(u);
        user.setMandant(text(user.getMandant()).toUpperCase());
        user.setUserid(text(user.getUserid()).toUpperCase());
        if (user.getUserid().isEmpty())
            throw new ServiceValidationException("Benutzer erforderlich.", "userid");
        // Checked after upper-casing, so the check and the stored row use the same Mandant value.
        pruefeBerechtigung(anmeldeUser, user.getMandant());
        // die Berechtigungen hängen an der userid: global nur einmal, je Mandant einmal
        User searchData = new User();
        searchData.setUserid(user.getUserid());
        for (User vorhanden : SQLHelper.<User>selectAllSearchKey(getSql(), searchData, User.SKEY_USERID)) {
            // A userid clashes with any global user of that id, with any user of that id when the
            // new user is global, or with the same Mandant; e.g. ANNA in Mandant A allows ANNA in
            // B but blocks a global ANNA.
            if (leer(vorhanden.getMandant()) || user.getMandant().isEmpty() || vorhanden.getMandant().equals(user.getMandant()))
                throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" bereits vorhanden.", "userid");
        }
        user.setId(null);
        // The incoming password is AES-encrypted; a null or undecryptable value decrypts to an
        // empty string and is rejected as too short.
        user.setPasswd(pruefePasswort(user.getPasswd()));
        user.setPwddate(new Timestamp(System.currentTimeMillis()));
        user.setFaultylogin(0);
        user.setLastlogindate(null);
        user.setLastloginok(null);
        // A new user is marked as having an initial password unless the caller set the flag.
        if (user.getIsinitpwd() == null)
            user.setIsinitpwd(Boolean.TRUE);
        try {
            SQLHelper.insert(getSql(), user);
        } catch (SQLRuntimeException e) {
            // A duplicate key raised by the insert itself, e.g. from a concurrent insert, is
            // reported with the same validation message as the check above.
            if (getSql().isDuplicateKey(e))
                throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" bereits vorhanden.", "userid");
            throw e;
        }
        // A null list leaves permissions untouched, while an empty list stores none.
        if (permList != null)
            speicherePermissions(anmeldeUser, user, permList);
        serviceProvider.getJournalService().log("USRPUT", "IWRT", user.getMandant(), null, anmeldeUser, null, null, 0, "Benutzer \"" + user.getUserid() + "\" hinzugefügt.");
        return user;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true, cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "MANDANTEN", "ORGEINHEITEN"})
    @SneakyThrows
    public User updateUser(User anmeldeUser, User user, List<Permission> permList) {
        // Loads the stored row by id and copies only the editable fields onto it, so the caller
        // cannot change Mandant, userid, password or login counters through this call.
        User stored = user.getId() == null ? null : getPojoById(user.getId(), User.class);
        if (stored == null)
            throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" nicht vorhanden.", "userid");
        pruefeBerechtigung(anmeldeUser, stored.getMandant());
        // Mandant, userid, Passwort und Anmeldedaten bleiben; sie ändern changePassword, login und resetFaultyLogin
        stored.setName(user.getName());
        stored.setEmail(user.getEmail());
        // A blank permissionparent is stored as null; otherwise it is upper-cased like userids.
        stored.setPermissionparent(leer(user.getPermissionparent()) ? null : user.getPermissionparent().toUpperCase());
        stored.setGesperrt(user.getGesperrt());
        stored.setFromldap(user.getFromldap());
        SQLHelper.updatePrimaryKey(getSql(), stored);
        if (permList != null)
            speicherePermissions(anmeldeUser, stored, permList);
        serviceProvider.getJournalService().log("USRPUT", "IUPD", stored.getMandant(), null, anmeldeUser, null, null, 0, "Benutzer \"" + stored.getUserid() + "\" geändert.");
        return stored;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true, cacheNames = {"BENUTZER", "BERECHTIGUNGEN"})
    public User changePassword(User anmeldeUser, User changedUser, String password) throws ServiceValidationException {
        User stored = changedUser.getId() == null ? null : getPojoById(changedUser.getId(), User.class);
        if (stored == null)
            throw new ServiceValidationException("Benutzer nicht vorhanden.", "userid");
        // Users may change their own password without management rights; changing anyone else's
        // needs them.
        if (!stored.getId().equals(anmeldeUser.getId()))
            pruefeBerechtigung(anmeldeUser, stored.getMandant());
        String neu = pruefePasswort(password);
        // History covers the current hash plus nine old ones, ten in all; since pruefePasswort
        // returns the stored hash form, the comparison is hash against hash, as in login.
        String[] alte = {stored.getPasswd(), stored.getOldpwd1(), stored.getOldpwd2(), stored.getOldpwd3(), stored.getOldpwd4(),
                stored.getOldpwd5(), stored.getOldpwd6(), stored.getOldpwd7(), stored.getOldpwd8(), stored.getOldpwd9()};
        if (Arrays.asList(alte).contains(neu))
            throw new ServiceValidationException("Das Passwort wurde bereits verwendet.", "passwd");
        // Shifts the history by one from the oldest slot down, so the old oldpwd9 drops out and
        // the current hash becomes oldpwd1; setting in this order uses only values read into alte
        // beforehand.
        stored.setOldpwd9(alte[8]);
        stored.setOldpwd8(alte[7]);
        stored.setOldpwd7(alte[6]);
        stored.setOldpwd6(alte[5]);
        stored.setOldpwd5(alte[4]);
        stored.setOldpwd4(alte[3]);
        stored.setOldpwd3(alte[2]);
        stored.setOldpwd2(alte[1]);
        stored.setOldpwd1(alte[0]);
        stored.setPasswd(neu);
        stored.setPwddate(new Timestamp(System.currentTimeMillis()));
        // Only an explicit TRUE keeps the initial-password flag; null clears it.
        stored.setIsinitpwd(Boolean.TRUE.equals(changedUser.getIsinitpwd()));
        SQLHelper.updatePrimaryKey(getSql(), stored);
        serviceProvider.getJournalService().log("USRPUT", "IUPD", stored.getMandant(), null, anmeldeUser, null, null, 0, "Passwort von Benutzer \"" + stored.getUserid() + "\" geändert.");
        return stored;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true, cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "MANDANTEN", "ORGEINHEITEN"})
    public Boolean deleteUser(User anmeldeUser, User byeUser) throws ServiceValidationException {
        User stored = byeUser == null || byeUser.getId() == null ? null : getPojoById(byeUser.getId(), User.class);
        if (stored == null)
            throw new ServiceValidationException("Benutzer nicht vorhanden.", "userid");
        // Compared by database id, so a same-named user in another Mandant can still be deleted.
        if (stored.getId().equals(anmeldeUser.getId()))
            throw new ServiceValidationException("Der angemeldete Benutzer kann sich nicht selbst löschen.", "userid");
        pruefeBerechtigung(anmeldeUser, stored.getMandant());
        // Every Mandant the user holds rows for must be manageable by the caller, not only the
        // user's own Mandant.
        for (Permission p : eigenePermissions(stored))
            pruefeBerechtigung(anmeldeUser, text(p.getMandant()));
        // Permission rows are removed before the user row.
        loeschePermissions(stored);
        int rc = SQLHelper.deletePrimaryKey(getSql(), stored);
        serviceProvider.getJournalService().log("USRPUT", "IDEL", stored.getMandant(), null, anmeldeUser, null, null, 0, "Benutzer \"" + stored.getUserid() + "\" gelöscht.");
        return rc > 0;
    }

    @Override
    public void logout(User anmeldeUser) {
        if (anmeldeUser != null)
            serviceProvider.getJournalService().log("ANMELD", "LOGO", anmeldeUser.getMandant(), null, anmeldeUser, null, null, 0, "Abmeldung.");
    }

    /**
     * Anmeldung mit Mandant (realm), Benutzer und dem mit B2Utils.encryptAES verschlüsselten Passwort.
     * Ein globaler Benutzer meldet sich an jedem Mandanten an. Ein falsches Passwort erhöht die
     * Anzahl fehlerhafter Anmeldungen; ab MaxFaultLogin ist der Benutzer gesperrt, bis
     * resetFaultyLogin sie zurücksetzt. Nach PwdExpire Tagen ist das Passwort abgelaufen.
     */
    @Override
    @CacheEvict(allEntries = true, beforeInvocation = true)
    @SneakyThrows
    public User login(String realm, String userid, String password, boolean keepLoggedIn) {
        User searchData = new User();
        searchData.setMandant(text(Methods.trimRight(realm)).toUpperCase());
        searchData.setUserid(text(userid).trim().toUpperCase());
        User user = SQLHelper.selectSearchKey(getSql(), searchData, User.SKEY_MANDANT_USERID);
        // No user in the requested Mandant falls back to a global user of that id; after this,
        // searchData carries the empty Mandant, which is what the journal then records.
        if (user == null && !searchData.getMandant().isEmpty()) {
            searchData.setMandant("");
            user = SQLHelper.selectSearchKey(getSql(), searchData, User.SKEY_MANDANT_USERID);
        }
        if (user == null)
            throw new ServiceException("Benutzer oder Passwort ungültig.");
        if (Boolean.TRUE.equals(user.getGesperrt()))
            throw new ServiceException("Benutzer " + user.getUserid() + " ist gesperrt.");
        // MaxFaultLogin defaults to 3; 0 or below turns the limit off. With 3, a user with 3
        // recorded failures is refused before the password is checked.
        int maxFaultLogin = Integer.parseInt(B2Parameter.getInstance().get("MaxFaultLogin", "3"));
        int faultyLogin = Optional.ofNullable(user.getFaultylogin()).orElse(0);
        if (maxFaultLogin > 0 && faultyLogin >= maxFaultLogin)
            throw new ServiceException("Benutzer " + user.getUserid() + " ist nach " + faultyLogin + " fehlerhaften Anmeldungen gesperrt.");
        // The login time is set on every attempt that gets past the lock checks, but only saved on
        // the failure path or on success.
        user.setLastlogindate(new Timestamp(System.currentTimeMillis()));
        // Password check hashes the decrypted, trimmed input with the same call pruefePasswort
        // uses when storing it.
        if (!B2Utils.cryptWithSha256(entschluessele(password).trim(), 20).equals(user.getPasswd())) {
            user.setFaultylogin(faultyLogin + 1);
            user.setLastloginok(Boolean.FALSE);
            SQLHelper.updatePrimaryKey(getSql(), user);
            serviceProvider.getJournalService().log("ANMELD", "LOGI", searchData.getMandant(), null, user, null, null, 1, "Anmeldung fehlgeschlagen.");
            throw new ServiceException("Benutzer oder Passwort ungültig.");
        }
        // PwdExpire defaults to 180 days; e.g. a password set 181 days ago raises
        // PasswordExpiredException. This is thrown after the password was verified, and the stored
        // row is left as it was.
        int pwdExpire = Integer.parseInt(B2Parameter.getInstance().get("PwdExpire", "180"));
        if (pwdExpire > 0 && user.getPwddate() != null
                && user.getPwddate().getTime() + TimeUnit.DAYS.toMillis(pwdExpire) < System.currentTimeMillis())
            throw new PasswordExpiredException("Das Passwort von Benutzer " + user.getUserid() + " ist abgelaufen.");
        // Only a correct, unexpired login clears the failure counter and records success.
        user.setFaultylogin(0);
        user.setLastloginok(Boolean.TRUE);
        SQLHelper.updatePrimaryKey(getSql(), user);
        serviceProvider.getJournalService().log("ANMELD", "LOGI", searchData.getMandant(), null, user, null, null, 0, "Anmeldung.");
        return user;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public User resetFaultyLogin(User anmeldeUser, User user) throws ServiceValidationException {
        User stored = user == null || user.getId() == null ? null : getPojoById(user.getId(), User.class);
        if (stored == null)
            throw new ServiceValidationException("Benutzer nicht vorhanden.", "userid");
        pruefeBerechtigung(anmeldeUser, stored.getMandant());
        // Only the counter is reset; the locked flag (gesperrt) stays as it is.
        stored.setFaultylogin(0);
        SQLHelper.updatePrimaryKey(getSql(), stored);
        serviceProvider.getJournalService().log("USRPUT", "IUPD", stored.getMandant(), null, anmeldeUser, null, null, 0, "Fehlerhafte Anmeldungen von Benutzer \"" + stored.getUserid() + "\" zurückgesetzt.");
        return stored;
    }

    /**
     * Blätter "Benutzer" (Spalte Passwort im Klartext) und, wenn vorhanden, "Zugriffsrechte" wie der
     * Benutzer-Export sie schreibt. Mit Mandant gehören alle Zeilen diesem Mandanten (leerer Mandant:
     * globale Benutzer), sonst gilt die Spalte Mandant. Die Modi wie bei den übrigen Importen:
     * INSERT legt an, INSUPD legt an oder ändert, UPDATE und DELETE verlangen einen vorhandenen Benutzer.
     */
    @Override
    @SneakyThrows
    public void excelImport(User anmeldeUser, Mandant mandant, byte[] excelFile, ImportMode mode, ProgressListener pl) {
        // The workbook bytes are read up to three times: once for users, once to test for the
        // permission sheet, once for the permissions.
        List<User> users = ExcelPojoImport.importStream(User.class, new ByteArrayInputStream(excelFile), "Benutzer", true);
        // Stays null when the permission sheet is absent, which makes insertUser and updateUser
        // leave permissions unchanged.
        List<Permission> perms = null;
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(excelFile))) {
            if (wb.getSheet("Zugriffsrechte") != null)
                perms = ExcelPojoImport.importStream(Permission.class, new ByteArrayInputStream(excelFile), "Zugriffsrechte", true);
        }
        if (perms != null && mandant != null)
            perms.forEach(p -> p.setMandant(mandant.getMandant()));
        int i = 0;
        for (User u : users) {
            // Progress is reported before each row, with the count of rows done so far.
            if (pl != null)
                pl.onProgress("Benutzer importieren", i, users.size());
            i++;
            if (mandant != null)
                u.setMandant(mandant.getMandant());
            // Trims the Mandant and turns null into empty, so the comparisons below can call
            // equals on it.
            u.setMandant(text(u.getMandant()));
            if (leer(u.getUserid()))
                throw new ServiceValidationException("Benutzer erforderlich (Zeile " + i + ").", "userid");
            // A global user takes rows of that userid for every Mandant; a Mandant user only its
            // own Mandant's rows. The userid match is exact, without trimming or case folding.
            List<Permission> userPerms = perms == null ? null : perms.stream()
                    .filter(p -> u.getUserid().equals(p.getUserid()) && (u.getMandant().isEmpty() || u.getMandant().equals(text(p.getMandant()))))
                    .collect(Collectors.toList());
            if (mode == ImportMode.INSERT) {
                // The plain-text password from the sheet is encrypted because insertUser expects
                // it AES-encrypted; a blank one becomes null and is then rejected by
                // pruefePasswort.
                u.setPasswd(leer(u.getPasswd()) ? null : B2Utils.encryptAES(u.getPasswd()));
                // INSERT skips the lookup and relies on insertUser's duplicate check.
                serviceProvider.getUserService().insertUser(anmeldeUser, u, userPerms);
                continue;
            }
            User searchData = new User();
            searchData.setMandant(u.getMandant().toUpperCase());
            searchData.setUserid(text(u.getUserid()).toUpperCase());
            // The lookup uses the upper-cased Mandant and userid, matching how insertUser stores
            // them.
            User exists = SQLHelper.selectSearchKey(getSql(), searchData, User.SKEY_MANDANT_USERID);
            if (exists == null && mode == ImportMode.INSUPD) {
                u.setPasswd(leer(u.getPasswd()) ? null : B2Utils.encryptAES(u.getPasswd()));
                serviceProvider.getUserService().insertUser(anmeldeUser, u, userPerms);
            } else if (exists == null) {
                throw new ServiceException("Benutzer " + u.getUserid() + " nicht vorhanden.");
            } else if (mode == ImportMode.UPDATE || mode == ImportMode.INSUPD) {
                // Updates by the stored id; updateUser ignores the sheet's password, so UPDATE
                // never changes passwords.
                u.setId(exists.getId());
                serviceProvider.getUserService().updateUser(anmeldeUser, u, userPerms);
            } else if (mode == ImportMode.DELETE) {
                // Passes the stored row, so deleteUser finds it by id.
                serviceProvider.getUserService().deleteUser(anmeldeUser, exists);
            }
        }
        if (pl != null)
            pl.onProgress("Benutzer importiert", users.size(), users.size());
    }

    /**
     * Die speziellste Berechtigungszeile für Mandant und Buchungskreis (Buchungskreis, Mandant,
     * global) als neue Zeile dieses Mandanten und Buchungskreises; das Administrationsrecht ist das
     * höchste der passenden Zeilen. null, wenn keine Zeile passt.
     */
    private Permission compact(List<Permission> rows, String mandant, String buckr) {
        Permission best = null;
        // Ranks: 0 global row without Buchungskreis, 1 Mandant row without Buchungskreis, 2 row of
        // this Buchungskreis, -1 anything else (other Mandant, other Buchungskreis, or a global
        // row with a Buchungskreis).
        int bestRang = -1;
        int admin = 0;
        for (Permission p : rows) {
            int rang;
            if (leer(p.getMandant()))
                rang = leer(p.getBuckr()) ? 0 : -1;
            else if (!text(p.getMandant()).equals(mandant))
                rang = -1;
            else if (leer(p.getBuckr()))
                rang = 1;
            else
                rang = text(p.getBuckr()).equals(buckr) ? 2 : -1;
            if (rang < 0)
                continue;
            // Admin is collected from every matching row; e.g. global admin 1 plus a Buchungskreis
            // row with online 1, admin 0 gives online 1, admin 1.
            admin = Math.max(admin, rechte(p)[4]);
            // Strictly greater, so among rows of equal rank the first one in the list wins.
            if (rang > bestRang) {
                best = p;
                bestRang = rang;
            }
        }
        if (best == null)
            return null;
        int[] r = rechte(best);
        r[4] = admin;
        // Clones the chosen row so the loaded rows, and any list they came from, stay unchanged.
        return kopf(PojoHelper.createPojoClone(best), mandant, buckr, r);
    }

    /**
     * Mutates and returns p: clears the id so the row can be inserted as new, and writes the five
     * rights in rechte order, with null rights already turned into 0 by rechte.
     */
    private Permission kopf(Permission p, String mandant, String buckr, int[] r) {
        p.setId(null);
        p.setMandant(mandant);
        p.setBuckr(buckr);
        p.setP_online(r[0]);
        p.setP_offline(r[1]);
        p.setP_anl(r[2]);
        p.setP_config(r[3]);
        p.setP_admin(r[4]);
        return p;
    }

    private static int[] rechte(Permission p) {
        // Fixed order used by all array indexes here: online, offline, anl, config, admin.
        return new int[]{wert(p.getP_online()), wert(p.getP_offline()), wert(p.getP_anl()), wert(p.getP_config()), wert(p.getP_admin())};
    }

    private static int wert(Integer i) {
        return i == null ? 0 : i;
    }

    /**
     * Welche Berechtigungen der Modus liefert: Verwaltung nur mit Administrationsrecht (mit
     * Ereignisprotokoll auch mit Offline-Recht 2), Offline-Erfassung mit Offline-Recht,
     * Synchronisation mit Offline-Recht 2.
     */
    private static boolean imModus(Permission p, ManBuckrMode mode) {
        // A null mode behaves like ALL.
        if (mode == null)
            return true;
        return switch (mode) {
            case ALL -> true;
            case ADMIN -> wert(p.getP_admin()) > 0;
            case ADMIN_MIT_EREIGNISPROTOKOLL -> wert(p.getP_admin()) > 0 || wert(p.getP_offline()) > 1;
            case OFFLINE -> wert(p.getP_offline()) > 0;
            case SYNC -> wert(p.getP_offline()) > 1;
        };
    }

    /**
     * Benutzer des Mandanten verwaltet, wer ihn verwalten darf; globale Benutzer und globale
     * Berechtigungen nur der globale Administrator.
     */
    private void pruefeBerechtigung(User anmeldeUser, String mandant) throws ServiceValidationException {
        // A global administrator passes every check, including for the empty Mandant.
        if (serviceProvider.getBerechtigungsService().isGlobalAdmin(anmeldeUser))
            return;
        if (!leer(mandant)) {
            // An unknown Mandant falls through to the exception, like a Mandant the caller may not
            // manage.
            Mandant m = serviceProvider.getMandantenService().getMandant(anmeldeUser, mandant);
            if (m != null && serviceProvider.getBerechtigungsService().darfMandantVerwalten(anmeldeUser, m))
                return;
        }
        throw new ServiceValidationException("Keine Berechtigung zur Verwaltung der Benutzer" + (leer(mandant) ? "." : " des Mandanten " + mandant + "."));
    }

    /**
     * Prüft das (mit B2Utils.encryptAES verschlüsselte) Passwort gegen PwdMinLen und PwdStrong
     * und liefert es in der gespeicherten Form.
     */
    private String pruefePasswort(String password) throws ServiceValidationException {
        String klartext = entschluessele(password).trim();
        int minLen = Integer.parseInt(B2Parameter.getInstance().get("PwdMinLen", "6"));
        // The minimum never drops below 1, so an empty password is refused even with PwdMinLen 0.
        if (klartext.length() < Math.max(minLen, 1))
            throw new ServiceValidationException("Das Passwort muss mindestens " + Math.max(minLen, 1) + " Zeichen lang sein.", "passwd");
        // With PwdStrong true the password needs at least one letter, one digit and one character
        // that is neither, e.g. "abc123" fails and "abc12!" passes.
        if (B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true")
                && !(klartext.matches(".*\\p{L}.*") && klartext.matches(".*\\d.*") && klartext.matches(".*[^\\p{L}\\d].*")))
            throw new ServiceValidationException("Das Passwort muss Buchstaben, Ziffern und Sonderzeichen enthalten.", "passwd");
        return B2Utils.cryptWithSha256(klartext, 20);
    }

    private static String entschluessele(String password) {
        // Null, empty or undecryptable input all yield an empty string, so the callers reject it
        // as too short or as a wrong password.
        if (password == null || password.isEmpty())
            return "";
        try {
            return B2Utils.decryptAES(password);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Die Berechtigungszeilen des Benutzers selbst (ohne permissionparent).
     */
    private List<Permission> eigenePermissions(User user) {
        Permission searchData = new Permission();
        searchData.setUserid(user.getUserid());
        // Same keys as getAllPermissionsPerUser but for the user itself, ignoring
        // permissionparent.
        if (leer(user.getMandant()))
            return SQLHelper.selectAllSearchKey(getSql(), searchData, Permission.SKEY_USERID);
        searchData.setMandant(user.getMandant());
        return SQLHelper.selectAllSearchKey(getSql(), searchData, Permission.SKEY_MANDANT_USERID);
    }

    private void loeschePermissions(User user) {
        Permission searchData = new Permission();
        searchData.setUserid(user.getUserid());
        searchData.setMandant(user.getMandant());
        // Uses the same keys as eigenePermissions, so exactly the rows checked by the callers are
        // deleted.
        SQLHelper.deleteSearchKey(getSql(), searchData, leer(user.getMandant()) ? Permission.SKEY_USERID : Permission.SKEY_MANDANT_USERID);
    }

    /**
     * Ersetzt die Berechtigungen des Benutzers durch permList.
     */
    private void speicherePermissions(User anmeldeUser, User user, List<Permission> permList) throws ServiceException {
        // Checks rights on the old rows before deleting them, so replacing a list also requires
        // management rights for every Mandant the old rows name.
        for (Permission p : eigenePermissions(user))
            pruefeBerechtigung(anmeldeUser, text(p.getMandant()));
        loeschePermissions(user);
        for (Permission perm : permList) {
            Permission p = PojoHelper.createPojoClone(perm);
            p.setId(null);
            p.setUserid(user.getUserid());
            // Mandant and Buchungskreis are trimmed and upper-cased before the comparison and the
            // insert.
            p.setMandant(text(p.getMandant()).toUpperCase());
            p.setBuckr(text(p.getBuckr()).toUpperCase());
            // A Mandant user's rows must all name its own Mandant; a global user's rows may name
            // any Mandant or none.
            if (!leer(user.getMandant()) && !p.getMandant().equals(user.getMandant()))
                throw new ServiceValidationException("Berechtigung für Mandant \"" + p.getMandant() + "\" passt nicht zum Benutzer \"" + user.getUserid() + "\".", "mandant");
            pruefeBerechtigung(anmeldeUser, p.getMandant());
            // Writes the rights back through rechte so null rights are stored as 0.
            kopf(p, p.getMandant(), p.getBuckr(), rechte(p));
            SQLHelper.insert(getSql(), p);
        }
    }

    private static String text(String s) {
        // Turns null into "" and trims, so callers can use equals and isEmpty safely.
        return s == null ? "" : s.trim();
    }

    private static boolean leer(String s) {
        // Null, empty and whitespace-only strings count as blank.
        return s == null || s.isBlank();
    }
}
