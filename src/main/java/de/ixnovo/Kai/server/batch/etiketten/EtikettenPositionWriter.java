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
     * INSERT saves without a lookup; INSUPD and UPDATE change the stored position of the layout at
     * the same x/y (of this Buchungskreis), otherwise add it.
     */
    @Override
    public void writeItem(EtikettenPosition etikettenPosition)
    {
        if (mode == ImportMode.DELETE) {
            // Positionen werden beim Import nicht gelöscht
        } else {
            if (mode != ImportMode.INSERT) {
                EtikettenPosition epos = serviceProvider.getEtikettenService().getEtikettenPosition(user, buckr, etikettenPosition.getEtityp(), etikettenPosition.getEtilay(), etikettenPosition.getXpos(), etikettenPosition.getYpos());
                etikettenPosition.setId(epos != null && epos.getBuckr().equals(buckr.getBuckr()) ? epos.getId() : null);
            }
            serviceProvider.getEtikettenService().saveEtikettenPosition(user, etikettenPosition);
        }
    }
}
