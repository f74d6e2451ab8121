/*
 * Logs a user in against the remote server and sets up the app's session for one mandant and its
 * first booking area. It first applies the proxy settings, then reads the server info. It adopts
 * the server's charset and refuses to continue if the client charset does not match. It then calls
 * the login, mandant, license and booking-area services in that order and fills
 * KaiDroidSessionData, the application and Settings. The task is a lazily created singleton until
 * reset() drops it, and any failure inside the try block comes back as an error result instead of
 * being thrown.
 */
package de.ixnovo.kaidroid.inventar.tasks;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventar.Settings;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class RemoteLoginTask extends KaiDroidAsyncTask<Object,Void, KaiDroidAsyncTaskResult<User>> {
  /**
   * Shared by every caller of getInstance() until reset() sets it back to null.
   */
  private static RemoteLoginTask instance;

  public synchronized static RemoteLoginTask getInstance() {
    if (instance == null)
      instance = new RemoteLoginTask();
    return instance;
  }

  private RemoteLoginTask() {

  }

  @Override
  protected KaiDroidAsyncTaskResult<User> doInBackground(Object... params) {
    // Expected argument order: application, mandant code, user id, password. These casts run
    // before the try block, so a wrong argument list is thrown rather than wrapped in a result.
    KaiDroidApplication app = (KaiDroidApplication)params[0];
    String mandant = (String)params[1];
    String user = (String)params[2];
    String password = (String)params[3];
    KaiDroidSessionData db = KaiDroidSessionData.getInstance();

    try {
      Properties connProps = Settings.getInstance().getRemoteConnectionProperties();

      // System properties are JVM-wide, so these values affect every later HTTP/HTTPS connection
      // in the process, not only this login.
      System.setProperty("proxySet",   connProps.getProperty( "proxy.enabled", "false" ) );
      // Parsing is case-insensitive after trimming, so " TRUE " turns the proxy on, while a
      // missing key or any other text turns it off. Both HTTP and HTTPS use the same address and
      // port.
      if (Boolean.parseBoolean(connProps.getProperty( "proxy.enabled", "false" ).trim())) {
        System.setProperty("http.proxyHost",   connProps.getProperty( "proxy.address", "" ).trim() );
        System.setProperty("http.proxyPort",   connProps.getProperty( "proxy.port", "" ).trim() );
        System.setProperty("https.proxyHost",  connProps.getProperty( "proxy.address", "" ).trim() );
        System.setProperty("https.proxyPort",  connProps.getProperty( "proxy.port", "" ).trim() );
      } else {
        // Clearing is needed so that a proxy set by an earlier login does not stay active once the
        // proxy is switched off.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
      }

      // Zuerst den Server zu fragen, welchen Zeichensatz er verwendet und versuchen, diesen selber auch zu verwenden.
      InstanceInfo serverinfo = RemoteServiceProvider.getInstance().getServerInfoService().getServerInfo2(KaiDroidMethods.getRevision());
      // The photo settings are stored before the charset and login checks, so they keep the
      // server's values even if a later step fails.
      Settings.getInstance().setFotosEnabled(serverinfo.isFotos());
      Settings.getInstance().setFotosMaxSize(serverinfo.getFotoMaxSize());

      // An unknown charset name gives null here, and the task fails with the server's name in the
      // message.
      Charset serverChar = B2Utils.getCharset(serverinfo.getCharSetName());
      if (serverChar == null) {
        throw new RuntimeException("Server-Zeichensatz " + serverinfo.getCharSetName() + " wird nicht unterstützt.");
      }
      try {
        B2Utils.setCharset(serverChar);
        Settings.getInstance().setServerCharsetName(serverChar.name());
      } catch (Exception e) {
        // A failed switch is only logged; the comparison below decides whether the login can go
        // on.
        B2Protocol.getInstance().severe("Client-Zeichensatz konnte nicht geändert werden: " + e.getMessage());
      }
      // The JVM default charset must match the server charset by display name, or the login stops
      // before any credentials are sent.
      if (!Charset.defaultCharset().displayName().equals(serverChar.displayName())) {
        throw new RuntimeException("Zeichensätze von Client (" + Charset.defaultCharset().displayName() + ") und Server (" +  serverChar.displayName() + ") sind unterschiedlich.");
      }

      // try to login
      User kaiUser = RemoteServiceProvider.getInstance().getUserService().login(mandant, user, password, false);

      // check mandant
      Mandant kaiMan = RemoteServiceProvider.getInstance().getMandantenService().getMandant(kaiUser, mandant);
      // A null mandant ends the login with an error result even though the user login itself
      // succeeded.
      if (kaiMan == null) throw new Exception("Mandant " + mandant + " nicht vorhanden.");

      // check if license for mandant has enabled the requested device id
      RemoteServiceProvider.getInstance().getLizenzService().checkKaidroidDeviceLicense(kaiMan, Settings.getInstance().getAndroidid());

      // Mandantenliste mit dem angemeldeten Mandanten
      Map<String, Mandant> manMap = new TreeMap<String, Mandant>();
      // Only the mandant just logged into is registered, keyed by its own mandant code.
      manMap.put(kaiMan.getMandant(), kaiMan);

      // alle buchungskreise für alle Mandanten
      Map<String, Map<String, Buchungskreis>> buckrMap = new TreeMap<String, Map<String, Buchungskreis>>();
      if (!manMap.isEmpty()) {
        // Groups every booking area the service returns by mandant code and then by booking-area
        // code. A repeated pair of codes keeps the last one returned.
        for(Buchungskreis ab : RemoteServiceProvider.getInstance().getMandantenService().getAllBuchungskreiseWithParams(kaiUser, ManBuckrMode.ALL)) {
          // zur Mandantenliste hinzufügen
          Map<String, Buchungskreis> liste = buckrMap.get(ab.getMandant());
          if (liste == null) {
            liste = new TreeMap<String, Buchungskreis>();
            buckrMap.put(ab.getMandant(), liste);
          }
          // zur Buchungskreis-Liste hinzufügen
          liste.put(ab.getBuckr(), ab);
        }
      }

      // manMap und buckrMap initialisieren
      db.setManMap(manMap);
      db.setBuckrMap(buckrMap);

      // CacheManager vorbereiten
      CacheManager.resetCaches();

      Buchungskreis bucKr = null;
      // The first value that the mandant's booking-area map yields becomes the active booking
      // area.
      Collection<Buchungskreis> mapValBucKr = db.getBuchungskreisMap(kaiMan).values();
      if (!mapValBucKr.isEmpty()) {
        bucKr = mapValBucKr.iterator().next();
      }
      if (bucKr == null) {
        // With no booking area for the mandant, the login fails with a localized message naming
        // the mandant.
        throw new Exception(app.getResources().getString(R.string.alert_AnmeldeThread_NoBucKr, kaiMan.getMandant()));
      }
      // Mandant and booking area are stored in the session data only after a booking area has been
      // found.
      db.setMandant(kaiMan);
      db.setBuckr(bucKr);

      // User setzen
      UserSession us = new UserSession(kaiUser);

      // server mitteilen, welcher user das ist
      app.getRemoteCon().setUser(us.getUser().getUserid(), us.getProfile(2));

      // user setzen
      app.setUser(us);

      // alle anderen usersessiondaten setzen
      app.setManHH(kaiMan, bucKr);

      // Einige Sachen speichern
      Settings.getInstance().setMandant(kaiMan.getMandant());
      // Mandant code and user id are kept in Settings only after all session setup above has
      // succeeded.
      Settings.getInstance().setUser(kaiUser.getUserid());


      if (manMap.isEmpty())
        throw new ServiceException("Benutzer hat keine Berechtigung zur Anmeldung.");
      return new KaiDroidAsyncTaskResult<User>(kaiUser);
    }
    catch (Throwable t) {
      // Catching Throwable means that errors as well as exceptions reach the caller as a failed
      // result.
      return new KaiDroidAsyncTaskResult<User>(t);
    }
  }

  @Override
  protected synchronized void reset() {
      // The next getInstance() call then builds a fresh task object.
      instance = null;
  }

}
