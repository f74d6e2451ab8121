/*
 * Process-wide session holder, created on first getInstance. It holds the chosen Mandant and
 * Buchungskreis, the current inventory, selection state, a temporary photo file and sorted lookup
 * maps. It also keeps a list of recently used inventory items, newest first and capped at 25
 * entries. reset drops the instance, so the next getInstance call starts with an empty session.
 */
package de.ixnovo.kaidroid.inventar;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class KaiDroidSessionData {

    private static KaiDroidSessionData instance;

    private Mandant mandant;
    private Buchungskreis buckr;
    private KaiDroidInv kaiInv;
    private Selects selects;

    private File tmpFotoFile;

    private Map<String, Mandant> manMap;
    private Map<String, Map<String, Buchungskreis>> buckrMap;

    private ArrayList<DtaInv> inventarStack;


    public KaiDroidSessionData() {
        inventarStack = new ArrayList<>();
        selects = new Selects();
    }

    public static KaiDroidSessionData getInstance() {

        if (instance == null) {
            instance = new KaiDroidSessionData();
        }
        return instance;
    }


    public void addToInventarStack(DtaInv inv) {
        String invNum = inv.pKey.nummer.toString();

        // Items with an empty number or a number in the template range are never recorded.
        if (inv.pKey.nummer.isContentEmpty() || Methods.isInTemplateRange(invNum))
            return;

        String beschreibung = inv.data.bez.toString();

        if (inventarStack.size() == 0) {
            inventarStack.add(0, inv);  // Leere Liste: einfach als erstes Element aufnehmen.
            return;
        }

        // Ist die Bezeichnung schon in der Liste,
        // wird das Inventarstueck nicht nochmal in die Liste aufgenommen.
        for (DtaInv i : inventarStack) {
            // Duplicates are detected by designation text, not by number, so two items with the
            // same designation keep only the one added first.
            if (i.data.bez.toString().equals(beschreibung)) {
                return;
            }
        }

        // Newest entries go to the front. For example, adding to a full list of 25 gives 26
        // entries, and the oldest one at the end is removed.
        inventarStack.add(0, inv);

        // Liste auf 25 Elemente begrenzen, die aeltesten Elemente werden entfernt
        while (inventarStack.size() > 25) {
            inventarStack.remove((inventarStack.size() - 1));
        }
    }


    public void removeFromInventarStack(String invNum) {

        for (DtaInv i : inventarStack) {
            if (invNum.equals(i.pKey.nummer.toString())) {
                inventarStack.remove(i);
                // Only the first matching entry is removed. The break also ends the for-each loop
                // before it would continue over the changed list.
                break;
            }
        }
    }


    public Map<String, DtaInv> getInventarStack() {

        // LinkedHashMap keeps the newest-first order. If two entries share a number, the key stays
        // at its first position and holds the older item.
        Map<String, DtaInv> map = new LinkedHashMap<>();
        for (DtaInv inv : inventarStack) {
            String invNum = inv.pKey.nummer.toString();
            map.put(invNum, inv);
        }

        return map;
    }


    public void clearInventarStack() {
        inventarStack.clear();
    }


    public Mandant getMandant() {
        return mandant;
    }

    public void setMandant(Mandant mandant) {
        this.mandant = mandant;
    }

    public Buchungskreis getBuckr() {
        return buckr;
    }

    public void setBuckr(Buchungskreis buckr) {
        this.buckr = buckr;
        // The inventory-number formatter is set up again for every non-null Buchungskreis.
        if (buckr != null)
            KaiDroidMethods.initInvNumFormatter(buckr);
    }

    public KaiDroidInv getKaiInv() {
        return kaiInv;
    }

    public void setKaiInv(KaiDroidInv kaiInv) {
        this.kaiInv = kaiInv;
    }

    public Selects getSelects() {
        return selects;
    }

    public void setSelects(Selects selects) {
        this.selects = selects;
    }

    public static void reset() {
        instance = null;
    }

    public void setManMap(Map<String, Mandant> manMap) {
        // Both setters copy the given maps into TreeMaps, so iteration follows key order.
        this.manMap = new TreeMap<>();
        this.manMap.putAll(manMap);
    }

    public Map<String, Mandant> getManMap() {
        return manMap;
    }

    public void setBuckrMap(Map<String, Map<String, Buchungskreis>> buckrMap) {
        this.buckrMap = new TreeMap<>();
        this.buckrMap.putAll(buckrMap);
    }

    public Map<String, Buchungskreis> getBuchungskreisMap(Mandant man) {
        Map<String, Buchungskreis> m = buckrMap.get(man.getMandant());
        // If the Mandant has no Buchungskreis map, an empty map is returned instead of null.
        // setBuckrMap must have been called first.
        if (m == null)
            m = new TreeMap<>();
        return m;
    }

    public File getTmpFotoFile() {
        return tmpFotoFile;
    }

    public void setTmpFotoFile(File tmpFotoFile) {
        this.tmpFotoFile = tmpFotoFile;
    }

    public void resetTmpFotoFile() {
        // The field is cleared only when the file still exists. Otherwise the stored reference is
        // kept.
        if (this.tmpFotoFile != null && this.tmpFotoFile.exists()) {
            this.tmpFotoFile.delete();
            this.tmpFotoFile = null;
        }
    }
}
