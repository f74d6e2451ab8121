/*
 * Holds one implementation of each Kai service, created together with this object, and hands them
 * out through the ServiceProvider getters. The constructor links every service back to this
 * provider by reflection. setSqlBean then gives all of them the same KaiSQLBean, invalidating any
 * bean a service held before. Both injection passes walk the declared fields of the runtime class
 * and its superclasses, and they act only on fields whose names end in "Service" and whose values
 * are AbstractKaiServiceImpl instances. getSqlBean returns null until setSqlBean has been called.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenService;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenServiceImpl;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauServiceImpl;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.batchService.BatchServiceImpl;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsServiceImpl;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionServiceImpl;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateService;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateServiceImpl;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenServiceImpl;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefServiceImpl;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.server.services.inventurService.InventurServiceImpl;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10ServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitServiceImpl;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitServiceImpl;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikServiceImpl;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoServiceImpl;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.standortService.StandortServiceImpl;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenServiceImpl;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.typService.TypServiceImpl;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.userService.UserServiceImpl;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketServiceImpl;

import java.lang.reflect.Field;

/**
 * A new field only takes part in injection if its name ends in "Service" and its value extends
 * AbstractKaiServiceImpl; otherwise its service never receives the provider or the SQL bean.
 */
public class LocalServiceProviderImpl implements ServiceProvider {

    /**
     * Null until setSqlBean is called. Its name ends in "Bean", so the reflective passes skip it.
     */
    private KaiSQLBean sqlBean;

    /**
     * Field initializers run before the constructor body, so all of these are already set when
     * injectServiceProvider reads them.
     */
    private AnlagenService anlagenService = new AnlagenServiceImpl();
    private AnlagenTableauService anlagenTableauService = new AnlagenTableauServiceImpl();
    private BatchService batchService = new BatchServiceImpl();
    private BerechtigungsService berechtigungsService = new BerechtigungsServiceImpl();
    private ConnectionService connectionService = new ConnectionServiceImpl();
    private DocumentTemplateService documentTemplateService = new DocumentTemplateServiceImpl();
    private EtikettenService etikettenService = new EtikettenServiceImpl();
    private FreifeldDefService freifeldDefService = new FreifeldDefServiceImpl();
    private InventarService inventarService = new InventarServiceImpl();
    private InventurService inventurService = new InventurServiceImpl();
    private IpLen10Service ipLen10Service = new IpLen10ServiceImpl();
    private JournalService journalService = new JournalServiceImpl();
    private MandantenService mandantenService = new MandantenServiceImpl();
    private MengenEinheitService mengenEinheitService = new MengenEinheitServiceImpl();
    private LizenzService lizenzService = new LizenzServiceImpl();
    private OrgEinheitService orgEinheitService = new OrgEinheitServiceImpl();
    private RubrikService rubrikService = new RubrikServiceImpl();
    private ServerInfoService serverInfoService = new ServerInfoServiceImpl();
    private StandortService standortService = new StandortServiceImpl();
    private TabellenService tabellenService = new TabellenServiceImpl();
    private TypService typService = new TypServiceImpl();
    private UserService userService = new UserServiceImpl();
    private WartungspaketService wartungspaketService = new WartungspaketServiceImpl();

    /**
     * Only the provider link is set up here; services have no SQL bean until setSqlBean is called.
     */
    public LocalServiceProviderImpl() {
        injectServiceProvider();
    }

    @Override
    public KaiSQLBean getSqlBean() {
        return sqlBean;
    }

    /**
     * The field is assigned before injectSqlBean runs because injection reads the bean back
     * through getSqlBean. Passing null invalidates the old beans and leaves every service with
     * none.
     */
    public void setSqlBean(KaiSQLBean sqlBean) {
        this.sqlBean = sqlBean;
        injectSqlBean();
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
    public ConnectionService getConnectionService() {
        return connectionService;
    }

    @Override
    public DocumentTemplateService getDocumentTemplateService() {
        return documentTemplateService;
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
    public MandantenService getMandantenService() {
        return mandantenService;
    }

    @Override
    public MengenEinheitService getMengenEinheitService() {
        return mengenEinheitService;
    }

    @Override
    public LizenzService getLizenzService() {
        return lizenzService;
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
    public WartungspaketService getWartungspaketService() {
        return wartungspaketService;
    }

    /**
     * Propagates the current bean to every matching service field. The walk starts at getClass(),
     * so fields declared in a subclass are visited as well as the ones here.
     */
    private void injectSqlBean() {
        try {
            Class<?> clazz = getClass();
            do {
                for (Field field : clazz.getDeclaredFields()) {
                    // Filters by name only: "anlagenTableauService" matches, while "sqlBean" does
                    // not. The type check below then skips anything that is not a service
                    // implementation.
                    if (field.getName().endsWith("Service")) {
                        // Works without setAccessible because this code runs inside the class that
                        // declares the private fields.
                        Object value = field.get(this);
                        if (value instanceof AbstractKaiServiceImpl) {
                            AbstractKaiServiceImpl asi = (AbstractKaiServiceImpl) value;
                            // All services normally share the same earlier bean, so invalidate is
                            // called on it once for each service that holds it.
                            if (asi.getSqlBean() != null) {
                                // bisherige SQL-Bean invalidieren
                                asi.getSqlBean().invalidate();
                            }
                            // Every service gets the same instance, so they all work on one shared
                            // SQL bean.
                            asi.setSqlBean(getSqlBean());
                        }
                    }
                }
                // Stops after Object, whose getSuperclass returns null. Object declares no fields,
                // so that last pass finds nothing.
                clazz = clazz.getSuperclass();
            } while (clazz != null);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked. A failure in the constructor therefore
            // aborts creating the provider, and one in setSqlBean leaves some services switched
            // and others not.
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives each matching service a reference to this provider, so a service can reach the other
     * services through its getters.
     */
    private void injectServiceProvider() {
        try {
            // When this runs for a subclass, that subclass's own field initializers have not run
            // yet. Its service fields are still null here, so the instanceof check skips them.
            Class<?> clazz = getClass();
            do {
                for (Field field : clazz.getDeclaredFields()) {
                    if (field.getName().endsWith("Service")) {
                        Object value = field.get(this);
                        if (value instanceof AbstractKaiServiceImpl) {
                            AbstractKaiServiceImpl asi = (AbstractKaiServiceImpl) value;
                            // The same provider instance is set on every service, and nothing in
                            // this class replaces it later.
                            asi.setServiceProvider(this);
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            } while (clazz != null);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
