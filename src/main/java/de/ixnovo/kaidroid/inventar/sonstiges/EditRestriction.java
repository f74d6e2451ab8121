/*
 * Builds the table rows for one free-field search restriction, and writes every user edit back
 * into the shared FreeItemsRestriction object. createRow assembles the rows: a separator, a
 * field-selection spinner, and up to two rows that each hold an operator spinner and a value view.
 * The value view is a checkbox, a text field or a value-list spinner. Spinner, checkbox and
 * text-change listeners update the restriction's dtaFreeItem, restriction, restriction2, value1
 * and value2, then ask a hosting SucheActivity to refresh its data. createRow must run before
 * setContent, because setContent finds the rows through view ids that createRow generates.
 */
package de.ixnovo.kaidroid.inventar.sonstiges;

import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B2DataItemChangeListener;
import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.SucheActivity;
import de.ixnovo.kaidroid.inventar.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventar.fragments.SucheFreieSuchfelderFragment;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds one FreeItemsRestriction plus the views built for it; index 0 of the per-row arrays and
 * fields means the first operator row, and index 1 the optional "bis" row.
 */
public class EditRestriction {
    public static final String RESTRICTION_GLEICH = "=  ";
    public static final String RESTRICTION_VON = "von";
    public static final String RESTRICTION_BIS = "bis";

    /**
     * Operator choices: RESTRICTIONS holds only equality, RESTRICTIONS_DATUM holds equality, "von"
     * and "bis", and RESTRICTIONS_DATUM2 holds only "bis" for the second row.
     */
    public static final List<String> RESTRICTIONS = new ArrayList<>();
    public static final List<String> RESTRICTIONS_DATUM = new ArrayList<>();
    public static final List<String> RESTRICTIONS_DATUM2 = new ArrayList<>();

    /**
     * Free-field categories, compared against FreeItem.getKategorie() to choose the kind of value
     * view.
     */
    private static final String KAT_MANUELL = "Manuell";
    private static final String KAT_FORMEL = "Formel";
    private static final String KAT_WERTE = "Werte";
    private static final String KAT_WERTE2 = "Werte2";

    /**
     * Data type names, compared after trim() against the field data type to choose operators and
     * input behaviour.
     */
    private static final String TYP_TEXT = "Text";
    private static final String TYP_SCHALTER = "Schalter";
    private static final String TYP_ZAHLEN = "Zahlen";
    private static final String TYP_DATUM = "Datum";
    private static final String TYP_SCHLUESSEL = "Schlüssel";

    /**
     * Kinds of value view, recorded in edtTyp so setContentValue knows how to read the value view
     * back.
     */
    private static final String EDTTYP_TEXT = "T";
    private static final String EDTTYP_SPINNER = "S";
    private static final String EDTTYP_CHECKBOX = "C";

    private List<TableRow> restrictionRows;
    /**
     * Generated view ids of the two operator rows, stored so setContent can find them again in the
     * inflated hierarchy; an entry stays 0 while its row has not been created.
     */
    private int[] rowId = new int[2];
    /**
     * Generated view ids of the value views inside the two rows.
     */
    private int[] valueId = new int[2];
    private SucheFreieSuchfelderFragment suchfelderFragment;
    private LayoutInflater inflater;
    private ViewGroup container;
    private Collection<DtaFreeItem> restrictionFis;
    private FreeItemsRestriction restriction;
    /**
     * Copies of value1 and value2 that text fields validate against; a change listener copies
     * accepted content into the real values.
     */
    private FreeItem fiClone1;
    private FreeItem fiClone2;
    /**
     * Only one kind is kept for both rows, so it reflects the value view that initValue created
     * last.
     */
    private String edtTyp;
    private View vValue1;
    private View vValue2;
    private Spinner spiFi;
    private Spinner spiRestriction;
    private Spinner spiRestriction2;
    private FormelFunctions formelFunctions;

    static {
        // Fills the shared operator lists once, when the class loads; equality is stored as "=  "
        // with trailing blanks, so callers compare operators after trim().
        RESTRICTIONS.add(RESTRICTION_GLEICH);
        RESTRICTIONS_DATUM.add(RESTRICTION_GLEICH);
        RESTRICTIONS_DATUM.add(RESTRICTION_VON);
        RESTRICTIONS_DATUM.add(RESTRICTION_BIS);
        RESTRICTIONS_DATUM2.add(RESTRICTION_BIS);
    }

    /**
     * Keeps references to the inflater, the container and the restriction, and makes the two
     * validation copies; the restriction itself is edited in place by the listeners.
     */
    public EditRestriction(SucheFreieSuchfelderFragment suchfelderFragment, LayoutInflater li, ViewGroup container,
                           Collection<DtaFreeItem> restrictionFis, FreeItemsRestriction fi, FormelFunctions formelFunctions) {
        this.suchfelderFragment = suchfelderFragment;
        this.inflater = li;
        this.container = container;
        this.restrictionFis = restrictionFis;
        this.restriction = fi;
        this.fiClone1 = null;
        this.formelFunctions = formelFunctions;

        // If cloning throws, the error is logged and the copy stays null; createText then attaches
        // no validator or change listener to that row's text field.
        try {
            fiClone1 = fi.value1 != null ? (FreeItem) fi.value1.clone() : null;
        } catch (RuntimeException ex) {
            B2Protocol.getInstance().error(ex);
        }
        this.fiClone2 = null;
        try {
            fiClone2 = fi.value2 != null ? (FreeItem) fi.value2.clone() : null;
        } catch (RuntimeException ex) {
            B2Protocol.getInstance().error(ex);
        }
    }

    /**
     * Returns the rows in display order (separator, field spinner, then zero, one or two operator
     * rows) and also stores them in restrictionRows.
     */
    public List<TableRow> createRow(boolean isContentEmpty) {
        restrictionRows = new ArrayList<>();
        TableRow trSeperator = (TableRow) inflater.inflate(R.layout.suche_free_items_seperator, container, false);
        restrictionRows.add(trSeperator);
        TableRow tr = (TableRow) inflater.inflate(R.layout.suche_free_items_row, container, false);
        initSpiFi(tr);
        restrictionRows.add(tr);
        // The first operator row is added only when the selected field's key name has content, so
        // the blank placeholder entry gets no operator row.
        if (!((DtaFreeItem) spiFi.getSelectedItem()).pKey.name.isContentEmpty()) {
            initRow(0);
        }
        // A second row, for the upper bound "bis", appears only when the stored first operator is
        // exactly "von".
        if (this.restriction.restriction != null && this.restriction.restriction.equals(RESTRICTION_VON)) {
            initRow(1);
        }
        return restrictionRows;
    }

    /**
     * Inflates one operator row, gives it a fresh id and fills the spinner and value field that
     * belong to row nr, so row 0 and row 1 keep separate views.
     */
    private void initRow(int nr) {
        TableRow tr = (TableRow) inflater.inflate(R.layout.suche_free_items_restriction, container, false);
        rowId[nr] = View.generateViewId();
        tr.setId(rowId[nr]);

        if (nr == 0) {
            spiRestriction = initSpiRestriction(tr, nr);
        } else {
            spiRestriction2 = initSpiRestriction(tr, nr);
        }
        if (nr == 0) {
            vValue1 = initValue(tr, nr);
        } else {
            vValue2 = initValue(tr, nr);
        }
        restrictionRows.add(tr);
    }

    /**
     * The field spinner starts with an empty DtaFreeItem as a "no field" entry, followed by all
     * selectable fields. The listener passes true, which marks it as the field listener.
     */
    private void initSpiFi(TableRow tr) {
        spiFi = KaiDroidMethods.findSpinner(tr, R.id.spi, R.id.llSpiFeld);
        spiFi.setAdapter(new SpiAdapter<DtaFreeItem>(this.container.getContext()));
        spiFi.setOnItemSelectedListener(new COnItemSelectedListener(true));
        ((ArrayAdapter<DtaFreeItem>) spiFi.getAdapter()).add(new DtaFreeItem());
        ((ArrayAdapter<DtaFreeItem>) spiFi.getAdapter()).addAll(restrictionFis);
        // Selecting the stored field may fire onItemSelected, but that handler does nothing when
        // the field is unchanged.
        KaiDroidMethods.selectItem(spiFi, restriction.dtaFreeItem);
        spiFi.setId(View.generateViewId());
    }

    /**
     * Row 0 of a Text or Schalter field offers only equality, other types also get "von" and
     * "bis", and row 1 offers only "bis". A blank first entry stands for "no operator".
     */
    private Spinner initSpiRestriction(TableRow tr, int nr) {
        List<String> values;
        String selectedItem;
        if (nr == 0) {
            values = restriction.dtaFreeItem.data.datatyp.getContent().trim().equals(TYP_TEXT)
                    || restriction.dtaFreeItem.data.datatyp.getContent().trim().equals(TYP_SCHALTER) ? RESTRICTIONS : RESTRICTIONS_DATUM;
            selectedItem = this.restriction.restriction;
        } else {
            values = RESTRICTIONS_DATUM2;
            selectedItem = this.restriction.restriction2;
        }
        Spinner spi = KaiDroidMethods.findSpinner(tr, R.id.spi, R.id.llSpiRestriction);
        spi.setAdapter(new SpiAdapter<String>(this.container.getContext()));
        spi.setOnItemSelectedListener(new COnItemSelectedListener(nr));
        ((ArrayAdapter<String>) spi.getAdapter()).add("");
        ((ArrayAdapter<String>) spi.getAdapter()).addAll(values);
        // If the stored operator is null or not in the list, the blank first entry presumably
        // stays selected.
        KaiDroidMethods.selectItem(spi, selectedItem);
        // While the chosen field equals a fresh empty DtaFreeItem, the operator spinner is hidden
        // but still takes its place in the layout.
        if (restriction.dtaFreeItem.isContentEqual(new DtaFreeItem())) {
            spi.setVisibility(View.INVISIBLE);
        } else {
            spi.setVisibility(View.VISIBLE);
        }
        spi.setId(View.generateViewId());
        return spi;
    }

    /**
     * Starts from the value view already stored for the row. Builds a new view only when the row's
     * FreeItem exists, and returns the view that was chosen.
     */
    private View initValue(TableRow tr, int nr) {
        View v;
        FreeItem fi;
        String restriction;
        if (nr == 0) {
            v = vValue1;
            fi = this.restriction.value1;
            restriction = this.restriction.restriction;
        } else {
            v = vValue2;
            fi = this.restriction.value2;
            restriction = this.restriction.restriction2;
        }

        if (fi != null) {
            // Manuell and Formel fields are entered directly: a Schalter gets a checkbox, every
            // other type gets a text field bound to the row's validation copy.
            if (fi.getKategorie().equals(KAT_MANUELL) || fi.getKategorie().equals(KAT_FORMEL)) {
                if (fi.getDataType().equals(TYP_SCHALTER)) {
                    v = createCheckbox(container, fi, false);
                } else {
                    FreeItem fiClone = nr == 0 ? fiClone1 : fiClone2;
                    v = createText(container, fi, fiClone, false);
                }
            } else if (fi.getKategorie().equals(KAT_WERTE) || fi.getKategorie().equals(KAT_WERTE2)) {
                // Werte2 fields are typed as free text, while Werte fields pick from the list that
                // getWerteVorrat returns, cast to a String array.
                if (fi.getKategorie().equals(KAT_WERTE2)) {
                    FreeItem fiClone = nr == 0 ? fiClone1 : fiClone2;
                    v = createText(container, fi, fiClone, false);
                } else if (fi.getKategorie().equals(KAT_WERTE)) {
                    v = createSpinner(container, fi, Arrays.asList((String[]) fi.getWerteVorrat(formelFunctions)));
                }
            }

            // Width 0 with weight 7 lets the value view share the row width by weight with the
            // operator spinner.
            v.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 7f));

            // The value view is shown only once an operator other than blank is chosen; the row
            // keeps its layout space while hidden.
            if (restriction != null && !restriction.trim().isEmpty()) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
            // A fresh id lets setContentValue find this view inside the row later.
            valueId[nr] = View.generateViewId();
            v.setId(valueId[nr]);
            tr.addView(v);
        }
        return v;
    }

    /**
     * Configures the EditText from the field's data type. Datum gets a date keyboard, Text,
     * Schluessel and unnamed types get a length limit from the data item's extLen(), and Zahlen
     * gets a numeric field.
     */
    private View createText(ViewGroup container, FreeItem fi, FreeItem fiClone, boolean disabled) {
        EditText edt = (EditText) inflater.inflate(R.layout.edittext, container, false);
        if (fi.getDataType().trim().equals(TYP_DATUM)) {
            // erstellt ein spezielles Eingabefeld für Datumseingaben
            edt.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        } else {
            // Text reads the limit from data item 0, while Schluessel and the other types use
            // getDataItem().
            if (fi.getDataType().trim().equals(TYP_TEXT)) {
                edt.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(fi.getDataItem(0).extLen())});
            } else if (fi.getDataType().trim().equals(TYP_SCHLUESSEL)) {
                edt.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(fi.getDataItem().extLen())});
            } else {
                // Only digits, comma and period are accepted, the whole number is selected on
                // focus, and the value is right-aligned.
                if (fi.getDataType().trim().equals(TYP_ZAHLEN)) {
                    // erstellt ein Zahlen-Eingabefeld
                    edt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edt.setSelectAllOnFocus(true);
                    edt.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
                    edt.setGravity(Gravity.RIGHT);
                } else {
                    edt.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(fi.getDataItem().extLen())});
                }
            }
        }
        edtTyp = EDTTYP_TEXT;
        // The validator checks input against the copy. The change listener then pushes a changed
        // copy into value1 or value2, so the real restriction changes only after validation
        // succeeds on the copy.
        if (fiClone != null) {
            edt.setOnFocusChangeListener(new CTextValidator(fiClone));
            fiClone.getDataItem(0).addChangeListener(new COnDataItemChangeListener(edt));
        }
        // A disabled field is also made unfocusable so it cannot take input.
        edt.setEnabled(!disabled);
        if (disabled)
            edt.setFocusable(false);
        else
            edt.setFocusable(true);
        return edt;
    }

    /**
     * Wraps a value spinner in its inflated LinearLayout and returns the layout, not the spinner.
     * A null list gives an empty spinner.
     */
    private <T> View createSpinner(ViewGroup container, FreeItem fi, Collection<T> werte) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.spinner, container, false);
        SpiAdapter<T> adapter = new SpiAdapter<>(container.getContext());

        if (werte != null)
            adapter.addAll(werte);

        Spinner spi = KaiDroidMethods.findSpinner(ll, R.id.spi, R.id.llSpinner);
        spi.setAdapter(adapter);
        // Passing the FreeItem selects the value branch of the listener, which writes the
        // selection straight into fi rather than into a copy.
        spi.setOnItemSelectedListener(new COnItemSelectedListener(fi));
        edtTyp = EDTTYP_SPINNER;
        return ll;
    }

    /**
     * Shows data item 0 of a Schalter field as a checkbox; checking it writes into fi directly.
     */
    private View createCheckbox(ViewGroup container, FreeItem fi, boolean disabled) {
        CheckBox chb = (CheckBox) inflater.inflate(R.layout.checkbox, container, false);
        chb.setOnCheckedChangeListener(new COnCheckedChangeListener(fi));
        // Setzen des Inhalts
        B2DataElementBooleanItem boi = (B2DataElementBooleanItem) fi.getDataItem(0);
        // The listener is already attached, but setChecked with the stored value leaves the
        // content equal, so no refresh is triggered.
        chb.setChecked(boi.getContent());
        chb.setEnabled(!disabled);
        edtTyp = EDTTYP_CHECKBOX;
        return chb;
    }

    /**
     * Pushes the restriction's current field, operators and values back into views built earlier
     * by createRow. A row whose id is not found inside view is skipped.
     */
    public void setContent(View view) {
        KaiDroidMethods.selectItem(spiFi, restriction.dtaFreeItem);

        // TableRow extends LinearLayout, so the rows created by initRow are found here by their
        // stored ids.
        LinearLayout ll = view.findViewById(rowId[0]);
        if (ll != null) {
            KaiDroidMethods.selectItem(spiRestriction, restriction.restriction);
            setContentValue(ll, 0);
        }
        ll = view.findViewById(rowId[1]);
        if (ll != null) {
            KaiDroidMethods.selectItem(spiRestriction2, restriction.restriction2);
            setContentValue(ll, 1);
        }

    }

    /**
     * Reads the row's FreeItem and writes it into the value view. It uses the shared edtTyp to
     * decide whether that view is a text field, a spinner or a checkbox.
     */
    private void setContentValue(LinearLayout ll, int nr) {
        if (ll != null) {
            if (ll.findViewById(valueId[nr]) != null) {
                int vid = valueId[nr];
                FreeItem fi;
                if (nr == 0) fi = restriction.value1;
                else fi = restriction.value2;

                if (edtTyp.equals(EDTTYP_TEXT)) {
                    EditText edt = ll.findViewById(vid);
                    if (edt != null)
                        edt.setText(fi.getDataItem().toExternalString().trim());
                } else if (edtTyp.equals(EDTTYP_SPINNER)) {
                    // For a String array value list the raw toString() is selected; for a Map the
                    // trimmed text is selected, which matches the trimmed keys compared in the
                    // value listener.
                    Spinner spi = KaiDroidMethods.findSpinner(ll, R.id.spi, vid);
                    Object object = fi.getWerteVorrat(formelFunctions);
                    if (object instanceof String[]) {
                        KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString());
                    } else if (object instanceof Map) {
                        KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString().trim());
                    }
                } else if (edtTyp.equals(EDTTYP_CHECKBOX)) {
                    CheckBox chb = ll.findViewById(vid);
                    // Setzen des Inhalts
                    chb.setChecked(((B2DataElementBooleanItem) fi.getDataItem(0)).getContent());
                }
            }
        }
    }

    /**
     * Detaches all change listeners from both validation copies, so text fields that are no longer
     * shown stop receiving updates. Call it when the rows are discarded.
     */
    public void clearChangeListener() {
        if (fiClone1 != null)
            fiClone1.getDataItem(0).removeAllChangeListeners();
        if (fiClone2 != null)
            fiClone2.getDataItem(0).removeAllChangeListeners();
    }

    // TextValidator, überprüft, ob der eingegebene Wert im Freifeld gültig ist
    protected class CTextValidator extends TextValidator {
        /**
         * Logs each validation error through B2Protocol before the inherited error handling runs;
         * validation itself is fully inherited.
         */
        private FreeItem fi;

        public CTextValidator(FreeItem fi) {
            super(fi.getDataItem(0));
            this.fi = fi;
        }

        @Override
        public void onError(View view, Exception ex) {
            B2Protocol.getInstance().error(ex);
            super.onError(view, ex);
        }

        @Override
        public void validate(View view, B2DataElementItem elementItem) {
            super.validate(view, elementItem);
        }
    }

    /**
     * Links one text field to the restriction value of its row. The row is found by comparing the
     * view with vValue1, which initRow sets after the field is created.
     */
    protected class COnDataItemChangeListener implements B2DataItemChangeListener {
        private View v;

        public COnDataItemChangeListener(View v) {
            this.v = v;
        }

        @Override
        public void beforeChanged(B2DataItem dataItem) {

        }

        @Override
        public void afterChanged(B2DataItem dataItem) {
            FreeItem fiValue;
            if (v == vValue1) {
                fiValue = restriction.value1;
            } else {
                fiValue = restriction.value2;
            }
            // Copies the validated copy's content into the real value, so the search sees the new
            // input; refreshDaten runs only when the view's context is a SucheActivity.
            fiValue.getDataItem().copyFrom(dataItem);

            if (v.getContext() instanceof SucheActivity) {
                ((SucheActivity) v.getContext()).refreshDaten();
            }

        }
    }

    // wird beim Wechsel des Spinner-Elements aufgerufen
    protected class COnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Exactly one of the three fields is set by the constructor, and it picks the branch in
         * onItemSelected. A Boolean marks the field spinner, an Integer an operator row number,
         * and anything else the FreeItem of a value spinner.
         */
        private Integer rowNr;
        private FreeItem fi;
        private Boolean isFeld;

        public COnItemSelectedListener(Object p) {
            if (p instanceof Boolean) {
                isFeld = (boolean) p;
            } else if (p instanceof Integer) {
                rowNr = (int) p;
            } else {
                fi = (FreeItem) p;
            }
        }

        /**
         * Selection events also come from programmatic selection. Every branch compares the new
         * selection with the stored state first, so re-selecting the current entry causes no
         * refresh.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isFeld != null && isFeld) {
                // A newly chosen field is copied into dtaFreeItem, and both values are replaced by
                // fresh FreeItems for that field. If construction throws, the trace is printed and
                // the old values stay.
                if (!restriction.dtaFreeItem.isContentEqual((DtaFreeItem) parent.getSelectedItem())) {
                    DtaFreeItem selectedItem = (DtaFreeItem) parent.getSelectedItem();
                    restriction.dtaFreeItem.copyFrom(selectedItem);
                    try {
                        restriction.value1 = new FreeItem(selectedItem);
                        restriction.value2 = new FreeItem(selectedItem);
                    } catch (FreeItemException e) {
                        e.printStackTrace();
                    }
                    if(view.getContext() instanceof SucheActivity) {
                        ((SucheActivity) view.getContext()).refreshDaten();
                    }
                }
            } else if (rowNr != null) {
                if (rowNr == 0) {
                    // On the first event the operator is still null. It is stored, and a refresh
                    // runs only if the operator is not blank. Example: null and "von" selected
                    // gives one refresh, and the next check sees "von" equal to "von" and skips a
                    // second refresh.
                    if (restriction.restriction == null) {
                        restriction.restriction = (String) parent.getSelectedItem();
                        if (!restriction.restriction.trim().isEmpty() && view.getContext() instanceof SucheActivity) {
                            ((SucheActivity) view.getContext()).refreshDaten();
                        }
                    }
                    // Operators are compared trimmed, so "=  " and "=" count as the same choice
                    // and cause no refresh.
                    if (!restriction.restriction.trim().equals(((String) parent.getSelectedItem()).trim())) {
                        restriction.restriction = (String) parent.getSelectedItem();
                        if (view.getContext() instanceof SucheActivity)
                            ((SucheActivity) view.getContext()).refreshDaten();
                    }
                } else {
                    // Same handling as row 0, applied to restriction2.
                    if (restriction.restriction2 == null) {
                        restriction.restriction2 = (String) parent.getSelectedItem();
                        if (!restriction.restriction2.trim().isEmpty() && view.getContext() instanceof SucheActivity) {
                            ((SucheActivity) view.getContext()).refreshDaten();
                        }
                    }
                    if (!restriction.restriction2.trim().equals(((String) parent.getSelectedItem()).trim())) {
                        restriction.restriction2 = (String) parent.getSelectedItem();
                        if (view.getContext() instanceof SucheActivity)
                            ((SucheActivity) view.getContext()).refreshDaten();
                    }
                }
            } else {
                // The selected entry is either a String or a Map.Entry whose key is taken as the
                // value text.
                String item = null;
                if (parent.getSelectedItem() instanceof String) {
                    item = (String) parent.getSelectedItem();
                } else {
                    if (parent.getSelectedItem() instanceof Map.Entry<?, ?>) {
                        item = (String) ((Map.Entry<?, ?>) parent.getSelectedItem()).getKey();
                    }
                }

                // The value is written through fromExternalString and refreshed only when it
                // differs, after trim, from the current content.
                if (!fi.getDataItem().toString().trim().equals(item.trim())) {
                    fi.getDataItem().fromExternalString(item);
                    if (view.getContext() instanceof SucheActivity) {
                        ((SucheActivity) view.getContext()).refreshDaten();
                    }
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // wird beim Wechsel der Checkbox aufgerufen
    protected class COnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Mirrors a checkbox into a Boolean data element. It writes and refreshes only when the
         * box and the stored value disagree, so setChecked with an equal value does nothing.
         */
        private FreeItem fi;

        public COnCheckedChangeListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            B2DataElementBooleanItem value = (B2DataElementBooleanItem) fi.getDataItem(0);
            Boolean b2 = value.getContent();
            Boolean b1 = buttonView.isChecked();
            if (!b2.equals(b1)) {
                value.setContent(buttonView.isChecked());
                if(buttonView.getContext() instanceof SucheActivity) {
                    ((SucheActivity)buttonView.getContext()).refreshDaten();
                }
            }
        }
    }
}
