/*
 * Builds an InstanceInfo snapshot of runtime, memory, configuration and database version, shows
 * paths and the database name only to global admins, and rejects clients whose "r"-prefixed
 * revision is older than a configured minimum. Global settings are kept as a JSON-serialized
 * Properties object in the globalparams column of btfsystem and are mirrored into the process-wide
 * B2Parameter store. Reads use the first row, while updates have no WHERE clause and so touch
 * every row. Saves load the stored properties first, so keys they do not set survive. The class
 * also clears Spring caches, forwards cache-version requests for a mandant, and exposes the log
 * level and the StartupLogger buffer.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.spring.PojoHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class ServerInfoServiceImpl extends AbstractKaiServiceImpl implements ServerInfoService {
  /**
   * Read once when the class loads, so later changes to the lastCompatibleClientVersion parameter
   * are not seen here; falls back to "r17936" when the parameter is missing.
   */
  private static final String lastCompatibleClientVersion =
      B2Parameter.getInstance().get("lastCompatibleClientVersion", "r17936");

  /**
   * May stay null; clearAllCaches(String) and clearCache check for that and only log when it is
   * missing.
   */
  @Autowired
  private CacheManager cacheManager;

  @Override
  public InstanceInfo getServerInfo() throws DatabaseException {
    // Always fails, so a client still calling this variant is told its version is too old and
    // which revision it needs at least.
    throw new DatabaseException(
        "Die Version des Clients ist zu alt.\nEs ist mindestens die Version "
            + lastCompatibleClientVersion
            + " erforderlich.");
  }

  @Override
  public InstanceInfo getServerInfo2(String version) {
    // Passes no user, so the result never contains the admin-only paths or the database name.
    return getServerInfo3(null, version);
  }

  @Override
  @SneakyThrows
  public InstanceInfo getServerInfo3(User loUser, String version) {
    // Only a global admin sees server paths and the connection name; a null user counts as
    // non-admin without asking the permission service.
    boolean isAdmin;

    if (loUser == null) {
      isAdmin = false;
    } else {
      isAdmin = serviceProvider.getBerechtigungsService().isGlobalAdmin(loUser);
    }

    InstanceInfo ret = new InstanceInfo();
    ret.setVersion("03.00");
    ret.setRevision(Methods.getRevision());
    ret.setCharSetName(Charset.defaultCharset().displayName());
    ret.setJavaVersion(
        B2Parameter.getInstance().get("java.vendor")
            + " - "
            + B2Parameter.getInstance().get("java.version"));
    if (isAdmin) {
      // new File(".") made absolute ends in "/.", so its parent is the working directory itself,
      // e.g. "/opt/app/." gives "/opt/app".
      ret.setWorkingDirectory(new File(".").getAbsoluteFile().getParentFile().getAbsolutePath());
      // Directory parameters fall back to relative defaults and are returned as configured,
      // without being resolved.
      ret.setLogDir(B2Parameter.getInstance().get("LogDir", "../logs"));
      ret.setDumpDir(B2Parameter.getInstance().get("DumpDir", "../dump"));
      ret.setDownloadDir(B2Parameter.getInstance().get("Download", "../download"));
    }

    ret.setProfile(
        B2Parameter.getInstance().get("spring.profiles.active", ""));
    ret.setConnection(
        B2Parameter.getInstance().get("server.servlet.contextPath", ""));
    ret.setWindowTitleExt(B2Parameter.getInstance().get("WindowTitle", ""));
    ret.setFreeMemory(Runtime.getRuntime().freeMemory());
    ret.setTotalMemory(Runtime.getRuntime().totalMemory());
    ret.setMaxMemory(Runtime.getRuntime().maxMemory());
    // Boolean parameters are true only for "true" in any letter case; any other text, such as
    // "yes", gives false.
    ret.setSingleSignOn(
        B2Parameter.getInstance().get("ssoEnabled",
                "false")
            .equalsIgnoreCase("true"));
    ret.setMandantAdminDeletesInventar(
        B2Parameter.getInstance().get("MandantAdminDeletesInventar", "true").equalsIgnoreCase("true"));
    // Numeric parameters are parsed without a guard, so a non-numeric value makes the whole call
    // fail with NumberFormatException.
    ret.setPwdMinLen(
        Integer.valueOf(B2Parameter.getInstance().get("PwdMinLen", "6")));
    ret.setPwdStrong(
        B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true"));
    ret.setPwdExpire(
        Integer.valueOf(B2Parameter.getInstance().get("PwdExpire", "180")));
    ret.setMaxFaultLogin(
        Integer.valueOf(B2Parameter.getInstance().get("MaxFaultLogin", "3")));
    ret.setLdapEnabled(
        B2Parameter.getInstance().get("LDAPEnabled", "false").equalsIgnoreCase("true"));
    ret.setJnlpEnabled(
        B2Parameter.getInstance().get("JNLPEnabled", "false").equalsIgnoreCase("true"));
    ret.setInventurLoeschenMoeglich(
        B2Parameter.getInstance().get("InventurLoeschenMoeglich", "false").equalsIgnoreCase("true"));
    ret.setFotos(
        B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"));
    ret.setFotoMaxSize(
        Integer.parseInt(B2Parameter.getInstance().get("fotos.max-size", "100")));
    ret.setHideTimes(
        B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("true"));

    if (isAdmin) {
      // The password part is cut from the connection string before it is returned. The search runs
      // on a lowercased copy, so "&Password=" also matches, and everything from that point on is
      // dropped, e.g. "...db?user=u&PASSWORD=p" becomes "...db?user=u".
      String db = getSqlBean().getDbClass() + ":" + getSqlBean().getDbName();
      int pos = db.toLowerCase().indexOf("&password=");
      if (pos != -1) db = db.substring(0, pos);
      ret.setDatabaseName(db);
    }
    try {
      // Only dbversion of the first row is used; a SQL or parse failure is logged and leaves
      // dbVersion as InstanceInfo created it, instead of failing the call.
      ResultSet rs =
          getSql().executeQuery("select dbversion, globalparams, infotext from btfsystem", null);
      try {
        if (rs.next()) {
          ret.setDbVersion(rs.getInt("dbversion"));
        }
      } finally {
        // Closing in finally releases the result set even when reading the row throws.
        getSql().close(rs);
      }
    } catch (SQLException | ParseException e) {
      B2Protocol.getInstance().printError(e);
    }

    // The check applies only to versions starting with "r"; null or other formats pass unchecked.
    // A positive compareRevisions result means the minimum is newer: with minimum "r17936", the
    // client "r9999" is rejected while "r17936" or "r18000" pass. @SneakyThrows lets the
    // VersionMismatchException reach the caller undeclared.
    if (version != null && version.startsWith("r")) {
      String minversion = lastCompatibleClientVersion;
      if (compareRevisions(minversion, version) > 0)
        throw new VersionMismatchException(
            "Die Version des Clients ("
                + version
                + ") ist zu alt.\nEs ist mindestens die Version "
                + minversion
                + " erforderlich.");
    }

    return ret;
  }

  // vergleicht Revisionen der Form "r<Nummer>" numerisch
  private static int compareRevisions(String a, String b) {
    // Drops one leading "r" and everything from the first non-digit on, so "r17936-beta" yields
    // "17936" and "abc" yields an empty string.
    String da = a.replaceFirst("^r", "").replaceFirst("\\D.*", "");
    String db = b.replaceFirst("^r", "").replaceFirst("\\D.*", "");
    // If either side has no digits, the raw strings are compared lexicographically instead.
    if (da.isEmpty() || db.isEmpty()) return a.compareTo(b);
    // Comparing lengths first and then characters orders digit strings numerically without
    // parsing, so values beyond int range cannot overflow: "9999" sorts before "17936" because it
    // is shorter.
    if (da.length() != db.length()) return Integer.compare(da.length(), db.length());
    return da.compareTo(db);
  }

  @Override
  public Integer getProtokollierungsstufe() {
    return B2Protocol.getLogLevel();
  }

  @Override
  public void setProtokollierungsstufe(Integer loglevel) {
    B2Protocol.setLogLevel(loglevel);
    B2Protocol.getInstance().flushLog();
  }

  @Override
  public boolean isInitializing() {
    // True from StartupLogger.start until stop, that is, while the startup handler is attached.
    return StartupLogger.getInstance().isActive();
  }

  @Override
  public String getStartupLog(Integer pos) {
    // Returns the startup log from character offset pos onward, so a caller that passes the length
    // it already holds gets only the new text. Returns null when nothing is buffered or pos is at
    // or past the end.
    return StartupLogger.getInstance().get(pos);
  }

  @OldCacheEvict
  @Override
  @CacheEvict(
      cacheNames = {
        "ABIBEREICH",
        "ABISTAMM",
        "ANLAGENTABLEAU",
        "BENUTZER",
        "BERECHTIGUNGEN",
        "CONNECTION",
        "DOCUMENTTEMPLATES",
        "ETIKETTEN",
        "FREIFELDDEF",
        "GANGLISTE",
        "INVENTAR",
        "LIZENZ",
        "MANDANTEN",
        "MENGENEINHEITEN",
        "MUSTER",
        "ORGEINHEITEN",
        "RAUMLISTE",
        "RUBRIKEN",
        "STANDORTE",
        "SUCHKRITERIEN",
        "STAPEL",
        "TABELLEN",
        "TYPEN",
        "WARTUNGSPAKETE",
        "ZAEHLLISTE"},
      allEntries = true)
  public void clearAllCaches() {
    B2Protocol.getInstance().severe("Clear All Caches!");
  }

  @Override
  public void clearAllCaches(String user) {
    if (cacheManager != null) {
      B2Protocol.getInstance().info("Clear All Caches!");
      // Each name goes through clearCache, so the NOCACHE skip and the per-cache logging apply
      // here too.
      cacheManager.getCacheNames().forEach(n -> clearCache(user, n));
    } else
      B2Protocol.getInstance().info("CacheManager not initialized.");
  }

  @Override
  public void clearCache(String user, String... caches) {
    if (cacheManager != null) {
      for(var name : caches) {
        // A cache named NOCACHE is skipped.
        if (!"NOCACHE".equals(name)) {
          B2Protocol.getInstance().info("Clear Cache " + user + "/" + name);
          Cache c = cacheManager.getCache(name);
          // invalidate() reports whether the cache held entries, so a missing cache and an already
          // empty one are both logged as severe; neither stops the loop.
          if (c == null || !c.invalidate())
            B2Protocol.getInstance().severe("Clear Cache " + user + "/" + name + " => nothing cached!!");
        }
      }
    } else
      B2Protocol.getInstance().info("CacheManager not initialized.");
  }

  // erzeugt keine NPEs
  private Properties extractGlobalParameters(String globalparams) {
    // Returns null for null or empty input and when the JSON does not deserialize to a Properties
    // object, so each caller must handle null.
    Properties ret = null;
    if (globalparams != null && !globalparams.isEmpty()) {
      Object o = PojoHelper.deserializeJSON2Object(Properties.class, globalparams);
      if (o instanceof Properties) ret = (Properties) o;
    }
    return ret;
  }

  @Override
  public void clearOldCache(String user, String mandant, String... caches) {
    // Translates the requested cache names into keys of MANDANTEN_CACHE_NAMES: every key whose
    // value equals a requested name is taken, and the LinkedHashSet drops duplicates while keeping
    // first-seen order. A name that matches no value produces no request.
    Set<String> list = new LinkedHashSet<String>();
    for (String s : caches) {
      Application.MANDANTEN_CACHE_NAMES
          .entrySet()
          .forEach(
              n -> {
                if (n.getValue().equals(s)) list.add(n.getKey());
              });
    }

    list.forEach(
        c -> {
          // Sends one cache-version request per key, carrying the mandant and the key under
          // CACHENAME; the cast requires the request's primary key to be a DtaMandantPKey.
          B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
          B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
          ((DtaMandantPKey) req.pKey).mandant.fromExternalString(mandant);
          B2DataElementStringItem bs = new B2DataElementStringItem(255);
          bs.fromExternalString(c);
          req.pKey.registerItem("CACHENAME", bs);
          try {
            // A failed request is only logged, so the remaining keys are still sent.
            anfragen3(user, "CACHE", "INCO", req, resp);
          } catch (ServiceException e) {
            B2Protocol.getInstance().printError(e);
          }
        });
  }

  /**
   * The global parameters stored in btfsystem (empty if none or unreadable), so a save keeps the keys it does not set.
   */
  private Properties storedGlobalParameters() {
    Properties props = new Properties();
    try {
      ResultSet rs = getSql().executeQuery("select globalparams from btfsystem", null);
      try {
        if (rs.next()) {
          Properties stored = extractGlobalParameters(rs.getString("globalparams"));
          if (stored != null) props.putAll(stored);
        }
      } finally {
        getSql().close(rs);
      }
    } catch (Exception e) {
      // Any failure is logged and yields empty Properties, so a following save writes only the
      // keys it sets itself.
      B2Protocol.getInstance().printError(e);
    }
    return props;
  }

  @Override
  public void updateGlobalParameters(InstanceInfo info) {
    // Stored keys are kept and only the photo and hideTimes settings are replaced, first in the
    // database and then in B2Parameter.
    Properties props = storedGlobalParameters();
    props.setProperty("fotos.enabled", info.isFotos() ? "true" : "false");
    props.setProperty("fotos.max-size", "" + info.getFotoMaxSize());
    props.setProperty("hideTimes", info.isHideTimes() ? "true" : "false");

    try {
      getSql()
          .executeUpdate("update btfsystem set globalparams=?", new Object[] {PojoHelper.serializeObject2JSON(props)});
    } catch (Exception e) {
      // A failed database write is only logged and B2Parameter is still updated below, so the
      // running server and the stored settings can then differ.
      B2Protocol.getInstance().printError(e);
    }
    B2Parameter.getInstance()
        .setProperty("fotos.enabled", Boolean.toString(info.isFotos()));
    B2Parameter.getInstance()
        .setProperty("fotos.max-size", Long.toString(info.getFotoMaxSize()));
    B2Parameter.getInstance()
        .setProperty("hideTimes", Boolean.toString(info.isHideTimes()));
  }

  @Override
  public void convertGlobalParameters() {
    try {
      ResultSet rs = getSql().executeQuery("select globalparams from btfsystem", null);
      try {
        if (rs.next()) {
          // These keys are reconciled between the database and the server; nothing happens when
          // btfsystem has no row.
          Map<String, String> defaults = new HashMap<>();
          defaults.put("PwdStrong", "false");
          defaults.put("PwdExpire", "180");
          defaults.put("PwdMinLen", "6");
          defaults.put("MaxFaultLogin", "3");
          defaults.put("fotos.enabled", "true");
          defaults.put("fotos.max-size", "100");
          defaults.put("hideTimes", "false");
          defaults.put("MandantAdminDeletesInventar", "true");
          defaults.put("InventurLoeschenMoeglich", "false");
          defaults.put("WindowTitle", "");
          defaults.put("JNLPEnabled", "false");

          Properties globalparams = extractGlobalParameters(rs.getString("globalparams"));
          if(globalparams == null) globalparams = new Properties();
          // A key missing from the stored JSON receives the server's current value, or the default
          // from the map. A key that is present overrides the server's value instead. Example:
          // with no stored PwdMinLen and none configured, "6" is stored; a stored PwdMinLen of "8"
          // sets the server to 8.
          for(var entry : defaults.entrySet()) {
            // nicht in der DB
            if(!globalparams.containsKey(entry.getKey())) {
              globalparams.setProperty(entry.getKey(), B2Parameter.getInstance().get(entry.getKey(), entry.getValue()));
            } else { // in der DB => setzen
              B2Parameter.getInstance().setProperty(entry.getKey(), globalparams.get(entry.getKey()));
            }
          }
          // Single sign-on is switched off on every conversion, both in the stored JSON and in the
          // running server, whatever was stored before.
          globalparams.setProperty("singleSignOn", "false");
          B2Parameter.getInstance().setProperty("ssoEnabled", "false");
          // The merged set is written back while the result set is still open; an error at any
          // step is logged and abandons the rest of the conversion.
          getSql().executeUpdate("update btfsystem set globalparams=?", new Object[] {PojoHelper.serializeObject2JSON(globalparams)});
        }
      } finally {
        getSql().close(rs);
      }
    } catch (Exception e) {
      B2Protocol.getInstance().printError(e);
    }
  }

  @Override
  public String getInfoText() {
    try {
      ResultSet rs = getSql().executeQuery("select infotext from btfsystem", null);
      try {
        if (rs.next()) {
          // Returns the first row's text; no row or an error gives null.
          return rs.getString("infotext");
        }
      } finally {
        getSql().close(rs);
      }
    } catch (Exception e) {
      B2Protocol.getInstance().printError(e);
    }
    return null;
  }

  @Override
  public void setInfotext(User loUser, String infotext) {
    // Empty or whitespace-only text is stored as null, so sending "  " removes the info text.
    if (infotext != null && infotext.isBlank()) {
      infotext = null;
    }
    try {
      getSql().executeUpdate("update btfsystem set infotext=?", new Object[] {infotext});
    } catch (Exception e) {
      B2Protocol.getInstance().printError(e);
    }
  }

  @Override
  public void saveSettings(User loUser, InstanceInfo info) {

    // setze die Parameter nur wenn der User globaler Admin ist; die übrigen gespeicherten
    // Parameter (auch die der Admins) bleiben erhalten.
    Properties props = storedGlobalParameters();

    // A null user counts as non-admin without a permission check, so only the photo, hideTimes and
    // JNLPEnabled keys change.
    boolean isAdmin;
    if (loUser == null) {
      isAdmin = false;
    } else {
      isAdmin = serviceProvider.getBerechtigungsService().isGlobalAdmin(loUser);
    }

    if (isAdmin) {
      props.setProperty("PwdStrong", info.isPwdStrong() ? "true" : "false");
      props.setProperty("PwdExpire", "" + info.getPwdExpire());
      props.setProperty("PwdMinLen", "" + info.getPwdMinLen());
      props.setProperty("MaxFaultLogin", "" + info.getMaxFaultLogin());
      props.setProperty(
          "MandantAdminDeletesInventar", info.isMandantAdminDeletesInventar() ? "true" : "false");
      props.setProperty(
          "InventurLoeschenMoeglich", info.isInventurLoeschenMoeglich() ? "true" : "false");
      // Properties rejects null values, so for an admin getWindowTitleExt must not be null, or
      // setProperty throws NullPointerException before anything is saved.
      props.setProperty("WindowTitle", info.getWindowTitleExt());
    }

    props.setProperty("fotos.enabled", info.isFotos() ? "true" : "false");
    props.setProperty("fotos.max-size", "" + info.getFotoMaxSize());
    props.setProperty("hideTimes", info.isHideTimes() ? "true" : "false");
    props.setProperty("JNLPEnabled", info.isJnlpEnabled() ? "true" : "false");

    try {
      // This runs for non-admins too, because the keys above are always set. A failure is only
      // logged, and the in-memory parameters below are changed anyway.
      getSql().executeUpdate("update btfsystem set globalparams=?", new Object[] {PojoHelper.serializeObject2JSON(props)});
    } catch (Exception e) {
      B2Protocol.getInstance().printError(e);
    }

    // Parameter im Server setzen
    if (isAdmin) {
      // The server copy mirrors exactly the keys written above: admin keys only for admins, the
      // other four always.
      B2Parameter.getInstance()
          .setProperty("PwdStrong", info.isPwdStrong() ? "true" : "false");
      B2Parameter.getInstance().setProperty("PwdExpire", "" + info.getPwdExpire());
      B2Parameter.getInstance().setProperty("PwdMinLen", "" + info.getPwdMinLen());
      B2Parameter.getInstance().setProperty("MaxFaultLogin", "" + info.getMaxFaultLogin());
    }
    B2Parameter.getInstance()
        .setProperty("fotos.enabled", Boolean.toString(info.isFotos()));
    B2Parameter.getInstance()
        .setProperty("fotos.max-size", Long.toString(info.getFotoMaxSize()));
    B2Parameter.getInstance()
        .setProperty("hideTimes", Boolean.toString(info.isHideTimes()));
    B2Parameter.getInstance()
        .setProperty("JNLPEnabled", Boolean.toString(info.isJnlpEnabled()));
    if (isAdmin) {
      B2Parameter.getInstance()
          .setProperty(
              "MandantAdminDeletesInventar", info.isMandantAdminDeletesInventar() ? "true" : "false");
      B2Parameter.getInstance()
          .setProperty(
              "InventurLoeschenMoeglich", info.isInventurLoeschenMoeglich() ? "true" : "false");
      B2Parameter.getInstance().setProperty("WindowTitle", info.getWindowTitleExt());
    }
  }
}
