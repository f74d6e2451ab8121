/*
 * Filters room-list entries by the search key. suchModus 2 first drops every entry that has a
 * raum, and a non-empty filterStati keeps only entries whose status is listed. Kept entries are
 * re-keyed, so the input map's keys are not carried over.
 */
package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListeSKey;

import java.util.Map;
import java.util.TreeMap;

/**
 * Filtert die Raumliste nach dem Suchmodus und den Filterstati des Suchschlüssels.
 * Sind Filterstati gesetzt, werden nur Einträge mit passendem Status übernommen.
 */
public class RaumListeSKeyCacheFilter
extends AbstractCacheFilter<DtaRaumListe> {
    private DtaRaumListeSKey sKey;

    public RaumListeSKeyCacheFilter(RaumListeCache cache, DtaRaumListeSKey sKey, CacheFilter<DtaRaumListe> nextFilter) {
        super(nextFilter);
        this.sKey = sKey;
    }

    @Override
    protected Map<String, DtaRaumListe> filterInternal(Map <String, DtaRaumListe> map) {

        Map<String, DtaRaumListe> ret= new TreeMap<>();
        // Nur Einträge ohne Raum anzeigen?
        if (sKey.suchModus == 2) {
            // Mode 2: only entries without a raum pass on.
            for(DtaRaumListe data:map.values()) {
                if (!data.pKey.raum.isContentEmpty()) {
                    continue;
                }
                // With status filters, the key adds abinummer, gangnr and haushalt, so several
                // entries for the same building, floor and room stay apart.
                Integer[] other = sKey.filterStati;
                if (other != null && other.length != 0) {
                    for (int o : other) {
                        if(data.data.status.getContent() == o) {
                            ret.put(data.pKey.gebaeude.toString() +
                                    data.pKey.etage.toString() +
                                    data.pKey.raum.toString() +
                                    data.pKey.gangkey.abikey.abinummer.toString() +
                                    data.pKey.gangkey.gangnr.toString() +
                                    data.pKey.gangkey.abikey.manHH.haushalt.toString(), data);
                            // Stops at the first matching status; duplicate statuses in
                            // filterStati add nothing.
                            break;
                        }
                    }
                } else {
                    // Without status filters the key is only gebaeude, etage and raum, so entries
                    // sharing them overwrite one another, and the last one in iteration order
                    // wins.
                    ret.put(data.pKey.gebaeude.toString() +
                            data.pKey.etage.toString() +
                            data.pKey.raum.toString(), data);
                }
            }
        } else {
            // Every other suchModus runs the same status logic without the raum check.
            for(DtaRaumListe data:map.values()) {
                Integer[] other = sKey.filterStati;
                if (other != null && other.length != 0) {
                    for (int o : other) {
                        if (data.data.status.getContent() == o) {
                            ret.put(data.pKey.gebaeude.toString() +
                                    data.pKey.etage.toString() +
                                    data.pKey.raum.toString() +
                                    data.pKey.gangkey.abikey.abinummer.toString() +
                                    data.pKey.gangkey.gangnr.toString() +
                                    data.pKey.gangkey.abikey.manHH.haushalt.toString(), data);
                            break;
                        }
                    }
                } else {
                    ret.put(data.pKey.gebaeude.toString() +
                            data.pKey.etage.toString() +
                            data.pKey.raum.toString(), data);
                }
            }
        }

        // The returned TreeMap orders entries by the concatenated key strings.
        return ret;
    }
}
