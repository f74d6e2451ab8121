/*
 * Mutable holder for one set of state: a list of data groups, the selected group, the key of the
 * last request, a sorted map of free items keyed by string, a rubric string and a flag for a more
 * button. It has no logic of its own. Each getter returns the stored reference and each setter
 * replaces it, so callers share the same list and map objects rather than copies.
 */
package de.ixnovo.kaidroid.inventar.sonstiges;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.freeItems.FreeItem;

import java.util.ArrayList;
import java.util.SortedMap;

public class BewegungContext {
    /**
     * Null until setDaten is called, as are selectedItem, lastAnfragenKey and freeItems.
     */
    private ArrayList<B3DataGroupItem> daten;
    private B3DataGroupItem selectedItem;
    private DtaBewegungenPKey lastAnfragenKey;
    private SortedMap<String,FreeItem> freeItems;
    /**
     * Starts as the empty string, so getRubrik returns a non-null value until a caller sets null.
     */
    private String rubrik = "";
    /**
     * Defaults to false until setBewMoreButton is called.
     */
    private boolean bewMoreButton;

    public String getRubrik() {
        return rubrik;
    }
    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }
    public SortedMap<String, FreeItem> getFreeItems() {
        return freeItems;
    }
    public void setFreeItems(SortedMap<String, FreeItem> freeItems) {
        this.freeItems = freeItems;
    }
    public ArrayList<B3DataGroupItem> getDaten() {
        return daten;
    }
    public void setDaten(ArrayList<B3DataGroupItem> daten) {
        this.daten = daten;
    }
    public DtaBewegungenPKey getLastAnfragenKey() {
        return lastAnfragenKey;
    }
    public void setLastAnfragenKey(DtaBewegungenPKey lastAnfragenKey) {
        this.lastAnfragenKey = lastAnfragenKey;
    }
    public B3DataGroupItem getSelectedItem() {
        return selectedItem;
    }
    public void setSelectedItem(B3DataGroupItem selectedItem) {
        this.selectedItem = selectedItem;
    }
    public boolean isBewMoreButton() {
        return bewMoreButton;
    }
    public void setBewMoreButton(boolean bewMoreButton) {
        this.bewMoreButton = bewMoreButton;
    }
}
