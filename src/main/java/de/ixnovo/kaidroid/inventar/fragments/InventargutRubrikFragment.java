/*
 * Builds an editable form for one rubric of the current inventory item, with one row per free item
 * whose rubric matches rubrikName. Each row is an EditFreeItem kept in efis under the free item's
 * name. createRubrikViews creates the rows and adds their views to llRubrik, and setContents then
 * fills them on a background thread. refreshViews tears all rows down and rebuilds them, carrying
 * over the tag of the focused view. Replacing efis also stops a fill thread that is still working
 * on the old map.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.sonstiges.EditFreeItem;

import java.util.HashMap;
import java.util.TreeMap;

public class InventargutRubrikFragment extends Fragment implements InventarFragment {
    public static String SAVE_RUBRIK = "INVENTARGUT_RUBRIK";

    private KaiDroidApplication kaiDroidApp;
    private KaiDroidInv kaiDroidInv;

    LinearLayout llRubrik;
    private String rubrikName;
    /**
     * Volatile so the fill thread sees when the UI thread swaps in a new map, which it treats as a
     * stop signal.
     */
    private volatile HashMap<String,EditFreeItem> efis;

    private ViewGroup container;

    public InventargutRubrikFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kaiDroidApp = (KaiDroidApplication)getActivity().getApplication();
        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();

        // After recreation the rubric name comes back from the bundle written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            rubrikName = savedInstanceState.getString(SAVE_RUBRIK);
        }
    }

    public String getRubrikName() {
        return rubrikName;
    }

    public void setRubrikName(String rubrikName) {
        this.rubrikName = rubrikName;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.container = container;

        View view = inflater.inflate(R.layout.fragment_inventargut_rubrik, container, false);

        llRubrik = view.findViewById(R.id.llRubrik);

        // A fresh map is created before the first build; there is no focus to restore yet, so null
        // is passed.
        efis = new HashMap<>();
        createRubrikViews(null);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Filling runs only after the view exists, because the fill thread reads getView() and
        // skips all work while it is null.
        setContents();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_RUBRIK, rubrikName);
    }

    @Override
    public void onPause() {
        // hide keyboard if necessary
        ((InventargutActivity)getActivity()).clearFocus();

        super.onPause();
    }

    private void createRubrikViews(String focus) {
        TreeMap<String, FreeItem> freeItems = new TreeMap<>();

        for (FreeItem item : kaiDroidInv.getFreeItems().values()) {
            // Both rubric names are trimmed before comparing, so surrounding spaces do not prevent
            // a match.
            if (item.getRubrik().trim().equals(rubrikName.trim())) {
                // The sort key is built from the item's position, for example from "7"; items with
                // position zero or less use "1000" instead.
                B2DataElementKeyItem key = new B2DataElementKeyItem(4, '3', '0', 1, false, false);
                String sortKey;

                if (item.getPosition() > 0) {
                    key.fromExternalString(item.getPosition() + "");
                    sortKey = key.toString();
                } else {
                    key.fromExternalString("1000");
                    sortKey = key.toString();
                }

                // Appending the name keeps items with equal positions as separate entries, and the
                // TreeMap orders rows by this combined string.
                freeItems.put(sortKey + item.getName(), item);
            }
        }

        String sichtbarkeit;

        try {
            sichtbarkeit = Methods.calcRubrikSichtbarkeit(kaiDroidInv.getFormelFunctions(), kaiDroidInv.getRubriken().get(rubrikName), freeItems);
        } catch (Exception ex) {
            B2Protocol.getInstance().error(ex);
            // Falling back to "A" makes every row visible, because of the check below.
            sichtbarkeit = "A";
        }

        // Without an attached activity no rows are built.
        if (getActivity() != null) {
            for (FreeItem item : freeItems.values()) {
                FreeItem originalFreeItem = kaiDroidInv.getFreeItems().get(item.getName());
                // The changed copy is looked up only when the map from getmFreeItems exists.
                FreeItem changedFreeItem = kaiDroidInv.getmFreeItems()!=null?kaiDroidInv.getmFreeItems().get(originalFreeItem.getName()):null;
                boolean equal = true;

                if (changedFreeItem != null) {
                    equal = Methods.equals(originalFreeItem.getDataItem(), changedFreeItem.getDataItem());
                }

                // By Java precedence the row is visible in display state, or when visibility is
                // "A", or when a changed item exists with pattern flag "H" and the inventory
                // pattern is in template range, or when the user may not open. For example,
                // visibility "B", edit state, open permission and no changed item give false.
                boolean sichtbar = ((InventargutActivity) getActivity()).isAnzeigen() ||
                        sichtbarkeit.equalsIgnoreCase("A") ||
                        changedFreeItem != null &&
                                (changedFreeItem).getMusterFlag().equals("H") &&
                                Methods.isInTemplateRange(kaiDroidInv.getDtaInv().data.invMuster.toString())
                        || !kaiDroidInv.isUserDarfOeffnen();

                EditFreeItem efi = new EditFreeItem(this, getLayoutInflater(), container, originalFreeItem);

                // The row object is registered even when createRow returns no view.
                efis.put(originalFreeItem.getName(), efi);

                // Passes on the focus tag captured by refreshViews, which is null on the first
                // build.
                LinearLayout row = efi.createRow(sichtbar, focus);

                if (row != null) {
                    llRubrik.addView(row);
                }
            }
        }
    }

    public void deleteRubrikViews() {
        // Listeners are cleared first so the discarded rows no longer react to changes.
        for (EditFreeItem efi : efis.values()) {
            efi.clearChangeListener();
        }

        // Swapping in a new map stops any setContents thread still iterating the old one.
        efis = new HashMap<>();
        llRubrik.removeAllViews();
    }

    /**
     * Forces the fragment to redraw its contents
     * This method must be called from UI thread
     */
    public void refreshViews() {
        View currentFocusedView = getActivity().getCurrentFocus();

        // Only a String tag is carried over; any other tag, or no focused view, gives null.
        String focusedViewTag = currentFocusedView != null && currentFocusedView.getTag() instanceof String ? (String)currentFocusedView.getTag() : null;

        deleteRubrikViews();
        createRubrikViews(focusedViewTag);
        setContents();
    }

    private void setContents() {
        // fill the rows in a separate thread
        final HashMap<String,EditFreeItem> rows = efis;
        Thread t = new Thread(() -> {
            if (rows != null) {
                View view = getView();
                // The rubric is looked up only while the view exists; an unknown rubric or a
                // destroyed view means no rows are filled.
                DtaRubrik rbk = view != null ? kaiDroidInv.getRubriken().get(rubrikName) : null;

                if (view != null && rbk != null) {
                    for (FreeItem fi : kaiDroidInv.getFreeItems().values()) {
                        // The loop stops as soon as deleteRubrikViews has replaced the map.
                        if (rows != efis) {
                            break;
                        }
                        if (fi.getRubrik().trim().equals(rubrikName.trim())) {
                            EditFreeItem efi = rows.get(fi.getName());
                            // Free items without a registered row are skipped.
                            if (efi != null) {
                                efi.setContent(view);
                            }
                        }
                    }
                }
            }
        });

        t.start();
    }
}
