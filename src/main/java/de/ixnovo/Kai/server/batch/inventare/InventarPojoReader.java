/*
 * Supplies Inventar records to a PojoReader by giving it a supplier that builds an
 * InventarIterator over the given user, Buchungskreis, Suchkriterium and order list.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.util.List;

public class InventarPojoReader extends PojoReader<Inventar>
{
    public InventarPojoReader(
        String name,
        ServiceProvider serviceProvider,
        User user, Buchungskreis buckr,
        Suchkriterium suchkriterium,
        List<String> order)
    {
        // The iterator is built only when the supplier is called, and each call builds a new one.
        super(name, serviceProvider, user, buckr,
                () -> new InventarIterator(serviceProvider, user, buckr, suchkriterium, order, 100));
    }
}
