/*
 * Asks the asset service for the asset record matching each incoming row map, for the user and
 * Buchungskreis fixed at construction.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Map;

import org.springframework.batch.item.ItemProcessor;

public class AnlagenProcessor implements ItemProcessor<Map<String, Object>, Map<String, Object>> {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    public AnlagenProcessor(ServiceProvider serviceProvider,
                            User user,
                            Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    @Override
    public Map<String, Object> process(Map<String, Object> map) {
        // Returning null makes Spring Batch filter the item out, so empty or single-entry maps
        // never reach the writer.
        if (map.size() > 1)
            return serviceProvider.getAnlagenService().getAnlage(user, buckr, map);
        return null;
    }
}
