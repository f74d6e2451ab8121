/*
 * Supplies the real service beans to the rest of the server. Spring injects one instance of every
 * service and the SQL bean into fields, and each getter returns its field, overriding the
 * interface defaults. As @Primary it is the ServiceProvider chosen for injection, e.g. into
 * ServiceExporter. After injection, postProcessing registers this object in the global B2Parameter
 * store and starts a background thread that runs the startup steps in a fixed order. A failure
 * there either shuts the application down with exit code 99 or, in a web context, is rethrown, and
 * the StartupLogger is stopped on each of these paths.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.server.KaiSQLBean;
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
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.GenericWebApplicationContext;

@Primary
@Component
public class ServiceProviderImpl implements ServiceProvider {
    @Autowired
    private AnlagenService anlagenService;
    @Autowired
    private AnlagenTableauService anlagenTableauService;
    /**
     * Used only on startup failure: to tell a web application context from a plain one, and to
     * close the context before exiting.
     */
    @Autowired private ApplicationContext appCtx;

    @Autowired
    private BatchService batchService;
    @Autowired
    private BerechtigungsService berechtigungsService;

    @Autowired
    private ConnectionService connectionService;
    @Autowired private DocumentTemplateService documentTemplateService;
    @Autowired
    private EtikettenService etikettenService;
    @Autowired
    private FreifeldDefService freifeldDefService;
    @Autowired
    private InventarService inventarService;
    @Autowired
    private InventurService inventurService;
    @Autowired
    private IpLen10Service ipLen10Service;
    @Autowired
    private JournalService journalService;
    @Autowired
    private LizenzService lizenzService;
    @Autowired
    private MandantenService mandantenService;
    @Autowired
    private MengenEinheitService mengenEinheitService;
    @Autowired
    private OrgEinheitService orgEinheitService;
    @Autowired
    private RubrikService rubrikService;
    @Autowired
    private ServerInfoService serverInfoService;
    /**
     * Backs getSqlBean, which overrides the interface default that throws.
     */
    @Autowired
    private KaiSQLBean sqlBean;
    @Autowired
    private StandortService standortService;
    @Autowired
    private TabellenService tabellenService;
    @Autowired private TypService typService;
    @Autowired
    private UserService userService;
    @Autowired private WartungspaketService wartungspaketService;

    @Override
    public KaiSQLBean getSqlBean() {
        return sqlBean;
    }

    @Override
    public AnlagenService getAnlagenService() {
        return anlagenService;
    }
    @Override
    public AnlagenTableauService getAnlagenTableauService() {
        return anlagenTableauService;
    }
    @Override
    public BatchService getBatchService() {
        return batchService;
    }
    @Override
    public BerechtigungsService getBerechtigungsService() {
        return berechtigungsService;
    }
    @Override
    public DocumentTemplateService getDocumentTemplateService() { return documentTemplateService; }
    @Override
    public ConnectionService getConnectionService() {
        return connectionService;
    }
    @Override
    public EtikettenService getEtikettenService() {
        return etikettenService;
    }
    @Override
    public FreifeldDefService getFreifeldDefService() {
        return freifeldDefService;
    }
    @Override
    public InventarService getInventarService() {
        return inventarService;
    }
    @Override
    public InventurService getInventurService() {
        return inventurService;
    }
    @Override
    public IpLen10Service getIpLen10Service() {
        return ipLen10Service;
    }
    @Override
    public JournalService getJournalService() {
        return journalService;
    }
    @Override
    public LizenzService getLizenzService() {
        return lizenzService;
    }
    @Override
    public MandantenService getMandantenService() {
        return mandantenService;
    }
    @Override
    public MengenEinheitService getMengenEinheitService() {
        return mengenEinheitService;
    }
    @Override
    public OrgEinheitService getOrgEinheitService() {
        return orgEinheitService;
    }
    @Override
    public RubrikService getRubrikService() {
        return rubrikService;
    }
    @Override
    public ServerInfoService getServerInfoService() {
        return serverInfoService;
    }
    @Override
    public StandortService getStandortService() {
        return standortService;
    }
    @Override
    public TabellenService getTabellenService() {
        return tabellenService;
    }
    @Override
    public TypService getTypService() {
        return typService;
    }
    @Override
    public UserService getUserService() {
        return userService;
    }
    @Override
    public WartungspaketService getWartungspaketService() { return wartungspaketService; }

    @PostConstruct
    public void postProcessing() {
        // legt den ServiceProvider global ab
        B2Parameter.getInstance().setProperty("serviceProvider",this);
        // @formatter:off
        new Thread(()->{
            try {
                // The steps run in sequence: the table update through the SQL bean, then the
                // standard document templates, then the global parameter conversion. A Throwable
                // at any step skips the later ones and the success message.
                Application.updateAnlTab(getSqlBean().get(), null);
                getDocumentTemplateService().updateStandardDocumentTemplates();
                serverInfoService.convertGlobalParameters();
                B2Protocol.getInstance().severe("Server ist gestartet.");
            } catch (Throwable e) {
                // Throwable is caught, so Errors from the steps end startup the same way
                // exceptions do.
                try {
                    B2Protocol.getInstance().printError(e);
                    // ohne Web-Kontext die Anwendung beenden, sonst Exception werfen
                    if (!(appCtx instanceof GenericWebApplicationContext))
                        new Thread(() -> {
                            // Exit runs on its own thread, apart from the failing startup thread.
                            // SpringApplication.exit closes appCtx and returns the code from the
                            // generator, normally 99, which System.exit then uses as the process
                            // status.
                            int code = SpringApplication.exit(appCtx, new ExitCodeGenerator[]{() -> 99});
                            System.exit(code);
                        }).start();
                    else
                        throw new RuntimeException(e);
                } catch (Throwable e1) {
                    // Reached when the web-context branch rethrows or printError itself fails. The
                    // rethrow skips the stop call after the catch, so the logger is stopped here,
                    // and the Throwable then ends this thread.
                    StartupLogger.getInstance().stop();
                    throw e1;
                }
            }
            // Reached after success, and after the non-web failure branch has started the exit
            // thread; the other paths stop the logger inside the catch instead.
            StartupLogger.getInstance().stop();
        }).start();
        // @formatter:on
    }
}
