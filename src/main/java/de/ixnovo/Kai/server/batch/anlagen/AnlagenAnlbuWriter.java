/*
 * Creates one Anlage per incoming field map and, when the map carries an Inventar "nummer", links
 * that Inventar to the new Anlage. The constructor loads the Mandant, the dialog tableau's applid
 * and the tableau's key fields once, and write reuses them for every item of every chunk.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Map;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

public class AnlagenAnlbuWriter extends AbstractItemStreamItemWriter<Map<String, Object>> {

    private final ServiceProvider serviceProvider;

    private final User user;

    private final Buchungskreis buckr;

    private final Mandant mandant;

    // Dialogtableau
    private final String applid;

    /**
     * Key fields of the dialog tableau by field name; the TreeMap orders them by name, and the
     * first definition wins on duplicate names.
     */
    private final Map<String, AnlTabField> atfPKeyMap;

    public AnlagenAnlbuWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr){
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        AnlTab dialogtab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        applid = dialogtab.getApplid();
        // Schluesselfelder im Dialog-Tableau
        atfPKeyMap = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, dialogtab, "//feld[@isPKey='X']", false)
                .stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, def -> {
                    try {
                        return new AnlTabField(def);
                    } catch (FreeItemException e) {
                        throw new RuntimeException(e);
                    }
                }, (o1, o2) -> o1, TreeMap::new));
    }

    @Override
    public void write(Chunk<? extends Map<String, Object>> chunk) throws Exception {
        for(Map<String, Object> data : chunk) {
            String pkey = serviceProvider.getAnlagenService().createAnlage(user, buckr, data);
            // The key string returned by createAnlage is split back into key fields by
            // Methods.key2Map, using the tableau's key fields.
            Map<String, AnlTabField> key = Methods.key2Map(pkey, atfPKeyMap);
            // korrespondierendes Inventar
            TreeMap<String, Object> anlkey = new TreeMap<>(key);
            String nummer = (String) data.get("nummer");
            // Without "nummer" the Anlage is still created, but no Inventar is linked.
            if(nummer!=null) {
                // ist ein Inventar vorhanden ?
                Inventar inv = serviceProvider.getInventarService().getInventar(user, buckr.getMandant(), buckr.getBuckr(), nummer);
                // The Anlage has already been created at this point, so a missing Inventar raises
                // the error only after that create call.
                if (inv == null)
                    throw new ServiceException("Inventar " + buckr.getBuckr() + "/" + nummer + " nicht vorhanden.");
                // The Inventar is linked by its id, with the dialog tableau's applid and the split
                // key of the new Anlage.
                serviceProvider.getInventarService().setAnlbuZuo(user, mandant, false, applid, anlkey, List.of(inv.getId()), null, null);
            }
        }
    }

}
