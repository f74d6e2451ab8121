/*
 * Lists the history entries of the current inventory item under a header and reports a tapped
 * entry to the activity through onHistorieSelect. The adapter is bound once to
 * KaiDroidInv.getHistorie(). refreshViews only sets the header's more button from isHistMorebutton
 * and tells the adapter to redraw.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.adapters.HistorienAdapter;

public class InventargutHistorieFragment extends Fragment implements InventarFragment {
    private ListView bestandList;
    private ViewGroup header;
    private ImageButton histMoreButton;

    public InventargutHistorieFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventargut_historie, container, false);

        KaiDroidInv kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();

        header = view.findViewById(R.id.tlHistorieHeader);
        histMoreButton = header.findViewById(R.id.headerButton);
        // The more button stays hidden until refreshViews sets it from the inventory's flag.
        histMoreButton.setVisibility(View.INVISIBLE);

        bestandList = view.findViewById(R.id.lvList);

        // The list is handed to the adapter once, here; refreshViews shows the rows read since.
        HistorienAdapter adapter = new HistorienAdapter(getActivity(), R.layout.historie_zeile, kaiDroidInv.getHistorie(), header);
        bestandList.setAdapter(adapter);

        bestandList.setOnItemClickListener((adapterView, view1, i, l) -> {
            // The row's object is taken from the adapter and cast to DtaHis before being passed to
            // the activity.
            DtaHis item = (DtaHis)adapterView.getItemAtPosition(i);
            ((InventargutActivity)getActivity()).onHistorieSelect(item);
        });

        return view;
    }

    public void refreshViews() {
        // The button is null until onCreateView has run, so an earlier refresh does nothing.
        if (histMoreButton!=null) {
            KaiDroidInv kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();
            histMoreButton.setVisibility(kaiDroidInv.isHistMorebutton() ? View.VISIBLE : View.INVISIBLE);
            ((HistorienAdapter) bestandList.getAdapter()).notifyDataSetChanged();
        }
    }
}
