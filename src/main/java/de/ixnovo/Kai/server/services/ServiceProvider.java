/*
 * Declares one getter per server service plus one for the SQL bean, each with a default so an
 * implementation overrides only what it actually holds. Service getters default to null, while
 * getSqlBean throws a RuntimeException naming the implementing class. ServiceExporter finds these
 * getters by reflection under the name "get" plus the service interface's simple name, so renaming
 * a getter breaks its export at startup.
 */
package de.ixnovo.Kai.server.services;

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
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketService;

public interface ServiceProvider {
    /**
     * In a default method getClass() returns the runtime class of the implementation, so the
     * message names the provider that lacks an SQL bean rather than this interface. The startup
     * thread in ServiceProviderImpl calls this and depends on the override there.
     */
    default KaiSQLBean getSqlBean() {
        throw new RuntimeException("F\u00fcr " + getClass().getSimpleName()+" kein SQLBean!!!");
    }
    /**
     * Null means the provider does not supply this service. ServiceExporter passes whatever this
     * returns straight to the exporter without checking it.
     */
    default AnlagenService getAnlagenService() {
        return null;
    }
    default AnlagenTableauService getAnlagenTableauService() {
        return null;
    }
    default BatchService getBatchService() {
        return null;
    }
    default BerechtigungsService getBerechtigungsService() {
        return null;
    }
    default ConnectionService getConnectionService() {
        return null;
    }
    /**
     * The name must be exactly getDocumentTemplateService to match DocumentTemplateService's
     * simple name in the reflective lookup, which matches on name and empty parameter list only,
     * not on return type.
     */
    default DocumentTemplateService getDocumentTemplateService() { return null; }
    default EtikettenService getEtikettenService() {
        return null;
    }
    default FreifeldDefService getFreifeldDefService() {
        return null;
    }
    default InventarService getInventarService() {
        return null;
    }
    default InventurService getInventurService() {
        return null;
    }
    default IpLen10Service getIpLen10Service() {
        return null;
    }
    default JournalService getJournalService() {
        return null;
    }
    default LizenzService getLizenzService() {
        return null;
    }
    default MandantenService getMandantenService() {
        return null;
    }
    default MengenEinheitService getMengenEinheitService() {
        return null;
    }
    default OrgEinheitService getOrgEinheitService() {
        return null;
    }
    default RubrikService getRubrikService() {
        return null;
    }
    default ServerInfoService getServerInfoService() {
        return null;
    }
    default StandortService getStandortService() {
        return null;
    }
    default TabellenService getTabellenService() {
        return null;
    }
    default TypService getTypService() {
        return null;
    }
    default UserService getUserService() {
        return null;
    }
    default WartungspaketService getWartungspaketService() { return null; }
}
