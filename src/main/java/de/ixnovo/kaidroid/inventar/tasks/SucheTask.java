/*
 * Builds the data for the search form (Selects) for the session's current mandant and booking
 * area. It starts either from defaults (RESET mode) or from the selection already stored in
 * KaiDroidSessionData. It then fills the pick lists for types, locations and org units from the
 * caches. It adds free-item definitions, free-item search restrictions and one movement context
 * per moved rubric. doInBackground sets the fields kaiApp, kaiData and cacheFilterModesList first.
 * getList and getBewegungen read these fields, so they only work during or after a run. The task
 * is a lazily created singleton until reset() clears it.
 */
package de.ixnovo.kaidroid.inventar.tasks;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.cache.AbstractCache;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.utils.comparator.DtaFreeItemSuchfeldNrComparator;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;
import de.ixnovo.kaidroid.inventar.sonstiges.SucheBewegungContext;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SucheTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<Selects>> {
  /**
   * Mode is only ever compared with MODE_RESET; any other string, this one included, takes the
   * path that copies the stored selection.
   */
  public static String MODE_REFRESH = "REFRESH";
  public static String MODE_RESET = "RESET";

  private static SucheTask instance;

  public synchronized static SucheTask getInstance() {
    if (instance == null)
      instance = new SucheTask();
    return instance;
  }

  private SucheTask() {

  }

  /**
   * Set at the start of each doInBackground run and read by the helper methods; one task object
   * shares them across runs.
   */
  KaiDroidSessionData kaiData;
  KaiDroidApplication kaiApp;
  /**
   * Filter modes passed to every cache lookup in getList: always FLAT, plus EXTENDEDVIEW for
   * booking area "0000".
   */
  private List<CacheFilterModes> cacheFilterModesList;

  @Override
  protected KaiDroidAsyncTaskResult<Selects> doInBackground(Object... params) {
    Selects se = null;
    try {
      kaiApp = (KaiDroidApplication)params[0];
      String mode = (String)params[1];
      kaiData = KaiDroidSessionData.getInstance();

      se = new Selects();
      // Sets the application's mandant and booking area to the session's values before the caches
      // are queried below.
      kaiApp.setManHH(kaiData.getMandant(), kaiData.getBuckr());

      cacheFilterModesList = new ArrayList<CacheFilterModes>();
      cacheFilterModesList.add(CacheFilterModes.FLAT);
      // Example: booking area "0000" gives [FLAT, EXTENDEDVIEW]; "0100" gives [FLAT] only.
      if (kaiData.getBuckr().getBuckr().equals("0000"))
        cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
      List<FreeItemsRestriction> preSelection = null;

      // RESET empties the text fields, clears every location and type choice and sets the first
      // entries of Const.selArt and Const.selStatus. It leaves no free-item preselection.
      if (mode.equals(MODE_RESET)) {
        // init from default values
        se.getNummer().setContent("");
        se.setChkBez(true);
        se.setChkBesch(false);
        se.getBez().setContent("");

        se.sethType(null);
        se.setuType(null);
        se.setGebaeude(null);
        se.setEtage(null);
        se.setRaum(null);
        se.setOrgEinheit(null);
        se.setBereich(null);

        se.setArtAnz(Const.selArt[0]);
        se.setStatus(Const.selStatus[0]);

        se.setKennzVon("");
        se.getVon().setContent("");
        se.setKennzBis("");
        se.getBis().setContent("");

        preSelection = null;
      }
      else {
        // read from current selection
        se.getNummer().copyFrom(kaiData.getSelects().getNummer());
        se.setChkBez(kaiData.getSelects().isChkBez());
        se.setChkBesch(kaiData.getSelects().isChkBesch());
        se.getBez().copyFrom(kaiData.getSelects().getBez());

        se.sethType(kaiData.getSelects().gethType());
        se.setuType(kaiData.getSelects().getuType());
        se.setGebaeude(kaiData.getSelects().getGebaeude());
        se.setEtage(kaiData.getSelects().getEtage());
        se.setRaum(kaiData.getSelects().getRaum());
        se.setOrgEinheit(kaiData.getSelects().getOrgEinheit());
        se.setBereich(kaiData.getSelects().getBereich());

        se.setArtAnz(kaiData.getSelects().getArtAnz());
        // A null or blank stored value, such as "  ", falls back to the first entry of
        // Const.selArt; the status below is handled the same way.
        if (se.getArtAnz() == null || se.getArtAnz().trim().isEmpty()) se.setArtAnz(Const.selArt[0]);
        se.setStatus(kaiData.getSelects().getStatus());
        if (se.getStatus() == null || se.getStatus().trim().isEmpty()) se.setStatus(Const.selStatus[0]);

        se.setKennzVon(kaiData.getSelects().getKennzVon());
        se.getVon().copyFrom(kaiData.getSelects().getVon());
        se.setKennzBis(kaiData.getSelects().getKennzBis());
        se.getBis().copyFrom(kaiData.getSelects().getBis());

        // These stored restrictions are later checked against the current free-item definitions,
        // and only those still defined are kept.
        preSelection = kaiData.getSelects().getRestrictions();
      }

      // Mandant/booking-area key used as the filter for the top-level lists.
      DtaMandantPKey mpKey = PojoConverter.convertToDataGroup(kaiData.getBuckr(), DtaMandantPKey.class);
      se.sethTypeList(getList(HTypenCache.class, mpKey));
      // The dependent lists are filtered by the primary key of the parent value chosen on the
      // Selects. So main type must come before subtype, building before floor before room, and org
      // unit before area.
      se.setuTypeList(getList(UTypenCache.class, se.gethType().pKey));

      se.setGebList(getList(GebaeudeCache.class, mpKey));
      se.setEtageList(getList(EtageCache.class, se.getGebaeude().pKey));
      se.setRaumList(getList(RaumCache.class, se.getEtage().pKey));

      se.setOrgEinheitList(getList(OrgeinheitCache.class, mpKey));
      se.setBereichList(getList(BereichCache.class, se.getOrgEinheit().pKey));

      // Freifeld-Definitionen für Mandant und Buchungskreis des Benutzers
      se.setFreeItemMap(FidMethods.getFreeItemsDef(kaiApp.getCacheManager(), kaiApp.getUserSession().getMandantString(), kaiApp.getUserSession().getBucKreisString(), se.gethType().pKey.haupttyp.toString(), se.getuType().pKey.untertyp.toString(), null ));
      // Freifeld-Definitionen für den aktuellen Buchungskreis
      Map<String, DtaFreeItem> freeItemsBuckrMap = FidMethods.getFreeItemsDef(kaiApp.getCacheManager(), kaiData.getBuckr().getMandant(), kaiData.getBuckr().getBuckr(), se.gethType().pKey.haupttyp.toString(), se.getuType().pKey.untertyp.toString(), null );

      // Sortierte Liste erzeugen
      se.setDtaFreeItems(getDtaFreeItems(freeItemsBuckrMap));

      // Vorselektition (sofern vorhanden) lesen
      se.setRestrictions(getRestrictions(freeItemsBuckrMap, preSelection, se.getDtaFreeItems().size()));

      // Alle Bewegungsfelder der bewegten rubriken ermitteln (abhängig von haupttyp und untertyp)
      se.setBewegungen(getBewegungen(mode, se.gethType(), se.getuType()));

    }
    catch (Exception e) {
      // Only Exception is caught here. Any failure in the steps above, including an unsupported
      // cache class in createDta, becomes a failed result.
      return new KaiDroidAsyncTaskResult<Selects>(e);
    }
    return new KaiDroidAsyncTaskResult<Selects>(se);
  }


  @SuppressWarnings("unchecked")
  private List getList(Class<? extends AbstractCache> cacheClass, CacheableData filter) {
    List returnList = new ArrayList();
    AbstractCache cache  = kaiApp.getCacheManager().get(cacheClass);
    Map liste = cache.getAll(filter, cacheFilterModesList);
    // aus der map eine liste aller daten herausziehen
    for (Object entryObj : liste.entrySet()) {
      // Entries that are not Map.Entry are skipped without notice.
      if (entryObj instanceof Map.Entry) {
        Map.Entry entry = (Map.Entry)entryObj;
        if (entry.getValue() == null) {
          returnList.add(createDta(cacheClass, filter, (String)entry.getKey()));
        }
        else {
          returnList.add(entry.getValue());
        }
      }
    }
    return returnList;
  }

  // erzeuge ein leeres datenobjekt
  private Object createDta(Class<? extends AbstractCache> cacheClass, CacheableData parentKey, String childName) {
    if (cacheClass == HTypenCache.class) {
      DtaHType dataObj = new DtaHType();
      dataObj.pKey.manHH.copyFrom((DtaMandantPKey) parentKey);
      dataObj.pKey.haupttyp.setContent(childName);
      return dataObj;
    }
    if (cacheClass == UTypenCache.class) {
      DtaUType dataObj = new DtaUType();
      dataObj.pKey.hauptTypeKey.copyFrom((DtaHTypePKey) parentKey);
      dataObj.pKey.untertyp.setContent(childName);
      return dataObj;
    }
    if (cacheClass == GebaeudeCache.class) {
      DtaGebaeude dataObj = new DtaGebaeude();
      dataObj.pKey.manHH.copyFrom((DtaMandantPKey) parentKey);
      dataObj.pKey.gebaeude.setContent(childName);
      return dataObj;
    }
    if (cacheClass == EtageCache.class) {
      DtaEtage dataObj = new DtaEtage();
      dataObj.pKey.gebaeudeKey.copyFrom((DtaGebaeudePKey) parentKey);
      dataObj.pKey.etage.setContent(childName);
      return dataObj;
    }
    if (cacheClass == RaumCache.class) {
      DtaRaum dataObj = new DtaRaum();
      dataObj.pKey.etageKey.copyFrom((DtaEtagePKey) parentKey);
      dataObj.pKey.raum.setContent(childName);
      return dataObj;
    }
    if (cacheClass == OrgeinheitCache.class) {
      DtaOrgEinheit dataObj = new DtaOrgEinheit();
      dataObj.pKey.manHH.copyFrom((DtaMandantPKey) parentKey);
      dataObj.pKey.orgeinheit.setContent(childName);
      return dataObj;
    }
    if (cacheClass == BereichCache.class) {
      DtaBereich dataObj = new DtaBereich();
      dataObj.pKey.orgEinheitKey.copyFrom((DtaOrgEinheitPKey) parentKey);
      dataObj.pKey.bereich.setContent(childName);
      return dataObj;
    }
    throw new RuntimeException("Class " + cacheClass.getName() + " ist noch nicht implementiert.");
  }

  private Collection<DtaFreeItem> getDtaFreeItems(Map<String, DtaFreeItem> freeItemsBuckrMap) {
    // A TreeSet with this comparator keeps the items sorted, and items the comparator treats as
    // equal are kept only once.
    Collection<DtaFreeItem> dtaFidCol = new TreeSet<DtaFreeItem>(DtaFreeItemSuchfeldNrComparator.getInstance());
    for (DtaFreeItem dtaFid : freeItemsBuckrMap.values()) {
      // Keeps only items whose suchfeldnr is at least 1. For example, 1 gives 0 and is kept, while
      // 0 gives -1 and is dropped.
      if (dtaFid.data.suchfeldnr.getContent()-1 >= 0) {
        dtaFidCol.add(dtaFid);
      }
    }
    return dtaFidCol;
  }

  /**
   * Keeps each preselected restriction whose free item is still defined in freeItemsDef. It then
   * appends at most one empty restriction when fewer rows than search fields remain.
   */
  private List<FreeItemsRestriction> getRestrictions(Map<String, DtaFreeItem> freeItemsDef, List<FreeItemsRestriction> preSelection, int anzFreeSearchFields) {
    List<FreeItemsRestriction> freeItemsRestrictions = new ArrayList<FreeItemsRestriction>();

    if (preSelection != null) {
      // wir bekommen die vorbelegung. prüfung, ob die vorbelegung noch gültig ist
      for (FreeItemsRestriction otherRestriction : preSelection) {
        // zuerst haupt- und untertyp/freifeld
        String key = otherRestriction.dtaFreeItem.pKey.typeKey.hauptTypeKey.haupttyp.toExternalString()+otherRestriction.dtaFreeItem.pKey.typeKey.untertyp.toExternalString()+otherRestriction.dtaFreeItem.pKey.name.toExternalString();
        DtaFreeItem dtaFreeItem = freeItemsDef.get(key);
        if (dtaFreeItem == null) {
          // dann nur haupttyp/freifeld
          key = otherRestriction.dtaFreeItem.pKey.typeKey.hauptTypeKey.haupttyp.toExternalString()+"   "+otherRestriction.dtaFreeItem.pKey.name.toExternalString();
          dtaFreeItem = freeItemsDef.get(key);
        }
        if (dtaFreeItem == null) {
          // nun nur buckr/freifeld
          key = "      "+otherRestriction.dtaFreeItem.pKey.name.toExternalString();
          dtaFreeItem = freeItemsDef.get(key);
        }
        if (dtaFreeItem == null)
          continue; // nicht gefunden, also reicht globales freifeld nicht

        freeItemsRestrictions.add(otherRestriction);
      }
    }

    // Anzahl der übernommenen Restrictions vs. Anzahl der local vorhandenen Felder in $anzFreeSearchFields
    // Das dient dem freeing einer "reihe", um dort filtern zu können
    if (freeItemsRestrictions.size() < anzFreeSearchFields) {
      FreeItemsRestriction emptyRestriction = new FreeItemsRestriction();
      emptyRestriction.dtaFreeItem = new DtaFreeItem();
      emptyRestriction.restriction = "";
      emptyRestriction.restriction2 = "";
      freeItemsRestrictions.add(emptyRestriction);
    }


    return freeItemsRestrictions;
  }

  /**
   * Collects a context for each rubric of the mandant whose bewegung flag is true and that has
   * free-item definitions for the given types. Each context carries its free items and its checked
   * restrictions, ordered by the rubric's "Position" sort key.
   */
  private List<SucheBewegungContext> getBewegungen(String mode, DtaHType dtaHType, DtaUType dtaUType) {
    // rubriken mit freifeldübersichten finden
    DtaMandantPKey mpKey = PojoConverter.convertToDataGroup(kaiData.getBuckr(), DtaMandantPKey.class);
    Map<String, SucheBewegungContext> listMap = new TreeMap<String, SucheBewegungContext>();
    for (DtaRubrik rubrik : kaiApp.getCacheManager().get(RubrikCache.class).getAll(mpKey).values()) {
      // aus allen rubriken nur die bewegten verwenden
      if (rubrik.data.bewegung.isTrue()) {
        Map<String,DtaFreeItem> freeItemsDef = FidMethods.getFreeItemsDef(kaiApp.getCacheManager(), kaiData.getBuckr().getMandant(), kaiData.getBuckr().getBuckr(), dtaHType.pKey.haupttyp.toString(), dtaUType.pKey.untertyp.toString(), rubrik.pKey.rubrik.toString() );
        if (freeItemsDef.size() > 0) {
          SucheBewegungContext context = new SucheBewegungContext();
          context.setRubrik(rubrik);
          context.setDtaFreeItems(freeItemsDef.values());
          // The earlier context is looked up by the trimmed rubric code; in RESET mode it is
          // ignored, so no preselection carries over.
          SucheBewegungContext previousContext = kaiData.getSelects().getBewegungNachRubrik(rubrik.pKey.rubrik.getContent().trim());
          // bei reset
          previousContext = mode.equals(MODE_RESET) ? null : previousContext;
          List<FreeItemsRestriction> presel = previousContext == null ? null : previousContext.getRestrictions();
          context.setRestrictions(getRestrictions(freeItemsDef, presel, context.getDtaFreeItems().size()));
          if (context.getDtaFreeItems().size() > 0) {
            // Rubrics with the same sort key overwrite each other, so only the last one handled
            // stays in the result.
            listMap.put(Methods.getRubrikSortKey(rubrik, "Position"), context);
          }
        }
      }
    }

    // zurückgeben
    List<SucheBewegungContext> bewegungen = new ArrayList<SucheBewegungContext>();
    // The list follows the TreeMap's order of the sort keys.
    bewegungen.addAll(listMap.values());
    return bewegungen;
  }

  @Override
  protected synchronized void reset() {
    // The next getInstance() call builds a fresh task with empty fields.
    instance = null;
  }

}
