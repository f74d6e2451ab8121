/*
 * Applies one imported unit of measure per call according to the job's ImportMode. For every mode
 * except INSERT, it first looks the unit up by its Einheit within the user's Buchungskreis.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

public class MengeneinheitWriter extends PojoWriter<MengenEinheit> {
    public MengeneinheitWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    @SneakyThrows
    public void writeItem(MengenEinheit item) {
        if (mode == ImportMode.INSERT) {
            // INSERT saves the item as read, without any lookup, so any id the item carries is
            // kept.
            serviceProvider.getMengenEinheitService().saveMengenEinheit(user, item);
        } else {
            MengenEinheit dbItem = serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, item.getEinheit());
            // The item's id is replaced by the stored unit's id, or by null when none exists. For
            // example, in UPDATE mode an Einheit not in the database leaves the id null, and the
            // next branch throws.
            item.setId(dbItem != null ? dbItem.getId() : null);

            if (mode == ImportMode.INSUPD) {
                // INSUPD saves with whatever id the lookup produced, so a missing unit is saved
                // with a null id and no exception is raised.
                serviceProvider.getMengenEinheitService().saveMengenEinheit(user, item);
            } else if (item.getId() == null) {
                throw new ServiceException("Mengeneinheit " + item.getEinheit() + " nicht vorhanden.");
            } else if (mode == ImportMode.UPDATE) {
                serviceProvider.getMengenEinheitService().saveMengenEinheit(user, item);
            } else if (mode == ImportMode.DELETE) {
                serviceProvider.getMengenEinheitService().deleteMengenEinheit(user, item);
            }
        }
    }
}
