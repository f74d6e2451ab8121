package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

/**
 * Writer für Etikettenposition
 */
public class EtikettenPositionWriter extends PojoWriter<EtikettenPosition>
{
    public EtikettenPositionWriter(String name,
                           ServiceProvider serviceProvider,
                           User user,
                           Buchungskreis buckr,
                           ImportMode mode)
    {
        super(name, serviceProvider, user, buckr, mode);
    }

    /**
     * INSERT, INSUPD and UPDATE all behave the same here: the position is saved without looking up
     * an existing id.
     */
    @Override
    public void writeItem(EtikettenPosition etikettenPosition)
    {
        if (mode == ImportMode.DELETE) {
            // Positionen werden beim Import nicht gelöscht
        } else {
            serviceProvider.getEtikettenService().saveEtikettenPosition(user, etikettenPosition);
        }
    }
}
