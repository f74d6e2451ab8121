/*
 * Streams the Inventar records of a Buchungskreis that match a Suchkriterium, fetching pages of
 * limit records through InventarService.getInventare. The constructor loads the first page with no
 * start record. After that, next() refills only when the queue is empty, passing the record it is
 * about to return as the start of the next page.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class InventarIterator implements Iterator<Inventar> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final Suchkriterium suchkriterium;
    private final List<String> order;
    /**
     * Unboxed into the int parameter of getInventare, so a null limit fails with a
     * NullPointerException on the first fetch.
     */
    private final Integer limit;
    private Queue<Inventar> queue;
    private Inventar nextInv;
    private Inventar currInv;

    public InventarIterator(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order, Integer limit) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.suchkriterium = suchkriterium;
        this.order = order;
        this.limit = limit;
        fillQueue();
        nextInv = queue.poll();
    }

    @Override
    public boolean hasNext() {
        return nextInv!=null;
    }

    @Override
    public Inventar next() {
        currInv = nextInv;
        if(currInv!=null) {
            if(queue.isEmpty()) {
                fillQueue();
            }
        }
        // With limit 2 and a first page [A,B], the constructor holds A. The first next() returns A
        // and holds B; the second finds the queue empty and fetches from B. An empty result leaves
        // nextInv null, and any later next() returns null.
        nextInv = queue.poll();
        return currInv;
    }

    private void fillQueue() {
        try {
            queue = new ArrayDeque<>(serviceProvider.getInventarService().getInventare(user, buckr, suchkriterium, order, nextInv, limit));
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }
    }
}
