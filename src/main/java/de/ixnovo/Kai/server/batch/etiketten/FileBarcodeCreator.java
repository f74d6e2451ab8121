/*
 * Writes a file with one text line per record, made of semicolon-separated label fields, for
 * inventory items, locations or asset numbers as the label layout decides. The constructor loads
 * the label type and its positions and picks the mode from the layout flags. For inventory labels
 * without search criteria, it may also build a list of consecutive inventory numbers. create then
 * picks one of three inner iterators and evaluates every position formula against each record they
 * return. Each iterator keeps one record ahead in `next`, refills its queue when it runs dry, and
 * reads the outer instance's serviceProvider, user and buckr fields.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

public class FileBarcodeCreator {
    /**
     * Resolved through the Buchungskreis named by the layout's mandant and buckr, which need not
     * match the buckr argument used elsewhere.
     */
    private final EtikettenTyp ETIKETTENTYP;
    /**
     * Ordered layout positions; each one adds one field to every output line, and create refuses
     * to run when this list is empty.
     */
    private final List<EtikettenPosition> ETIKETTENPOSITIONEN;
    private final FormelFunctions FORMELFUNCTIONS;

    private final BarcodeMode barcodeMode;
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final ProgressListener listener;
    private final AbiGang abiGang;
    private final Suchkriterium suchkriterium;
    /**
     * Set only for inventory labels without search criteria when a start number, a positive count
     * and a formatter that can increment are all present; otherwise it stays null and create falls
     * back to suchkriterium or abiGang.
     */
    private List<String> nummernList;

    public FileBarcodeCreator(ServiceProvider serviceProvider, User user, Buchungskreis buckr, EtikettenLayout etikettenLayout,
                              Suchkriterium suchkriterium, AbiGang abiGang, String abiButton, String invNumVon, int invAnz,
                              boolean withExisting, ProgressListener listener) {
        Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreis(user, etikettenLayout.getMandant(), etikettenLayout.getBuckr());
        ETIKETTENTYP = serviceProvider.getEtikettenService().getEtikettenTyp(user, b, etikettenLayout.getEtityp());
        ETIKETTENPOSITIONEN = serviceProvider.getEtikettenService().getEtikettenPositionen(user, etikettenLayout);
        FORMELFUNCTIONS = new FormelFunctions(serviceProvider, user, buckr);
        // The asset flag wins over the room flag; with neither flag set the mode is INVENTAR,
        // whatever invetikett says.
        barcodeMode = etikettenLayout.getAnlagenetikett() ? BarcodeMode.ANLAGE : (etikettenLayout.getRaumetikett() ? BarcodeMode.STANDORT : BarcodeMode.INVENTAR);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.listener = listener;
        this.abiGang = abiGang;
        this.suchkriterium = suchkriterium;
        if (suchkriterium == null && etikettenLayout.getInvetikett()) {
            IInvNumFormatter invNumFormatter = InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
            List<String> found = null;
            // For the "BARCODESNEU" button the range comes from the AbiGang and replaces the
            // invNumVon and invAnz arguments; existing numbers are then not fetched, because that
            // lookup sits in the else branch.
            if (abiGang != null && "BARCODESNEU".equals(abiButton)) {
                invNumVon = abiGang.getNumvon();
                invAnz = (int) invNumFormatter.getDifference(abiGang.getNumvon(), abiGang.getNumbis());
            } else if (withExisting)
                found = serviceProvider.getInventarService().getAllInventarNummern(user, buckr.getMandant());
            if (invNumVon != null && invAnz > 0 && invNumFormatter.canIncrement()) {
                nummernList = new ArrayList<>();
                String nr = invNumFormatter.formatOutput(invNumVon);
                while (nummernList.size() < invAnz) {
                    // A number found among the existing ones is removed from found and skipped
                    // without counting, so the loop runs past it and the list still ends with
                    // invAnz entries. Example: start "100", count 3, found holds "101"; if the
                    // formatter counts up by one, the list becomes 100, 102, 103.
                    if (found == null || !found.remove(nr))
                        nummernList.add(nr);
                    nr = invNumFormatter.incrementNumber(nr);
                }
            }
        }
    }

    /**
     * SneakyThrows lets the checked Exception thrown below leave the method without a throws
     * clause.
     */
    @SneakyThrows
    public void create(String destFilename) {
        if (ETIKETTENPOSITIONEN.isEmpty()) throw new Exception("Etikettenformat enthält keine Positionen");

        EtikettenIterator iter;

        if (listener != null)
            listener.onProgress("Druckdaten laden",0,0);

        // Inventory sources are tried in this order: the precomputed number list, then the search
        // criteria, then the AbiGang. With none of them the method fails before any file is
        // opened.
        if (barcodeMode == BarcodeMode.INVENTAR) {
            if (null != nummernList)
                iter = new InventarIterator(nummernList);
            else if (null != suchkriterium)
                iter = new InventarIterator(suchkriterium);
            else if (null != abiGang)
                iter = new InventarIterator(abiGang);
            else
                throw new Exception("Keine Barcode-Liste verfügbar.");
        } else if (barcodeMode == BarcodeMode.STANDORT) {
            // Location and asset labels both read suchkriterium directly in their iterator
            // constructors, so these modes need a non-null suchkriterium.
            iter = new StandortIterator(suchkriterium);
        } else if (barcodeMode == BarcodeMode.ANLAGE) {
            iter = new AnlagenIterator(suchkriterium);
        } else {
            throw new Exception("Ungültiger Barcode-Modus!");
        }

        // Checked before the PrintWriter is created, so an empty source fails without creating the
        // destination file.
        if (!iter.hasNext()) throw new Exception("Keine Barcodes vorhanden.");

        // Either the query count or the list size; it is used only as the progress maximum.
        int max = iter.getTotalCount();
        int count = 0;
        Object o;

        try (PrintWriter out = new PrintWriter(new FileOutputStream(destFilename), true)) {
            while (iter.hasNext()) {
                if (null != listener) {
                    // count advances only when a listener exists, and progress is reported on
                    // every 100th record, so a run of fewer than 100 records reports only the
                    // initial "Druckdaten laden" call.
                    count++;
                    if (count % 100 == 0) {
                        listener.onProgress("Druckaufbereitung", count, max);
                    }
                }
                o = iter.next();
                // Stays null for location and asset records, which pass null free items to the
                // formula.
                Map<String, FreeItem> freeItemMap = null;
                if (o instanceof Inventar) {
                    Inventar i = (Inventar) o;
                    // Records built from plain number lists are created without setting an id, so
                    // they get an empty map instead of a service lookup.
                    if (i.getId() != null) {
                        freeItemMap = serviceProvider.getInventarService().getFreifelder(user, i,false,false).stream().map(f -> {
                            try {
                                FreeItem freeItem = new FreeItem(f);
                                freeItem.setStringValue(f.getStringValue());
                                return freeItem;
                            } catch (FreeItemException e) {
                                throw new RuntimeException(e);
                            }
                        }).collect(Collectors.toMap(FreeItem::getName, s -> s, (a, b) -> a, TreeMap::new));
                    }
                    else
                        freeItemMap = new HashMap<>();
                }
                StringBuilder line = new StringBuilder();
                for (EtikettenPosition pos : ETIKETTENPOSITIONEN) {
                    if (barcodeMode == BarcodeMode.INVENTAR) {
                        Inventar inv = (Inventar) o;
                        // The Buchungskreis and its params are looked up again for every position
                        // of every record, using the record's own mandant and buckr. Their barcode
                        // head and foot go into the formula.
                        Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
                        b = serviceProvider.getMandantenService().getBuchungskreisParams(user, b);
                        // Only inventory fields are trimmed; location and asset fields keep any
                        // surrounding whitespace.
                        line.append(Methods.berechneTextFuerBarcode(FORMELFUNCTIONS.setInv(PojoConverter.convertToDataGroup(inv, DtaInv.class)),
                                b.getBarcodehead(), b.getBarcodefoot(),
                                freeItemMap, null, pos.getFormel(),
                                inv.getNummer(), false, false).trim());
                        line.append(";");
                    } else if (barcodeMode == BarcodeMode.STANDORT) {
                        Standort3 std3 = (Standort3) o;
                        Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreis(user, std3.getMandant(), std3.getBuckr());
                        b = serviceProvider.getMandantenService().getBuchungskreisParams(user, b);
                        // The location number passed here is the fixed-width key from
                        // createStandortNummer, not the separator-joined key the iterator sorted
                        // on.
                        line.append(Methods.berechneTextFuerBarcode(FORMELFUNCTIONS.setBuckr(b),
                                b.getBarcodehead(), b.getBarcodefoot(),
                                null,std3, pos.getFormel(),
                                createStandortNummer(std3),false, false));
                        line.append(";");
                    } else if (barcodeMode == BarcodeMode.ANLAGE) {
                        // Asset records are plain strings with no company data, so the creator's
                        // own buckr supplies head, foot and formula context.
                        Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
                        line.append(Methods.berechneTextFuerBarcode(FORMELFUNCTIONS.setBuckr(b),
                                b.getBarcodehead(), b.getBarcodefoot(),
                                null,null, pos.getFormel(),
                                o.toString(),false, false));
                        line.append(";");
                    }
                }
                // Removes the ";" appended after the last position. The guard keeps a line that
                // received no fields from failing.
                if (line.length() > 0) {
                    line.delete(line.length() - 1, line.length());
                }
                // The writer was opened with autoflush, so each println flushes its line to the
                // file.
                out.println(line.toString());
            }
        }
    }

    /**
     * Concatenates the three location levels passed through padRight with widths 10, 4 and 6.
     */
    private String createStandortNummer(Standort3 standort) {
        return Methods.padRight(standort.getStandort1(), 10)
                + Methods.padRight(standort.getStandort2(), 4)
                + Methods.padRight(standort.getStandort3(), 6);
    }

    /**
     * create uses this type raw, so next() yields Object and the loop casts each record according
     * to barcodeMode.
     */
    private interface EtikettenIterator<T> extends Iterator<T> {
        int getTotalCount();
    }

    private class InventarIterator implements EtikettenIterator<Inventar> {
        private final List<String> nummernList;
        private Queue<Inventar> queue;
        private Inventar curr;
        private Inventar next;
        private final List<String> order;
        private final Suchkriterium suchkriterium;
        private int totalCount;

        public InventarIterator(Suchkriterium suchkriterium) {
            this.suchkriterium = suchkriterium;
            nummernList = null;
            totalCount = serviceProvider.getInventarService().getInventarCount(user, buckr, suchkriterium);
            order = new ArrayList<>();
            order.add("nummer");
            // fillQueue runs while next is still null, so the first page is fetched from the start
            // of the ordering.
            fillQueue();
            next = queue.poll();
        }

        public InventarIterator(List<String> nummernList) {
            this.suchkriterium = null;
            this.nummernList = new ArrayList<>(nummernList);
            totalCount = nummernList.size();
            order = null;
            fillQueue();
            next = queue.poll();
        }

        public InventarIterator(AbiGang abiGang) {
            this.nummernList = null;
            this.suchkriterium = new Suchkriterium();
            this.suchkriterium.setMandant(abiGang.getMandant());
            this.suchkriterium.setBuckr(abiGang.getBuckr());
            this.suchkriterium.setNummernList(new ArrayList<>());
            // Copies the numbers of the AbiGang's count list into fresh criteria, which then
            // select and page the inventory like any other search.
            for (Zaehlliste e : serviceProvider.getInventurService().getZaehlList(user, abiGang, List.of("nummer"), null, -1)) {
                this.suchkriterium.getNummernList().add(e.getNummer());
            }
            totalCount = serviceProvider.getInventarService().getInventarCount(user, buckr, suchkriterium);
            order = new ArrayList<>();
            order.add("nummer");
            fillQueue();
            next = queue.poll();
        }

        private void fillQueue() {
            if (suchkriterium != null)
                try {
                    // Fetches pages of up to 100 ordered by "nummer". `next` is passed as the
                    // paging anchor; on a refill from next() it still holds the record just handed
                    // out.
                    queue = new ArrayDeque<>(serviceProvider.getInventarService().getInventare(user, buckr, suchkriterium, order, next, 100));
                } catch (ServiceException e) {
                    throw new RuntimeException(e);
                }
            else {
                queue = new ArrayDeque<>();
                // List mode moves every number into the queue at once and empties the list, so a
                // later refill produces an empty queue and ends the iteration.
                nummernList.forEach(a -> {
                    Inventar inv = new Inventar();
                    inv.setMandant(buckr.getMandant());
                    inv.setBuckr(buckr.getBuckr());
                    inv.setNummer(a);
                    queue.add(inv);
                });
                nummernList.clear();
            }
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Inventar next() {
            // The refill must happen before next is overwritten so that fillQueue sees the last
            // returned record. Once exhausted, no refill occurs, and the method returns null
            // instead of throwing NoSuchElementException.
            if ((curr = next) != null && queue.isEmpty()) {
                fillQueue();
            }
            next = queue.poll();
            return curr;
        }

        @Override
        public int getTotalCount() {
            return totalCount;
        }
    }

    private class AnlagenIterator implements EtikettenIterator<String> {
        private final List<String> nummernList;
        private Queue<String> queue;
        private String curr;
        private String next;
        private int totalCount;

        public AnlagenIterator(Suchkriterium suchkriterium) {
            // The numbers are copied, so clearing the list does not touch the criteria. ArrayDeque
            // rejects null elements, so a null number fails in fillQueue with a
            // NullPointerException.
            nummernList = new ArrayList<>(suchkriterium.getNummernList());
            totalCount = nummernList.size();
            fillQueue();
            next = queue.poll();
        }

        private void fillQueue() {
            queue = new ArrayDeque<>();
            queue.addAll(nummernList);
            nummernList.clear();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public String next() {
            if ((curr = next) != null && queue.isEmpty()) {
                fillQueue();
            }
            next = queue.poll();
            return curr;
        }

        @Override
        public int getTotalCount() {
            return totalCount;
        }
    }

    private class StandortIterator implements EtikettenIterator<Standort3> {
        private final List<String> nummernList;
        private int totalCount;
        private Queue<Standort3> queue;
        private Standort3 curr;
        private Standort3 next;

        public StandortIterator(Suchkriterium suchkriterium) {
            // like is true for every buckr except "0000" and is passed to all three location
            // queries.
            boolean like = !buckr.getBuckr().equalsIgnoreCase("0000");
            nummernList = new ArrayList<>();
            // For each level, a blank criterion loads all entries from the service; otherwise the
            // single key is built from the criterion. Keys are padded to widths 10, 4 and 6 and
            // joined with "|", and the TreeSet sorts them and drops duplicates.
            TreeSet<String> standort1 = (Optional.ofNullable(suchkriterium.getStandort1()).orElse("")
                    .isBlank() ? serviceProvider.getStandortService().getAllStandorte1(user, buckr, like).stream()
                    .map(s -> StringUtils.rightPad(s.getStandort1(), 10))
                    : Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10))
            ).collect(Collectors.toCollection(TreeSet::new));
            TreeSet<String> standort2 = (Optional.ofNullable(suchkriterium.getStandort2()).orElse("")
                    .isBlank() ? serviceProvider.getStandortService().getAllStandorte2(user, buckr, like).stream()
                    .map(s -> StringUtils.rightPad(s.getStandort1(), 10) + "|" + StringUtils.rightPad(s.getStandort2(), 4))
                    : Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10) + "|" + StringUtils.rightPad(suchkriterium.getStandort2(), 4))
            ).collect(Collectors.toCollection(TreeSet::new));
            TreeSet<String> standort3 = (Optional.ofNullable(suchkriterium.getStandort3()).orElse("")
                    .isBlank() ? serviceProvider.getStandortService().getAllStandorte3(user, buckr, like).stream()
                    .map(s -> StringUtils.rightPad(s.getStandort1(), 10) + "|" + StringUtils.rightPad(s.getStandort2(), 4) + "|" +
                            StringUtils.rightPad(s.getStandort3(), 6))
                    : Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10) + "|" + StringUtils.rightPad(suchkriterium.getStandort2(), 4) + "|" +
                            StringUtils.rightPad(suchkriterium.getStandort3(), 6))
            ).collect(Collectors.toCollection(TreeSet::new));
            // take the deepest existing level below each prefix via range queries on the sorted keys
            standort1.forEach(v1 -> {
                // The lower bound is v1 + "|" + four blanks, and the exclusive upper bound is v1
                // followed by four U+FFFF characters and "|". Example: v1 "A" padded to 10 matches
                // "A         |01  ", because '|' sorts below U+FFFF and '0' sorts above a blank.
                SortedSet<String> sub1 = standort2.subSet(v1 + "|    ", v1 + StringUtils.leftPad("|", 5, '\uFFFF'));
                if (sub1.isEmpty()) {
                    // A level-1 entry with no level-2 entries below it is emitted as its bare
                    // 10-character key.
                    nummernList.add(v1);
                } else {
                    sub1.forEach(v2 -> {
                        // The same prefix range one level deeper, with six blanks in the lower
                        // bound and six U+FFFF characters in the upper bound; a level-2 entry
                        // without children is emitted itself.
                        Set<String> sub2 = standort3.subSet(v2 + "|      ", v2 + StringUtils.leftPad("|", 7, '\uFFFF'));
                        if (sub2.isEmpty()) {
                            nummernList.add(v2);
                        } else
                            nummernList.addAll(sub2);
                    });
                }
            });
            totalCount = nummernList.size();
            fillQueue();
            next = queue.poll();
        }

        private void fillQueue() {
            if (nummernList != null) {
                queue = new ArrayDeque<>();
                nummernList.forEach(a -> {
                    Standort3 std3 = new Standort3();
                    std3.setMandant(buckr.getMandant());
                    std3.setBuckr(buckr.getBuckr());
                    // Splits each key by fixed offsets, skipping the "|" at index 10 and index 15.
                    // Math.min keeps shorter keys safe. Example: "A         |01  " gives "A", "01"
                    // and an empty level 3, and a bare 10-character key gives empty levels 2 and
                    // 3.
                    std3.setStandort1(a.substring(0,Math.min(a.length(),10)).trim());
                    std3.setStandort2(a.substring(Math.min(a.length(),11),Math.min(a.length(),15)).trim());
                    std3.setStandort3(a.substring(Math.min(a.length(),16)).trim());
                    queue.add(std3);
                });
                // Emptied after the first fill, so the refill from next() builds an empty queue
                // and iteration stops.
                nummernList.clear();
            } else {
                try {
                    queue = new ArrayDeque<>(serviceProvider.getStandortService().getAllStandorte3(user, buckr, true));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Standort3 next() {
            // Same look-ahead scheme as InventarIterator; returns null once exhausted.
            if ((curr = next) != null && queue.isEmpty())
                fillQueue();
            next = queue.poll();
            return curr;
        }

        @Override
        public int getTotalCount() {
            return totalCount;
        }
    }


}
