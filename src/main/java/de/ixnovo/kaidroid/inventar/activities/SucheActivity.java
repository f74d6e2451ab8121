/*
 * Drives a search screen for inventory items. A tabbed pager of search fragments collects criteria
 * into the shared KaiDroidSessionData, and either a scanner or the Anzeigen button starts an
 * InventargutTask that loads matching items. Two singleton tasks are attached in onResume and
 * detached in onPause through inner callback objects: SucheTask refreshes or resets the select
 * definitions, and InventargutTask loads items. While a task runs, its callback shows a progress
 * overlay and locks the dialog. When it finishes, the callback stores the result in the session
 * data and either rebuilds the tabs or opens a list or edit activity. initDialog keeps the button,
 * the tab fragments and the options-menu flags in step with whether a task is running.
 */
package de.ixnovo.kaidroid.inventar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.fragments.InfoFragment;
import de.ixnovo.kaidroid.inventar.fragments.SucheArtDerAnzeigeFragment;
import de.ixnovo.kaidroid.inventar.fragments.SucheFragment;
import de.ixnovo.kaidroid.inventar.fragments.SucheFreieSuchfelderFragment;
import de.ixnovo.kaidroid.inventar.fragments.SucheGrunddatenFragment;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;
import de.ixnovo.kaidroid.inventar.tasks.InventargutTask;
import de.ixnovo.kaidroid.inventar.tasks.SucheTask;
import de.ixnovo.kaidroid.scanner.BluetoothScanner;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.scanner.ScannerListener;
import de.ixnovo.kaidroid.scanner.ScannerType;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements ScannerListener so the application's scanner delivers scans through onData and status
 * messages through onStateChanged, and OnTouchListener to move focus to a parent view.
 */
public class SucheActivity extends AppCompatActivity implements ScannerListener, View.OnTouchListener {
    // für savedInstanceState
    public static String SAVE_TAB = "SUCHE_TAB";
    /**
     * Tag under which InvNeuFragment is shown; onData looks the dialog up by this tag to decide
     * whether a scan fills the dialog or starts a search.
     */
    private static String NAME_INV_NEU = "FRAGMENTINVNEU";

    // für onPrepareOptionsMenu
    private boolean isItemInfoEnabled;
    /**
     * These flags, with isItemInfoEnabled above, are written only by initDialog and read by
     * onPrepareOptionsMenu, which runs again after initDialog calls invalidateOptionsMenu.
     */
    private boolean isItemInvNewEnabled;
    private boolean isItemInvNewVisible;
    private boolean isItemBTReconnectEnabled;
    private boolean isItemBTReconnectVisible;

    protected TextView tvProgress;
    protected LinearLayout llProgress;

    private ViewPager pager;
    private TabLayout tabLayout;
    private Button btnAnzeigen;
    private Button btnCamera;
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Index of the last shown tab; the page listener updates it, onSaveInstanceState stores it and
     * onCreate reads it back.
     */
    private int pagerCurrentItem = 0;
    /**
     * The callbacks are kept as fields so that the same instances can be reattached in onResume to
     * a task that is still running.
     */
    private SucheTaskCallback sucheTaskCallback;
    private InventargutTaskCallback inventargutTaskCallback;
    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suche);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        kaiApp = (KaiDroidApplication) getApplication();
        kaiData = KaiDroidSessionData.getInstance();

        llProgress = findViewById(R.id.llProgress);
        // The overlay starts hidden; the callbacks' onAttach shows it and their onPostExecute
        // hides it again.
        llProgress.setVisibility(View.GONE);
        tvProgress = llProgress.findViewById(R.id.tvProgress);
        btnAnzeigen = findViewById(R.id.btnAnzeigen);
        btnCamera = findViewById(R.id.btnCamera);
        pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        // Den ViewPager mit dem SectionsPagerAdapter verbinden
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), kaiData);
        // The adapter reads the selects from the session data, so its tab count follows whatever
        // the last SucheTask stored there.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pagerCurrentItem = position;
            }

            public void onPageSelected(int position) {
                pagerCurrentItem = position;
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Die Reiter in die Activity integrieren
        tabLayout.setupWithViewPager(pager);

        sucheTaskCallback = new SucheTaskCallback();
        inventargutTaskCallback = new InventargutTaskCallback();

        if (savedInstanceState != null) {
            // welches Tab war vorher sichtbar?
            pagerCurrentItem = savedInstanceState.getInt(SAVE_TAB);
        }
        // Runs unlocked here; onResume calls initDialog again with the real running state of both
        // tasks.
        initDialog(false);
    }

    /**
     * Activity neu angezeigt
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The scanner is attached here and released in onPause, so only the visible activity
        // receives scans.
        kaiApp.getScanner().attach(this);

        // Reconnects the callbacks to a task that is still running, so its result and progress
        // reach this instance.
        SucheTask.getInstance().attachIfRunning(sucheTaskCallback);
        InventargutTask.getInstance().attachIfRunning(inventargutTaskCallback);

        initDialog(SucheTask.getInstance().isRunning() || InventargutTask.getInstance().isRunning());
    }

    /**
     * Activity verdeckt
     */
    @Override
    protected void onPause() {
        // Scanner and task callbacks are released before super.onPause, so no further scan or task
        // result is delivered to a paused activity through them.
        kaiApp.getScanner().release();

        SucheTask.getInstance().detach();
        InventargutTask.getInstance().detach();

        super.onPause();
    }

    /**
     * Save the current state of this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab index is saved; all search data lives in KaiDroidSessionData.
        outState.putInt(SAVE_TAB, pagerCurrentItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_suche, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Assumes menu_suche contains the invNeu, info and btreconnect items; findItem would
        // return null otherwise.
        item = menu.findItem(R.id.invNeu);
        item.setEnabled(isItemInvNewEnabled);
        item.setVisible(isItemInvNewVisible);
        item = menu.findItem(R.id.info);
        item.setEnabled(isItemInfoEnabled);
        item = menu.findItem(R.id.btreconnect);
        item.setEnabled(isItemBTReconnectEnabled);
        item.setVisible(isItemBTReconnectVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.invNeu) {
            // Shown under NAME_INV_NEU so that onData can route a scanned number into this dialog.
            DialogFragment fsiInvNeu = new InvNeuFragment();
            fsiInvNeu.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fsiInvNeu.show(getSupportFragmentManager(), NAME_INV_NEU);
            return true;
        }
        if (item.getItemId() == R.id.info) {
            InfoFragment fsiInfo = new InfoFragment();
            fsiInfo.setCancelable(true);
            fsiInfo.setShow("");
            fsiInfo.show(getSupportFragmentManager(), null);
            return true;
        }
        if (item.getItemId() == R.id.btreconnect) {
            // Replaces a Bluetooth scanner with a fresh one from the factory and attaches this
            // activity to it again; for any other scanner type the item does nothing but is still
            // consumed.
            if (kaiApp.getScanner() instanceof BluetoothScanner) {
                kaiApp.setScanner(null);
                kaiApp.setScanner(ScannerFactory.createScanner(this));
                kaiApp.getScanner().attach(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * back button
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * callback scanner
     */
    @Override
    public void onData(String data) {
        // The work is posted to the UI thread because it touches fragments and views.
        runOnUiThread(() -> {
            // ist das neue Fragment aktiv?
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(NAME_INV_NEU);
            // With the new-item dialog open, the scan goes to its setData, which starts a "NEW"
            // task or shows a message; otherwise the number is searched directly.
            if (fragment instanceof SucheActivity.InvNeuFragment) {
                ((InvNeuFragment) fragment).setData(data);
                ((InvNeuFragment) fragment).dismiss();
            } else {
                // stelle die gescannte Nummer in der DB dar
                doAnzeigen(data);
            }
        });
    }

    /**
     * callback scanner Statusänderung
     */
    @Override
    public void onStateChanged(String msg, boolean isResponseMessage) {
        // Only response messages are shown as a toast; initDialog is then rerun so that button,
        // menu and scanner-dependent items match the current state.
        if (isResponseMessage) {
            runOnUiThread(() -> {
                Toast toast = Toast.makeText(SucheActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
                initDialog(SucheTask.getInstance().isRunning() || InventargutTask.getInstance().isRunning());
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A non-null result means this was a ZXing camera scan; content is null when nothing was
        // scanned, and the method returns without calling super in either case.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (scanningResult.getContents() != null) {
                onData(scanningResult.getContents());
            }
            return;
        }

        // Request code 2 is the one used when InventargutActivity is started from
        // InventargutTaskCallback; on return, the current item is cleared and any IRESULT message
        // is shown.
        if (requestCode == 2) {
            kaiData.setKaiInv(null);
            // Meldung anzeigen, wenn vorhanden
            if (intent != null) {
                KaiDroidMethods.showMessage(this, "", intent.getStringExtra("IRESULT"), true, Toast.LENGTH_SHORT);
            }
        }

        // else return to caller uncaught activityResult
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Anzeigen wurde geklickt
     *
     * @param v view
     */
    public void onClickBtnAnzeigen(View v) {
        // lies die Eingabedaten und stelle die Nummer in der DB dar
        ((View) v.getParent()).requestFocus();
        // Passing null makes doAnzeigen first collect the criteria from all instantiated tab
        // fragments.
        doAnzeigen(null);
    }

    /**
     * Zurücksetzen wurde geklickt
     *
     * @param v view
     */
    public void onClickBtnReset(View v) {
        resetSuche();
    }

    public void onClickBtnCamera(View v) {
        // The button is only visible for the camera scanner type, see initDialog; its result
        // arrives through onActivityResult.
        kaiApp.getScanner().scan();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // den Fokus auf den übergeordneten View setzen
        ((View) v.getParent()).requestFocus();
        // Returning false lets the view go on handling the touch normally after the focus change.
        return false;
    }

    /**
     * ausführen
     */
    private void doAnzeigen(String nummer) {
        // lies die Eingabedaten, falls keine nummer mitgegeben wurde
        if (nummer == null)
            pagerAdapter.getSelectDaten();
        else {
            // A scanned number is written into the Nummer select and pushed only into the
            // Grunddaten fragment; other criteria stay as they are. For example, scanning "4711"
            // sets Nummer to "4711" and then starts the "ALL" task.
            kaiData.getSelects().getNummer().setContent(nummer);
            pagerAdapter.setNummer();
        }

        // Starting and attaching makes the callback's onAttach show the progress overlay and lock
        // the dialog.
        InventargutTask.getInstance().startAndAttach(inventargutTaskCallback, kaiApp, "ALL");
    }

    /**
     * refresh
     */
    public void refreshDaten() {
        // Nummer und Bezeichnung übernehmen (ein Feld behält beim Tippen auf einen Spinner den Fokus)
        if (pagerAdapter.getFragment(0) != null) pagerAdapter.getFragment(0).getSelectDaten();
        // refresh
        new Handler(getMainLooper()).post(() -> SucheTask.getInstance().startAndAttach(sucheTaskCallback, kaiApp, SucheTask.MODE_REFRESH));
    }

    /**
     * reset
     */
    public void resetSuche() {
        // Posting to the main looper defers the start until the current event has been handled.
        new Handler(getMainLooper()).post(() ->
                SucheTask.getInstance().startAndAttach(sucheTaskCallback, kaiApp, SucheTask.MODE_RESET));
    }

    public void refreshPagerAdapter() {
        new Handler(getMainLooper()).post(() -> {
            // Shifting baseId gives every position an id not used before, so FragmentPagerAdapter
            // builds new fragments instead of reusing ones stored under old ids. For example, with
            // 3 tabs and baseId 0, baseId becomes 4 and the ids become 4, 5 and 6 instead of 0, 1
            // and 2. notifyDataSetChanged then asks getItemPosition about each old fragment.
            pagerAdapter.notifyChangeInPosition(1);
            pagerAdapter.notifyDataSetChanged();
        });
    }

    /**
     * dialog bereinigen
     */
    private void initDialog(boolean modal) {
        pagerAdapter.initDialog(modal);
        btnAnzeigen.setEnabled(!modal);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (ScannerFactory.getConfiguredScannerType(this) == ScannerType.CAMERA)
            btnCamera.setVisibility(View.VISIBLE);
        else
            btnCamera.setVisibility(View.INVISIBLE);
        // The new-item entry requires a Buckr other than "0000" and right 2 on the user session;
        // to be enabled it must also not be modal.
        isItemInvNewVisible = !kaiData.getBuckr().getBuckr().equals("0000") && kaiApp.getUserSession().granted(2);
        isItemInvNewEnabled = !kaiData.getBuckr().getBuckr().equals("0000") && kaiApp.getUserSession().granted(2) && !modal;
        isItemInfoEnabled = !modal;
        isItemBTReconnectVisible = kaiApp.getScanner() instanceof BluetoothScanner;
        isItemBTReconnectEnabled = !modal;
        // Makes onPrepareOptionsMenu apply the flags just set.
        invalidateOptionsMenu();
        // Every call ends by refreshing the pager, so each initDialog recreates the tab fragments
        // with new ids.
        refreshPagerAdapter();
    }

    /**
     * Dialog for entering the number of a new item, either typed and confirmed with OK or
     * delivered by the scanner through onData.
     */
    public static class InvNeuFragment extends DialogFragment {
        private EditText edtNummer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View myView = inflater.inflate(R.layout.fragment_inv_neu, container, false);

            edtNummer = myView.findViewById(R.id.edtNummer);

            Button btnOkay = myView.findViewById(R.id.btnOkay);
            btnOkay.setOnClickListener((view) -> {
                setData(edtNummer.getText().toString().trim());
            });

            return myView;
        }

        public void setData(String nummer) {
            // The number is also written into the field, so a scanned value becomes visible.
            edtNummer.setText(nummer);
            // The cast requires the dialog to be hosted by a SucheActivity.
            SucheActivity sucheActivity = (SucheActivity) getActivity();
            // Numbers starting with "98" or "99" are rejected with a message and the dialog stays
            // open; any other number starts the "NEW" task and closes the dialog. For example,
            // "1234" starts the task, while "9812" only shows the message.
            if (!nummer.startsWith("98") && !nummer.startsWith("99")) {
                InventargutTask.getInstance().startAndAttach(sucheActivity.inventargutTaskCallback,
                        sucheActivity.kaiApp, "NEW", nummer);
                dismiss();
            } else {
                KaiDroidMethods.showMessage((sucheActivity), "",
                        getResources().getString(R.string.msg_InvNeu_nummer), true, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Callback for SucheTask. The returned Selects can change the number of tabs, which is why
     * item ids are shifted and the live fragments are refreshed.
     */
    private class SucheTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Selects>> {
        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<Selects> sucheObjKaiDroidAsyncTaskResult) {
            try {
                Selects selects = sucheObjKaiDroidAsyncTaskResult.getResult();
                kaiData.setSelects(selects);
                initDialog(false);
                pagerAdapter.notifyChangeInPosition(1);
                pagerAdapter.notifyDataSetChanged();
                pagerAdapter.refreshItems();
            } catch (Throwable t) {
                // Any failure, including a failed getResult, is reported as a message instead of
                // crashing the activity.
                KaiDroidMethods.showMessage(SucheActivity.this, t);
            } finally {
                // Fortschrittsanzeige verzögert ausblenden
                new Handler().postDelayed(() -> {
                    // Runs 500 ms later on both success and failure, hiding the overlay and
                    // unlocking the dialog.
                    llProgress.setVisibility(View.GONE);
                    initDialog(false);
                }, 500);
            }
        }

        @Override
        public void onAttach(Bundle bundle) {
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_SucheTask_Waiting));
        }
    }

    private class InventargutTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Object[]>> {
        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<Object[]> objectsKaiDroidAsyncTaskResult) {
            try {
                Object[] objects = objectsKaiDroidAsyncTaskResult.getResult();

                // The result is expected as a mode string and a KaiDroidInv; any other shape fails
                // a cast and ends in the catch.
                String mode = (String) objects[0];
                KaiDroidInv kaiInv = (KaiDroidInv) objects[1];
                KaiDroidSessionData.getInstance().setKaiInv(kaiInv);

                // auswerten
                if (mode.equals("SHOWLIST")) {
                    // "SHOWLIST" with an empty list only shows a message, and a non-empty list
                    // opens AuswahlActivity. Any other mode opens InventargutActivity directly,
                    // with the INV_EDIT extra when the item is in write mode.
                    if (kaiInv.getInvList().size() == 0)
                        KaiDroidMethods.showMessage(SucheActivity.this, "",
                                getResources().getString(R.string.alert_Suche_NothingFound), true, Toast.LENGTH_SHORT);
                    else
                        startActivity(new Intent(getApplicationContext(), AuswahlActivity.class));
                } else {
                    // direkt bearbeiten
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), InventargutActivity.class);
                    if (kaiInv.isModeWrt()) {
                        intent.putExtra("INV_EDIT", " ");
                    }
                    startActivityForResult(intent, 2);
                }
            } catch (Throwable t) {
                KaiDroidMethods.showMessage(SucheActivity.this, t);
            } finally {
                // Fortschrittsanzeige verzögert ausblenden
                new Handler().postDelayed(() -> {
                    llProgress.setVisibility(View.GONE);
                    initDialog(false);
                }, 500);
            }
        }

        @Override
        public void onAttach(Bundle bundle) {
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_InventargutTask_Waiting));
        }
    }

    /**
     * Tab layout: position 0 is Grunddaten; position 1 is the free search fields if any exist;
     * then one tab per Bewegung; the last tab is Art der Anzeige. For example, with free fields
     * and two Bewegungen there are 5 tabs: 0 Grunddaten, 1 free fields, 2 and 3 Bewegung 0 and 1,
     * 4 Art der Anzeige.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final FragmentManager fm;
        private final KaiDroidSessionData kaiData;
        /**
         * Offset added to every item id; notifyChangeInPosition raises it to force new fragments.
         */
        private long baseId = 0;
        /**
         * Maps each position to the tag the FragmentManager gave its fragment, recorded in
         * instantiateItem and removed in destroyItem; the bulk methods below reach live fragments
         * only through this map.
         */
        private Map<Integer, String> mFragmentTags;

        public SectionsPagerAdapter(FragmentManager fm, KaiDroidSessionData kaiData) {
            super(fm);
            this.fm = fm;
            this.kaiData = kaiData;
            mFragmentTags = new HashMap<Integer, String>();
        }

        /**
         * Returns null when no tag is recorded or the fragment is gone, and throws when the tagged
         * fragment is not a SucheFragment.
         */
        public SucheFragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            Fragment f = null;
            if (tag != null) {
                f = fm.findFragmentByTag(tag);
            }
            if (f instanceof SucheFragment) {
                return (SucheFragment) f;
            } else if (f != null) {
                throw new RuntimeException("Fragment ist kein SucheFragment!!!");
            }
            return null;
        }

        @Override
        public int getCount() {
            // Grunddaten and Art der Anzeige always exist; free fields add one tab and each
            // Bewegung adds one more.
            int numItems = 2;
            if (kaiData.getSelects().getDtaFreeItems().size() > 0)
                numItems++;
            if (kaiData.getSelects().getBewegungen() != null && !kaiData.getSelects().getBewegungen().isEmpty()) {
                numItems += kaiData.getSelects().getBewegungen().size();
            }
            return numItems;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return new SucheGrunddatenFragment();
            else if (position == 1 && kaiData.getSelects().getDtaFreeItems().size() > 0) {
                Bundle args = new Bundle();
                args.putString("MODEKEY", "FSF");
                args.putInt("BEWKEY", -1);
                Fragment fragment = new SucheFreieSuchfelderFragment();
                fragment.setArguments(args);
                return fragment;
            } else if (position == getCount() - 1) {
                return new SucheArtDerAnzeigeFragment();
            } else if (position < getCount() - 1) {
                Bundle args = new Bundle();
                args.putString("MODEKEY", "BEW");
                // Example: with free fields present, position 2 gives 2 - 1 - 1 = 0, which is the
                // first Bewegung.
                args.putInt("BEWKEY", position - 1 - (kaiData.getSelects().getDtaFreeItems().size() > 0 ? 1 : 0));
                Fragment fragment = new SucheFreieSuchfelderFragment();
                fragment.setArguments(args);
                return fragment;
            } else return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // suche passendes SucheFragment und liefere die Position
            if (object instanceof SucheGrunddatenFragment)
                return 0;
            else if (object instanceof SucheFreieSuchfelderFragment) {
                SucheFreieSuchfelderFragment suchfelderFragment = (SucheFreieSuchfelderFragment) object;
                // A Bewegung fragment keeps its position only while its index is still in range
                // and the rubric name at that index still matches; otherwise it gets POSITION_NONE
                // and the pager removes it. A fragment that fails the first test maps to 1 while
                // free items exist.
                if (suchfelderFragment.getRubrikIdx() >= 0 && suchfelderFragment.getRubrikName() != null) {
                    if (kaiData.getSelects().getBewegungen() != null
                            && suchfelderFragment.getRubrikIdx() < kaiData.getSelects().getBewegungen().size()
                            && suchfelderFragment.getRubrikName().equals(kaiData.getSelects().getBewegungen()
                            .get(suchfelderFragment.getRubrikIdx()).getRubrik().pKey.rubrik.getContent().trim()))
                        return 1 + (kaiData.getSelects().getDtaFreeItems().size() > 0 ? 1 : 0) + suchfelderFragment.getRubrikIdx();
                }
                else if (kaiData.getSelects().getDtaFreeItems().size() > 0)
                    return 1;
            } else if (object instanceof SucheArtDerAnzeigeFragment)
                return getCount() - 1;
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // 1 when the free-fields tab occupies position 1, else 0; it shifts the Bewegung
            // indexes.
            int freieSuchfelderOffset = kaiData.getSelects().getDtaFreeItems().size() > 0 ? 1 : 0;
            StringBuilder s = new StringBuilder();
            if (position == 0) {
                s.append(getResources().getString(R.string.grund_tab));
                // " *" marks a tab whose criteria are not empty, as reported by the fragment
                // class's static isEmpty.
                if (!SucheGrunddatenFragment.isEmpty()) {
                    s.append(" *");
                }
                return s.toString();
            } else if (position == 1 && kaiData.getSelects().getDtaFreeItems().size() > 0) {
                s.append(getResources().getString(R.string.freie_suchfelder_tab));
                if (!SucheFreieSuchfelderFragment.isEmpty(null))
                    s.append(" *");
                return s.toString();
            } else if (position == getCount() - 1) {
                s.append(getResources().getString(R.string.art_der_anzeige_tab));
                if (!SucheArtDerAnzeigeFragment.isEmpty())
                    s.append(" *");
                return s.toString();
            } else if (position < getCount() - 1) {
                // Same index arithmetic as getItem, so titles and fragments match.
                Integer rubrikidx = position - 1 - freieSuchfelderOffset;
                s.append(kaiData.getSelects().getBewegungen().get(rubrikidx).getRubrik().data.bezeichnung.toExternalString().trim());
                if (!SucheFreieSuchfelderFragment.isEmpty(rubrikidx))
                    s.append(" *");
                return s.toString();
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either an existing fragment or a new one; its tag is recorded in both
            // cases.
            Object object = super.instantiateItem(container, position);
            if (object instanceof Fragment) {
                // record the fragment tag here.
                Fragment fragment = (Fragment) object;
                String tag = fragment.getTag();
                mFragmentTags.put(position, tag);
            }
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the tag keeps the bulk methods from reaching a destroyed fragment.
            mFragmentTags.remove(Integer.valueOf(position));
            super.destroyItem(container, position, object);
        }

        @Override
        public long getItemId(int position) {
            // Together with baseId, this id names the fragment for FragmentPagerAdapter, so a new
            // baseId means new fragments.
            return baseId + position;
        }

        /**
         * Notify that the position of a fragment has been changed.
         * Create a new ID for each position to force recreation of the fragment
         *
         * @param n number of items which have been changed
         */
        public void notifyChangeInPosition(int n) {
            // shift the ID returned by getItemId outside the range of all previous fragments
            baseId += getCount() + n;
        }

        public void refreshItems() {
            // Only fragments instantiated so far are refreshed; tabs the pager has not created are
            // skipped.
            for (Integer idx : mFragmentTags.keySet()) {
                SucheFragment sf = getFragment(idx);
                if (sf != null)
                    sf.refreshViews();
            }
        }

        public void initDialog(boolean modal) {
            // Passes the modal lock to each instantiated fragment.
            for (Integer idx : mFragmentTags.keySet()) {
                SucheFragment sf = getFragment(idx);
                if (sf != null)
                    sf.initDialog(modal);
            }
        }

        public void getSelectDaten() {
            // Collects the input of each instantiated fragment into the session data before a
            // search.
            for (Integer idx : mFragmentTags.keySet()) {
                SucheFragment sf = getFragment(idx);
                if (sf != null)
                    sf.getSelectDaten();
            }
        }

        public void setNummer() {
            // Only the Grunddaten fragment takes over the scanned number.
            for (Integer idx : mFragmentTags.keySet()) {
                SucheFragment sf = getFragment(idx);
                if (sf instanceof SucheGrunddatenFragment)
                    ((SucheGrunddatenFragment) sf).setNummer();
            }
        }
    }
}
