/*
 * Writes imported AnlTabFeldDef rows into one Anlagentableau. The constructor loads the tableau's
 * current field definitions once into a map keyed by field name. writeItem then sets the table
 * name and checks applid and mode against the tableau. It insists that fields beginning with "A"
 * or "I" already exist and copies label and format attributes from an existing definition. Finally
 * it inserts, updates or deletes according to the ImportMode.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class AnlTabPojoWriter extends PojoWriter<AnlTabFeldDef> {

    private final AnlTab anlTab;
    private final Map<String, AnlTabFeldDef> atfMap;

    public AnlTabPojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buchungskreis, AnlTab anlTab, ImportMode mode) {
        super(name, serviceProvider, user, buchungskreis, mode);
        this.anlTab = anlTab;

        // On duplicate field names, the first definition wins. The map is filled only here, so
        // fields saved during this import are not seen by later lookups.
        atfMap = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buchungskreis, anlTab, "//feld", true)
                .stream()
                .collect(Collectors.toMap(
                        AnlTabFeldDef::getFieldname,
                        atfd -> atfd,
                        (o1, o2) -> o1,
                        TreeMap::new
                ));

    }

    @Override
    @SneakyThrows
    public void writeItem(AnlTabFeldDef atfd) {
        // Set first because the database lookup in the non-INSERT branch searches by this table
        // name.
        atfd.setTabname(anlTab.getTabname());

        validateAnlTabFeldDef(atfd);

        if(atfd.getFieldname() != null) {
            final AnlTabFeldDef as = atfMap.get(atfd.getFieldname());

            // fix exists?
            if ((atfd.getFieldname().startsWith("A") || atfd.getFieldname().startsWith("I"))) {
                // Names starting with "A" or "I" must already be defined in the tableau; for
                // example, an unknown "A99" fails the row. An unknown name with any other first
                // letter goes on with the file's own attributes.
                if (as == null)
                    throw new ServiceException("Anlagentableau-Feld " + atfd.getFieldname() + " nicht vorhanden.");
            }

            // For a known field, the label, type, length, scale and every format setting come from
            // the existing definition and replace the file's values.
            if(as != null) {
                // setup from table
                atfd.setBezeichnung(as.getBezeichnung());
                atfd.setDatatyp(as.getDatatyp());
                atfd.setLen(as.getLen());
                atfd.setScale(as.getScale());
                atfd.setWiththousandseparator(as.getWiththousandseparator());
                atfd.setWithleadingzeroes(as.getWithleadingzeroes());
                atfd.setBlankwhenzeroes(as.getBlankwhenzeroes());
                atfd.setWithsign(as.getWithsign());
                atfd.setKeyformat(as.getKeyformat());
                atfd.setFillchar(as.getFillchar());
                atfd.setAlignment(as.getAlignment());
                atfd.setDateformat(as.getDateformat());
            }
        }

        // INSERT saves without looking for an existing row. The other modes first copy the
        // database id onto the item, or null when none exists. INSUPD then saves either way, while
        // UPDATE and DELETE reject a field that is not in the database.
        if (mode == ImportMode.INSERT) {
            serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, atfd);
        } else {
            final AnlTabFeldDef dbAtfd = serviceProvider.getAnlagenTableauService().getAnlTabFeldDef(user, buckr, atfd.getTabname(), atfd.getFieldname());
            atfd.setId(dbAtfd == null ? null : dbAtfd.getId());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, atfd);
            } else if (atfd.getId() == null) {
                throw new ServiceException("Anlagentableau-Feld " + atfd.getFieldname() + " nicht vorhanden.");
            } else if (mode == ImportMode.UPDATE) {
                serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, atfd);
            } else if (mode == ImportMode.DELETE) {
                serviceProvider.getAnlagenTableauService().deleteAnlTabFeldDef(user, atfd);
            }
        }
    }

    /**
     * A null or blank applid and a missing mode are rejected before the comparisons, which call
     * equals on the tableau's values. For example, a row with applid X on a tableau with applid Y
     * fails with "(X<>Y)".
     */
    private void validateAnlTabFeldDef(AnlTabFeldDef atfd) throws ServiceException {
        if(atfd.getApplId() == null || atfd.getApplId().isBlank())
            throw new ServiceException("Appl-ID erforderlich.");
        if(atfd.getApplMode() == null)
            throw new ServiceException("Modus erforderlich.");
        if(! anlTab.getApplid().equals(atfd.getApplId())) {
            throw new ServiceException("Appl-ID unterschiedlich ("+atfd.getApplId()+"<>"+anlTab.getApplid()+").");
        }
        if(! anlTab.getApplmode().equals(atfd.getApplMode())) {
            throw new ServiceException("Modus unterschiedlich ("+atfd.getApplMode()+"<>"+anlTab.getApplmode()+").");
        }
    }

}
