/*
 * Walks the Bewegung entries of one Inventar, optionally limited to a Rubrik, in pages of limit
 * items fetched from InventarService.getBewegungen with sorting on. One item is held ahead in
 * nextBewegung. A new page is requested only when the buffered queue runs dry, and it continues
 * from the item being returned. An empty page ends the iteration.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

public class BewegungIterator implements Iterator<Bewegung> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Inventar inventar;
    private final Rubrik rubrik;
    private final Integer limit;
    private Queue<Bewegung> queue;
    private Bewegung nextBewegung;
    private Bewegung currBewegung;

    public BewegungIterator(ServiceProvider serviceProvider, User user, Inventar inventar, Rubrik rubrik, Integer limit) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.inventar = inventar;
        this.rubrik = rubrik;
        this.limit = limit;
        fillQueue();
        // The constructor already calls the service, so building the iterator can throw the
        // wrapped exception.
        nextBewegung = queue.poll();
    }

    @Override
    public boolean hasNext() {
        return nextBewegung!=null;
    }

    @Override
    public Bewegung next() {
        currBewegung = nextBewegung;
        if(currBewegung!=null) {
            if(queue.isEmpty()) {
                fillQueue();
            }
        }
        nextBewegung = queue.poll();
        return currBewegung;
    }

    private void fillQueue() {
        try {
            queue = new ArrayDeque<>(serviceProvider.getInventarService().getBewegungen(user, inventar, rubrik, nextBewegung, limit, true));
        } catch (ServiceException e) {
            // Iterator methods cannot throw the checked ServiceException, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
