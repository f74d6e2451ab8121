/*
 * Collects one rubric's field wrappers by field name in insertion order and records whether any
 * added field has a value. A later field with the same name replaces the earlier one.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Kai.pojo.Rubrik;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RubrikWrapper {
    private final String name;
    private final String bez;
    private final Map<String, FeldWrapper> fwMap;
    private boolean hasValues;

    public RubrikWrapper(Rubrik rubrik) {
        this.name = rubrik.getRubrik();
        this.bez = rubrik.getBezeichnung();
        fwMap = new LinkedHashMap<>();
        hasValues = false;
    }

    public void add(FeldWrapper fw) {
        fwMap.put(fw.getName(), fw);
        // Only ever switches from false to true. Replacing a filled field with an empty one of the
        // same name leaves it true.
        hasValues |= !fw.getLeer();
    }

    public boolean hasValues() {
        return hasValues;
    }

    public String getName() {
        return name;
    }

    public String getBez() {
        return bez;
    }

    public FeldWrapper getF(String fName) {
        return fwMap.get(fName);
    }

    public Object getFw(String fName) {
        Object f = fwMap.get(fName);
        // Returns null when no field has that name.
        return f instanceof FeldWrapper ? ((FeldWrapper) f).getWert() : null;
    }

    public Collection<FeldWrapper> getFelder() {
        return fwMap.values();
    }

    // Liefert bei inclVoid alle Felder, sonst nur die Felder mit Wert
    public Collection<FeldWrapper> getFelder(boolean inclVoid) {
        // Returns an unmodifiable list built by Stream.toList.
        return fwMap.values().stream().filter(fw -> inclVoid || !fw.getLeer()).toList();
    }
}
