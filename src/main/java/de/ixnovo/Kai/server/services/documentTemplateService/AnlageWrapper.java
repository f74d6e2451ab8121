/*
 * Wraps one asset record for use in document templates. The record's field values are exposed as
 * FeldWrapper objects keyed by "#" plus the field name. The map is built once, either from a
 * record that is already loaded (init with a map) or by loading the record through AnlagenService
 * from the asset key (init without arguments). fwMap stays null until one of the two init methods
 * has run, so getF, getFw and getFelder must be called after init. getInventare streams the
 * inventory items that belong to the asset.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class AnlageWrapper {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final String applid;
    private final String anlkey;
    private final List<AnlTabFeldDef> atfdList;

    private Map<String,FeldWrapper> fwMap;
    private boolean isInitialized = false;

    public AnlageWrapper(ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                         String applid, String anlkey, List<AnlTabFeldDef> atfdList) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.applid = applid;
        this.anlkey = anlkey;
        this.atfdList = atfdList;
    }

    /**
     * Only the first init call builds the map; later calls return this unchanged. Fields missing
     * from the record get a null value, and String values are trimmed.
     */
    public AnlageWrapper init(Map<String,Object> anlage) {
        
        if (!isInitialized) {
            // A TreeMap sorts the entries by key, so getFelder returns fields in alphabetical
            // field-name order, not in atfdList order.
            fwMap = new TreeMap<>();

            // felder aus anlage aufbauen
            for (AnlTabFeldDef atfd : atfdList) {
                Object wert = anlage.get(atfd.getFieldname());
                if (wert instanceof String) {
                    wert = ((String)wert).trim();
                }
                fwMap.put("#" + atfd.getFieldname(),
                    new FeldWrapper(atfd.getFieldname(), atfd.getBezeichnung(), wert, Boolean.FALSE));
            }

            isInitialized = true;
        }

        return this;
    }

    public AnlageWrapper init() {
        if (!isInitialized) {
            // This local copy shadows the field and is consumed piece by piece while the key is
            // split.
            String anlkey = this.anlkey;

            Map<String,Object> suchkrit = new LinkedHashMap<>();

            // suchkriterium aus anlagenschlüssel aufbauen
            for (AnlTabFeldDef atfd : atfdList) {
                // The key is cut into primary-key fields in atfdList order, each field taking up
                // to getLen characters. Example: key "0001AB" with key fields of length 4 and 2
                // gives "0001" and "AB". A short key leaves later fields shorter or empty.
                if (Boolean.TRUE.equals(atfd.getIspkey())) {
                    int len = Math.min(anlkey.length(), atfd.getLen());
                    suchkrit.put(atfd.getFieldname(), anlkey.substring(0, len));
                    anlkey = anlkey.substring(len);
                }
            }

            Map<String,Object> anlage = serviceProvider.getAnlagenService().getAnlage(user, buckr, suchkrit);

            fwMap = new TreeMap<>();

            // felder aus anlage aufbauen
            for (AnlTabFeldDef atfd : atfdList) {
                Object wert = anlage.get(atfd.getFieldname());
                if (wert instanceof String) {
                    wert = ((String)wert).trim();
                }
                fwMap.put("#" + atfd.getFieldname(),
                    new FeldWrapper(atfd.getFieldname(), atfd.getBezeichnung(), wert, Boolean.FALSE));
            }

            isInitialized = true;
        }
        return this;
    }

    /**
     * The name must include the "#" prefix, as in getF("#nummer").
     */
    public FeldWrapper getF(String feldname) {
        return fwMap.get(feldname);
    }

    /**
     * Returns the raw field value, or null when no field is stored under that key.
     */
    public Object getFw(String feldname) {
        Object feld = fwMap.get(feldname);

        if (feld instanceof FeldWrapper)
            return ((FeldWrapper)feld).getWert();

        return null;
    }

    public Collection<FeldWrapper> getFelder() {
        return fwMap.values();
    }

    public Stream<InventarWrapper> getInventare() {
        Suchkriterium suchkriterium = new Suchkriterium();
        suchkriterium.setMandant(this.buckr.getMandant());
        suchkriterium.setBuckr(this.buckr.getBuckr());
        suchkriterium.setApplid((this.applid));
        suchkriterium.setAnlkey(this.anlkey);

        // The inventories are ordered by "nummer". The final argument is passed as null, which
        // differs from the listener Anlagen receives.
        Inventare inventare = new Inventare(
                this.serviceProvider, this.user, this.buckr, suchkriterium, Arrays.asList("nummer"), null);

        return inventare.getInventare();
    }

}
