/*
 * Shows a table of restriction rows over free search fields, either for the general free search
 * (negative index) or for one movement (Bewegung) chosen by index. Both lists of restrictions are
 * read from the session Selects. The arguments bundle supplies the mode and the index before
 * onCreateView runs. Each restriction becomes an EditRestriction that produces TableRows and fills
 * their contents. refreshViews rebuilds the whole table on the main thread, while initDialog and
 * getSelectDaten do nothing here.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.utils.comparator.DtaFreeItemSuchfeldNrComparator;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventar.sonstiges.EditRestriction;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;
import de.ixnovo.kaidroid.inventar.sonstiges.SucheBewegungContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SucheFreieSuchfelderFragment extends Fragment implements SucheFragment, View.OnTouchListener {

    public final static String BEW_KEY = "BEWKEY";
    public final static String MODE_KEY = "MODEKEY";

    // berechtigte Values
    public final static String MODE_FSF = "FSF";
    public final static String MODE_BEW = "BEW";

    /**
     * The "equals" value is padded with spaces; isEmpty trims before comparing, so "=  " matches
     * "=".
     */
    public final static String RESTRICTION_GLEICH = "=  ";
    public final static String RESTRICTION_VON = "von";
    public final static String RESTRICTION_BIS = "bis";

    /**
     * Holds only the equals restriction.
     */
    public final static List<String> RESTRICTIONS = new ArrayList<>();
    static{
        RESTRICTIONS.add(RESTRICTION_GLEICH);
    }

    /**
     * Offers the equals, von and bis restrictions.
     */
    public final static List<String> RESTRICTIONS_DATUM = new ArrayList<>();
    static{
        RESTRICTIONS_DATUM.add(RESTRICTION_GLEICH);
        RESTRICTIONS_DATUM.add(RESTRICTION_VON);
        RESTRICTIONS_DATUM.add(RESTRICTION_BIS);
    }

    /**
     * Holds only the bis restriction.
     */
    public final static List<String> RESTRICTIONS_DATUM2 = new ArrayList<>();
    static{
        RESTRICTIONS_DATUM2.add(RESTRICTION_BIS);
    }

    /**
     * Liefert ein flag, ob alles seinen Normalzustand hat
     */
    public static boolean isEmpty(Integer bewegungIdx) {
        // A null index selects the general free-search restrictions; otherwise it picks the
        // movement at that index. A null or empty list counts as empty.
        Selects selects = KaiDroidSessionData.getInstance().getSelects();
        List<FreeItemsRestriction> restrictions;
        if(bewegungIdx == null)
            restrictions = selects.getRestrictions();
        else
            restrictions = selects.getBewegungen().get(bewegungIdx).getRestrictions();
        if(restrictions == null || restrictions.size() == 0)
            return true;
        for(FreeItemsRestriction restriction : restrictions) {
            // This has a side effect. Each visited restriction with "=" gets its second bound
            // cleared before its value is checked. Restrictions after the first set value are not
            // visited.
            if(restriction.restriction != null && restriction.restriction.trim().equals("=")) {
                restriction.restriction2 = null;
                restriction.value2.getDataItem().fromExternalString("");
            }
            if(restriction.value1 != null) {
                // A value counts as unset when its content equals a clone that has been cleared
                // with an empty string. This leaves the stored item itself unchanged.
                B2DataElementItem cloned = (B2DataElementItem) restriction.value1.getDataItem().clone();
                cloned.fromExternalString("");
                if(!restriction.value1.getDataItem().isContentEqual(cloned))
                    return false;
            }
        }
        return true;
    }

    private TableLayout tl;
    private ViewGroup container;
    private LayoutInflater inflater;
    private List<EditRestriction> ers;
    private FormelFunctions formelFunctions;

    // Bei negativem Wert handelt es sich um die freie Suche, sonst um den Index innerhalb der Liste der Bewegungen
    private int rubrikIdx;

    /**
     * Null for the general free search; otherwise the trimmed rubrik key of the selected movement.
     */
    private String rubrikName;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        Bundle args = getArguments();
        // A Bundle without BEW_KEY yields 0, which selects the first movement rather than the free
        // search.
        mode = args.getString(MODE_KEY);
        rubrikIdx = args.getInt(BEW_KEY);

        if(rubrikIdx<0)
            rubrikName = null;
        else {
            rubrikName = getBewegung().getRubrik().pKey.rubrik.getContent().trim();
        }

        KaiDroidApplication app = (KaiDroidApplication) container.getContext().getApplicationContext();
        formelFunctions = new FormelFunctions(
                RemoteServiceProvider.getInstance(),
                app.getUserSession().getUser(),
                app.getUserSession().getBuckr());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_suche_freie_suchfelder, container, false);

        tl = rootView.findViewById(R.id.tlFreieSuchfelder);

        // The header is the table's first row; deleteRows adds it again because removeAllViews
        // also removes it.
        View v = inflater.inflate(R.layout.suche_free_items_header, container, false);
        tl.addView(v);

        ers = new ArrayList<>();

        createRows();

        return rootView;
    }

    @Override
    public void initDialog(boolean readonly) {
    }

    /**
     * Abholen der frischen Daten und setzen der elemente
     */
    @Override
    public void refreshViews() {
        // Posting to the main looper lets callers on any thread trigger a refresh. The rebuild
        // therefore runs later, not before this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
                    deleteRows();
                    createRows();
                    setContents();
                }
        );
    }

    /**
     * Zeilen wieder löschen
     */
    private void deleteRows() {
        // Detaches each old row's change listener before the list is dropped, so discarded rows
        // stop reacting.
        for(int i = 0; i<ers.size(); i++)
            ers.get(i).clearChangeListener();
        ers.clear();
        tl.removeAllViews();
        View v = inflater.inflate(R.layout.suche_free_items_header, container, false);
        tl.addView(v);
    }

    private void createRows() {
        List<FreeItemsRestriction> restrictions;
        if(rubrikIdx < 0)
            restrictions = KaiDroidSessionData.getInstance().getSelects().getRestrictions();
        else
            restrictions = getBewegung().getRestrictions();

        if (restrictions != null) {
            for(int i = 0; i<restrictions.size(); i++) {
                // Row i is offered the free items that getRestrictionFis(i) leaves available, and
                // its rows are appended after the header.
                EditRestriction er = new EditRestriction(this, inflater, container,
                        getRestrictionFis(i), restrictions.get(i), formelFunctions);
                ers.add(er);
                for (TableRow tr : er.createRow(false))
                    tl.addView(tr);
            }
        }

        // During onCreateView, getView() is still null, so nothing is filled here; onResume fills
        // the rows once the view exists.
        setContents();
    }

    private void setContents() {
        View rootView = getView();
        if(rootView != null)
            for (int i = 0; i<ers.size(); i++)
                ers.get(i).setContent(rootView);
    }

    // Liste zusammenbauen, aber nur die, welche nicht von anderen Einschränkungen verwendet werden
    private Collection<DtaFreeItem> getRestrictionFis(int prev) {
        // For the free search, items are keyed by trimmed name, and every name used by another row
        // (index != prev) is removed. For example, with items A, B, C and rows [A, B], row 0 is
        // offered A and C. The result is sorted by search-field number. Movements get their full
        // item list without filtering.
        Selects selects =  KaiDroidSessionData.getInstance().getSelects();
        if(rubrikIdx < 0) {
            Collection<DtaFreeItem> src = selects.getDtaFreeItems();
            List<FreeItemsRestriction> otherRestrictions = selects.getRestrictions();
            Map<String, DtaFreeItem> map = new HashMap<>();
            for (DtaFreeItem dfi : src) {
                map.put(dfi.pKey.name.toExternalString().trim(), dfi);
            }
            if(otherRestrictions != null) {
                for(int i = 0; i<otherRestrictions.size(); i++) {
                    if(i!=prev) {
                        String name = otherRestrictions.get(i).dtaFreeItem.pKey.name.toExternalString().trim();
                        if(map.get(name) != null)
                            map.remove(name);
                    }
                }
            }
			Collection<DtaFreeItem> col = new TreeSet<>(DtaFreeItemSuchfeldNrComparator.getInstance());
			col.addAll(map.values());
            return col;
        } else {
            Collection<DtaFreeItem> col = new ArrayList<>();
            col.addAll(selects.getBewegungen().get(rubrikIdx).getDtaFreeItems());
            return col;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        setContents();

        // Fills the rows again now that getView() is available.
        initDialog(false);
    }

    @Override
    public void getSelectDaten() {
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ((View)v.getParent()).requestFocus();
        return false;
    }

    public int getRubrikIdx() {
        return rubrikIdx;
    }

    public String getRubrikName() {
        return rubrikName;
    }

    /**
     * Returns null for the free search or when the session has no movement list.
     */
    public SucheBewegungContext getBewegung() {
        if(rubrikIdx<0 || KaiDroidSessionData.getInstance().getSelects().getBewegungen()==null)
            return null;
        return KaiDroidSessionData.getInstance().getSelects().getBewegungen().get(rubrikIdx);
    }

    private String mode;
}
