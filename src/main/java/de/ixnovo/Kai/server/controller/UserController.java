/*
 * Handles user administration over REST: listing users per Mandant, reading names and permissions,
 * changing passwords, resetting failed logins, and saving and deleting users. Most handlers
 * resolve an id to a User or Mandant through the services from the ServiceProvider and forward the
 * authenticated caller as the first argument. getPermissionsPerMandant reshapes the caller's
 * Permission records into Permissions objects, one per Buchungskreis or a single one for id 0,
 * each holding flat level indexes and the non-empty organisation pairs. saveUser receives
 * compressed JSON parts, decompresses and parses them with the injected ObjectMapper, and picks
 * insert or update from the user id.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Permissions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(path = "${api.base.path}/users")
@RestController
public class UserController extends AbstractKaiControllerImpl {
    @Autowired private ObjectMapper objectMapper;
    @Autowired private ServiceProvider serviceProvider;

    @GetMapping(path = "getAllUserPerMandant")
    public List<User> getAllUserPerMandant(@AuthenticationPrincipal User loggedUser, Long mandantId, Boolean includeDeleted) {
        // A mandantId of 0 stands for no Mandant and passes null to the service; the comparison
        // unboxes the Long, so the parameter must be present.
        Mandant mandant = mandantId == 0 ? null : serviceProvider.getMandantenService().getMandantById(loggedUser, mandantId);
        // der Service erwartet "nur aktive": das Gegenteil von includeDeleted (ohne Angabe alle)
        return serviceProvider.getUserService().getAllUserPerMandant(loggedUser, mandant, Boolean.FALSE.equals(includeDeleted));
    }

    @GetMapping(path = "getUsername")
    public String getUser(@AuthenticationPrincipal User loggedUser, Long userId) {
        // Only the name of the looked-up user is returned, not the User object.
        return serviceProvider.getUserService().getUserById(loggedUser, userId).getName();
    }

    @GetMapping(path = "getAllCompactBuckrPermissions")
    public List<Permission> getAllCompactBuckrPermissions(@AuthenticationPrincipal User loggedUser, Long userId) {
        User user = serviceProvider.getUserService().getUserById(loggedUser, userId);
        // ManBuckrMode.ALL takes every Buchungskreis into account; the permissions are those of
        // the user looked up by userId, with the caller passed first as in every service call.
        return serviceProvider.getUserService().getAllCompactBuckrPermissions(loggedUser, user, ManBuckrMode.ALL);
    }

    @GetMapping(path = "getPermissionsPerUser")
    public List<Permission> getPermissionsPerUser(@AuthenticationPrincipal User loggedUser, Long userId) {
        User user = serviceProvider.getUserService().getUserById(loggedUser, userId);
        // A null lookup result gives a null response body, and no permission query is made.
        return user == null ? null : serviceProvider.getUserService().getAllPermissionsPerUser(loggedUser, user);
    }

    @GetMapping(path = "getPermissionsPerMandant")
    public List<Permissions> getPermissionsPerMandant(@AuthenticationPrincipal User loggedUser, Long mandantId) {
        List<Permissions> permissionsList = new ArrayList<>();
        if (mandantId == 0L) { // permissions without Mandant and Buchungskreis
            // Only the caller's own permissions with empty Mandant and Buchungskreis are used
            // here; every match appends to the same pair of lists, and getMandant and getBuckr
            // must be non-null for the equals calls.
            List<Integer> permList = new ArrayList<>();
            List<String[]> orgList = new ArrayList<>();
            serviceProvider.getUserService().getAllPermissionsPerUser(loggedUser, loggedUser).stream()
                    .filter(p -> p.getMandant().equals("") && p.getBuckr().equals(""))
                    .forEach(p -> {
                        int[] pSet = new int[] { p.getP_online(), p.getP_offline(), p.getP_anl(), p.getP_config(), p.getP_admin() };
                        // number of levels per permission; each level gets a running index
                        int[] pMap = new int[] {4, 2, 4, 1, 2};
                        // Offsets follow from summing pMap: online uses 0-3, offline 4-5, anl 6-9,
                        // config 10 and admin 11-12. With p_online 2, p_anl 3 and p_admin 1, the
                        // list gets 1, 8 and 11; a level of 0 or above its count adds nothing.
                        int cnt = 0;
                        for (int i=0; i<5; i++){
                            for (int j = 1; j<=pMap[i]; j++){
                                if (pSet[i] == j) permList.add(cnt);
                                cnt++;
                            }
                        }
                        String[] oeList = p.getOeList();
                        String[] beList = p.getBeList();
                        // Exactly ten slots are scanned, so both arrays need at least ten entries.
                        // A slot is kept when either its oe or its be entry is non-empty, and null
                        // entries count as empty.
                        for (int i=0; i<10; i++)
                            if (!Optional.ofNullable(oeList[i]).orElse("").isEmpty() || !Optional.ofNullable(beList[i]).orElse("").isEmpty())
                                orgList.add(new String[] { oeList[i], beList[i] });
                    });
            // A single Permissions entry with buckrId 0 is returned in this case, even when
            // nothing matched and both lists are empty.
            Permissions p = new Permissions();
            p.setBuckrId(0L);
            p.setPermissionList(permList);
            p.setOrgBereichList(orgList);
            permissionsList.add(p);
        } else {
            Mandant mandant = serviceProvider.getMandantenService().getMandantById(loggedUser, mandantId);
            // Builds one Permissions entry per Buchungskreis of the Mandant. The caller's compact
            // permissions are fetched again on every iteration and matched to the Buchungskreis by
            // its Mandant and buckr values.
            for (Buchungskreis buckr : serviceProvider.getMandantenService().getAllBuchungskreisePerMandant(loggedUser, mandant, ManBuckrMode.ALL)) {
                List<Integer> permList = new ArrayList<>();
                List<String[]> orgList = new ArrayList<>();
                serviceProvider.getUserService().getAllCompactBuckrPermissions(loggedUser, loggedUser, ManBuckrMode.ALL).stream()
                        .filter(p -> p.getMandant().equals(buckr.getMandant()) && p.getBuckr().equals(buckr.getBuckr()))
                        .forEach(p -> {
                            int[] pSet = new int[] { p.getP_online(), p.getP_offline(), p.getP_anl(), p.getP_config(), p.getP_admin() };
                            // number of levels per permission; each level gets a running index
                            int[] pMap = new int[] {4, 2, 4, 1, 2};
                            int cnt = 0;
                            for (int i=0; i<5; i++){
                                for (int j = 1; j<=pMap[i]; j++){
                                    if (pSet[i] == j) permList.add(cnt);
                                    cnt++;
                                }
                            }
                            String[] oeList = p.getOeList();
                            String[] beList = p.getBeList();
                            for (int i=0; i<10; i++)
                                if (!Optional.ofNullable(oeList[i]).orElse("").isEmpty() || !Optional.ofNullable(beList[i]).orElse("").isEmpty())
                                    orgList.add(new String[] { oeList[i], beList[i] });
                        });
                Permissions p = new Permissions();
                p.setBuckrId(buckr.getId());
                p.setPermissionList(permList);
                p.setOrgBereichList(orgList);
                permissionsList.add(p);
            }
        }
        return permissionsList;
    }

    @PostMapping(path = "changePassword")
    public User changePassword(@AuthenticationPrincipal User loggedUser, @RequestBody Map<String,String> payload) throws ServiceValidationException {
        // Missing keys fall back to defaults: uid 0, an empty password and init false. A
        // non-numeric uid makes Long.valueOf throw NumberFormatException.
        Long uid = Long.valueOf(payload.getOrDefault("uid", "0"));
        String pwd = payload.getOrDefault("pwd", "");
        // init is true only for the text "true", in any letter case.
        Boolean init = payload.getOrDefault("init", "false").equalsIgnoreCase("true");

        User user = serviceProvider.getUserService().getUserById(loggedUser, uid);
        // The flag is set on the loaded user before the call, so it travels to changePassword with
        // that object; the password is converted by Methods before it reaches the service.
        user.setIsinitpwd(init);
        return serviceProvider.getUserService().changePassword(loggedUser, user, Methods.convertWeb2KaiPassword(pwd));
    }

    @PostMapping(path = "resetFaultyLogin")
    public User resetFaultyLogin(@AuthenticationPrincipal User loggedUser, @RequestBody User u) throws ServiceValidationException {
        // The posted User is handed to the service as deserialized, with no lookup by id, and the
        // service's result is returned.
        User user = serviceProvider.getUserService().resetFaultyLogin(loggedUser, u);
        return user;
    }

    @SneakyThrows
    @PostMapping(path = "saveUser")
    public User saveUser(@AuthenticationPrincipal User loggedUser, @RequestPart(name = "user") String userString, @RequestPart(name = "permList", required = false) String permListString) {
        // Both parts arrive as compressed strings: B2Utils.decompress restores the JSON and the
        // ObjectMapper maps it. @SneakyThrows lets the checked parse exceptions escape without a
        // throws clause.
        User user = objectMapper.readValue(B2Utils.decompress(userString), User.class);
        List<Permission> permList = null;
        // An absent or empty permList part leaves permList null; a present one becomes a
        // fixed-size list backed by the parsed array.
        if (!Optional.ofNullable(permListString).orElse("").isEmpty()) {
            permList = Arrays.asList(objectMapper.readValue(B2Utils.decompress(permListString), Permission[].class));
        }
        // A null or zero id means a new user, and only then is the password converted before
        // insertUser; updateUser receives the password field as posted.
        if (user.getId() == null || user.getId() == 0L) {
            user.setPasswd(Methods.convertWeb2KaiPassword(user.getPasswd()));
            return serviceProvider.getUserService().insertUser(loggedUser, user, permList);
        } else {
            return serviceProvider.getUserService().updateUser(loggedUser, user, permList);
        }
    }

    @DeleteMapping(path = "deleteUser")
    public boolean deleteUser(@AuthenticationPrincipal User loggedUser, Long userId) throws ServiceValidationException {
        // The user is loaded by id first, and the service's boolean result is returned unchanged.
        User user = serviceProvider.getUserService().getUserById(loggedUser, userId);
        return serviceProvider.getUserService().deleteUser(loggedUser, user);
    }
}
