package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.data.CacheableData;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenSKey;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hierarchischer Filter:
 * <br>Sieht zunächst der Key nach einer hierarchischen Auswertung aus,
 * so wird weiterhin geprüft, ob die Tabelle konfiguriert ist und funktionell
 * der Puffer zur Auswertung benötigt wird.
 */
public class TabellenCacheFilter
extends AbstractCacheFilter<DtaTabellen> {
    private String mandant;
    private String[] key; // Schlüssel der übergeordneten Daten
    private int filterModus;

    public TabellenCacheFilter(CacheableData parent, CacheFilter<DtaTabellen> nextFilt) {
        super(nextFilt);
        mandant = parent.getMandant();
        key = parent.getKey();
        // parent must be a DtaTabellenSKey, otherwise this cast throws ClassCastException.
        filterModus = ((DtaTabellenSKey) parent).filtermodus;
    }

    @Override
    protected Map<String, DtaTabellen> filterInternal(Map<String, DtaTabellen> map) {
        Map<String, DtaTabellen> ret = new TreeMap<>();
        for (Map.Entry<String, DtaTabellen> entry : map.entrySet()) {
            DtaTabellen v = entry.getValue();

            // Hat der Eintrag den gleichen Mandanten?
            if(mandant.equals(v.getMandant())) {
                String[] k = v.getKey();
                // Der Eintrag muss genau eine Ebene unterhalb des parents liegen
                if (k.length > key.length) {
                    // a has k.length-1 slots, but only key.length are filled and the rest stay
                    // null. Arrays.equals therefore matches only when k is exactly one level
                    // deeper than key.
                    String[] a = new String[k.length - 1];
                    System.arraycopy(k, 0, a, 0, key.length);
                    if (Arrays.equals(key, a)) {
                        // Mode 2 takes every direct child, grouping elements included.
                        if (filterModus == 2) {
                            ret.put(entry.getKey(), entry.getValue());
                        } else {
                            // Ist die Tabelle in TABELLE_KEY1_NAMES konfiguriert, das Feld an der konfigurierten Schlüsselposition nicht leer und sind keine Daten vorhanden, so handelt es sich um ein Gruppierungselement
                            if (Const.TABELLE_KEY1_NAMES.containsKey(B2Convert.withoutTrailingBlanks(entry.getValue().pKey.key1.getContent()))) {
                                // keyPos indexes pKey.keys, so a configured position must lie
                                // within that array.
                                int keyPos = ((TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(
                                        B2Convert.withoutTrailingBlanks(
                                                entry.getValue().pKey.key1.getContent()
                                        ))).getKeyPos();
                                // An entry is skipped only when its configured key part is filled
                                // and daten is empty.
                                if (!entry.getValue().pKey.keys[keyPos].isContentEmpty() && entry.getValue().data.daten.isContentEmpty()) {
                                    // Gruppierungselement
                                    // nicht in den Cache nehmen
                                } else {
                                    ret.put(entry.getKey(), entry.getValue());
                                }
                            } else {
                                // diese Liste ist noch nicht konfiguriert. Lasse Daten rein
                                ret.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
}
