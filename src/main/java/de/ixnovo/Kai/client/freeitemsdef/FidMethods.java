package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Static helpers only.
 */
public abstract class FidMethods {

    /**
     * Die Freefield-Einträge eines bestimmten Typs (Haupt- oder Untertyp) oder
     * allg. zurückgeben (wenn Typ leer)
     * Sind Freefield-Einträge vorhanden, die nicht zugeordnet werden können (ohne Haupttyp),
     * so gelten sie als allg. bzw. Haupttyp allg.
     *
     * @param manager    cacheManager
     * @param mandant    Mandant
     * @param haushalt   Haushalt
     * @param hauptTyp   Haupttyp
     * @param unterTyp   Untertyp
     * @param rubrikName Rubrik oder null
     * @param cacheModes Filtermodi des Caches
     * @return Freefield-Definitionen nach Schlüssel
     */
    public static TreeMap getFreeItemsDef(CacheManager manager, String mandant, String haushalt, String hauptTyp, String unterTyp, String rubrikName, CacheFilterModes... cacheModes) {

        // alle Freefield-Daten für mid, hh holen
        FreeItemCache cacheFreeItems = manager.get(FreeItemCache.class);
        // Merge order matters. General entries go in first, then Haupttyp, then Untertyp, so on
        // equal keys the more specific definition overwrites. Three blanks mean "no type".
        // hauptTyp and unterTyp must not be null, because trim() is called on them.
        TreeMap freeItemsAll = new TreeMap();
        freeItemsAll.putAll(cacheFreeItems.getAll(KeyConverter.getUTypeKey(KeyConverter.getMandantKey(mandant, haushalt), "   ", "   "), cacheModes));
        if (hauptTyp.trim().length() > 0) {
            freeItemsAll.putAll(cacheFreeItems.getAll(KeyConverter.getUTypeKey(KeyConverter.getMandantKey(mandant, haushalt), hauptTyp, "   "), cacheModes));
            // allg. Untertyp und Untertyp selbst
            if (unterTyp.trim().length() > 0) {
                // A Untertyp is only considered when a Haupttyp is given.
                freeItemsAll.putAll(cacheFreeItems.getAll(KeyConverter.getUTypeKey(KeyConverter.getMandantKey(mandant, haushalt), hauptTyp, unterTyp), cacheModes));
            }
        }
        // und welche Freefield-Daten sind der Rubrik zugeordnet
        TreeMap freeItemDef = new TreeMap();
        RubrikCache cacheRubrik = manager.get(RubrikCache.class);
        DtaRubrik rubrik;
        // Entries whose Rubrik is not in the cache are dropped in every case.
        for (Iterator it = freeItemsAll.entrySet().iterator(); it.hasNext(); ) {
            Entry entry2 = (Entry) it.next();
            rubrik = (DtaRubrik) cacheRubrik.get(KeyConverter.getRubrikKey((DtaFreeItem) entry2.getValue()));
            // die Rubrik muss existieren
            if (rubrik == null) continue;
            // ohne Rubrikname nur Felder von Rubriken ohne Bewegung,
            // sonst nur die Felder der angegebenen Rubrik
            if ((rubrikName == null && rubrik.data.bewegung.isFalse()) ||
                    (rubrikName != null && rubrik.pKey.rubrik.toString().equals(rubrikName)))
                freeItemDef.put(entry2.getKey(), entry2.getValue());
        }

        return freeItemDef;
    }

    /**
     * Erzeuge eine FreeItem-Map für Mandant, BH, HT, UT, Rubrik
     *
     * @param manager    cacheManager
     * @param mandant    Mandant
     * @param haushalt   Haushalt
     * @param hauptTyp   Haupttyp
     * @param unterTyp   Untertyp
     * @param rubrik     Rubrik oder null
     * @param cacheModes Filtermodi des Caches
     * @return FreeItems nach Name
     * @throws FreeItemException
     */
    public static TreeMap createFreeItems(CacheManager manager, String mandant, String haushalt, String hauptTyp, String unterTyp, String rubrik, CacheFilterModes... cacheModes) throws FreeItemException {
        return createFreeItems(manager, mandant, haushalt, hauptTyp, unterTyp, rubrik, false, cacheModes);
    }

    /**
     * With isMuster set, fields whose musterflag is "N" are left out. The result is keyed by field
     * name, so a later definition with the same name replaces an earlier one.
     */
    private static TreeMap createFreeItems(CacheManager manager, String mandant, String haushalt, String hauptTyp, String unterTyp, String rubrik, boolean isMuster, CacheFilterModes... cacheModes) throws FreeItemException {

        TreeMap map = new TreeMap();

        // welche freefield-Daten gehören zu dem Typ/Untertyp
        TreeMap freeItemDef = getFreeItemsDef(manager, mandant, haushalt, hauptTyp, unterTyp, rubrik, cacheModes);
        for (Iterator it2 = freeItemDef.values().iterator(); it2.hasNext(); ) {
            DtaFreeItem dtaFreeItem = (DtaFreeItem) it2.next();
            /* bei Mustern alle nicht als Muster gekennzeichnete Felder ignorieren */
            if (isMuster && dtaFreeItem.data.musterflag.toString().equals("N"))
                continue;

            FreeItem freeItem = new FreeItem(dtaFreeItem);
            map.put(freeItem.getName(), freeItem);
        }

        return map;
    }

    /**
     * An inventory number in the template range counts as a Muster. The stored XML values are then
     * written into the definition map.
     */
    public static Map getFreeItems(CacheManager manager, DtaInv dtaInv, String rubrik) throws FreeItemException {
        TreeMap allFreeItems = createFreeItems(manager, dtaInv.pKey.manHH.mandant.toString(), dtaInv.pKey.manHH.haushalt.toString(),
                dtaInv.data.hauptTyp.toString(), dtaInv.data.unterTyp.toString(), rubrik, Methods.isInTemplateRange(dtaInv.pKey.nummer.toString()));

        FreeItem.xmlStringToFreeItems(dtaInv.data.freeItemsData.toString(), allFreeItems);
        return allFreeItems;
    }

    /**
     * Returns a new HashMap and leaves the input untouched; key order is not kept. A numeric value
     * of zero counts as empty, just like empty content.
     */
    public static Map removeEmptyFreeItems(Map freeItems) {
        Map map = new HashMap();

        for (Iterator it = freeItems.entrySet().iterator(); it.hasNext(); ) {
            Entry entry = (Entry) it.next();
            FreeItem freeItem = (FreeItem) entry.getValue();
            B2DataItem dataItem = freeItem.getDataItem();
            if (dataItem.isContentEmpty()) continue;
            if (dataItem instanceof B2DataElementNumericItem &&
                    ((B2DataElementNumericItem) dataItem).isContentZero())
                continue;
            map.put(entry.getKey(), freeItem);
        }

        return map;
    }
}
