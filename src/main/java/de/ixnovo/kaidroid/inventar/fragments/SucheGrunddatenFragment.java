/*
 * Builds the master-data search page: a number field, a description field with two checkboxes, and
 * spinners for booking circle, main type, subtype, building, floor, room, organisational unit and
 * area, all reading and writing the selection object held in the KaiDroidSessionData singleton.
 * User choices are written into that shared selection and then trigger SucheActivity.refreshDaten
 * or refreshPagerAdapter so the other search pages rebuild. Filling a parent spinner posts a job
 * to the main looper that reloads its list from the session and then runs a callback that restores
 * the stored selection and fills the dependent child spinner, ending in initDialog to set enabled
 * states. onCreateView must run before onResume, refreshViews or initDialog, because those use the
 * views it looks up.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.cache.AbstractCache;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.adapters.DefaultSpiAdapter;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.SucheActivity;
import de.ixnovo.kaidroid.inventar.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventar.tasks.InventargutTask;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java9.util.function.Function;

public class SucheGrunddatenFragment extends Fragment
        implements SucheFragment, View.OnTouchListener {
    /**
     * Bundle key for the description checkbox state; onCreateView reads it back with a default of
     * true, so a fresh start and a missing key both leave the box checked.
     */
    private static final String SAVE_CHKBEZ = "SUCHEACTIVITY_CHKBEZ";
    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;

    /**
     * Starts with FLAT, and gets EXTENDEDVIEW when the session's booking circle code equals
     * "0000"; the booking-circle listener adds or removes EXTENDEDVIEW on each change.
     */
    private List<CacheFilterModes> cacheFilterModesList;

    private EditText edtNummer;
    private CheckBox chbBez, chbBeschreib;
    private EditText edtBez;
    private TextView tvGebaeude, tvEtage, tvRaum, tvOrgEinheit, tvBereich;
    /**
     * Each spinner sits inside its own wrapper layout, which is how findSpinner tells them apart.
     */
    private Spinner spiTyp, spiUTyp, spiGeb, spiEtage, spiOrgEinheit, spiRaum, spiBereich, spiBucKr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suche_grunddaten, container, false);

        kaiApp = (KaiDroidApplication) getActivity().getApplication();
        // The session object is a singleton shared with the activity and the other search pages,
        // so selections written here are what those pages filter by.
        kaiData = KaiDroidSessionData.getInstance();

        // Filtermodi setzen, Buchungskreis "0000" mit erweiterter Sicht
        cacheFilterModesList = new ArrayList<>();
        cacheFilterModesList.add(CacheFilterModes.FLAT);
        if (kaiData.getBuckr().getBuckr().equals("0000")) cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);

        // View-Elemente holen
        tvGebaeude = (TextView) view.findViewById(R.id.tvGebaeude);
        tvEtage = (TextView) view.findViewById(R.id.tvEtage);
        tvRaum = (TextView) view.findViewById(R.id.tvRaum);
        tvOrgEinheit = (TextView) view.findViewById(R.id.tvOrgEinheit);
        tvBereich = (TextView) view.findViewById(R.id.tvBereich);

        edtNummer = (EditText) view.findViewById(R.id.edtNummer);
        chbBez = (CheckBox) view.findViewById(R.id.chbBez);
        chbBeschreib = (CheckBox) view.findViewById(R.id.chbBeschreib);
        edtBez = (EditText) view.findViewById(R.id.edtBez);
        // All spinners share the inner id R.id.spi, so the id of the surrounding layout is passed
        // to pick the right one.
        spiBucKr = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiBucKr);
        spiTyp = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiTyp);
        spiUTyp = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiUTyp);
        spiGeb = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiGeb);
        spiEtage = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiEtage);
        spiRaum = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiRaum);
        spiOrgEinheit = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiOrgEinheit);
        spiBereich = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpiBereich);

        // Listener setzen
        edtNummer.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getNummer()));
        chbBez.setOnCheckedChangeListener(new COnCheckedChangeListener(COnCheckedChangeListener.MODE_BEZ));
        chbBeschreib.setOnCheckedChangeListener(new COnCheckedChangeListener(COnCheckedChangeListener.MODE_BESCH));
        // The validators hold the number and description items of the current selection;
        // refreshViews binds new validators when the session's selection is replaced.
        edtBez.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getBez()));

        // Listeners are already attached, so this setChecked can fire COnCheckedChangeListener; it
        // writes the session and refreshes the pager only if the value differs from the stored
        // flag.
        if (savedInstanceState == null) {
            chbBez.setChecked(true);
        } else {
            chbBez.setChecked(savedInstanceState.getBoolean(SAVE_CHKBEZ, true));
        }

        // initSpinner installs empty adapters and listeners only; the lists are filled in
        // onResume, which runs after onCreateView.
        initSpinner();
        initBegriffe();

        return view;
    }
    /*
    Lifecycle-Events
     */
    @Override
    public void onResume() {
        super.onResume();

        // Spinner damit Datenänderungen in der App übernommen werden
        initSpiBucKr();
        // Only the top-level spinners are filled here; subtype, floor, room and area are filled by
        // the callbacks of their parents in the chains Typ→UTyp, Geb→Etage→Raum and
        // OrgEinheit→Bereich.
        initSpiTyp();
        initSpiGeb();
        initSpiOrgEinheit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the description checkbox is saved; the remaining field values come from the session
        // on refresh.
        outState.putBoolean(SAVE_CHKBEZ, chbBez.isChecked());
    }
    /*
    private
     */
    /*
      Begriffe fuellen
    */
    private void initBegriffe() {
        // The location labels come from the booking circle, so they are set again whenever the
        // booking circle changes.
        tvGebaeude.setText(kaiData.getBuckr().getBezeichnunggebaeude());
        tvEtage.setText(kaiData.getBuckr().getBezeichnungetage());
        tvRaum.setText(kaiData.getBuckr().getBezeichnungraum());
        tvOrgEinheit.setText(kaiData.getBuckr().getBezeichnungorgeinheit());
        tvBereich.setText(kaiData.getBuckr().getBezeichnungbereich());
    }

    /*
    Spinner initialisieren
     */
    private void initSpinner() {
        // Buchungskreis
        spiBucKr.setAdapter(new SpiAdapter(getActivity()));
        // Acts only when the selected object differs by reference from the session's booking
        // circle; it then switches the session, adjusts EXTENDEDVIEW, clears the inventory stack,
        // rebuilds the search pages and relabels the location fields.
        spiBucKr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Buchungskreis buchungskreis = (Buchungskreis) spiBucKr.getSelectedItem();
                if (kaiData.getBuckr() != buchungskreis) {
                    // neuen Buchungskreis setzen
                    kaiData.setBuckr(buchungskreis);
                    if (kaiData.getBuckr().getBuckr().equals("0000")) cacheFilterModesList.add(CacheFilterModes.EXTENDEDVIEW);
                    else cacheFilterModesList.remove(CacheFilterModes.EXTENDEDVIEW);

                    // Stack löschen
                    kaiData.clearInventarStack();

                    // Suchbildschirme neu aufbauen
                    ((SucheActivity) getActivity()).refreshDaten();

                    // Begriffe neu setzen
                    initBegriffe();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Touching a spinner moves focus to its parent in onTouch, so a focused EditText loses
        // focus and its CTextValidator runs before the new selection is handled.
        spiBucKr.setOnTouchListener(this);
        // Typ
        spiTyp.setAdapter(new SpiAdapter(getActivity()));
        spiTyp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaHType htyp = (DtaHType) spiTyp.getSelectedItem();

                // Accepted when the object differs and either the stored type has a non-empty key
                // or the new item is non-null; example: stored key empty and the user picks the
                // null placeholder at position 0, so nothing is refreshed.
                if (kaiData.getSelects().gethType() != htyp &&
                        (!kaiData.getSelects().gethType().pKey.haupttyp.isContentEmpty() || htyp != null)) {
                    // neuen Typ setzen
                    kaiData.getSelects().sethType(htyp);
                    // The subtype depends on the main type, so it is reset before initSpiUTyp
                    // refills the subtype list.
                    kaiData.getSelects().setuType(null);

                    // initSpiUTyp only posts its refill, while refreshDaten below is called
                    // directly, so the refresh runs before the subtype list is rebuilt.
                    initSpiUTyp();

                    // Suche Grunddaten neu laden
                    ((SucheActivity) getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiTyp.setOnTouchListener(this);
        // UTyp
        spiUTyp.setAdapter(new SpiAdapter(getActivity()));
        spiUTyp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaUType utyp = (DtaUType) spiUTyp.getSelectedItem();

                // Same acceptance rule as the main type: a real change, or a non-null pick while
                // the stored subtype key is empty.
                if (kaiData.getSelects().getuType() != utyp &&
                        (!kaiData.getSelects().getuType().pKey.untertyp.isContentEmpty() || utyp != null)) {
                    // neuen UTyp setzen
                    kaiData.getSelects().setuType(utyp);
                    // refreshDaten is posted to the main looper rather than called inside the
                    // selection callback, so it runs after this callback returns.
                    new Handler(getActivity().getMainLooper()).post(() -> {
                        // Suche Grunddaten neu laden
                        ((SucheActivity) getActivity()).refreshDaten();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiUTyp.setOnTouchListener(this);
        // Gebaeude
        spiGeb.setAdapter(new SpiAdapter(getActivity()));
        spiGeb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaGebaeude gebaeude = (DtaGebaeude) spiGeb.getSelectedItem();

                if (kaiData.getSelects().getGebaeude() != gebaeude &&
                        (!kaiData.getSelects().getGebaeude().pKey.gebaeude.isContentEmpty() || gebaeude != null)) {
                    kaiData.getSelects().setGebaeude(gebaeude);
                    // The floor belongs to the building, so it is cleared; the refill callback of
                    // initSpiEtage then selects that cleared floor and cascades to the room list.
                    kaiData.getSelects().setEtage(null);

                    initSpiEtage();
                    // Both initSpiEtage and this refresh post to the same looper, so the floor
                    // list is rebuilt before refreshDaten runs; the room refill posted from that
                    // callback runs after it.
                    new Handler(getActivity().getMainLooper()).post(() -> {
                        // Suche Grunddaten neu laden
                        ((SucheActivity) getActivity()).refreshDaten();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiGeb.setOnTouchListener(this);
        // Etage
        spiEtage.setAdapter(new SpiAdapter(getActivity()));
        spiEtage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaEtage etage = (DtaEtage) spiEtage.getSelectedItem();

                if (kaiData.getSelects().getEtage() != etage &&
                        (!kaiData.getSelects().getEtage().pKey.etage.isContentEmpty() || etage != null)) {
                    kaiData.getSelects().setEtage(etage);
                    // The room belongs to the floor, so it is cleared before initSpiRaum refills
                    // the room list.
                    kaiData.getSelects().setRaum(null);

                    initSpiRaum();
                    new Handler(getActivity().getMainLooper()).post(() -> {
                        // Suche Grunddaten neu laden
                        ((SucheActivity) getActivity()).refreshDaten();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiEtage.setOnTouchListener(this);
        // Raum
        spiRaum.setAdapter(new SpiAdapter(getActivity()));
        spiRaum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaRaum raum = (DtaRaum) spiRaum.getSelectedItem();

                // Room is the end of its chain, so only the session value changes and the data
                // refresh is posted.
                if (kaiData.getSelects().getRaum() != raum &&
                        (!kaiData.getSelects().getRaum().pKey.raum.isContentEmpty() || raum != null)) {
                    kaiData.getSelects().setRaum(raum);

                    new Handler(getActivity().getMainLooper()).post(() -> {
                        // Suche Grunddaten neu laden
                        ((SucheActivity) getActivity()).refreshDaten();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiRaum.setOnTouchListener(this);
        // OrgEinheit
        spiOrgEinheit.setAdapter(new SpiAdapter(getActivity()));
        spiOrgEinheit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaOrgEinheit orgeinheit = (DtaOrgEinheit) spiOrgEinheit.getSelectedItem();

                if (kaiData.getSelects().getOrgEinheit() != orgeinheit &&
                        (!kaiData.getSelects().getOrgEinheit().pKey.orgeinheit.isContentEmpty() || orgeinheit != null)) {
                    // Unlike the building and floor handlers, the stored area is not reset here,
                    // so initSpiBereich passes the previous area to selectItem.
                    kaiData.getSelects().setOrgEinheit(orgeinheit);

                    initSpiBereich();

                    new Handler(getActivity().getMainLooper()).post(() -> {
                        // Suche Grunddaten neu laden
                        ((SucheActivity) getActivity()).refreshDaten();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiOrgEinheit.setOnTouchListener(this);
        // Bereich
        spiBereich.setAdapter(new SpiAdapter(getActivity()));
        spiBereich.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaBereich bereich = (DtaBereich) spiBereich.getSelectedItem();
                // Same acceptance rule as the other spinners: a real change, or a non-null pick
                // while the stored area key is empty.
                if (kaiData.getSelects().getBereich() != bereich &&
                        (!kaiData.getSelects().getBereich().pKey.bereich.isContentEmpty() || bereich != null)) {
                    kaiData.getSelects().setBereich(bereich);

                    new Handler(getActivity().getMainLooper()).post(() -> {
                        // Suche Grunddaten neu laden
                        ((SucheActivity) getActivity()).refreshDaten();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spiBereich.setOnTouchListener(this);
    }
    /*
    Buchungskreis initialisieren
     */
    private void initSpiBucKr() {
        // No null placeholder is added here, unlike setData, so initDialog enables this spinner
        // only with at least two booking circles; without a client the list stays empty.
        ArrayAdapter adapter = (DefaultSpiAdapter) spiBucKr.getAdapter();
        adapter.clear();
        if (kaiData.getMandant() != null)
            adapter.addAll(kaiData.getBuchungskreisMap(kaiData.getMandant()).values());
        // The item returned by selectItem is written back, so the session and the spinner refer to
        // the same object, which the reference check in the listener relies on.
        kaiData.setBuckr(KaiDroidMethods.selectItem(spiBucKr, kaiData.getBuckr()));
    }
    /*
    Typ initialisieren
     */
    private void initSpiTyp() {
        // The callback runs after the list is filled, so selectItem sees the new entries before
        // the subtype chain starts.
        setData(spiTyp.getAdapter(), HTypenCache.class, o -> {
            kaiData.getSelects().sethType(KaiDroidMethods.selectItem(spiTyp, kaiData.getSelects().gethType()));
            initSpiUTyp();
            return null;
        });
    }

    private void initSpiUTyp() {
        setData(spiUTyp.getAdapter(), UTypenCache.class, o -> {
            kaiData.getSelects().setuType(KaiDroidMethods.selectItem(spiUTyp, kaiData.getSelects().getuType()));
            // initDialog is called at the end of each chain (subtype, room, area), once the counts
            // it checks have been filled.
            initDialog(InventargutTask.getInstance().isRunning());
            return null;
        });
    }
    /*
    Gebaeude initialisieren
     */
    private void initSpiGeb() {
        setData(spiGeb.getAdapter(), GebaeudeCache.class, o -> {
            kaiData.getSelects().setGebaeude(KaiDroidMethods.selectItem(spiGeb, kaiData.getSelects().getGebaeude()));
            initSpiEtage();
            return null;
        });
    }
    /*
    Etage initialisieren
     */
    private void initSpiEtage() {
        setData(spiEtage.getAdapter(), EtageCache.class, o -> {
            kaiData.getSelects().setEtage(KaiDroidMethods.selectItem(spiEtage, kaiData.getSelects().getEtage()));
            initSpiRaum();
            return null;
        });
    }
    /*
    Raum initialisieren
     */
    private void initSpiRaum() {
        setData(spiRaum.getAdapter(), RaumCache.class, o -> {
            kaiData.getSelects().setRaum(KaiDroidMethods.selectItem(spiRaum, kaiData.getSelects().getRaum()));
            initDialog(InventargutTask.getInstance().isRunning());
            return null;
        });
    }
    /*
    OrgEinheit initialisieren
     */
    private void initSpiOrgEinheit() {
        setData(spiOrgEinheit.getAdapter(), OrgeinheitCache.class, o -> {
            kaiData.getSelects().setOrgEinheit(KaiDroidMethods.selectItem(spiOrgEinheit, kaiData.getSelects().getOrgEinheit()));
            initSpiBereich();
            return null;
        });
    }
    /*
    Bereich initialisieren
     */
    private void initSpiBereich() {
        setData(spiBereich.getAdapter(), BereichCache.class, o -> {
            kaiData.getSelects().setBereich(KaiDroidMethods.selectItem(spiBereich, kaiData.getSelects().getBereich()));
            initDialog(InventargutTask.getInstance().isRunning());
            return null;
        });
    }

    /*
    Adapter fuellen
     */
    private void setData(
            Adapter pAdapter,
            Class<? extends AbstractCache> pClass,
            Function pPostProcess) {

        // The refill is posted, so it runs after the caller returns; clear, fill and callback then
        // happen in one job, with no other posted work in between.
        new Handler(getActivity().getMainLooper()).post(() -> {
            ArrayAdapter adapter = (ArrayAdapter) pAdapter;
            adapter.clear();
            // A null entry is always placed first as the 'no filter' choice; example: three types
            // give a count of 4, and only the placeholder gives 1, which initDialog treats as
            // disabled.
            adapter.add(null);

            Collection<? extends Object> myList = getList(pClass);
            adapter.addAll(myList);

            if (pPostProcess != null) {
                // The callback receives null; it is used only for its side effects of restoring
                // the selection and starting the next step.
                pPostProcess.apply(null);
            }
        });
    }

    /**
     * Maps a cache class by identity to the matching list in the session's selection; a class
     * outside these seven throws a RuntimeException.
     */
    private Collection<? extends Object> getList(
            Class<? extends AbstractCache> pClass) {

        if (pClass == HTypenCache.class) return kaiData.getSelects().gethTypeList();
        else if (pClass == UTypenCache.class) return kaiData.getSelects().getuTypeList();
        else if (pClass == GebaeudeCache.class) return kaiData.getSelects().getGebList();
        else if (pClass == EtageCache.class) return kaiData.getSelects().getEtageList();
        else if (pClass == RaumCache.class) return kaiData.getSelects().getRaumList();
        else if (pClass == OrgeinheitCache.class) return kaiData.getSelects().getOrgEinheitList();
        else if (pClass == BereichCache.class) return kaiData.getSelects().getBereichList();
        else throw new RuntimeException("Class " + pClass.getName() + " ist noch nicht implementiert.");
    }

    /**
     * Runs the base validation for the item it was built with, then rebuilds the search pages so
     * they use the updated value.
     */
    protected class CTextValidator extends TextValidator {
        public CTextValidator(B2DataElementItem pItem) {
            super(pItem);
        }

        @Override
        public void validate(View v, B2DataElementItem pSQLItem) {
            super.validate(v, pSQLItem);
            ((SucheActivity) getActivity()).refreshPagerAdapter();
        }
    }

    /**
     * One instance per checkbox; mode chooses whether the description-name flag or the
     * long-description flag in the session is updated.
     */
    protected class COnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private String mode;
        public static final String MODE_BEZ = "MODEBEZ";
        public static final String MODE_BESCH = "MODEBESCH";

        public COnCheckedChangeListener(String pMode) {
            mode = pMode;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Boolean oldData = mode.equals(MODE_BEZ) ? kaiData.getSelects().isChkBez() : kaiData.getSelects().isChkBesch();
            boolean newData = buttonView.isChecked();

            // Comparing with the stored flag means setChecked calls from setContents with
            // unchanged values do not rebuild the pages.
            if (!oldData.equals(newData)) {
                if (mode.equals(MODE_BEZ)) {
                    kaiData.getSelects().setChkBez(newData);
                } else {
                    kaiData.getSelects().setChkBesch(newData);
                }
                // Seiten der Suche neu aufbauen
                ((SucheActivity) getActivity()).refreshPagerAdapter();
            }
        }
    }

    /*
    Interface
     */
    @Override
    public void refreshViews() {
        // Refreshes the view from the session: text and checkbox contents, fresh validators, and
        // the top-level spinners, whose callbacks refill the dependent ones; the booking circle is
        // not refilled here.
        setContents();

        // Die Validatoren schreiben in die Auswahl, die jetzt in der Sitzung steht.
        edtNummer.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getNummer()));
        edtBez.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getBez()));

        initSpiTyp();
        initSpiGeb();
        initSpiOrgEinheit();
    }

    private void setContents() {
        // Contents
        edtNummer.setText(kaiData.getSelects().getNummer().toExternalString().trim());
        chbBez.setChecked(kaiData.getSelects().isChkBez());
        chbBeschreib.setChecked(kaiData.getSelects().isChkBesch());
        edtBez.setText(kaiData.getSelects().getBez().toExternalString().trim());
    }

    /**
     * While the inventory task runs, every input is disabled; otherwise a spinner is enabled only
     * with more than one entry, so a list holding just the null placeholder, or a single booking
     * circle, stays disabled.
     */
    @Override
    public void initDialog(boolean pInventarIsRunning) {
        // Enabled
        edtNummer.setEnabled(!pInventarIsRunning);
        chbBez.setEnabled(!pInventarIsRunning);
        chbBeschreib.setEnabled(!pInventarIsRunning);
        edtBez.setEnabled(!pInventarIsRunning);

        boolean spiTypEnabled = false;
        boolean spiUTypEnabled = false;
        boolean spiGebEnabled = false;
        boolean spiEtageEnabled = false;
        boolean spiRaumEnabled = false;
        boolean spiOrgEnabled = false;
        boolean spiBereichEnabled = false;
        boolean spiBucKrEnabled = false;

        if (!pInventarIsRunning) {
            // Example: type spinner with placeholder plus one type gives count 2 and is enabled;
            // placeholder alone gives 1 and is disabled.
            spiBucKrEnabled = spiBucKr.getCount() > 1;
            spiTypEnabled = spiTyp.getCount() > 1;
            spiUTypEnabled = spiUTyp.getCount() > 1;
            spiGebEnabled = spiGeb.getCount() > 1;
            spiEtageEnabled = spiEtage.getCount() > 1;
            spiRaumEnabled = spiRaum.getCount() > 1;
            spiOrgEnabled = spiOrgEinheit.getCount() > 1;
            spiBereichEnabled = spiBereich.getCount() > 1;
        }

        spiBucKr.setEnabled(spiBucKrEnabled);
        spiTyp.setEnabled(spiTypEnabled);
        spiUTyp.setEnabled(spiUTypEnabled);
        spiGeb.setEnabled(spiGebEnabled);
        spiEtage.setEnabled(spiEtageEnabled);
        spiRaum.setEnabled(spiRaumEnabled);
        spiOrgEinheit.setEnabled(spiOrgEnabled);
        spiBereich.setEnabled(spiBereichEnabled);
    }

    public void setNummer() {
        // Unlike setContents, the number is shown without trimming.
        edtNummer.setText(kaiData.getSelects().getNummer().toExternalString());
    }

    @Override
    public void getSelectDaten() {
        // Copies the widget state back into the session; this is the reverse direction of
        // setContents.
        kaiData.getSelects().getNummer().setContent(edtNummer.getText().toString());
        kaiData.getSelects().setChkBez(chbBez.isChecked());
        kaiData.getSelects().setChkBesch(chbBeschreib.isChecked());
        kaiData.getSelects().getBez().setContent(edtBez.getText().toString());
    }

    /**
     * Static and based only on the session: true when number, description and all seven spinner
     * keys are empty; the checkboxes and the booking circle are not checked.
     */
    public static boolean isEmpty() {
        KaiDroidSessionData kaiData = KaiDroidSessionData.getInstance();
        if (!kaiData.getSelects().getNummer().isContentEmpty()) return false;
        if (!kaiData.getSelects().getBez().isContentEmpty()) return false;
        if (!kaiData.getSelects().gethType().pKey.haupttyp.isContentEmpty()) return false;
        if (!kaiData.getSelects().getuType().pKey.untertyp.isContentEmpty()) return false;
        if (!kaiData.getSelects().getGebaeude().pKey.gebaeude.isContentEmpty()) return false;
        if (!kaiData.getSelects().getEtage().pKey.etage.isContentEmpty()) return false;
        if (!kaiData.getSelects().getRaum().pKey.raum.isContentEmpty()) return false;
        if (!kaiData.getSelects().getOrgEinheit().pKey.orgeinheit.isContentEmpty()) return false;
        if (!kaiData.getSelects().getBereich().pKey.bereich.isContentEmpty()) return false;

        return true;
    }

    /*
    interface View.OnTouchListener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Wenn der Spinner den Focus erhält, auf den Eltern setzen
        ((View) v.getParent()).requestFocus();
        // Returning false leaves the touch unconsumed, so the spinner still handles it and opens
        // its list after the focus move.
        return false;
    }

}
