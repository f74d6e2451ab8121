/*
 * Applies one imported EtikettenLayout record to the stored data through the Etiketten service,
 * according to the import mode set for the whole step. Outside INSERT, the record is matched to a
 * stored layout by Buchungskreis, type key and layout key. The stored id is copied onto the
 * imported record, so a save changes that row instead of adding a new one.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

public class EtikettenLayoutWriter extends PojoWriter<EtikettenLayout>
{
    /**
     * All arguments go to PojoWriter, which provides the serviceProvider, user, buckr and mode
     * that writeItem reads.
     */
    public EtikettenLayoutWriter(String name,
                                 ServiceProvider serviceProvider,
                                 User user,
                                 Buchungskreis buckr,
                                 ImportMode mode)
    {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    @SneakyThrows
    public void writeItem(EtikettenLayout etikettenLayout)
    {
        if (mode == ImportMode.INSERT) {
            // INSERT saves without a lookup. No save passes positions (null): the stored positions
            // stay, the positions sheet changes them (EtikettenPositionWriter).
            serviceProvider.getEtikettenService().saveEtikettenLayout(user, etikettenLayout, null);
        } else {
            // The lookup only supplies the id; every other field saved comes from the imported
            // record.
            EtikettenLayout etyp = serviceProvider.getEtikettenService().getEtikettenLayout(user, buckr, etikettenLayout.getEtityp(), etikettenLayout.getEtilay());
            // When no layout is found, the id is cleared to null. INSUPD then saves it as a new
            // layout, and UPDATE and DELETE reject it below.
            etikettenLayout.setId(etyp != null ? etyp.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getEtikettenService().saveEtikettenLayout(user, etikettenLayout, null);
            } else {
                if (etikettenLayout.getId() == null) {
                    // UPDATE and DELETE require an existing layout. This exception fails only the
                    // current record, because every chunk holds one item.
                    throw new ServiceException("Etikettenlayout " + etikettenLayout.getEtityp() + "/" + etikettenLayout.getEtilay() + " nicht vorhanden.");
                }
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getEtikettenService().saveEtikettenLayout(user, etikettenLayout, null);
                } else if (mode == ImportMode.DELETE) {
                    // The delete receives the imported record, which now carries the stored id.
                    serviceProvider.getEtikettenService().deleteEtikettenLayout(user, etikettenLayout);
                }
            }
        }
    }
}
