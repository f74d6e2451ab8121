/*
 * Shows the movement entries of one rubric of the current inventory item as a list under a header
 * row. The rubric name comes from setRubrikName or, after recreation, from the saved state. Every
 * lookup goes through kaiDroidInv.getBewegungContext(rubrikName), which supplies the header
 * fields, the row data, the selected item and the button flag. onCreateView builds the header and
 * attaches an adapter, while onResume and refreshViews rebuild the adapter and the button
 * visibility. In display state, tapping a row opens a dialog for that entry.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.adapters.BewegungenAdapter;
import de.ixnovo.kaidroid.inventar.sonstiges.BewegungContext;

public class InventargutBewegungFragment extends Fragment implements InventarFragment {
    /**
     * Tag under which the entry dialog is shown in the activity's fragment manager.
     */
    private static String NAME_BEW_ANZ = "FRAGMENTBEWANZ";

    public static String SAVE_RUBRIK = "INVENTARGUT_RUBRIK";

    private KaiDroidApplication kaiDroidApp;
    private KaiDroidInv kaiDroidInv;

    private ListView bewList;

    private LayoutInflater inflater;
    private ViewGroup container;

    LinearLayout llRubrik;
    private String rubrikName;
    private ViewGroup headerRow;

    private ImageButton btnBewMore, btnBewNew;

    public InventargutBewegungFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kaiDroidApp = (KaiDroidApplication)getActivity().getApplication();
        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();

        // After recreation the rubric name is read back from the bundle written in
        // onSaveInstanceState; on a first creation it keeps whatever setRubrikName assigned.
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
        // The inflater is kept because createHeaderViews inflates the header cells with it after
        // this method has stored it.
        this.inflater = inflater;
        this.container = container;

        View view = inflater.inflate(R.layout.fragment_inventargut_bewegung, container, false);

        btnBewMore = view.findViewById(R.id.btnBewMore);
        btnBewNew = view.findViewById(R.id.btnBewNew);

        headerRow = view.findViewById(R.id.trBewegungHeader);

        // Header cells must exist before any adapter is built, because createRubrikViews hands
        // headerRow to BewegungenAdapter.
        createHeaderViews();

        bewList = view.findViewById(R.id.lvList);
        // The click listener is attached only when the activity is in display state at creation
        // time; otherwise rows do not react to taps.
        if (((InventargutActivity)getActivity()).isAnzeigen()) {
            bewList.setOnItemClickListener((parent, vw, position, id) -> {
                BewegungContext bewegungContext = kaiDroidInv.getBewegungContext(rubrikName);
                B3DataGroupItem newItem;

                newItem = bewegungContext.getDaten().get(position);
                // A clone, not the list element itself, becomes the selected item, so the object
                // in getDaten() stays separate from what the dialog receives.
                newItem = (B3DataGroupItem) newItem.clone();

                bewegungContext.setSelectedItem(newItem);

                String rubrik = bewegungContext.getRubrik();

                if (rubrik != null) {
                    DtaRubrik dtaRubrik = kaiDroidInv.getRubriken().get(rubrik);
                    // The dialog opens only when the rubric's bewegung flag is set; otherwise the
                    // tap just updates the selected item.
                    if (dtaRubrik.data.bewegung.getContent()) {

                        InventargutActivity.BewFragment bewFragment = new InventargutActivity.BewFragment();
                        bewFragment.setStyle(DialogFragment.STYLE_NORMAL, 0);

                        Bundle args = new Bundle();
                        args.putString(InventargutActivity.BewFragment.NAME, rubrik);
                        // Update mode requires both display state and the user's open permission;
                        // every other combination opens the dialog in display mode.
                        args.putString(InventargutActivity.BewFragment.MODE,
                            ((InventargutActivity)getActivity()).isAnzeigen()&&kaiDroidInv.isUserDarfOeffnen() ? InventargutActivity.BewFragment.MODE_UPD : InventargutActivity.BewFragment.MODE_ANZ);

                        bewFragment.setArguments(args);

                        bewFragment.show(getActivity().getSupportFragmentManager(), NAME_BEW_ANZ);
                    }
                }
            });
        }

        createRubrikViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh adapter on every resume makes the list show the context's current data,
        // including changes made while the fragment was paused.
        createRubrikViews();
        initButtons();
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

    private void createHeaderViews() {
        BewegungContext bewegungContext = kaiDroidInv.getBewegungContext(rubrikName);

        // One header cell is added per free item, in the map's iteration order; items of data type
        // "Zahlen" are right-aligned and all others left-aligned, with labels trimmed.
        for (FreeItem item : bewegungContext.getFreeItems().values()) {
            TextView view = (TextView)inflater.inflate(R.layout.bewegung_textview, headerRow, false);
            if (item.getDataType().equals("Zahlen")) {
                view.setGravity(Gravity.RIGHT);
            } else {
                view.setGravity(Gravity.LEFT);
            }
            view.setText(item.getBezeichnung().trim());
            headerRow.addView(view);
        }
    }

    private void createRubrikViews() {
        BewegungContext bewegungContext = kaiDroidInv.getBewegungContext(rubrikName);

        // A failure while building the adapter is shown to the user as a message; the list then
        // keeps its previous adapter.
        try {
            BewegungenAdapter adapter = new BewegungenAdapter(getActivity(), R.layout.bewegung_zeile, bewegungContext, headerRow);
            bewList.setAdapter(adapter);
        } catch (Exception ex) {
            KaiDroidMethods.showMessage(getActivity(), ex);
        }
    }

    /**
     * Forces the fragment to redraw its contents
     */
    public void refreshViews() {
        // Posting to the main looper lets callers on any thread request a refresh; the rebuild
        // runs later on the UI thread.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

        handler.post(() -> {
            createRubrikViews();
            initButtons();
        });
    }

    private void initButtons() {
        BewegungContext bewegungContext = kaiDroidInv.getBewegungContext(rubrikName);

        // The more button follows the context's flag, while the new button needs display state and
        // the user's open permission.
        btnBewMore.setVisibility(bewegungContext.isBewMoreButton() ? View.VISIBLE : View.GONE);
        btnBewNew.setVisibility(((InventargutActivity)getActivity()).isAnzeigen()&&kaiDroidInv.isUserDarfOeffnen() ? View.VISIBLE : View.GONE);
    }
}
