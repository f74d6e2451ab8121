/*
 * Processor that switches each Inventar to the configured applid and sets its iskoppelnummer flag,
 * returning the same instance it received after changing it in place.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Kai.pojo.Inventar;

import org.springframework.batch.item.ItemProcessor;

public class AnlagenUmstellenProcessor implements ItemProcessor<Inventar, Inventar> {

    private final String applid;

    public AnlagenUmstellenProcessor(String applid) {
        this.applid = applid;
    }

    @Override
    public Inventar process(Inventar inventar) {
        inventar.setApplid(applid);
        inventar.setIskoppelnummer(true);
        return inventar;
    }
}
