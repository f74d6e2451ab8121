/*
 * Streams every asset that matches a search, for document generation. The constructor loads the
 * dialog tableau and its field definitions for primary keys and query-display fields, and throws
 * when there is no tableau. getAnlagen returns a sequential stream backed by an iterator that
 * fetches records from AnlagenService lazily, 40 per call. It follows the continuation token
 * carried in each record's "__TOKEN" entry. Each record becomes an AnlageWrapper built from the
 * key fields. Progress is reported to the listener every 100 records.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Anlagen {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final Map<String, Object> suchkriterium;
    private final List<String> order;
    private final ProgressListener listener;
    private final AnlTab anlTab;
    private final List<AnlTabFeldDef> atfdList;

    /**
     * This counter belongs to the Anlagen instance, not to an iterator, so it keeps counting
     * across repeated getAnlagen streams.
     */
    private int processRecordCount = 0;

    public Anlagen(ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                   Map<String, Object> suchkriterium, List<String> order,
                   ProgressListener listener) throws ServiceException {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.suchkriterium = suchkriterium;
        this.order = order;
        this.listener = listener;

        // das richtige dialogtableau merken
        anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        if (anlTab == null)
            throw new ServiceException("Dialogtableau nicht gefunden.");

        // die datenfelder, die sichtbar sind, plus die schlüssel merken
        atfdList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
            "//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']", false);
    }

    public Stream<AnlageWrapper> getAnlagen() {

        // Each call creates a fresh iterator, so each stream starts again from the first page.
        Iterable<AnlageWrapper> iterable = AnlageIterator::new;

        return StreamSupport.stream(iterable.spliterator(), false);
    }

    private class AnlageIterator implements Iterator<AnlageWrapper> {

        private Map<String,Object> currAnl;
        private Map<String,Object> nextAnl;
        /**
         * queue holds the rest of the current page, and nextAnl is a one-record lookahead taken
         * from it. hasNext depends only on nextAnl.
         */
        private Queue<Map<String,Object>> queue;

        public AnlageIterator() {
            // In the constructor nextAnl is still null, so the first fetch is made with a null
            // token.
            fillQueue();
            nextAnl = queue.poll();
        }

        private void fillQueue() {
            try {
                // ist das tabellenende erreicht?
                String nextToken = nextAnl == null ? null : (String)nextAnl.get("__TOKEN");
                if ("__EOL".equals(nextToken)) {
                    queue = new ArrayDeque<>();
                    return;
                }

                // die nächsten 40 records abholen
                List<Map<String, Object>> nextList = serviceProvider.getAnlagenService().getAnlagen(
                    user, buckr, suchkriterium, order, nextToken, 40
                );

                queue = new ArrayDeque<>(nextList);
            } catch (ServiceException e) {
                // The checked ServiceException is wrapped because Iterator.next cannot throw
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {
            return nextAnl != null;
        }

        @Override
        public AnlageWrapper next() {
            if ((currAnl = nextAnl) != null) {
                if (queue.isEmpty()) {
                    fillQueue();
                }
            }

            // This poll yields null once the final page is used up, and hasNext then returns
            // false.
            nextAnl = queue.poll();

            processRecordCount++;

            // The count is reported at 100, 200 and so on; -1 is passed as the third argument.
            if (processRecordCount % 100 == 0)
                listener.onProgress(null, processRecordCount, -1);

            StringBuilder anlkey = new StringBuilder();

            // keyfelder aus anlagen aufbauen
            for (AnlTabFeldDef atfd : atfdList) {
                Object keyWert = currAnl.get(atfd.getFieldname());
                if (keyWert instanceof String) {
                    keyWert = ((String) keyWert).trim();
                }
                if (Boolean.TRUE.equals(atfd.getIspkey())) {
                    anlkey.append(keyWert);
                }
            }

            return new AnlageWrapper(serviceProvider, user, buckr, anlTab.getApplid(),
                anlkey.toString(), atfdList)
                .init(currAnl);
        }
    }

}
