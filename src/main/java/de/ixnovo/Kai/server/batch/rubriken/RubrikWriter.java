/*
 * Stores one imported rubric through the rubric service, choosing insert, update or delete by the
 * ImportMode given to the constructor. For every mode other than INSERT, it first looks the rubric
 * up by its key within buckr and copies the found id, or null, onto the item, so the following
 * save or delete acts on that id.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

public class RubrikWriter extends PojoWriter<Rubrik> {

    public RubrikWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }


    @Override
    @SneakyThrows
    public void writeItem(Rubrik item) {
        // INSERT saves without any lookup, so the item keeps whatever id it already carries.
        if(mode == ImportMode.INSERT) {
            serviceProvider.getRubrikService().saveRubrik(user, item);
        }
        else {
            Rubrik existing = serviceProvider.getRubrikService().getRubrik(user, buckr, item.getRubrik());
            // Setting the id to null when no match exists clears any id the item came with.
            item.setId(existing != null ? existing.getId() : null);
            if(mode == ImportMode.INSUPD) {
                serviceProvider.getRubrikService().saveRubrik(user, item);
            }
            else {
                // UPDATE and DELETE need an existing rubric, so a missing key throws
                // ServiceException. A mode that is neither UPDATE nor DELETE does nothing after
                // this check, and @SneakyThrows lets checked service exceptions leave writeItem
                // without a throws clause.
                if(item.getId() == null) {
                    throw new ServiceException("Rubrik " + item.getRubrik() + " nicht vorhanden.");
                }
                if(mode == ImportMode.UPDATE) {
                    serviceProvider.getRubrikService().saveRubrik(user, item);
                }
                else if(mode == ImportMode.DELETE) {
                    serviceProvider.getRubrikService().deleteRubrik(user, item);
                }
            }
        }
    }
}
