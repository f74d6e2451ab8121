/*
 * Turns one history detail row into what a template shows: a field label and its old and new
 * values. Names starting with "#" are free fields, labelled from the FreifeldDef map. Other names
 * are looked up in Methods.hisFieldNameMappings. Either way, the raw field name is kept when no
 * label is found.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;

import java.util.Map;

public class HisdetailWrapper {

    private final String bez;
    private final Object alt;
    private final Object neu;

    public HisdetailWrapper(Hisdetail hisdetail, Inventar inventar, Map<String,FreifeldDef> freifelder) {
        String feldnameMapped;

        if (hisdetail.getFeldname().startsWith("#")) {
            // freifeld direkt oder indirekt?
            String fd = hisdetail.getFeldname().substring(1);
            // The free-field lookup goes from most to least specific. Example: Haupttyp "A",
            // Untertyp "B", field "#farbe" tries "A|B|farbe", then "A||farbe", then "||farbe".
            String key = inventar.getHaupttyp() + "|" + inventar.getUntertyp() + "|" + fd;
            FreifeldDef fdef = freifelder.get(key);
            if (fdef == null) {
                key = inventar.getHaupttyp() + "||" + fd;
                fdef = freifelder.get(key);
            }
            if (fdef == null) {
                key = "||" + fd;
                fdef = freifelder.get(key);
            }
            if (fdef == null) {
                feldnameMapped = hisdetail.getFeldname();
            } else {
                feldnameMapped = fdef.getBezeichnung();
            }
        } else {
            // nur bei direkten sonderbezeichnungen
            feldnameMapped = Methods.hisFieldNameMappings.get(hisdetail.getFeldname().toUpperCase());
            if (feldnameMapped == null)
                feldnameMapped = hisdetail.getFeldname();
        }

        bez = feldnameMapped;
        // Empty strings are turned into null, so templates see a single kind of absent value.
        if (hisdetail.getOldvalue() == null || hisdetail.getOldvalue().isEmpty())
            alt = null;
        else
            alt = hisdetail.getOldvalue();
        if (hisdetail.getNewvalue() == null || hisdetail.getNewvalue().isEmpty())
            neu = null;
        else
            neu = hisdetail.getNewvalue();
    }

    public String getBez() {
        return bez;
    }

    public Object getAlt() {
        return alt;
    }

    public Object getNeu() {
        return neu;
    }

}
