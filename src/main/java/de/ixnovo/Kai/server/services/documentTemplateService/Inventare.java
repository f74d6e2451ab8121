/*
 * Streams inventory records, each wrapped for document templates, and reads them from the inventar
 * service in pages of 100. The constructor loads master data once from the standort, typ,
 * orgeinheit, mengeneinheit, freifelddef, anltab and rubrik services into stammdatenMap.
 * getInventare hands out a sequential stream backed by InventarIterator, which keeps one record
 * read ahead. For each record, next() loads that record's Buchungskreis, merges its stored free
 * fields with generated base-data fields, and groups them by rubric. It then adds history and
 * optional asset data and builds an InventarWrapper. processRecordCount is shared by every
 * iterator of one instance and drives the progress callback.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.FreifeldComparator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Inventare {

    /**
     * Counts records returned by next() across all iterators of this instance and is never reset,
     * so a second stream continues from the previous total.
     */
    private int processRecordCount = 0;
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final Suchkriterium suchkriterium;
    private final List<String> order;

    private final ProgressListener listener;

    /**
     * Maps a category key such as "rubrik" or "freifelddef" to a TreeMap of records. Each record
     * is keyed by its code, or by several codes joined with "|". The iterator reads only the
     * "rubrik" and "freifelddef" entries.
     */
    private final Map<String, Map<String, ?>> stammdatenMap;

    public Inventare(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Suchkriterium suchkriterium, List<String> order, ProgressListener listener) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.suchkriterium = suchkriterium;
        this.order = order;
        this.listener = listener;
        stammdatenMap = new TreeMap<>();
        // The merge function (a, b) -> a keeps the first record when two share a key, where a
        // plain toMap would throw IllegalStateException.
        stammdatenMap.put("gebaeude", serviceProvider.getStandortService().getAllStandorte1(user, buckr, true).stream().collect(Collectors.toMap(Standort1::getStandort1, s -> s, (a, b)-> a, TreeMap::new)));
        // Composite keys join the parts with "|", so standort1 "A" and standort2 "01" give "A|01"
        // and stay apart from standort1 "A0" and standort2 "1".
        stammdatenMap.put("etage", serviceProvider.getStandortService().getAllStandorte2(user, buckr, true).stream().collect(Collectors.toMap(s -> s.getStandort1() + "|" + s.getStandort2(), s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("raum", serviceProvider.getStandortService().getAllStandorte3(user, buckr, true).stream().collect(Collectors.toMap(s -> s.getStandort1() + "|" + s.getStandort2() + "|" + s.getStandort3(), s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("haupttyp", serviceProvider.getTypService().getAllHaupttypen(user, buckr, true).stream().collect(Collectors.toMap(HauptTyp::getHaupttyp, s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("untertyp", serviceProvider.getTypService().getAllUntertypen(user, buckr, true).stream().collect(Collectors.toMap(s -> s.getHaupttyp() + "|" + s.getUntertyp(), s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("orgeinheit", serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buckr, true).stream().collect(Collectors.toMap(OrgEinheit::getOrgeinheit, s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("bereich", serviceProvider.getOrgEinheitService().getAllBereiche(user, buckr, true).stream().collect(Collectors.toMap(s -> s.getOrgeinheit() + "|" + s.getBereich(), s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("mengeneinheit", serviceProvider.getMengenEinheitService().getAllMengeneinheiten(user, buckr, true).stream().collect(Collectors.toMap(MengenEinheit::getEinheit, s -> s, (a, b)-> a, TreeMap::new)));
        // Free-field definitions are keyed by haupttyp, untertyp and name. The same map is later
        // handed to each HisdetailWrapper.
        stammdatenMap.put("freifelddef", serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream().collect(Collectors.toMap(s -> s.getHaupttyp() + "|" + s.getUntertyp() + "|" + s.getName(), s -> s, (a, b)-> a, TreeMap::new)));
        stammdatenMap.put("anltab", serviceProvider.getAnlagenTableauService().getAllAnlTabs(user, buckr, true).stream().collect(Collectors.toMap(AnlTab::getTabname, s -> s, (a, b)-> a, TreeMap::new)));
        // A synthetic rubric "@GRUND" at position -1 holds the generated base-data fields. It is
        // put after the stored rubrics, so it replaces any stored rubric with the same code.
        Rubrik rubrik = new Rubrik();
        rubrik.setRubrik("@GRUND");
        rubrik.setBezeichnung("Grunddaten");
        rubrik.setPos(-1);
        Map<String, Rubrik> rubrikMap = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream().collect(Collectors.toMap(s -> s.getRubrik(), s -> s, (a, b) -> a, TreeMap::new));
        rubrikMap.put("@GRUND", rubrik);
        stammdatenMap.put("rubrik", rubrikMap);
    }

    /**
     * Iterable.spliterator() creates the InventarIterator at once, so the first page is queried
     * when this method is called, not when the stream is consumed. A ServiceException surfaces as
     * a RuntimeException.
     */
    public Stream<InventarWrapper> getInventare() {
        return StreamSupport.stream(new Iterable<InventarWrapper>() {
            @Override
            public Iterator<InventarWrapper> iterator() {
                return new InventarIterator();
            }
        }.spliterator(), false);
    }

    /**
     * Holds one record ahead in nextInv, so hasNext() is only a null check and next() can tell
     * whether another page is needed.
     */
    private class InventarIterator implements Iterator<InventarWrapper> {
        private Queue<Inventar> queue;
        private Inventar prevInv;
        private Inventar currInv;
        private Inventar nextInv;

        /**
         * nextInv is still null here, so the first page is requested with null as the position
         * record.
         */
        public InventarIterator() {
            fillQueue();
            nextInv = queue.poll();
        }

        private void fillQueue() {
            try {
                // Passes the current nextInv and a page size of 100. When called from next(),
                // nextInv still equals the record being returned, because it is overwritten only
                // after the refill.
                queue = new ArrayDeque<>(serviceProvider.getInventarService().getInventare(user,buckr, suchkriterium,order, nextInv, 100));
            } catch (ServiceException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {
            return nextInv != null;
        }

        @Override
        public InventarWrapper next() {
            prevInv = currInv;
            currInv = nextInv;
            // A refill happens only once the buffered page is used up. If the service returns an
            // empty page, poll() yields null and the stream ends after the current record.
            if (currInv != null && queue.isEmpty()) {
                fillQueue();
            }
            nextInv = queue.poll();
            processRecordCount++;
            // Reports every 100th record, e.g. at 100 and 200, with -1 as the total because the
            // record count is not known in advance.
            if (listener != null && processRecordCount % 100 == 0) {
                listener.onProgress(null, processRecordCount, -1);
            }
            try {
                // Uses the mandant and Buchungskreis stored on the record itself rather than the
                // constructor's buckr, then loads its parameters, which supply the labels for the
                // base-data fields.
                Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, currInv.getMandant(), currInv.getBuckr());
                buchungskreis = serviceProvider.getMandantenService().getBuchungskreisParams(user, buchungskreis);

                // Built anew for each record, because the labels depend on this record's
                // Buchungskreis and the values are set on the field objects. A shared list would
                // carry values from one record to the next.
                List<Freifeld> grunddatenFreifelder = createGrunddatenFreifelder(buchungskreis);

                List<Freifeld> freifelder = serviceProvider.getInventarService().getFreifelder(user, currInv, true, false);
                // Appends the base-data fields to the list returned by the service, so that list
                // has to accept additions.
                freifelder.addAll(initGrunddatenFreifelder(currInv, grunddatenFreifelder));

                // Loads photo bytes only when the withfoto flag is TRUE. A null flag counts as
                // false.
                byte[] withfoto = Boolean.TRUE.equals(currInv.getWithfoto())
                        ? serviceProvider.getInventarService().getFoto(user, currInv).getDaten()
                        : null;

                return new InventarWrapper(
                        serviceProvider,
                        user,
                        buchungskreis,
                        withfoto,
                        createRubrikListe(freifelder),
                        createHistorieListe(freifelder),
                        createAnlage(buchungskreis)
                );
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Sorts all fields with FreifeldComparator and groups them by rubric code. A rubric
         * appears in the LinkedHashMap at the position of its first field in that sorted order.
         * Its wrapper is built from the rubric master data loaded in the constructor.
         */
        private Map<String,RubrikWrapper> createRubrikListe(List<Freifeld> freifelder) {
            Map<String, RubrikWrapper> rubrikMap = new LinkedHashMap<>();
            Map<String, Rubrik> rubrikStamm = (Map<String, Rubrik>) stammdatenMap.get("rubrik");
            freifelder.stream().sorted((java.util.Comparator<Freifeld>) FreifeldComparator.getInstance()).forEach(freifeld -> {
                RubrikWrapper rubrikW = rubrikMap.get(freifeld.getRubrik());
                if (rubrikW == null) {
                    rubrikW = new RubrikWrapper(rubrikStamm.get(freifeld.getRubrik()));
                    rubrikMap.put(freifeld.getRubrik(), rubrikW);
                }
                FeldWrapper feldW = new FeldWrapper(freifeld.getName(), freifeld.getBezeichnung(), freifeld.getStringValue(), freifeld.isEmpty());
                rubrikW.add(feldW);
            });

            return rubrikMap;
        }

        /**
         * Loads every history entry of the current record, and for each entry its details, each
         * resolved against the free-field definitions. Returns null instead of an empty list when
         * there is no history, so callers must check for null. Any service failure is rethrown as
         * a RuntimeException.
         */
        private List<HistorieWrapper> createHistorieListe(List<Freifeld> freifelder) {
            List<HistorieWrapper> historieList = new ArrayList<>();
            Map<String, FreifeldDef> defListe = (Map<String, FreifeldDef>) stammdatenMap.get("freifelddef");
            try {
                List<Historie> historievorgaenge = serviceProvider.getInventarService().getHistorie(user, currInv, null, -1);
                for (Historie historievorgang : historievorgaenge) {
                    List<HisdetailWrapper> hisdetailList = new ArrayList<>();
                    List<Hisdetail> hisdetails = serviceProvider.getInventarService().getHisdetail(user, historievorgang, null, -1);
                    for (Hisdetail hisdetail : hisdetails) {
                        HisdetailWrapper hisdetailW = new HisdetailWrapper(hisdetail, currInv, defListe);
                        hisdetailList.add(hisdetailW);
                    }
                    HistorieWrapper historieW = new HistorieWrapper(historievorgang, hisdetailList);
                    historieList.add(historieW);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return historieList.isEmpty() ? null : historieList;
        }

        /**
         * Returns null when applid or anlkey is null or blank, or when the Buchungskreis has no
         * dialog tableau. Otherwise it wraps the key pair with the tableau's field definitions,
         * selected by the path "//feld".
         */
        private AnlageWrapper createAnlage(Buchungskreis buchungskreis) {
            if (currInv.getApplid() == null
                    || currInv.getApplid().isBlank()
                    || currInv.getAnlkey() == null
                    || currInv.getAnlkey().isBlank()) {
                return null;
            }
            AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buchungskreis);
            if (anlTab == null) {
                return null;
            }

            List<AnlTabFeldDef> anlTabFeldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buchungskreis, anlTab, "//feld", false);

            return new AnlageWrapper(
                    serviceProvider,
                    user,
                    buchungskreis,
                    currInv.getApplid(),
                    currInv.getAnlkey(),
                    anlTabFeldDefs
            );
        }

        /**
         * Setzt die Werte der Grunddatenfelder aus dem Inventar.
         * @param currInv Inventar
         * @param grunddatenFreifelder Liste mit Feldern, die zur Laufzeit gesetzt werden
         * @return die uebergebene Liste mit gesetzten Werten
         */
        private List<Freifeld> initGrunddatenFreifelder(Inventar currInv, List<Freifeld> grunddatenFreifelder) {
            // Matches field names exactly and case-sensitively. A generated field with no case
            // here, such as "@ABGRUND", keeps its null value.
            grunddatenFreifelder.forEach(feld -> {
                switch(feld.getName()) {
                    case "@ABDAT":
                        // Dates are formatted with Const.SDF_ddMMyyyy. A missing date leaves the
                        // field value null rather than an empty string.
                        feld.setValue(currInv.getDatumabgang() != null
                                ? Const.SDF_ddMMyyyy.format(currInv.getDatumabgang()) : null);
                        break;
                    case "@ANLKEY":
                        feld.setValue(currInv.getAnlkey());
                        break;
                    case "@APPLID":
                        feld.setValue(currInv.getApplid());
                        break;
                    case "@BES":
                        feld.setValue(currInv.getBeschreib());
                        break;
                    case "@BEZ":
                        feld.setValue(currInv.getBez());
                        break;
                    case "@BUCKR":
                        feld.setValue(currInv.getBuckr());
                        break;
                    case "@EINHEIT":
                        feld.setValue(currInv.getEinheit());
                        break;
                    case "@ERDAT":
                        feld.setValue(currInv.getDatumerfassung() != null
                                ? Const.SDF_ddMMyyyy.format(currInv.getDatumerfassung()) : null);
                        break;
                    case "@FREMDSL":
                        feld.setValue(currInv.getFremdschluessel());
                        break;
                    case "@INVENTUR":
                        feld.setValue(currInv.getAbinummer());
                        break;
                    case "@INVNUM":
                        feld.setValue(currInv.getNummer());
                        break;
                    case "@ISKOPPEL":
                        // Boolean flags become "X" when TRUE and a single space otherwise,
                        // including null.
                        feld.setValue(Boolean.TRUE.equals(currInv.getIskoppelnummer()) ? "X" : " ");
                        break;
                    case "@LIDAT":
                        feld.setValue(currInv.getDatumletzteinventur() != null
                                ? Const.SDF_ddMMyyyy.format(currInv.getDatumletzteinventur()) : null);
                        break;
                    case "@MENGE":
                        feld.setValue(currInv.getMenge());
                        break;
                    case "@NZUO":
                        feld.setValue(Boolean.TRUE.equals(currInv.getNoaanlbu()) ? "X" : " ");
                        break;
                    case "@ORGEINH":
                        feld.setValue(currInv.getOrgeinheit());
                        break;
                    case "@STANDORT1":
                        feld.setValue(currInv.getStandort1());
                        break;
                    case "@STANDORT2":
                        feld.setValue(currInv.getStandort2());
                        break;
                    case "@STANDORT3":
                        feld.setValue(currInv.getStandort3());
                        break;
                    case "@STATUS":
                        feld.setValue(currInv.getKzabgang());
                        break;
                    case "@STDAT":
                        feld.setValue(currInv.getDatumstatusaenderung() != null
                                ? Const.SDF_ddMMyyyy.format(currInv.getDatumstatusaenderung()) : null);
                        break;
                    case "@STUID":
                        feld.setValue(currInv.getUseridstatusaenderung());
                        break;
                    case "@TYP":
                        feld.setValue(currInv.getHaupttyp());
                        break;
                    case "@UEINH":
                        feld.setValue(currInv.getBereich());
                        break;
                    case "@UTYP":
                        feld.setValue(currInv.getUntertyp());
                        break;
                    case "@VORLAGE":
                        feld.setValue(currInv.getInvmuster());
                        break;
                    case "@ZUDAT":
                        feld.setValue(currInv.getDatumzugang() != null
                                ? Const.SDF_ddMMyyyy.format(currInv.getDatumzugang()) : null);
                        break;
                }
            });

            return grunddatenFreifelder;
        }
    }

    /**
     * Erzeugt fuer jedes bekannte Grunddatenfeld eine Felddefinition in der Rubrik @GRUND.
     * @param buchungskreis Buchungskreis mit den Bezeichnungen fuer Standorte und Organisationseinheiten
     * @return Liste der Grunddatenfelder ohne Werte
     */
    private static List<Freifeld> createGrunddatenFreifelder(Buchungskreis buchungskreis) {
        // Creates one value-less field for each entry of Methods.fieldNameMappings, in that map's
        // iteration order. Each field takes its label from the mapping and belongs to rubric
        // "@GRUND". Keys not listed in the switch get no data type or length.
        List<Freifeld> freifelder = new ArrayList<>();
        Methods.fieldNameMappings.entrySet().forEach(entry -> {
            FreifeldDef def = new FreifeldDef();
            def.setName(entry.getKey());
            def.setBezeichnung(entry.getValue());
            def.setRubrik("@GRUND");
            // Positions follow creation order, because the size is read before the add: the third
            // field gets pos 2.
            def.setPos(freifelder.size());
            def.setKategorie("Manuell");

            // The key is upper-cased for matching, while initGrunddatenFreifelder matches names as
            // given.
            switch(entry.getKey().toUpperCase()) {
                case "@ANLKEY":
                    def.setDatatyp("Text");
                    def.setLen(40);
                    break;
                case "@APPLID":
                    def.setDatatyp("Text");
                    def.setLen(4);
                    break;
                case "@INVNUM":
                    def.setDatatyp("Text");
                    def.setLen(10);
                    break;
                case "@EINHEIT":
                    def.setDatatyp("Text");
                    def.setLen(3);
                    break;
                case "@STATUS":
                    def.setDatatyp("Text");
                    def.setLen(1);
                    break;
                case "@ORGEINH":
                    def.setDatatyp("Text");
                    def.setLen(10);
                    // The org-unit, bereich and the three standort fields take their label from
                    // the Buchungskreis, replacing the label from the mapping.
                    def.setBezeichnung(buchungskreis.getBezeichnungorgeinheit());
                    break;
                case "@ABGRUND":
                    def.setDatatyp("Text");
                    def.setLen(100);
                    break;
                case "@FREMDSL":
                    def.setDatatyp("Text");
                    def.setLen(50);
                    break;
                case "@BES":
                    def.setDatatyp("Text");
                    def.setLen(255);
                    break;
                case "@BEZ":
                    def.setDatatyp("Text");
                    def.setLen(50);
                    break;
                case "@TYP":
                    def.setDatatyp("Text");
                    def.setLen(3);
                    break;
                case "@NZUO":
                    def.setDatatyp("Schalter");
                    break;
                case "@UTYP":
                    def.setDatatyp("Text");
                    def.setLen(3);
                    break;
                case "@STANDORT1":
                    def.setDatatyp("Text");
                    def.setLen(10);
                    def.setBezeichnung(buchungskreis.getBezeichnunggebaeude());
                    break;
                case "@STANDORT2":
                    def.setDatatyp("Text");
                    def.setLen(4);
                    def.setBezeichnung(buchungskreis.getBezeichnungetage());
                    break;
                case "@STANDORT3":
                    def.setDatatyp("Text");
                    def.setLen(6);
                    def.setBezeichnung(buchungskreis.getBezeichnungraum());
                    break;
                case "@VORLAGE":
                    def.setDatatyp("Text");
                    def.setLen(10);
                    break;
                case "@ISKOPPEL":
                    def.setDatatyp("Schalter");
                    break;
                case "@INVENTUR":
                    def.setDatatyp("Text");
                    def.setLen(10);
                    break;
                case "@ABDAT":
                    // Date fields carry a sample date as their dateformat string.
                    def.setDatatyp("Datum");
                    def.setDateformat("31.12.2004");
                    break;
                case "@BUCKR":
                    def.setDatatyp("Text");
                    def.setLen(3);
                    break;
                case "@ERDAT":
                    def.setDatatyp("Datum");
                    def.setDateformat("31.12.2004");
                    break;
                case "@LIDAT":
                    def.setDatatyp("Datum");
                    def.setDateformat("31.12.2004");
                    break;
                case "@MENGE":
                    // Numeric fields get 14 digits with scale 2 and every formatting option
                    // switched off.
                    def.setDatatyp("Zahlen");
                    def.setLen(14);
                    def.setScale(2);
                    def.setBlankwhenzeroes(false);
                    def.setWithleadingzeroes(false);
                    def.setWithsign(false);
                    def.setWiththousandseparator(false);
                    break;
                case "@STDAT":
                    def.setDatatyp("Datum");
                    def.setDateformat("31.12.2004");
                    break;
                case "@STUID":
                    def.setDatatyp("Text");
                    def.setLen(50);
                    break;
                case "@UEINH":
                    def.setDatatyp("Text");
                    def.setLen(4);
                    def.setBezeichnung(buchungskreis.getBezeichnungbereich());
                    break;
                case "@ZUDAT":
                    def.setDatatyp("Datum");
                    def.setDateformat("31.12.2004");
                    break;
            }

            // Created with a null value. initGrunddatenFreifelder fills the value in later for
            // each record.
            freifelder.add(new Freifeld(def, null));
        });

        return freifelder;
    }
}
