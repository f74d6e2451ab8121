/*
 * Shows and edits the session's current inventory item in a tab pager: base data, one tab per
 * rubric, photo and history. The flag anzeigen separates display mode from edit mode. It is saved
 * across recreation together with the current tab, and switching to edit rebuilds every tab
 * through neuAufbauen. Remote work runs in singleton tasks whose callbacks are attached in
 * onResume and detached in onPause. While InventargutTask is attached, the menu and all live tabs
 * are disabled. Task results refresh every live tab through refreshDaten, and a completed save
 * finishes the activity and returns its message. BewFragment edits one movement of a rubric and
 * saves it through speichereBewegung.
 */
package de.ixnovo.kaidroid.inventar.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.adapters.HistDetailAdapter;
import de.ixnovo.kaidroid.inventar.fragments.InfoFragment;
import de.ixnovo.kaidroid.inventar.fragments.InventarFragment;
import de.ixnovo.kaidroid.inventar.fragments.InventargutBewegungFragment;
import de.ixnovo.kaidroid.inventar.fragments.InventargutFotoFragment;
import de.ixnovo.kaidroid.inventar.fragments.InventargutGrunddatenFragment;
import de.ixnovo.kaidroid.inventar.fragments.InventargutHistorieFragment;
import de.ixnovo.kaidroid.inventar.fragments.InventargutRubrikFragment;
import de.ixnovo.kaidroid.inventar.sonstiges.EditBewFreeItem;
import de.ixnovo.kaidroid.inventar.tasks.BewegungenTask;
import de.ixnovo.kaidroid.inventar.tasks.HistDetailTask;
import de.ixnovo.kaidroid.inventar.tasks.HistorienTask;
import de.ixnovo.kaidroid.inventar.tasks.InventargutTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;
import de.ixnovo.kaidroid.tasks.ShrinkFotoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Das Inventargut der Sitzung (KaiDroidSessionData.getKaiInv) in Reitern: Grunddaten, je Rubrik
 * ein Reiter (Freifelder oder Bewegungen), Foto und Historie. Ohne das Extra INV_EDIT wird es
 * angezeigt (Bewegungen können dann erfasst werden), mit INV_EDIT oder nach "Bearbeiten"
 * bearbeitet und gespeichert. Das Ergebnis geht als Extra IRESULT an den Aufrufer.
 */
public class InventargutActivity extends AppCompatActivity {
    /**
     * Only the presence of this extra is checked (hasExtra), not its value.
     */
    public static final String INV_EDIT = "INV_EDIT";
    public static final String IRESULT = "IRESULT";
    /**
     * Keys for onSaveInstanceState: the mode flag and the selected tab index.
     */
    private static final String SAVE_ANZEIGEN = "INVENTARGUT_ANZEIGEN";
    private static final String SAVE_TAB = "INVENTARGUT_TAB";
    /**
     * Fragment-manager tag of the movement dialog.
     */
    private static final String NAME_BEW = "FRAGMENTBEW";

    private KaiDroidApplication kaiApp;
    private KaiDroidInv kaiInv;
    /**
     * True in display mode. Tabs read it through isAnzeigen when they are created, so it must be
     * set before they are built.
     */
    private boolean anzeigen;
    /**
     * True while InventargutTask is attached; it disables the menu items and, through the pager,
     * the tabs.
     */
    private boolean modal;
    private ViewPager pager;
    private SectionsPagerAdapter pagerAdapter;

    /**
     * One callback object per task, reused for start, startAndAttach and every re-attach in
     * onResume.
     */
    private final InventargutTaskCallback inventargutTaskCallback = new InventargutTaskCallback();
    private final ListenCallback listenCallback = new ListenCallback();
    private final ShrinkFotoTaskCallback shrinkFotoTaskCallback = new ShrinkFotoTaskCallback();
    private final HistDetailTaskCallback histDetailTaskCallback = new HistDetailTaskCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        kaiApp = (KaiDroidApplication) getApplication();
        kaiInv = KaiDroidSessionData.getInstance().getKaiInv();
        // vor super.onCreate: die wiederhergestellten Fragmente fragen isAnzeigen
        anzeigen = savedInstanceState != null ? savedInstanceState.getBoolean(SAVE_ANZEIGEN) : !getIntent().hasExtra(INV_EDIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventargut);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is the item's number and description, each trimmed of padding.
        setTitle(kaiInv.getDtaInv().pKey.nummer.toExternalString().trim() + " " + kaiInv.getDtaInv().data.bez.toExternalString().trim());

        pager = findViewById(R.id.pager);
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // After recreation only the tab is restored and no read is restarted; onResume re-attaches
        // to any task still running. On a first start nothing is read when kaiInv.isModeWrt() is
        // true.
        if (savedInstanceState != null)
            pager.setCurrentItem(savedInstanceState.getInt(SAVE_TAB));
        else if (!kaiInv.isModeWrt()) {
            // Historie und Bewegungen liest nur dieser Bildschirm
            HistorienTask.getInstance().start(listenCallback, kaiInv);
            // onClickBtnBewMore passes a rubric and TRUE to read more, while this first read
            // passes no rubric and FALSE.
            BewegungenTask.getInstance().start(listenCallback, kaiInv, null, Boolean.FALSE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All five tasks report only through the callbacks attached here.
        InventargutTask.getInstance().attachIfRunning(inventargutTaskCallback);
        HistorienTask.getInstance().attachIfRunning(listenCallback);
        BewegungenTask.getInstance().attachIfRunning(listenCallback);
        HistDetailTask.getInstance().attachIfRunning(histDetailTaskCallback);
        ShrinkFotoTask.getInstance().attachIfRunning(shrinkFotoTaskCallback);
    }

    @Override
    protected void onPause() {
        // Each task is detached before super.onPause, so no callback stays attached while the
        // activity is paused.
        InventargutTask.getInstance().detach();
        HistorienTask.getInstance().detach();
        BewegungenTask.getInstance().detach();
        HistDetailTask.getInstance().detach();
        ShrinkFotoTask.getInstance().detach();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate before super.onCreate, so recreated tabs see the right mode.
        outState.putBoolean(SAVE_ANZEIGEN, anzeigen);
        outState.putInt(SAVE_TAB, pager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventargut, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Edit shows only in display mode and Save only in edit mode, and both require
        // isUserDarfOeffnen. For example, display mode with permission shows Edit and hides Save,
        // and without permission both are hidden. Both are greyed out while modal.
        menu.findItem(R.id.bearbeiten).setVisible(anzeigen && kaiInv.isUserDarfOeffnen()).setEnabled(!modal);
        menu.findItem(R.id.speichern).setVisible(!anzeigen && kaiInv.isUserDarfOeffnen()).setEnabled(!modal);
        menu.findItem(R.id.info).setEnabled(!modal);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bearbeiten) {
            // The flag must change before the rebuild, because the new tabs read isAnzeigen as
            // they are created.
            anzeigen = false;
            pagerAdapter.neuAufbauen();
            // Re-runs onPrepareOptionsMenu so Save replaces Edit.
            invalidateOptionsMenu();
            return true;
        }
        if (item.getItemId() == R.id.speichern) {
            speichern();
            return true;
        }
        if (item.getItemId() == R.id.info) {
            InfoFragment fsiInfo = new InfoFragment();
            fsiInfo.setCancelable(true);
            fsiInfo.setShow(InfoFragment.SHOW_INV);
            fsiInfo.show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routed through onBackPressed so the Up arrow also asks about unsaved changes.
        onBackPressed();
        return true;
    }

    /**
     * Ungespeicherte Änderungen: speichern oder verwerfen.
     */
    @Override
    public void onBackPressed() {
        // Clearing focus first makes the focused field's validator write its value into the item,
        // so hasChanged also sees the last edit.
        clearFocus();
        // The prompt appears only in edit mode with changes; otherwise the screen closes directly.
        if (!anzeigen && kaiInv.hasChanged()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_settings_save)
                    .setPositiveButton(R.string.yes, (dialog, which) -> speichern())
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        // "No" discards the changes with cancelInv and then closes. "Yes" only
                        // starts the save, and the screen closes in the callback once the save
                        // succeeds.
                        kaiInv.cancelInv();
                        InventargutActivity.super.onBackPressed();
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isAnzeigen() {
        return anzeigen;
    }

    /**
     * Nimmt den Fokus vom Eingabefeld (sein TextValidator übernimmt den Wert) und schließt die
     * Tastatur.
     */
    public void clearFocus() {
        View focus = getCurrentFocus();
        if (focus != null) {
            // The window token is taken from the view that had focus, after its focus is cleared.
            focus.clearFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Alle Reiter zeigen die Daten des Inventarguts neu an.
     */
    public void refreshDaten() {
        // Posted to the main looper, so the tab views are touched on the UI thread once the
        // current message has finished.
        new Handler(getMainLooper()).post(() -> pagerAdapter.refreshItems());
    }

    public KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<byte[]>> getShrinkFotoTaskCallback() {
        // Returned so code outside this class can hand the activity's photo callback to
        // ShrinkFotoTask.
        return shrinkFotoTaskCallback;
    }

    /**
     * Liest die Änderungen des Historieneintrags und zeigt sie an.
     */
    public void onHistorieSelect(DtaHis his) {
        // The callback shows the loaded changes in a dialog.
        HistDetailTask.getInstance().start(histDetailTaskCallback, his);
    }

    public void onClickBtnFoto(View v) {
        // Positions without a live fragment give null from getFragment, so only an instantiated
        // photo tab receives the call.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // btnCamera maps to BTN_CAMERA, btnUpload to BTN_UPLOAD, and any other view id to
            // BTN_DELETE.
            if (pagerAdapter.getFragment(i) instanceof InventargutFotoFragment) {
                ((InventargutFotoFragment) pagerAdapter.getFragment(i)).callFotoMethod(
                        v.getId() == R.id.btnCamera ? InventargutFotoFragment.BTN_CAMERA
                                : v.getId() == R.id.btnUpload ? InventargutFotoFragment.BTN_UPLOAD : InventargutFotoFragment.BTN_DELETE);
            }
        }
    }

    /**
     * Die nächsten Bewegungen der Rubrik lesen.
     */
    public void onClickBtnBewMore(View v) {
        // The rubric is taken from the tab that holds the tapped button.
        BewegungenTask.getInstance().start(listenCallback, kaiInv, getRubrikName(v), Boolean.TRUE);
    }

    public void onClickBtnBewNew(View v) {
        // Null when the button does not lie inside a live movement tab.
        String rubrik = getRubrikName(v);
        // Prepares the selected item of the rubric's movement context; BewFragment binds its rows
        // to that selected item.
        kaiInv.initSelectedItem(kaiInv.getBewegungContext(rubrik));
        BewFragment bewFragment = new BewFragment();
        bewFragment.setStyle(DialogFragment.STYLE_NORMAL, 0);
        Bundle args = new Bundle();
        args.putString(BewFragment.NAME, rubrik);
        args.putString(BewFragment.MODE, BewFragment.MODE_NEU);
        bewFragment.setArguments(args);
        // The dialog reads the rubric and mode from its arguments, so they survive recreation.
        bewFragment.show(getSupportFragmentManager(), NAME_BEW);
    }

    /**
     * Die nächsten Historieneinträge lesen.
     */
    public void onClickHeaderButton(View v) {
        // Same task and callback as the initial history read; the callback refreshes every tab.
        HistorienTask.getInstance().start(listenCallback, kaiInv);
    }

    /**
     * Die Rubrik des Bewegungsreiters, in dem die View liegt.
     */
    private String getRubrikName(View v) {
        // Only live movement tabs with a view are tested.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment f = pagerAdapter.getFragment(i);
            if (f instanceof InventargutBewegungFragment && f.getView() != null) {
                // Walks from the view up through its View parents and stops when a parent is not a
                // View (the root).
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                    if (p == f.getView())
                        return ((InventargutBewegungFragment) f).getRubrikName();
                }
            }
        }
        // Returned when no live movement tab contains the view.
        return null;
    }

    private void speichern() {
        // Commits the focused field's pending input before the save task reads the item.
        clearFocus();
        // MODE_SAVE with no item saves the whole item; the callback then finishes with
        // RESULT_SAVED.
        InventargutTask.getInstance().startAndAttach(inventargutTaskCallback, kaiApp, InventargutTask.MODE_SAVE, null);
    }

    private void speichereBewegung(String rubrik, String opecod) {
        clearFocus();
        // The rubric and operation code (write, update or delete) tell the task which movement to
        // save and how.
        InventargutTask.getInstance().startAndAttach(inventargutTaskCallback, kaiApp, InventargutTask.MODE_BEW_SAVE, rubrik, opecod);
    }

    private void initDialog(boolean modal) {
        // Stored first, then passed to every live tab, and the menu is rebuilt to apply the
        // enabled state.
        this.modal = modal;
        pagerAdapter.initDialog(modal);
        invalidateOptionsMenu();
    }

    /**
     * Eine Bewegung der Rubrik NAME: erfassen (MODE_NEU), ändern oder löschen (MODE_UPD) oder nur
     * ansehen (MODE_ANZ). Bearbeitet wird das ausgewählte Element des BewegungContext.
     */
    public static class BewFragment extends DialogFragment {
        /**
         * These public static strings serve both as argument keys (NAME, MODE) and as the three
         * mode values.
         */
        public static String NAME = "BEWFRAGMENT_NAME";
        public static String MODE = "BEWFRAGMENT_MODE";
        public static String MODE_NEU = "NEU";
        public static String MODE_UPD = "UPD";
        public static String MODE_ANZ = "ANZ";

        /**
         * Filled in onCreateView, one row per free item, and later used by refreshFreeItems and
         * speichern.
         */
        private final List<EditBewFreeItem> zeilen = new ArrayList<>();
        private String rubrik;

        public BewFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Needs the NAME and MODE arguments.
            rubrik = getArguments().getString(NAME);
            String mode = getArguments().getString(MODE);
            KaiDroidInv kaiInv = KaiDroidSessionData.getInstance().getKaiInv();

            View view = inflater.inflate(R.layout.fragment_bewegung_dialog, container, false);
            LinearLayout llBewegung = view.findViewById(R.id.llBewegung);
            // One row per free item of the rubric's movement context, each bound to its selected
            // item; rows are read-only in MODE_ANZ.
            for (FreeItem fi : kaiInv.getBewegungContext(rubrik).getFreeItems().values()) {
                EditBewFreeItem efi = new EditBewFreeItem(this, inflater, llBewegung, fi, kaiInv.getBewegungContext(rubrik).getSelectedItem());
                llBewegung.addView(efi.createRow(MODE_ANZ.equals(mode)));
                zeilen.add(efi);
            }
            Button btnSpeichern = view.findViewById(R.id.btnBewSpeichern);
            // Save is hidden in MODE_ANZ. In MODE_NEU it writes a new movement (BEW_OPE_WRT), and
            // in any other mode it updates one (BEW_OPE_UPD).
            btnSpeichern.setVisibility(MODE_ANZ.equals(mode) ? View.GONE : View.VISIBLE);
            btnSpeichern.setOnClickListener(v -> speichern(MODE_NEU.equals(mode) ? KaiDroidInv.BEW_OPE_WRT : KaiDroidInv.BEW_OPE_UPD));
            Button btnLoeschen = view.findViewById(R.id.btnBewLoeschen);
            // Delete is offered only in MODE_UPD.
            btnLoeschen.setVisibility(MODE_UPD.equals(mode) ? View.VISIBLE : View.GONE);
            btnLoeschen.setOnClickListener(v -> speichern(KaiDroidInv.BEW_OPE_DEL));
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The rows are filled once the dialog's view exists, because setContent receives
            // getView().
            refreshFreeItems();
        }

        /**
         * Formeln neu rechnen und alle Felder neu füllen.
         */
        public void refreshFreeItems() {
            // Recomputes the rubric's movement data before the rows refill, so computed fields
            // show current values.
            KaiDroidSessionData.getInstance().getKaiInv().refreshBewDaten(rubrik);
            for (EditBewFreeItem efi : zeilen)
                efi.setContent(getView());
        }

        private void speichern(String opecod) {
            ((InventargutActivity) getActivity()).speichereBewegung(rubrik, opecod);
            for (EditBewFreeItem efi : zeilen)
                efi.clearChangeListener();
            dismiss();
        }
    }

    /**
     * Grunddaten, je Rubrik ein Reiter in der Reihenfolge der Rubriken, Foto, Historie.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final FragmentManager fm;
        private final List<DtaRubrik> rubriken;
        /**
         * Maps a position to the tag of its live fragment. It is filled in instantiateItem and
         * emptied in destroyItem, so getFragment finds only instantiated tabs.
         */
        private final Map<Integer, String> mFragmentTags = new HashMap<>();
        /**
         * Offset added to every item id; neuAufbauen raises it to force new fragments.
         */
        private long baseId = 0;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
            // A copy of the rubric values taken once, in the map's iteration order; tabs 1 to n
            // follow this order.
            rubriken = new ArrayList<>(kaiInv.getRubriken().values());
        }

        public Fragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            return tag == null ? null : fm.findFragmentByTag(tag);
        }

        @Override
        public int getCount() {
            // Three fixed tabs around the rubrics. With 2 rubrics there are 5 tabs: 0 base data,
            // 1–2 rubrics, 3 photo, 4 history.
            return rubriken.size() + 3;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return new InventargutGrunddatenFragment();
            if (position == getCount() - 2)
                return new InventargutFotoFragment();
            if (position == getCount() - 1)
                return new InventargutHistorieFragment();
            // Rubric tabs start at position 1, hence the offset of one.
            DtaRubrik rubrik = rubriken.get(position - 1);
            String name = rubrik.pKey.rubrik.toExternalString().trim();
            // The rubric's bewegung flag chooses a movement tab over a free-field tab.
            if (rubrik.data.bewegung.getContent()) {
                InventargutBewegungFragment fragment = new InventargutBewegungFragment();
                fragment.setRubrikName(name);
                return fragment;
            }
            InventargutRubrikFragment fragment = new InventargutRubrikFragment();
            fragment.setRubrikName(name);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return getResources().getString(R.string.grund_tab);
            if (position == getCount() - 2)
                return getResources().getString(R.string.foto);
            if (position == getCount() - 1)
                return getResources().getString(R.string.historie_tab);
            // Rubric tabs are titled with the rubric's description, not its key.
            return rubriken.get(position - 1).data.bezeichnung.toExternalString().trim();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            // Stored for every tab, whether it was newly created or reattached.
            mFragmentTags.put(position, ((Fragment) object).getTag());
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragmentTags.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter builds fragment tags from this id. A new baseId makes it look
            // for fresh tags and create new fragments instead of reusing the old ones.
            return baseId + position;
        }

        /**
         * Nur neuAufbauen meldet eine Änderung: dann werden alle Reiter neu erzeugt.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE removes every item on notifyDataSetChanged, so together with new ids
            // all tabs are built again.
            return POSITION_NONE;
        }

        /**
         * Neue Ids für alle Positionen: die Reiter werden im aktuellen Modus neu erzeugt.
         */
        public void neuAufbauen() {
            // With 4 rubrics the count is 7, so baseId goes from 0 to 7 and position 2 gets id 9
            // instead of 2. The selected tab is then restored.
            int aktuell = pager.getCurrentItem();
            baseId += getCount();
            notifyDataSetChanged();
            pager.setCurrentItem(aktuell);
        }

        public void refreshItems() {
            // Loops over a copy of the keys, so changes to the map during the loop do not affect
            // it.
            for (Integer idx : new ArrayList<>(mFragmentTags.keySet())) {
                Fragment f = getFragment(idx);
                // Fragments whose view has been destroyed are skipped.
                if (f instanceof InventarFragment && f.getView() != null)
                    ((InventarFragment) f).refreshViews();
            }
        }

        public void initDialog(boolean modal) {
            for (Integer idx : new ArrayList<>(mFragmentTags.keySet())) {
                Fragment f = getFragment(idx);
                // Only live tabs with a view get the modal state; tabs created later do not
                // receive it here.
                if (f instanceof InventarFragment && f.getView() != null)
                    ((InventarFragment) f).initDialog(modal);
            }
        }
    }

    /**
     * Ergebnis von SAVE (zurück zum Aufrufer mit der Meldung) und BEWSAVE (Reiter neu anzeigen).
     */
    private class InventargutTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Object[]>> {
        @Override
        public void onAttach(Bundle taskData) {
            // Makes the screen modal for as long as a save runs.
            initDialog(true);
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<Object[]> result) {
            try {
                Object[] objects = result.getResult();
                // RESULT_SAVED closes the screen. Any other result (a movement save) keeps it open
                // and refreshes the tabs.
                if (InventargutTask.RESULT_SAVED.equals(objects[0])) {
                    // eine Meldung geht nur mit, wenn es eine gibt (der Aufrufer zeigt jede zurückgegebene an)
                    String meldung = (String) objects[1];
                    // A message of null or only spaces returns no Intent at all; for example, "  "
                    // gives a null result Intent.
                    setResult(RESULT_OK, meldung == null || meldung.trim().isEmpty() ? null : new Intent().putExtra(IRESULT, meldung));
                    finish();
                } else {
                    refreshDaten();
                }
            } catch (Throwable t) {
                // Errors thrown by getResult are shown, and the screen stays open.
                KaiDroidMethods.showMessage(InventargutActivity.this, t);
            } finally {
                // Runs on success and on failure, so the modal state always ends here.
                initDialog(false);
            }
        }
    }

    /**
     * Historie oder Bewegungen gelesen.
     */
    private class ListenCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<?>> {
        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<?> result) {
            try {
                // Called only so that the task's error is thrown and shown; the tabs refresh
                // either way.
                result.getResult();
            } catch (Throwable t) {
                KaiDroidMethods.showMessage(InventargutActivity.this, t);
            }
            refreshDaten();
        }
    }

    /**
     * Das verkleinerte Foto wird das Foto des Inventarguts.
     */
    private class ShrinkFotoTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<byte[]>> {
        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<byte[]> result) {
            try {
                // getResult throws on failure, and then the item's photo is left unchanged.
                kaiInv.setFotoDaten(result.getResult());
            } catch (Throwable t) {
                KaiDroidMethods.showMessage(InventargutActivity.this, t);
            } finally {
                // The temporary photo file is reset and the tabs refresh whether or not the photo
                // was set.
                KaiDroidSessionData.getInstance().resetTmpFotoFile();
                refreshDaten();
            }
        }
    }

    private class HistDetailTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Void>> {
        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<Void> result) {
            try {
                // Throws on failure, so the dialog opens only after the details have been read.
                result.getResult();
                // Titled with the selected history entry's text; one row per detail from
                // getHistDetails.
                new AlertDialog.Builder(InventargutActivity.this)
                        .setTitle(kaiInv.getSelectedHistorie().data.text1.toExternalString().trim())
                        .setAdapter(new HistDetailAdapter(InventargutActivity.this, R.layout.histdetail_zeile, kaiInv.getHistDetails()), null)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } catch (Throwable t) {
                KaiDroidMethods.showMessage(InventargutActivity.this, t);
            }
        }
    }
}
