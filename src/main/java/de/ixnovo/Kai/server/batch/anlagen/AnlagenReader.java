/*
 * Streams assets from the asset service in pages of 40 for the given search criteria and order.
 * The iterator keeps one item ahead in nextAnl and asks for the next page only once its queue is
 * empty, continuing from the __TOKEN of the last item delivered.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AnlagenReader extends PojoReader<Map<String, Object>> {

    public AnlagenReader(String id,
                         ServiceProvider serviceProvider,
                         User user,
                         Buchungskreis buchungskreis,
                         Map<String, Object> suchkriterium,
                         List<String> order) {
        // Every call of this lambda builds a fresh iterator, which loads its first page, without a
        // token, while it is being constructed.
        super(id, serviceProvider, user, buchungskreis, () -> new Iterator<Map<String, Object>>() {

            private Queue<Map<String, Object>> queue;
            private Map<String, Object> nextAnl;

            {
                this.fillQueue();
                nextAnl = queue.poll();
            }

            @Override
            public boolean hasNext() {
                return nextAnl != null;
            }

            @Override
            public Map<String, Object> next() {
                Map<String, Object> result = nextAnl;
                // Example: returning item 40 of a page empties the queue, so the next page is
                // requested with that item's __TOKEN before the look-ahead advances.
                if (result != null && queue.isEmpty())
                    fillQueue();
                nextAnl = queue.poll();
                return result;
            }

            private void fillQueue() {
                try {
                    String token = nextAnl == null ? null : (String) nextAnl.get("__TOKEN");
                    // __EOL means no page follows; the empty queue makes poll return null, which
                    // ends hasNext.
                    if ("__EOL".equals(token)) {
                        queue = new ArrayDeque<>();
                    } else {
                        queue = new ArrayDeque<>(serviceProvider.getAnlagenService()
                                .getAnlagen(user, buchungskreis, suchkriterium, order, token, 40));
                    }
                } catch (ServiceException e) {
                    // Iterator methods cannot throw checked exceptions, so service failures are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
