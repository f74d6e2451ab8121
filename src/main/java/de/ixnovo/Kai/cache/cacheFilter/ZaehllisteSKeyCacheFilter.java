package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeSKey;

import java.util.Map;
import java.util.TreeMap;

public class ZaehllisteSKeyCacheFilter
extends AbstractCacheFilter<DtaZaehlListe> {
    private DtaZaehlListeSKey sKey;

    public ZaehllisteSKeyCacheFilter(DtaZaehlListeSKey sKey, CacheFilter<DtaZaehlListe> nextFilter) {
        super(nextFilter);
        this.sKey = sKey;
    }

    @Override
    protected Map<String, DtaZaehlListe> filterInternal(Map<String, DtaZaehlListe> map) {
        Map<String, DtaZaehlListe> ret = new TreeMap<>();
        // Each mode compares gebaeude, etage and raum with isContentEqual, and all three must
        // match.
        if (!sKey.suchModus.isContentEmpty()) {
            // Mode letters are compared exactly, so lowercase letters reach the exception branch.
            if (sKey.suchModus.toExternalString().equals("A")) { // alle mit passendem SOLL-Raum
                for (Map.Entry<String, DtaZaehlListe> entry : map.entrySet()) {
                    if (sKey.raumListeKey.gebaeude.isContentEqual(entry.getValue().data.sollgebaeude) &&
                            sKey.raumListeKey.etage.isContentEqual(entry.getValue().data.solletage) &&
                            sKey.raumListeKey.raum.isContentEqual(entry.getValue().data.sollraum)) {
                        ret.put(entry.getKey(), entry.getValue());
                    }
                }
            } else if (sKey.suchModus.toExternalString().equals("S")) {
                // S adds that istgebaeude is empty, so entries with any recorded ist building are
                // dropped even if their soll room matches.
                for (Map.Entry<String, DtaZaehlListe> entry : map.entrySet()) {
                    if (sKey.raumListeKey.gebaeude.isContentEqual(entry.getValue().data.sollgebaeude) &&
                            sKey.raumListeKey.etage.isContentEqual(entry.getValue().data.solletage) &&
                            sKey.raumListeKey.raum.isContentEqual(entry.getValue().data.sollraum) &&
                            entry.getValue().data.istgebaeude.isContentEmpty()) {
                        ret.put(entry.getKey(), entry.getValue());
                    }
                }
            } else if (sKey.suchModus.toExternalString().equals("I")) {
                for (Map.Entry<String, DtaZaehlListe> entry : map.entrySet()) {
                    if (sKey.raumListeKey.gebaeude.isContentEqual(entry.getValue().data.istgebaeude) &&
                            sKey.raumListeKey.etage.isContentEqual(entry.getValue().data.istetage) &&
                            sKey.raumListeKey.raum.isContentEqual(entry.getValue().data.istraum)) {
                        ret.put(entry.getKey(), entry.getValue());
                    }
                }
            } else if (sKey.suchModus.toExternalString().equals("X")) {    // passender IST- oder SOLL-Raum
                // X checks the ist room first and the soll room only if that fails, so each entry
                // is put at most once.
                for (Map.Entry<String, DtaZaehlListe> entry : map.entrySet()) {
                    if (sKey.raumListeKey.gebaeude.isContentEqual(entry.getValue().data.istgebaeude) &&
                            sKey.raumListeKey.etage.isContentEqual(entry.getValue().data.istetage) &&
                            sKey.raumListeKey.raum.isContentEqual(entry.getValue().data.istraum)) {
                        ret.put(entry.getKey(), entry.getValue());
                    } else {
                        if (sKey.raumListeKey.gebaeude.isContentEqual(entry.getValue().data.sollgebaeude) &&
                                sKey.raumListeKey.etage.isContentEqual(entry.getValue().data.solletage) &&
                                sKey.raumListeKey.raum.isContentEqual(entry.getValue().data.sollraum)) {
                            ret.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } else {
                // Thrown before the next filter runs, so an invalid mode stops the whole chain.
                throw new RuntimeException("Ungültiger Suchmodus '" + sKey.suchModus.toExternalString() + "' in DtaZaehlListeSKey");
            }
        } else {
            // The input map instance itself is returned and passed to the next filter, not a copy.
            ret = map;
        }
        return ret;
    }
}
