/*
 * Builds and drives the base-data tab of an inventory item screen, whose fields read from and
 * write into the record held by the session's KaiDroidInv object. onCreateView builds the rows
 * once, in one of two shapes chosen by the activity's isAnzeigen flag: read-only text fields for
 * display, or spinners plus editable fields for editing. onResume and refreshViews copy record
 * values into the fields, refill the spinner lists with parents before children, and then run
 * initDialog, which reads the list sizes and so must come after the refill. A spinner selection
 * writes the chosen key into the record, clears dependent child values and asks the activity to
 * refresh through refreshDaten.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.adapters.SpiAdapter;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java9.util.function.Function;

/**
 * The overridden refreshViews and initDialog are the entry points the activity side uses. The
 * fragment is also the touch listener of every spinner it wires.
 */
public class InventargutGrunddatenFragment extends Fragment implements InventarFragment, View.OnTouchListener {

    /**
     * Keys into viewIds. Each row's generated view id is stored under one of these names, and the
     * spinner lookups in createViewRows read it back by the same name.
     */
    private static final String NAME_BEZ = "bez";
    private static final String NAME_BESCHREIBUNG = "beschreibung";
    private static final String NAME_ZUGANG = "zugang";
    private static final String NAME_GEBAEUDE = "gebaeude";
    private static final String NAME_ETAGE = "etage";
    private static final String NAME_RAUM = "raum";
    private static final String NAME_TYP = "typ";
    private static final String NAME_UTYP = "utyp";
    private static final String NAME_ORGEINHEIT = "orgeinheit";
    private static final String NAME_BEREICH = "bereich";
    private static final String NAME_MENGE = "menge";
    private static final String NAME_EINHEIT = "einheit";
    private static final String NAME_STATUS = "status";
    private static final String NAME_GRUND = "grund";
    private static final String NAME_ABGANG = "abgang";

    /**
     * Stored in onCreateView so that addText and addSpinner can inflate their row layouts without
     * receiving the inflater as a parameter.
     */
    private LayoutInflater inflater;

    /**
     * In display mode all of these are created, except edtAbgang when the record has no kzAbgang
     * value. In edit mode the location, type, unit and status fields stay null, which is why
     * setContents and initDialog check them for null before use.
     */
    private EditText edtBez;
    private EditText edtBeschreibung;
    private EditText edtZugang;
    private EditText edtGebaeude;
    private EditText edtEtage;
    private EditText edtRaum;
    private EditText edtTyp;
    private EditText edtUTyp;
    private EditText edtOrgEinheit;
    private EditText edtBereich;
    private EditText edtMenge;
    private EditText edtEinheit;
    private EditText edtStatus;
    private EditText edtGrund;
    private EditText edtAbgang;
    /**
     * Created only in edit mode. In display mode they stay null, and initDialog skips them through
     * its null checks.
     */
    private Spinner spiGebaeude;
    private Spinner spiEtage;
    private Spinner spiRaum;
    private Spinner spiTyp;
    private Spinner spiUTyp;
    private Spinner spiOrgEinheit;
    private Spinner spiBereich;
    private Spinner spiEinheit;
    private Spinner spiStatus;
    /**
     * Label of the Abgang row. It is looked up in both modes, and initDialog hides it when no
     * Abgang field was created.
     */
    private TextView tvAbgang;
    /**
     * Maps each NAME_ constant to the id generated for its row. Filled by addText and addSpinner
     * and read when the spinner fields are located.
     */
    private HashMap<String, Integer> viewIds;

    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;
    private KaiDroidInv kaiDroidInv;
    private List<CacheFilterModes> cacheFilterModesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be attached, since getActivity() is dereferenced directly.
        kaiApp = (KaiDroidApplication) getActivity().getApplication();
        // The session singleton supplies the KaiDroidInv object. Every read and write in this
        // fragment goes through kaiDroidInv.getDtaInv().data, so other code holding the same
        // object sees these edits.
        kaiData = KaiDroidSessionData.getInstance();
        kaiDroidInv = kaiData.getKaiInv();
        cacheFilterModesList = new ArrayList<>();
        cacheFilterModesList.add(CacheFilterModes.FLAT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // The container is passed only so layout params are generated from it; with attachToRoot
        // false the view is returned unattached, for the fragment machinery to add.
        View view = inflater.inflate(R.layout.fragment_inventargut_grunddaten, container, false);
        ((TextView)view.findViewById(R.id.tvGebaeude)).setText(kaiData.getBuckr().getBezeichnunggebaeude());
        ((TextView)view.findViewById(R.id.tvEtage)).setText(kaiData.getBuckr().getBezeichnungetage());
        ((TextView)view.findViewById(R.id.tvRaum)).setText(kaiData.getBuckr().getBezeichnungraum());
        ((TextView)view.findViewById(R.id.tvOrgEinheit)).setText(kaiData.getBuckr().getBezeichnungorgeinheit());
        ((TextView)view.findViewById(R.id.tvBereich)).setText(kaiData.getBuckr().getBezeichnungbereich());
        // Must exist before createViewRows, because addText and addSpinner put ids into it. A new
        // map per created view keeps ids from an earlier view out of the lookups.
        viewIds = new HashMap<>();
        createViewRows(view);
        return view;
    }

    /**
     * Adds one row per record field to the LinearLayout containers of the inflated view. The first
     * three rows are the same in both modes; the branch on isAnzeigen then creates read-only text
     * fields or spinners for the remaining rows. Fields of the mode not taken stay null.
     */
    private void createViewRows(View view) {
        LinearLayout llBez = view.findViewById(R.id.llBez);
        // The length limit comes from extLen() of the same record element the validator is bound
        // to. The filter and the focus listener therefore both refer to bez.
        edtBez = addText(llBez, NAME_BEZ, kaiDroidInv.getDtaInv().data.bez.extLen(), InputType.TYPE_CLASS_TEXT, kaiDroidInv.getDtaInv().data.bez);
        edtBez.setSelectAllOnFocus(true);
        llBez.addView(edtBez);
        LinearLayout llBeschreibung = view.findViewById(R.id.llBeschreibung);
        // Same as the name row, but the multi-line flag is OR-ed in so the description can span
        // several lines.
        edtBeschreibung = addText(llBeschreibung, NAME_BESCHREIBUNG, kaiDroidInv.getDtaInv().data.beschreib.extLen(), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, kaiDroidInv.getDtaInv().data.beschreib);
        edtBeschreibung.setSelectAllOnFocus(false);
        llBeschreibung.addView(edtBeschreibung);
        LinearLayout llZugang = view.findViewById(R.id.llZugang);
        // Date row: no length filter, input type passed as the raw value 20, and a validator bound
        // to datumZugang.
        edtZugang = addText(llZugang, NAME_ZUGANG, null, 20, kaiDroidInv.getDtaInv().data.datumZugang);
        edtZugang.setSelectAllOnFocus(true);
        llZugang.addView(edtZugang);

        // Display mode. Most rows here are created with null length, input type and validator, so
        // they get no focus listener and initDialog disables them.
        if(((InventargutActivity)getActivity()).isAnzeigen()) {
            LinearLayout llTyp = view.findViewById(R.id.llTyp);
            // All three options null: this field only shows the text that setContents writes into
            // it.
            edtTyp = addText(llTyp, NAME_TYP, null, null, null);
            llTyp.addView(edtTyp);
            LinearLayout llUntertyp = view.findViewById(R.id.llUntertyp);
            edtUTyp = addText(llUntertyp, NAME_UTYP, null, null, null);
            llUntertyp.addView(edtUTyp);
            LinearLayout llGebaeude = view.findViewById(R.id.llGebaeude);
            edtGebaeude = addText(llGebaeude, NAME_GEBAEUDE, null, null, null);
            llGebaeude.addView(edtGebaeude);
            LinearLayout llEtage = view.findViewById(R.id.llEtage);
            edtEtage = addText(llEtage, NAME_ETAGE, null, null, null);
            llEtage.addView(edtEtage);
            LinearLayout llRaum = view.findViewById(R.id.llRaum);
            edtRaum = addText(llRaum, NAME_RAUM, null, null, null);
            llRaum.addView(edtRaum);
            LinearLayout llOrgEinheit = view.findViewById(R.id.llOrgEinheit);
            edtOrgEinheit = addText(llOrgEinheit, NAME_ORGEINHEIT, null, null, null);
            llOrgEinheit.addView(edtOrgEinheit);
            LinearLayout llBereich = view.findViewById(R.id.llBereich);
            edtBereich = addText(llBereich, NAME_BEREICH, null, null, null);
            llBereich.addView(edtBereich);
            LinearLayout llMengeEinheit = view.findViewById(R.id.llMengeEinheit);
            edtMenge = addText(llMengeEinheit, NAME_MENGE, null, null, null);
            edtMenge.setGravity(Gravity.RIGHT);
            // The cast holds because addText inflates with the LinearLayout as parent, which gives
            // the row LinearLayout params even before addView.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)edtMenge.getLayoutParams();
            // Width 0 makes the weights share the row: Menge gets 3 of 5 parts and Einheit 2. With
            // a fixed width the weights would only spread leftover space.
            params.width = 0;
            params.weight = 3;
            edtMenge.setLayoutParams(params);
            llMengeEinheit.addView(edtMenge);
            edtEinheit = addText(llMengeEinheit, NAME_EINHEIT, null, null, null);
            params = (LinearLayout.LayoutParams)edtEinheit.getLayoutParams();
            params.width = 0;
            params.weight = 2;
            edtEinheit.setLayoutParams(params);
            llMengeEinheit.addView(edtEinheit);

            LinearLayout llStatus = view.findViewById(R.id.llStatus);
            edtStatus = addText(llStatus, NAME_STATUS, null, null, null);
            params = (LinearLayout.LayoutParams)edtStatus.getLayoutParams();
            params.width = 0;
            params.weight = 2;
            edtStatus.setLayoutParams(params);
            llStatus.addView(edtStatus);
            // Unlike the other display rows, the reason field keeps its length filter, input type
            // and validator. initDialog still decides whether it is enabled.
            edtGrund = addText(llStatus, NAME_GRUND, kaiDroidInv.getDtaInv().data.grundabgang.extLen(), InputType.TYPE_CLASS_TEXT, kaiDroidInv.getDtaInv().data.grundabgang);
            params = (LinearLayout.LayoutParams)edtGrund.getLayoutParams();
            params.width = 0;
            params.weight = 3;
            edtGrund.setLayoutParams(params);
            llStatus.addView(edtGrund);

            tvAbgang = view.findViewById(R.id.tvAbgang);
            // In display mode the Abgang row exists only when kzAbgang has content. Otherwise
            // edtAbgang stays null and initDialog hides tvAbgang.
            if(!kaiDroidInv.getDtaInv().data.kzAbgang.isContentEmpty()) {
                LinearLayout llAbgang = view.findViewById(R.id.llAbgang);
                edtAbgang = addText(llAbgang, NAME_ABGANG, null, 20, kaiDroidInv.getDtaInv().data.datumAbgang);
                llAbgang.addView(edtAbgang);
            }
        } else {
            // Edit mode. The description gets at least two visible lines here, while display mode
            // keeps the layout default.
            edtBeschreibung.setMinLines(2);

            LinearLayout llTyp = view.findViewById(R.id.llTyp);
            // The container is added to the tree before findSpinner runs, so the spinner can be
            // found from the fragment's root view.
            llTyp.addView(addSpinner(llTyp, NAME_TYP));
            // Every spinner layout inflates the same resource, so each inner spinner has the same
            // id R.id.spi. The generated container id stored under the row's name is what tells
            // them apart.
            spiTyp = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_TYP));
            LinearLayout llUntertyp = view.findViewById(R.id.llUntertyp);
            llUntertyp.addView(addSpinner(llUntertyp, NAME_UTYP));
            spiUTyp = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_UTYP));
            LinearLayout llGebaeude = view.findViewById(R.id.llGebaeude);
            llGebaeude.addView(addSpinner(llGebaeude, NAME_GEBAEUDE));
            spiGebaeude = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_GEBAEUDE));
            LinearLayout llEtage = view.findViewById(R.id.llEtage);
            llEtage.addView(addSpinner(llEtage, NAME_ETAGE));
            spiEtage = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_ETAGE));
            LinearLayout llRaum = view.findViewById(R.id.llRaum);
            llRaum.addView(addSpinner(llRaum, NAME_RAUM));
            spiRaum = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_RAUM));
            LinearLayout llOrgEinheit = view.findViewById(R.id.llOrgEinheit);
            llOrgEinheit.addView(addSpinner(llOrgEinheit, NAME_ORGEINHEIT));
            spiOrgEinheit = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_ORGEINHEIT));
            LinearLayout llBereich = view.findViewById(R.id.llBereich);
            llBereich.addView(addSpinner(llBereich, NAME_BEREICH));
            spiBereich = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_BEREICH));
            LinearLayout llMengeEinheit = view.findViewById(R.id.llMengeEinheit);
            // Quantity field with the decimal flag and a validator bound to menge. No length
            // filter is set.
            edtMenge = addText(llMengeEinheit, NAME_MENGE, null, InputType.TYPE_NUMBER_FLAG_DECIMAL, kaiDroidInv.getDtaInv().data.menge);
            edtMenge.setSelectAllOnFocus(true);
            // The key listener admits only digits, comma and period, so both decimal separators
            // can be typed. It also replaces the input type set in addText.
            edtMenge.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
            edtMenge.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)edtMenge.getLayoutParams();
            params.width = 0;
            params.weight = 3;
            edtMenge.setLayoutParams(params);
            llMengeEinheit.addView(edtMenge);
            // The unit spinner shares the quantity row with the 3:2 weight split; here the weight
            // goes on the spinner's container layout.
            LinearLayout einheit = addSpinner(llMengeEinheit, NAME_EINHEIT);
            params = (LinearLayout.LayoutParams)einheit.getLayoutParams();
            params.width = 0;
            params.weight = 2;
            einheit.setLayoutParams(params);
            llMengeEinheit.addView(einheit);
            spiEinheit = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_EINHEIT));
            LinearLayout llStatus = view.findViewById(R.id.llStatus);
            // Status spinner and reason field share one row, with the same weight split of 2 for
            // status and 3 for the reason.
            LinearLayout status = addSpinner(llStatus, NAME_STATUS);
            params = (LinearLayout.LayoutParams)status.getLayoutParams();
            params.width = 0;
            params.weight = 2;
            status.setLayoutParams(params);
            llStatus.addView(status);
            spiStatus = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_STATUS));

            edtGrund = addText(llStatus, NAME_GRUND, kaiDroidInv.getDtaInv().data.grundabgang.extLen(), InputType.TYPE_CLASS_TEXT, kaiDroidInv.getDtaInv().data.grundabgang);
            edtGrund.setSelectAllOnFocus(true);
            params = (LinearLayout.LayoutParams)edtGrund.getLayoutParams();
            params.width = 0;
            params.weight = 3;
            edtGrund.setLayoutParams(params);
            llStatus.addView(edtGrund);

            // In edit mode the Abgang field is always created, whatever kzAbgang holds. Its
            // enabled state is left to initDialog.
            tvAbgang = view.findViewById(R.id.tvAbgang);
            LinearLayout llAbgang = view.findViewById(R.id.llAbgang);
            edtAbgang = addText(llAbgang, NAME_ABGANG, null, 20, kaiDroidInv.getDtaInv().data.datumAbgang);
            edtAbgang.setSelectAllOnFocus(true);
            llAbgang.addView(edtAbgang);
            // Runs only after every spinner field has been located. It installs the adapters that
            // the initSpi methods later fill through getAdapter().
            initSpinner();
        }
    }

    /**
     * Inflates one text row, gives it a freshly generated id and records that id under name. The
     * length filter, input type and focus validator are each applied only when the argument is
     * non-null. A repeated name would replace the earlier id in viewIds.
     */
    private EditText addText(ViewGroup parent, String name, Integer maxLength, Integer inputType, B2DataElementItem target) {
        int id = View.generateViewId();
        viewIds.put(name, id);
        EditText newRow = (EditText) inflater.inflate(R.layout.inventargut_grunddaten_text, parent, false);
        newRow.setId(id);
        if(maxLength != null)
            newRow.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        if(inputType != null)
            newRow.setInputType(inputType);
        if(target != null)
            newRow.setOnFocusChangeListener(new TextValidator(target));
        return newRow;
    }

    /**
     * Inflates the spinner container layout and gives it a generated id recorded under name. The
     * inner spinner keeps its shared resource id and is found later through this container id.
     */
    private LinearLayout addSpinner(ViewGroup parent, String name) {
        int id = View.generateViewId();
        viewIds.put(name, id);
        LinearLayout sLayout = (LinearLayout) inflater.inflate(R.layout.spinner, parent, false);
        sLayout.setId(id);
        return sLayout;
    }

    /**
     * Runs on every return to the screen. Record values are written into the fields first; then,
     * in edit mode only, the spinner lists are rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();
        setContents();
        if(!((InventargutActivity)getActivity()).isAnzeigen()) {
            // Each first-level list fills its dependent lists from its own callback: Typ then
            // UTyp, Gebaeude then Etage then Raum, and OrgEinheit then Bereich.
            initSpiTyp();
            initSpiGebaeude();
            initSpiOrgEinheit();
            initSpiEinheit();
            initSpiStatus();
        }
        // Comes last because it enables or disables spinners by their adapter counts, which are
        // only correct after the refill.
        initDialog(false);
    }

    @Override
    public void onPause() {
        ((InventargutActivity)getActivity()).clearFocus();
        super.onPause();
    }

    /**
     * Gives each edit-mode spinner a SpiAdapter and a selection listener that writes the chosen
     * item back into kaiDroidInv and its record. Each spinner also gets this fragment as its touch
     * listener. The lists stay empty until the initSpi methods fill them.
     */
    private void initSpinner() {

        spiTyp.setAdapter(new SpiAdapter(getContext()));
        spiTyp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // The adapter holds a leading null for the blank entry, so the selected item can
                // be null.
                DtaHType selectedItem = (DtaHType) spiTyp.getSelectedItem();
                // Comparison is by reference. When the reported item is the object already held,
                // which happens when a spinner reselects it after a refill, nothing changes and
                // refreshDaten is not called.
                if(kaiDroidInv.gethType() != selectedItem) {
                    kaiDroidInv.sethType(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.hauptTyp.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.hauptTyp.copyFrom(selectedItem.pKey.haupttyp);
                    // The subtype depends on the main type, so a changed main type clears both the
                    // held subtype and the unterTyp key.
                    kaiDroidInv.setuType(null);
                    kaiDroidInv.getDtaInv().data.unterTyp.setContent("");
                    // Nur wenn der User tatsächlich einen anderen HTyp gewählt hat, Anzeige eines anderen UTyps erzwingen
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Touching a spinner first moves focus to its parent (see onTouch), so the text field that
        // had focus loses it and its focus-change listener runs.
        spiTyp.setOnTouchListener(this);

        spiUTyp.setAdapter(new SpiAdapter(getContext()));
        spiUTyp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaUType selectedItem = (DtaUType) spiUTyp.getSelectedItem();
                // Subtype is a leaf: a change writes untertyp or clears it, then refreshes. No
                // other value is reset.
                if(kaiDroidInv.getuType() != selectedItem) {
                    kaiDroidInv.setuType(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.unterTyp.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.unterTyp.copyFrom(selectedItem.pKey.untertyp);
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiUTyp.setOnTouchListener(this);

        spiGebaeude.setAdapter(new SpiAdapter(getContext()));
        spiGebaeude.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DtaGebaeude selectedItem = (DtaGebaeude) spiGebaeude.getSelectedItem();
                // Changing the building invalidates both floor and room. Both are cleared, held
                // objects and record keys alike, before the refresh.
                if(kaiDroidInv.getGebaeude() != selectedItem) {
                    kaiDroidInv.setGebaeude(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.gebaeude.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.gebaeude.copyFrom(selectedItem.pKey.gebaeude);
                    kaiDroidInv.setEtage(null);
                    kaiDroidInv.getDtaInv().data.etage.setContent("");
                    kaiDroidInv.setRaum(null);
                    kaiDroidInv.getDtaInv().data.raum.setContent("");
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiGebaeude.setOnTouchListener(this);

        spiEtage.setAdapter(new SpiAdapter(getContext()));
        spiEtage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DtaEtage selectedItem = (DtaEtage) spiEtage.getSelectedItem();
                // A new floor invalidates only the room below it.
                if(kaiDroidInv.getEtage() != selectedItem) {
                    kaiDroidInv.setEtage(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.etage.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.etage.copyFrom(selectedItem.pKey.etage);
                    kaiDroidInv.setRaum(null);
                    kaiDroidInv.getDtaInv().data.raum.setContent("");
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiEtage.setOnTouchListener(this);

        spiRaum.setAdapter(new SpiAdapter(getContext()));
        spiRaum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DtaRaum selectedItem = (DtaRaum) spiRaum.getSelectedItem();
                // Room has no dependents, so only its own key is written.
                if(kaiDroidInv.getRaum() != selectedItem) {
                    kaiDroidInv.setRaum(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.raum.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.raum.copyFrom(selectedItem.pKey.raum);
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiRaum.setOnTouchListener(this);

        spiOrgEinheit.setAdapter(new SpiAdapter(getContext()));
        spiOrgEinheit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaOrgEinheit selectedItem = (DtaOrgEinheit) spiOrgEinheit.getSelectedItem();
                // A new organisational unit clears the Bereich chosen under the previous one.
                if(kaiDroidInv.getOrgEinheit() != selectedItem) {
                    kaiDroidInv.setOrgEinheit(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.orgEinheit.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.orgEinheit.copyFrom(selectedItem.pKey.orgeinheit);
                    kaiDroidInv.setBereich(null);
                    kaiDroidInv.getDtaInv().data.bereich.setContent("");
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiOrgEinheit.setOnTouchListener(this);

        spiBereich.setAdapter(new SpiAdapter(getContext()));
        spiBereich.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaBereich selectedItem = (DtaBereich) spiBereich.getSelectedItem();
                // Bereich is a leaf, like room and subtype.
                if(kaiDroidInv.getBereich() != selectedItem) {
                    kaiDroidInv.setBereich(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.bereich.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.bereich.copyFrom(selectedItem.pKey.bereich);
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiBereich.setOnTouchListener(this);

        spiEinheit.setAdapter(new SpiAdapter(getContext()));
        spiEinheit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DtaMengenEinheit selectedItem = (DtaMengenEinheit) spiEinheit.getSelectedItem();
                // Unit is independent of every other list, so nothing else is reset.
                if(kaiDroidInv.getEinheit() != selectedItem) {
                    kaiDroidInv.setEinheit(selectedItem);
                    if(selectedItem == null)
                        kaiDroidInv.getDtaInv().data.einheit.setContent("");
                    else
                        kaiDroidInv.getDtaInv().data.einheit.copyFrom(selectedItem.pKey.einheit);
                    ((InventargutActivity)getActivity()).refreshDaten();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiEinheit.setOnTouchListener(this);

        spiStatus.setAdapter(new SpiAdapter(getContext()));
        spiStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items in this adapter are entries of Methods.inventarStatus plus a leading null,
                // filled in initSpiStatus. The key is the code stored in kzAbgang.
                Map.Entry selectedItem = (Map.Entry) spiStatus.getSelectedItem();
                // A blank selection is ignored while kzAbgang is already empty. Otherwise a blank
                // choice clears the code, and an entry is written only when its key differs from
                // the trimmed current code. Example: stored code with trailing blanks, same key
                // selected, so no write and no refresh.
                if(selectedItem != null || !kaiDroidInv.getDtaInv().data.kzAbgang.isContentEmpty()) {
                    if(selectedItem == null) {
                        kaiDroidInv.getDtaInv().data.kzAbgang.setContent("");
                        ((InventargutActivity) getActivity()).refreshDaten();
                    } else if(!kaiDroidInv.getDtaInv().data.kzAbgang.getContent().trim().equals(selectedItem.getKey())) {
                        kaiDroidInv.getDtaInv().data.kzAbgang.setContent((String) selectedItem.getKey());
                        ((InventargutActivity) getActivity()).refreshDaten();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spiStatus.setOnTouchListener(this);
    }

    /**
     * Refills the main-type list from getHTypeMap(). The callback lets selectItem pick the entry
     * for the held type, stores what it returns as the held type, copies its key into hauptTyp
     * when non-null, and then rebuilds the subtype list.
     */
    private void initSpiTyp() {
        setSpiAdapter(spiTyp.getAdapter(), kaiDroidInv.getHTypeMap(), false, arg -> {
            kaiDroidInv.sethType(KaiDroidMethods.selectItem(spiTyp, kaiDroidInv.gethType()));
            if (kaiDroidInv.gethType() != null) {
                kaiDroidInv.getDtaInv().data.hauptTyp.copyFrom(kaiDroidInv.gethType().pKey.haupttyp);
            }
            // Called only after the main type is settled, so the subtype list is always rebuilt
            // after its parent.
            initSpiUTyp();
            return null;
        });
    }

    /**
     * Same pattern as initSpiTyp, using the subtype map and the untertyp key. It has no child
     * list.
     */
    private void initSpiUTyp() {
        setSpiAdapter(spiUTyp.getAdapter(), kaiDroidInv.getUTypeMap(), false, arg -> {
            kaiDroidInv.setuType(KaiDroidMethods.selectItem(spiUTyp, kaiDroidInv.getuType()));
            if (kaiDroidInv.getuType() != null) {
                kaiDroidInv.getDtaInv().data.unterTyp.copyFrom(kaiDroidInv.getuType().pKey.untertyp);
            }
            return null;
        });
    }

    /**
     * Refills the building list and settles the held building and its key. It then rebuilds the
     * floor list, which in turn rebuilds the room list.
     */
    private void initSpiGebaeude() {
        setSpiAdapter(spiGebaeude.getAdapter(), kaiDroidInv.getGebaeudeMap(), false, arg -> {
            kaiDroidInv.setGebaeude(KaiDroidMethods.selectItem(spiGebaeude, kaiDroidInv.getGebaeude()));
            if (kaiDroidInv.getGebaeude() != null) {
                kaiDroidInv.getDtaInv().data.gebaeude.copyFrom(kaiDroidInv.getGebaeude().pKey.gebaeude);
            }
            initSpiEtage();
            return null;
        });
    }

    /**
     * Middle step of the location chain: settles floor and etage key, then calls initSpiRaum.
     */
    private void initSpiEtage() {
        setSpiAdapter(spiEtage.getAdapter(), kaiDroidInv.getEtagenMap(), false, arg -> {
            kaiDroidInv.setEtage(KaiDroidMethods.selectItem(spiEtage, kaiDroidInv.getEtage()));
            if (kaiDroidInv.getEtage() != null) {
                kaiDroidInv.getDtaInv().data.etage.copyFrom(kaiDroidInv.getEtage().pKey.etage);
            }
            initSpiRaum();
            return null;
        });
    }

    /**
     * Last step of the location chain. Raum is written into the record only when selectItem
     * returns a non-null room.
     */
    private void initSpiRaum() {
        setSpiAdapter(spiRaum.getAdapter(), kaiDroidInv.getRaumMap(), false, arg -> {
            kaiDroidInv.setRaum(KaiDroidMethods.selectItem(spiRaum, kaiDroidInv.getRaum()));
            if (kaiDroidInv.getRaum() != null) {
                kaiDroidInv.getDtaInv().data.raum.copyFrom(kaiDroidInv.getRaum().pKey.raum);
            }
            return null;
        });
    }

    /**
     * Refills the organisational-unit list and settles its key, then rebuilds the Bereich list
     * below it.
     */
    private void initSpiOrgEinheit() {
        setSpiAdapter(spiOrgEinheit.getAdapter(), kaiDroidInv.getOrgMap(), false, arg -> {
            kaiDroidInv.setOrgEinheit(KaiDroidMethods.selectItem(spiOrgEinheit, kaiDroidInv.getOrgEinheit()));
            if (kaiDroidInv.getOrgEinheit() != null) {
                kaiDroidInv.getDtaInv().data.orgEinheit.copyFrom(kaiDroidInv.getOrgEinheit().pKey.orgeinheit);
            }
            initSpiBereich();
            return null;
        });
    }

    /**
     * Leaf of the organisation chain, filled from getBerMap().
     */
    private void initSpiBereich() {
        setSpiAdapter(spiBereich.getAdapter(), kaiDroidInv.getBerMap(), false, arg -> {
            kaiDroidInv.setBereich(KaiDroidMethods.selectItem(spiBereich, kaiDroidInv.getBereich()));
            if (kaiDroidInv.getBereich() != null) {
                kaiDroidInv.getDtaInv().data.bereich.copyFrom(kaiDroidInv.getBereich().pKey.bereich);
            }
            return null;
        });
    }

    /**
     * Refills the unit list from getUniMap(). No dependent list follows.
     */
    private void initSpiEinheit() {
        setSpiAdapter(spiEinheit.getAdapter(), kaiDroidInv.getUniMap(), false, arg -> {
            kaiDroidInv.setEinheit(KaiDroidMethods.selectItem(spiEinheit, kaiDroidInv.getEinheit()));
            if (kaiDroidInv.getEinheit() != null) {
                kaiDroidInv.getDtaInv().data.einheit.copyFrom(kaiDroidInv.getEinheit().pKey.einheit);
            }
            return null;
        });
    }

    /**
     * Rebuilds the status list as a blank entry followed by all entries of Methods.inventarStatus.
     * selectItem is then called with the trimmed kzAbgang code. Whatever it returns is written
     * back: its key, or "" when it returns null. So a code that matches no entry can end up
     * cleared.
     */
    private void initSpiStatus() {
        ((ArrayAdapter)spiStatus.getAdapter()).clear();
        ((ArrayAdapter)spiStatus.getAdapter()).add(null);
        ((ArrayAdapter)spiStatus.getAdapter()).addAll(new ArrayList(Methods.inventarStatus.entrySet()));
        Object selectedItem = KaiDroidMethods.selectItem(spiStatus, kaiDroidInv.getDtaInv().data.kzAbgang.toString().trim());
        if(selectedItem == null)
            kaiDroidInv.getDtaInv().data.kzAbgang.setContent("");
        else
            kaiDroidInv.getDtaInv().data.kzAbgang.setContent((String)((Map.Entry)selectedItem).getKey());
    }

    /**
     * Clears an ArrayAdapter and refills it with the map's values. A null blank entry is put first
     * unless the map has exactly one value. The callback, when given, runs afterwards so the
     * selection is made on the new contents. Every caller here passes false for ignoreSize.
     */
    private void setSpiAdapter(Adapter adapter, Map mapList, boolean ignoreSize, Function callback) {
        ((ArrayAdapter)adapter).clear();
        // Examples: 3 values give 4 items (blank plus 3). 1 value gives 1 item, with no blank, so
        // that value is the only choice. 0 values give 1 item, the blank alone.
        if(ignoreSize || mapList.size() != 1)
            ((ArrayAdapter)adapter).add(null);
        ((ArrayAdapter)adapter).addAll(mapList.values());
        // Applied with a null argument, which the callers' lambdas ignore.
        if(callback != null)
            callback.apply(null);
    }

    /**
     * Same steps as onResume, so a refresh leaves the view in the state a fresh resume would
     * produce.
     */
    @Override
    public void refreshViews() {
        setContents();
        if(!((InventargutActivity)getActivity()).isAnzeigen()) {
            initSpiTyp();
            initSpiGebaeude();
            initSpiOrgEinheit();
            initSpiEinheit();
            initSpiStatus();
        }
        initDialog(false);
    }

    /**
     * Writes each trimmed external string of the record into its field. For the display-only code
     * fields, it also appends the map value whose key is the untrimmed toString() of the code.
     */
    private void setContents() {
        edtBez.setText(kaiDroidInv.getDtaInv().data.bez.toExternalString().trim());
        edtBeschreibung.setText(kaiDroidInv.getDtaInv().data.beschreib.toExternalString().trim());
        // Puts the cursor at the end of the description after setText, which would otherwise leave
        // it at the start.
        edtBeschreibung.setSelection(edtBeschreibung.getText().length());
        edtZugang.setText(kaiDroidInv.getDtaInv().data.datumZugang.toExternalString().trim());
        if(edtTyp != null) {
            // Example: hauptTyp holds code K and getHTypeMap() has a value for K, so the field
            // shows "K value"; without a map entry it shows just "K". Each lookup runs twice, once
            // for the null test and once for the text.
            edtTyp.setText(kaiDroidInv.getDtaInv().data.hauptTyp.toExternalString().trim() + (kaiDroidInv.getHTypeMap().get(kaiDroidInv.getDtaInv().data.hauptTyp.toString()) == null ? "" : (" " + kaiDroidInv.getHTypeMap().get(kaiDroidInv.getDtaInv().data.hauptTyp.toString()))));
        }
        if(edtUTyp != null) {
            edtUTyp.setText(kaiDroidInv.getDtaInv().data.unterTyp.toExternalString().trim() + (kaiDroidInv.getUTypeMap().get(kaiDroidInv.getDtaInv().data.unterTyp.toString()) == null ? "" : (" " + kaiDroidInv.getUTypeMap().get(kaiDroidInv.getDtaInv().data.unterTyp.toString()))));
        }
        if(edtGebaeude != null)
            edtGebaeude.setText(kaiDroidInv.getDtaInv().data.gebaeude.toExternalString().trim() + (kaiDroidInv.getGebaeudeMap().get(kaiDroidInv.getDtaInv().data.gebaeude.toString()) == null ? "" : (" " + kaiDroidInv.getGebaeudeMap().get(kaiDroidInv.getDtaInv().data.gebaeude.toString()))));
        if(edtEtage != null)
            edtEtage.setText(kaiDroidInv.getDtaInv().data.etage.toExternalString().trim() + (kaiDroidInv.getEtagenMap().get(kaiDroidInv.getDtaInv().data.etage.toString()) == null ? "" : (" " + kaiDroidInv.getEtagenMap().get(kaiDroidInv.getDtaInv().data.etage.toString()))));
        if(edtRaum != null)
            edtRaum.setText(kaiDroidInv.getDtaInv().data.raum.toExternalString().trim() + (kaiDroidInv.getRaumMap().get(kaiDroidInv.getDtaInv().data.raum.toString()) == null ? "" : (" " + kaiDroidInv.getRaumMap().get(kaiDroidInv.getDtaInv().data.raum.toString()))));
        if(edtOrgEinheit != null)
            edtOrgEinheit.setText(kaiDroidInv.getDtaInv().data.orgEinheit.toExternalString().trim() + (kaiDroidInv.getOrgMap().get(kaiDroidInv.getDtaInv().data.orgEinheit.toString()) == null ? "" : (" " + kaiDroidInv.getOrgMap().get(kaiDroidInv.getDtaInv().data.orgEinheit.toString()))));
        if(edtBereich != null)
            edtBereich.setText(kaiDroidInv.getDtaInv().data.bereich.toExternalString().trim() + (kaiDroidInv.getBerMap().get(kaiDroidInv.getDtaInv().data.bereich.toString()) == null ? "" : (" " + kaiDroidInv.getBerMap().get(kaiDroidInv.getDtaInv().data.bereich.toString()))));
        // edtMenge and edtGrund exist in both modes, so they are set without a null check.
        edtMenge.setText(kaiDroidInv.getDtaInv().data.menge.toExternalString().trim());
        if(edtEinheit != null)
            edtEinheit.setText(kaiDroidInv.getDtaInv().data.einheit.toExternalString().trim());
        if(edtStatus != null) {
            // The status label is looked up with the untrimmed external string, while the code
            // shown in front of it is trimmed.
            String temp = Methods.inventarStatus.get(kaiDroidInv.getDtaInv().data.kzAbgang.toExternalString());
            edtStatus.setText(kaiDroidInv.getDtaInv().data.kzAbgang.toExternalString().trim() + (temp == null ? "" : (" " + temp)));
        }
        edtGrund.setText(kaiDroidInv.getDtaInv().data.grundabgang.toExternalString().trim());
        if(edtAbgang != null)
            edtAbgang.setText(kaiDroidInv.getDtaInv().data.datumAbgang.toExternalString().trim());
    }

    /**
     * Sets the enabled state of every field. Fields that exist only in one mode are checked for
     * null first.
     */
    @Override
    public void initDialog(boolean force) {

        // disable is true in display mode, when the user may not open the record, or when force is
        // set. Example: edit mode, isUserDarfOeffnen true and force false give disable false, so
        // the editable fields are enabled.
        boolean disable = ((InventargutActivity)getActivity()).isAnzeigen() || (!kaiDroidInv.isUserDarfOeffnen() || force);
        // For a record whose invMuster lies in the template range, the name stays disabled even
        // when everything else is editable.
        if(Methods.isInTemplateRange(kaiDroidInv.getDtaInv().data.invMuster.toString())) {
            edtBez.setEnabled(false);
        } else {
            edtBez.setEnabled(!disable);
        }
        edtBeschreibung.setEnabled(!disable);
        edtZugang.setEnabled(!disable);

        // Display-only code fields are always disabled, whatever disable holds.
        if(edtGebaeude != null) edtGebaeude.setEnabled(false);
        if(edtEtage != null) edtEtage.setEnabled(false);
        if(edtRaum != null) edtRaum.setEnabled(false);
        if(edtTyp != null) edtTyp.setEnabled(false);
        if(edtUTyp != null) edtUTyp.setEnabled(false);
        if(edtOrgEinheit != null) edtOrgEinheit.setEnabled(false);
        if(edtBereich != null) edtBereich.setEnabled(false);
        // In display mode, quantity and status are text fields that follow disable, so they turn
        // on only if disable is false.
        if(edtMenge != null) edtMenge.setEnabled(!disable);
        if(edtEinheit != null) edtEinheit.setEnabled(false);
        if(edtStatus != null) edtStatus.setEnabled(!disable);

        // A spinner with fewer than 2 items is disabled regardless of mode. From setSpiAdapter, a
        // single-value map gives 1 item and an empty map gives only the blank, while 2 values give
        // 3 items and follow disable.
        if(spiGebaeude != null) {
            if(spiGebaeude.getAdapter().getCount() < 2)
                spiGebaeude.setEnabled(false);
            else
                spiGebaeude.setEnabled(!disable);
        }
        if(spiEtage != null) {
            if(spiEtage.getAdapter().getCount() < 2)
                spiEtage.setEnabled(false);
            else
                spiEtage.setEnabled(!disable);
        }
        if(spiRaum != null) {
            if(spiRaum.getAdapter().getCount() < 2)
                spiRaum.setEnabled(false);
            else
                spiRaum.setEnabled(!disable);
        }
        if(spiTyp != null) {
            if(spiTyp.getAdapter().getCount() < 2)
                spiTyp.setEnabled(false);
            else
                spiTyp.setEnabled(!disable);
        }
        if(spiUTyp != null) {
            if(spiUTyp.getAdapter().getCount() < 2)
                spiUTyp.setEnabled(false);
            else
                spiUTyp.setEnabled(!disable);
        }
        if(spiOrgEinheit != null) {
            if(spiOrgEinheit.getAdapter().getCount() < 2)
                spiOrgEinheit.setEnabled(false);
            else
                spiOrgEinheit.setEnabled(!disable);
        }
        if(spiBereich != null) {
            if(spiBereich.getAdapter().getCount() < 2)
                spiBereich.setEnabled(false);
            else
                spiBereich.setEnabled(!disable);
        }
        if(spiEinheit != null) {
            if(spiEinheit.getAdapter().getCount() < 2)
                spiEinheit.setEnabled(false);
            else
                spiEinheit.setEnabled(!disable);
        }
        // The status spinner always holds the blank plus all statuses, so it skips the count test
        // and only follows disable.
        if(spiStatus != null) spiStatus.setEnabled(!disable);

        // The reason field is editable only when a kzAbgang code is set.
        if(kaiDroidInv.getDtaInv().data.kzAbgang.isContentEmpty())
            edtGrund.setEnabled(false);
        else
            edtGrund.setEnabled(!disable);
        // No Abgang field (display mode with an empty kzAbgang): its label is hidden but keeps its
        // space (INVISIBLE, not GONE). Otherwise the date is editable only when the content equals
        // exactly "A", with no trimming.
        if(edtAbgang == null)
            tvAbgang.setVisibility(View.INVISIBLE);
        else if(!kaiDroidInv.getDtaInv().data.kzAbgang.getContent().equals("A"))
            edtAbgang.setEnabled(false);
        else
            edtAbgang.setEnabled(!disable);
    }

    /**
     * Moves focus to the touched spinner's parent view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fokus auf die übergeordnete View legen
        ((View)v.getParent()).requestFocus();
        // Returning false leaves the touch unconsumed, so the spinner still opens its list after
        // the focus moves.
        return false;
    }
}
