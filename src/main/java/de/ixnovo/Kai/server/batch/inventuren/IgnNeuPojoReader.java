/*
 * Supplies a reader over the ignored new entries of one inventory count, fetched in pages of 100
 * from the inventory service through a lookahead iterator handed to PojoReader.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * Item reader for {@link InventarTmp}
 */

public class IgnNeuPojoReader extends PojoReader<InventarTmp> {
    /**
     * Creates {@link IgnNeuPojoReader}
     *
     * @param name            Name des Readers
     * @param serviceProvider Service-Provider
     * @param user            Benutzer
     * @param buchungskreis   {@link Buchungskreis}
     * @param abiStamm        Inventur
     */
    public IgnNeuPojoReader(
            String name,
            ServiceProvider serviceProvider,
            User user,
            Buchungskreis buchungskreis,
            AbiStamm abiStamm
    ) {
        // The supplier builds a new iterator on each call, and the iterator's initializer already
        // loads the first page.
        super(
                name,
                serviceProvider,
                user,
                buchungskreis,
                () -> new Iterator<InventarTmp>() {
                    // Lookahead item: hasNext tests it, and fillQueue passes it to the service as
                    // the page cursor.
                    private InventarTmp nextInvTmp;
                    private InventarTmp currInvTmp;
                    private Queue<InventarTmp> queue;

                    {
                        fillQueue();
                        // nextInvTmp is still null during this first fillQueue call, so the first
                        // page is requested with a null cursor.
                        nextInvTmp = queue.poll(); // noch nichts gelesen
                    }

                    @Override
                    public boolean hasNext() {
                        return nextInvTmp != null;
                    }

                    @Override
                    public InventarTmp next() {
                        // currInvTmp ist das, welches wir zurückgeben = das nächste
                        // nextInvTmp wird herausgelöst und ist der paginator letztes nr
                        if ((currInvTmp = nextInvTmp) != null && queue.isEmpty()) {
                            fillQueue();
                        }
                        // paginator vorbereiten
                        nextInvTmp = queue.poll();
                        return currInvTmp;
                    }

                    private void fillQueue() {
                        try {
                            // A checked ServiceException is wrapped unchecked because Iterator
                            // methods cannot declare it.
                            queue = new ArrayDeque<>(serviceProvider.getInventurService().getIgnorierteNeuerfassungen(user, abiStamm, nextInvTmp, 100));
                        } catch (ServiceException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }
}
