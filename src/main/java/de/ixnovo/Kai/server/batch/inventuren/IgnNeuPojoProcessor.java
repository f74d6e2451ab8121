package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.spring.PojoHelper;

import org.springframework.batch.item.ItemProcessor;

/**
 * Converts each InventarTmp into an Inventar by serializing it to JSON and parsing that JSON as
 * Inventar, so properties are matched by their JSON names.
 */
public class IgnNeuPojoProcessor implements ItemProcessor<InventarTmp, Inventar> {
    @Override
    public Inventar process(InventarTmp item) throws Exception {
        // Hack
        return (Inventar) PojoHelper.json2pojo(Inventar.class, PojoHelper.pojo2json(item));

    }
}
