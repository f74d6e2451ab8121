/*
 * Applies one imported EtikettenTyp record according to the step's import mode. It works like the
 * layout writer, but types are matched by Buchungskreis and type key only.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

/**
 * Writer für Etikettentyp
 */
public class EtikettenTypWriter extends PojoWriter<EtikettenTyp>
{
    public EtikettenTypWriter(String name,
                           ServiceProvider serviceProvider,
                           User user,
                           Buchungskreis buckr,
                           ImportMode mode)
    {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    @SneakyThrows
    public void writeItem(EtikettenTyp typ)
    {
        if (mode == ImportMode.INSERT) {
            // Einfach in jedem Fall einfügen
            serviceProvider.getEtikettenService().saveEtikettenTyp(user, typ);
        } else {
            // The type is looked up within the job's Buchungskreis; only its id is taken over.
            EtikettenTyp etyp = serviceProvider.getEtikettenService().getEtikettenTyp(user, buckr, typ.getEtityp());
            // A type that is not found leaves id null, so INSUPD creates it.
            typ.setId(etyp != null ? etyp.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getEtikettenService().saveEtikettenTyp(user, typ);
            } else {
                // UPDATE and DELETE on a type that does not exist throw. With one item per chunk,
                // only this record is rolled back and passed to the skip handling.
                if (typ.getId() == null) {
                    throw new ServiceException("Etikettentyp " + typ.getEtityp() + " nicht vorhanden.");
                }
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getEtikettenService().saveEtikettenTyp(user, typ);
                } else if (mode == ImportMode.DELETE){
                    // DELETE passes the imported record with the stored id, plus a fixed true flag
                    // that goes unchanged to the service.
                    serviceProvider.getEtikettenService().deleteEtikettenTyp(user, typ, true);
                }
            }
        }
    }
}
