/*
 * Publishes each server service as a Hessian remote endpoint over HTTP, and only when the Spring
 * profile "server" is active. Every bean method passes one service interface to
 * newRemoteExporterInstance. That method fetches the implementation from the injected
 * ServiceProvider by calling its getter through reflection, then wraps it in a
 * HessianServiceExporter. Each bean name starts with a slash, so Spring's bean-name URL mapping
 * can serve the exporter under that path, and the bean name is the path clients call. Adding a
 * service takes a getter on ServiceProvider plus a bean method here.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.remoting.caucho.HessianServiceExporter;
import org.springframework.remoting.support.RemoteExporter;

@Configuration
@Profile("server")
public class ServiceExporter {

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Finds the service for interface c by a name rule: the provider needs a public no-argument
     * method named "get" plus c's simple name, e.g. AnlagenService.class leads to
     * getAnlagenService(). getMethod also finds inherited interface defaults, so an implementation
     * that does not override a getter still resolves, and the default's null becomes the service.
     */
    private RemoteExporter newRemoteExporterInstance(Class<?> c) {
        RemoteExporter exporter = new HessianServiceExporter();
        try {
            Method m = serviceProvider.getClass().getMethod("get" + c.getSimpleName());
            exporter.setService(m.invoke(serviceProvider));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
        // Only the methods of this interface are exposed remotely, not every public method of the
        // implementation object.
        exporter.setServiceInterface(c);
        return exporter;
    }

    /**
     * The bean name doubles as the URL path, so clients must request /anlagenService to reach this
     * endpoint; the same holds for every bean below.
     */
    @Bean(name = "/anlagenService")
    public RemoteExporter anlagenService() {
        return newRemoteExporterInstance(AnlagenService.class);
    }

    @Bean(name = "/anlagenTableauService")
    public RemoteExporter anlagenTableauService() {
        return newRemoteExporterInstance(AnlagenTableauService.class);
    }

    @Bean(name = "/batchService")
    public RemoteExporter batchService() {
        return newRemoteExporterInstance(BatchService.class);
    }

    @Bean(name = "/berechtigungsService")
    public RemoteExporter berechtigungsService() {
        return newRemoteExporterInstance(BerechtigungsService.class);
    }

    @Bean(name = "/connectionService")
    public RemoteExporter connectionService() {
        return newRemoteExporterInstance(ConnectionService.class);
    }

    @Bean(name = "/documentTemplateService")
    public RemoteExporter documentTemplateService() {
        return newRemoteExporterInstance(DocumentTemplateService.class);
    }

    @Bean(name = "/etikettenService")
    public RemoteExporter etikettenService() {
        return newRemoteExporterInstance(EtikettenService.class);
    }

    @Bean(name = "/freifeldDefService")
    public RemoteExporter freifeldDefService() {
        return newRemoteExporterInstance(FreifeldDefService.class);
    }

    @Bean(name = "/inventarService")
    public RemoteExporter inventarService() {
        return newRemoteExporterInstance(InventarService.class);
    }

    @Bean(name = "/inventurService")
    public RemoteExporter inventurService() {
        return newRemoteExporterInstance(InventurService.class);
    }

    @Bean(name = "/ipLen10Service")
    public RemoteExporter ipLen10Service() {
        return newRemoteExporterInstance(IpLen10Service.class);
    }

    @Bean(name = "/journalService")
    public RemoteExporter journalService() {
        return newRemoteExporterInstance(JournalService.class);
    }

    @Bean(name = "/lizenzService")
    public RemoteExporter lizenzService() {
        return newRemoteExporterInstance(LizenzService.class);
    }

    @Bean(name = "/mandantenService")
    public RemoteExporter mandantenService() {
        return newRemoteExporterInstance(MandantenService.class);
    }

    @Bean(name = "/mengenEinheitService")
    public RemoteExporter mengenEinheitService() {
        return newRemoteExporterInstance(MengenEinheitService.class);
    }

    @Bean(name = "/orgEinheitService")
    public RemoteExporter orgEinheitService() {
        return newRemoteExporterInstance(OrgEinheitService.class);
    }

    @Bean(name = "/rubrikService")
    public RemoteExporter rubrikService() {
        return newRemoteExporterInstance(RubrikService.class);
    }

    @Bean(name = "/serverInfoService")
    public RemoteExporter serverInfoService() {
        return newRemoteExporterInstance(ServerInfoService.class);
    }

    @Bean(name = "/standortService")
    public RemoteExporter standortService() {
        return newRemoteExporterInstance(StandortService.class);
    }

    @Bean(name = "/typService")
    public RemoteExporter typService() {
        return newRemoteExporterInstance(TypService.class);
    }

    @Bean(name = "/tabellenService")
    public RemoteExporter tabellenService() {
        return newRemoteExporterInstance(TabellenService.class);
    }

    @Bean(name = "/userService")
    public RemoteExporter userService() {
        return newRemoteExporterInstance(UserService.class);
    }

    /**
     * Last endpoint. Each service getter in ServiceProvider has a matching bean here (23 in all),
     * and getSqlBean has none, so the SQL bean itself is never exported.
     */
    @Bean(name = "/wartungspaketService")
    public RemoteExporter wartungspaketService() {
        return newRemoteExporterInstance(WartungspaketService.class);
    }
}
