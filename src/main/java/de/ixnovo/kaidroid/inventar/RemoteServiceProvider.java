/*
 * Builds Hessian proxies for the server's service interfaces from the connection settings.
 * getInstance creates one provider from Settings. proxy derives each service URL from the
 * interface name and caches one proxy per interface, and every getter simply asks proxy for its
 * interface. The base URL is fixed at construction, so proxies already handed out keep the old
 * address even after reset.
 */
package de.ixnovo.kaidroid.inventar;

import com.caucho.hessian.client.HessianProxyFactory;

import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Die Dienste des Servers über Hessian: je Schnittstelle ein Proxy auf den Export
 * "/xxxService" des Servers (ServiceExporter) unter http[s]://Adresse:Port + Kontextpfad. Die
 * Adresse kommt aus den Einstellungen beim ersten getInstance; nach einer Änderung der
 * Einstellungen reset() aufrufen.
 */
public class RemoteServiceProvider implements ServiceProvider {

    /**
     * The provider shared by all callers until reset clears it.
     */
    private static RemoteServiceProvider instance;

    private final String baseUrl;
    private final HessianProxyFactory factory = new HessianProxyFactory();
    /**
     * Cache keyed by interface class; only the synchronized proxy method reads or writes it.
     */
    private final Map<Class<?>, Object> proxies = new HashMap<>();

    public static synchronized RemoteServiceProvider getInstance() {
        if (instance == null)
            instance = new RemoteServiceProvider(Settings.getInstance().getRemoteConnectionProperties());
        return instance;
    }

    /**
     * Only clears the reference; a later getInstance builds a fresh provider, while callers that
     * still hold the old one keep using it.
     */
    public static synchronized void reset() {
        instance = null;
    }

    private RemoteServiceProvider(Properties props) {
        String contextPath = props.getProperty("server.servlet.contextPath");
        // The property must be present, though it may be empty. A missing leading slash is added,
        // so "kai" becomes "/kai", and an empty path stays empty.
        if (!contextPath.isEmpty() && !contextPath.startsWith("/"))
            contextPath = "/" + contextPath;
        baseUrl = props.getProperty("Connection") + "://" + props.getProperty("server.address") + ":"
                + props.getProperty("server.port") + contextPath;
        // einige Schnittstellen überladen Methoden (z. B. InventarService.getInventar): Namen mit
        // Parametertypen, die der HessianSkeleton des Servers ebenso kennt
        factory.setOverloadEnabled(true);
    }

    /**
     * Der Export heißt wie die Schnittstelle mit kleinem Anfangsbuchstaben, z. B.
     * "/serverInfoService".
     */
    private synchronized <T> T proxy(Class<T> api) {
        Object proxy = proxies.get(api);
        if (proxy == null) {
            String name = api.getSimpleName();
            // Example: InventarService gives baseUrl + "/inventarService".
            String url = baseUrl + "/" + Character.toLowerCase(name.charAt(0)) + name.substring(1);
            try {
                // A malformed URL becomes an unchecked exception, so the service getters need not
                // declare it. Nothing is cached in that case, and the next call tries again.
                proxy = factory.create(api, url, api.getClassLoader());
            } catch (MalformedURLException e) {
                throw new RuntimeException("Ungültige Serveradresse " + url, e);
            }
            proxies.put(api, proxy);
        }
        // The cast cannot fail, because the cache only holds proxies created for their key
        // interface.
        return api.cast(proxy);
    }

    @Override
    public AnlagenService getAnlagenService() {
        return proxy(AnlagenService.class);
    }

    @Override
    public InventarService getInventarService() {
        return proxy(InventarService.class);
    }

    @Override
    public IpLen10Service getIpLen10Service() {
        return proxy(IpLen10Service.class);
    }

    @Override
    public LizenzService getLizenzService() {
        return proxy(LizenzService.class);
    }

    @Override
    public MandantenService getMandantenService() {
        return proxy(MandantenService.class);
    }

    @Override
    public MengenEinheitService getMengenEinheitService() {
        return proxy(MengenEinheitService.class);
    }

    @Override
    public OrgEinheitService getOrgEinheitService() {
        return proxy(OrgEinheitService.class);
    }

    @Override
    public ServerInfoService getServerInfoService() {
        return proxy(ServerInfoService.class);
    }

    @Override
    public StandortService getStandortService() {
        return proxy(StandortService.class);
    }

    @Override
    public TabellenService getTabellenService() {
        return proxy(TabellenService.class);
    }

    @Override
    public TypService getTypService() {
        return proxy(TypService.class);
    }

    @Override
    public UserService getUserService() {
        return proxy(UserService.class);
    }
}
