/*
 * Holds the app-wide state shared across screens: a lazily built remote connection, the user
 * session, the selected Mandant/Haushalt key, a cache manager tied to the Mandant, and a lazily
 * created scanner. The constructor sets up logging before onCreate runs. onCreate then publishes
 * the application context and settings through KaiDroidGlobals. setUser must be called before
 * setManHH is given a non-null Mandant, because setManHH reads the session's current Mandant and
 * Buchungskreis.
 */
package de.ixnovo.kaidroid.inventar;

import android.app.Application;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.kaidroid.KaiDroidGlobals;
import de.ixnovo.kaidroid.scanner.Scanner;
import de.ixnovo.kaidroid.scanner.ScannerFactory;

import java.util.logging.Level;

public class KaiDroidApplication extends Application {

    private B2Connection remoteCon;
    private UserSession user;
    private DtaMandantPKey manHH;
    private CacheManager cacheManager;

    private Scanner scanner;

    public KaiDroidApplication() {
        // Initialisiere B2Protocol
        B2Protocol.getInstance().setLogToConsole(true);
        B2Protocol.getInstance().setLevel(Level.SEVERE);
        B2Parameter.getInstance().setProperty("spring.profiles.active", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        KaiDroidGlobals.context = getApplicationContext();

        // Fülle mit SystemDefaults
        KaiDroidGlobals.settings = Settings.getInstance();      // z.B. (Default)-Server
    }

    public B2Connection getRemoteCon() {
        // The connection is created on first use. If setup fails, the field stays null, so the
        // next call tries again.
        if (remoteCon == null) {
            B2Connection newCon = null;
            try {
                newCon = new B2Connection(Settings.getInstance().getRemoteConnectionProperties(), "Kai", "03.00");
                B2ConnectionClient con = newCon.getConnectionClient();
                if (con instanceof RmiDispatcher) {
                    ((RmiDispatcher) con).setService(RemoteServiceProvider.getInstance().getIpLen10Service());
                }
                remoteCon = newCon;
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                // A half-built connection is closed before rethrowing. Any error from that close
                // is dropped so that the original cause is the one reported.
                if (newCon != null) {
                    try {
                        newCon.close();
                    } catch (Exception ignored) {
                    }
                }
                throw new RuntimeException(e);
            }
        }
        return remoteCon;
    }

    /**
     * Verbindung schließen; sie wird beim nächsten Zugriff neu aufgebaut.
     */
    public void resetRemoteCon() {
        if (remoteCon != null) {
            try {
                B2ConnectionClient con = remoteCon.getConnectionClient();
                if (con instanceof RmiDispatcher) {
                    final IpLen10Service service = (IpLen10Service) ((RmiDispatcher) con).getService();
                    if (service != null) {
                        // The remote reset runs on its own thread so the caller does not wait for
                        // it. close() below does not wait for it either, and its exception is
                        // only logged.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    service.reset();
                                } catch (Exception e) {
                                    B2Protocol.getInstance().error(e);
                                }
                            }
                        };
                        t.start();
                    }
                }
                remoteCon.close();
            }
            catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            }
            finally {
                // The field is cleared even when close throws, so getRemoteCon always builds a new
                // connection afterwards.
                remoteCon = null;
            }
        }
    }

    public UserSession getUserSession() {
        return user;
    }

    public void setUser(UserSession user) {
        this.user = user;
    }

    public DtaMandantPKey getManHH() {
        return manHH;
    }

    public void setManHH(Mandant mandant, Buchungskreis buckr) {
        // The key is derived from the Buchungskreis alone, whatever the Mandant argument is.
        manHH = PojoConverter.convertToDataGroup(buckr, DtaMandantPKey.class);

        // A new cache manager is created only when the Mandant differs from the session's. A null
        // Mandant drops the cache manager, and the same Mandant keeps the existing one.
        if (mandant != null && !mandant.equals(user.getMandant())) {
            this.cacheManager = new CacheManager(getRemoteCon(), mandant.getMandant());
        }
        else if (mandant == null) {
            this.cacheManager = null;
        }

        // Both comparisons read the session before it is switched. For this reason user.setMandant
        // must stay after the cache-manager step; afterwards the connection's user and profile are
        // updated to match.
        if (mandant != null && buckr != null && (!mandant.equals(user.getMandant()) || !buckr.equals(user.getBuckr()))) {
            user.setMandant(RemoteServiceProvider.getInstance(), mandant.getMandant(), buckr.getBuckr());
            getRemoteCon().setUser(user.getUser().getUserid(), user.getProfile(2));
        }
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public Scanner getScanner() {
        // Created from the application context on first request and kept until it is replaced.
        if (scanner == null)
            scanner = ScannerFactory.createScanner(getApplicationContext());
        return scanner;
    }

    public void setScanner(Scanner scanner) {
        // The previous scanner is released and destroyed before it is replaced. Passing null frees
        // the current scanner, and the next getScanner call then creates a fresh one.
        if (this.scanner != null) {
            this.scanner.release();
            this.scanner.destroy();
        }
        this.scanner = scanner;
    }
}
