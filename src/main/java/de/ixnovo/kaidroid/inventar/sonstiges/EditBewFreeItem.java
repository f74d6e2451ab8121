/*
 * Builds one labelled table row for a single free item of a record and keeps that widget and the
 * record in step. createRow picks an editor from the item's category, data type and the isPos1
 * flag: a spinner over the item's value set, a checkbox, or an EditText. createRow records the
 * generated row id, field id and editor kind, so it must run before setContent, which copies the
 * record's current value into the widget. User edits flow back through inner listeners that write
 * into the live record and call bewFragment.refreshFreeItems(). Text fields go through a cloned
 * record whose change listener copies into the live one, and clearChangeListener removes those
 * listeners.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B2DataItemChangeListener;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.adapters.SpiAdapter;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class EditBewFreeItem {
    private static final String KAT_WERTE = "Werte";
    private static final String KAT_WERTE2 = "Werte2";
    private static final String KAT_FORMEL = "Formel";
    private static final String TYP_DATUM = "Datum";
    private static final String TYP_TEXT = "Text";
    private static final String TYP_ZAHLEN = "Zahlen";
    private static final String TYP_MULTI = "Multi";
    private static final String TYP_SCHLUESSEL = "Schlüssel";
    private static final String TYP_SCHALTER = "Schalter";

    private static final String TYP_URL = "Url";

    /**
     * Editor kind codes stored in edtTyp, so setContent knows which widget to look up and how to
     * fill it.
     */
    private static final String EDTTYP_TEXT = "T";
    private static final String EDTTYP_SPINNER = "S";
    private static final String EDTTYP_CHECKBOX = "C";

    private InventargutActivity.BewFragment bewFragment;
    private LayoutInflater inflater;
    private ViewGroup container;
    /** Aktueller Datensatz. */
    private B3DataGroupItem data;
    /** Kopie des Datensatzes. */
    private B3DataGroupItem dataClone;
    /** Das Kai-Freeitem. */
    private FreeItem fi;
    /** Die View-ID der Zeile. */
    private int rowId;
    /** Die View-ID des Eingabefelds. */
    private int edtFiId;
    /**
     * Both taken from the session singleton in the constructor and passed to getWerteVorrat when
     * resolving value sets.
     */
    private KaiDroidInv kaiDroidInv;
    private FormelFunctions formelFunctions;

    /**
     * Null until one of the create methods runs; setContent calls equals on it, so it fails if
     * createRow was never called.
     */
    private String edtTyp;

    public EditBewFreeItem(InventargutActivity.BewFragment bewFragment, LayoutInflater inflater, ViewGroup container, FreeItem fi, B3DataGroupItem data) {
        this.bewFragment = bewFragment;
        this.inflater = inflater;
        this.container = container;
        this.fi = fi;
        // The clone is what the EditText validator and change listener work on; the live record in
        // data is only written when that listener sees a real difference.
        this.dataClone = (B3DataGroupItem) data.clone();
        this.edtFiId = 0;
        this.data = data;
        this.kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();
        this.formelFunctions = KaiDroidSessionData.getInstance().getKaiInv().getFormelFunctions();
    }

    /**
     * With isPos1 true the field is read-only: text is disabled and not focusable, a checkbox is
     * disabled, and no spinner is built.
     */
    public LinearLayout createRow(boolean isPos1) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.inventargut_rubrik_row,container,false);
            ((TextView)layout.findViewById(R.id.tvBez)).setText(fi.getBezeichnung().trim());
            TableLayout tl = (TableLayout)layout.findViewById(R.id.tlMulti);
            // Column 0 holds the single field, so shrinkable plus stretchable lets it take the row
            // width without overflowing.
            tl.setColumnShrinkable(0,true);
            tl.setColumnStretchable(0,true);

            TableRow tr = (TableRow)layout.findViewById(R.id.trMulti);
            tr.addView(createField(tr,isPos1));

        // setContent later finds the row by this id inside the view it is given, so that view must
        // contain this row.
        layout.setId(rowId = View.generateViewId());
        return layout;
    }

    /**
     * Example: category Werte2 whose value set is a Map gives a spinner of key/value entries, a
     * String[] gives a spinner of strings, anything else gives an editable text field; Formel
     * gives a disabled checkbox for Schalter, otherwise disabled text. Other categories, and every
     * case when isPos1 is true, fall through to the block below.
     */
    private View createField(ViewGroup vg,boolean isPos1) {
        View ret = null;
        if (!isPos1) {
            if (fi.getKategorie().equals(KAT_WERTE)) {
                // For Werte the value set is cast straight to String[], so it must be one.
                ret = createSpinner(vg,Arrays.asList((String[])fi.getWerteVorrat(formelFunctions)));
            }
            else if (fi.getKategorie().equals(KAT_WERTE2)) {
                Object o = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);
                if (o instanceof Map) {
                    // Entries are copied into a list so the spinner holds key/value pairs; the
                    // selection listener later stores only the key.
                    ret = createSpinner(vg, new ArrayList<Map.Entry<String,String>>(((Map<String,String>)o).entrySet()));
                }
                else if (o instanceof String[]) {
                    ret = createSpinner(vg,Arrays.asList((String[])o));
                }
                else {
                    ret = createText(vg,false);
                }
            }
            else if (fi.getKategorie().equals(KAT_FORMEL)) {
                if (fi.getDataType().equals(TYP_SCHALTER)) {
                    ret = createCheckbox(vg,true);
                }
                else {
                    // Passing true makes formula fields display-only, the same as the isPos1 case.
                    ret = createText(vg,true);
                }
            }
        }
        if (ret==null) {
            if (fi.getDataType().equals(TYP_SCHALTER)) {
                ret = createCheckbox(vg,isPos1);
            }
            else {
                ret = createText(vg,isPos1);
            }
        }
        // The id goes on the outermost view returned; for a spinner that is its wrapper layout,
        // which setContent passes to findSpinner.
        ret.setId( edtFiId = View.generateViewId() );
        return ret;
    }


    /** Liefern EditText-Feld für type=Text, Zahlen, Schlüssel, was auch immer. */
    private View createText(ViewGroup vg,boolean isPos1) {
        EditText edt = (EditText)inflater.inflate(R.layout.edittext,vg,false);
            if (!fi.getKategorie().equals(KAT_WERTE2)) {
                // Werte2: keine Eingabe-Einschränkung
                if (fi.getDataType().trim().equals(TYP_DATUM)) {
                    edt.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                } else if (fi.getDataType().trim().equals(TYP_TEXT)) {
                    // The maximum input length is the external length of the item's first data
                    // element, as in the Schlüssel, Multi and default branches.
                    edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(0).extLen())});
                } else if (fi.getDataType().trim().equals(TYP_SCHLUESSEL)) {
                    edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(0).extLen())});
                } else if (fi.getDataType().trim().equals(TYP_ZAHLEN)) {
                    edt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edt.setSelectAllOnFocus(true);
                    // Only digits, comma and period can be typed; select-all on focus means typing
                    // replaces the old number, and right gravity aligns it.
                    edt.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
                    edt.setGravity(Gravity.RIGHT);
                } else if (fi.getDataType().trim().equals(TYP_MULTI)) {
                    edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(0).extLen())});
                } else {
                    edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(0).extLen())});
                }
            }
            if (dataClone!=null) {
                edt.setOnFocusChangeListener(new CTextValidator(dataClone));
                // Each call adds another listener to the clone's element; clearChangeListener
                // removes all listeners on that element, not only this one.
                dataClone.getItemByFieldName(fi.getName()).addChangeListener(new COnDataItemChangeListener(edt));
            }
            // URL fields are disabled whatever isPos1 says, but their focusability still follows
            // isPos1 below.
            if (fi.getDataType().trim().equals(TYP_URL)) {
                edt.setEnabled(false);
            }
            else {
                edt.setEnabled(!isPos1);
            }
            if (isPos1) {
                edt.setFocusable(false);
            }
            else {
                edt.setFocusable(true);
            }
            TableRow.LayoutParams lp = (TableRow.LayoutParams)edt.getLayoutParams();

            // The weight grows with the field's external length, so longer fields take more of the
            // row; the cast holds because the EditText was inflated with the TableRow as parent.
            lp.weight = fi.getDataItem(0).extLen();

            edt.setLayoutParams(lp);

            edtTyp = EDTTYP_TEXT;

            return edt;
    }

    public void clearChangeListener() {
        if (dataClone!=null) {
            dataClone.getItemByFieldName(fi.getName()).removeAllChangeListeners();
        }
    }

    /** Liefert CheckBox für type=Schalter. */
    private View createCheckbox(ViewGroup vg,boolean isPos1) {
        CheckBox checkBox = (CheckBox)inflater.inflate(R.layout.checkbox,vg,false);
            // The listener is attached before setChecked, so an initially true value fires it
            // once; it then finds the record already equal and writes nothing.
            checkBox.setOnCheckedChangeListener(new COnCheckedChangeListener(fi));
            // Checkboxes read and write the live record directly, not the clone.
            checkBox.setChecked(((B2DataElementBooleanItem)data.getItemByFieldName(fi.getName())).getContent());
            checkBox.setEnabled(!isPos1);

        edtTyp = EDTTYP_CHECKBOX;

        return checkBox;
    }

    /**
     * Generic so one method serves both plain strings and Map entries; a null collection leaves
     * the adapter empty.
     */
    private <T> View createSpinner(ViewGroup vg, Collection<T> data4Spinner) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.spinner,vg,false);
        SpiAdapter<T> adapter = new SpiAdapter<>(vg.getContext());
        if (data4Spinner!=null) {
            adapter.addAll(data4Spinner);
        }
        Spinner spinner = KaiDroidMethods.findSpinner(layout, R.id.spi, R.id.llSpinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new COnItemSelectedListener(fi));
        edtTyp = EDTTYP_SPINNER;
        return layout;
    }

    /**
     * Does nothing if the row id is not found in the given view; each editor kind reads the value
     * from the live record.
     */
    public void setContent(View view) {
        LinearLayout llRow = (LinearLayout)view.findViewById(rowId);
        if (llRow!=null) {
            if (edtTyp.equals(EDTTYP_TEXT)) {
                EditText edtValue = (EditText)llRow.findViewById(edtFiId);
                if (edtValue!=null) {
                    if (!fi.getKategorie().equals(KAT_WERTE2)) {
                        // Outside Werte2 the text is the element's external string, trimmed.
                        edtValue.setText(((B2DataElementItem) data.getItemByFieldName(fi.getName())).toExternalString().trim());
                    }
                    else {
                        Object o = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);
                        if (o instanceof String[]) {
                            edtValue.setText(((B2DataElementItem) data.getItemByFieldName(fi.getName())).toExternalString().trim());
                        }
                        else if (o instanceof Map) {
                            // The untrimmed value is the map key. Example: value "X" with map
                            // entry "X" to "Desc" shows "X Desc"; with no entry it shows just "X".
                            String s = ((B2DataElementItem) data.getItemByFieldName(fi.getName())).toExternalString();
                            String d = ((Map<String,String>)o).get(s);
                            edtValue.setText(s.trim() + (d==null?"" : " "+d));
                        }
                    }
                }
            }
            else if (edtTyp.equals(EDTTYP_SPINNER)) {
                Spinner spinner = KaiDroidMethods.findSpinner(llRow,R.id.spi,edtFiId);
                Object o = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);
                if (o instanceof String[]) {
                    // The String[] case matches on the untrimmed string; the Map case below
                    // matches on the trimmed one.
                    KaiDroidMethods.selectItem(spinner, ((B2DataElementItem) data.getItemByFieldName(fi.getName())).toString());
                }
                else if (o instanceof Map) {
                    KaiDroidMethods.selectItem(spinner, ((B2DataElementItem) data.getItemByFieldName(fi.getName())).toString().trim());
                }
            }
            else if (edtTyp.equals(EDTTYP_CHECKBOX)) {
                CheckBox checkBox = (CheckBox)llRow.findViewById(edtFiId);
                // setChecked may fire COnCheckedChangeListener, which writes nothing when the
                // state already matches the record.
                checkBox.setChecked(((B2DataElementBooleanItem)data.getItemByFieldName(fi.getName())).getContent());
            }
        }
    }

    /**
     * Installed as the EditText's focus change listener, bound to this free item's element in the
     * cloned record; validate only delegates to the base class.
     */
    protected class CTextValidator extends TextValidator {
        private B3DataGroupItem data;

        public CTextValidator(B3DataGroupItem data) {
            super((B2DataElementItem)data.getItemByFieldName(EditBewFreeItem.this.fi.getName()));
            this.data = data;
        }

        @Override
        public void validate(View view, B2DataElementItem element) {
            super.validate(view, element);
        }
    }

    protected class COnDataItemChangeListener implements B2DataItemChangeListener {
        private View view;
        public COnDataItemChangeListener(View view) {
            this.view = view;
        }

        @Override
        public void beforeChanged(B2DataItem before) {
        }

        @Override
        public void afterChanged(B2DataItem after) {
            // Copies the clone's element into the live record only when content differs, so a
            // notification that leaves the value unchanged causes no refresh.
            if (!data.getItemByFieldName(fi.getName()).isContentEqual(after)) {
                data.getItemByFieldName(fi.getName()).copyFrom(after);
                bewFragment.refreshFreeItems();
            }
        }
    }

    /**
     * Holds its own reference to the free item, the same object the outer class passes in.
     */
    protected class COnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private FreeItem fi;

        public COnItemSelectedListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // A plain string entry is stored as is; for a Map entry only the key is stored, not
            // its description.
            String val = null;
            if (parent.getSelectedItem() instanceof String) {
                val = (String)parent.getSelectedItem();
            }
            else if (parent.getSelectedItem() instanceof Map.Entry) {
                val = ((Map.Entry<String,String>)parent.getSelectedItem()).getKey();
            }
            // Both sides are trimmed for the comparison, but the untrimmed value is what
            // fromExternalString stores.
            if (!((B2DataElementItem)data.getItemByFieldName(fi.getName())).toString().trim().equals(val.trim())) {
                ((B2DataElementItem)data.getItemByFieldName(fi.getName())).fromExternalString(val);
                bewFragment.refreshFreeItems();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    protected class COnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private FreeItem fi;

        public COnCheckedChangeListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The stored Boolean is compared with the autoboxed widget state; the record is
            // updated and a refresh triggered only when they differ.
            Boolean b1 = ((B2DataElementBooleanItem)data.getItemByFieldName(fi.getName())).getContent();
            boolean b2 = compoundButton.isChecked();
            if (!b1.equals(b2)) {
                ((B2DataElementBooleanItem) data.getItemByFieldName(fi.getName())).setContent(b2);
                bewFragment.refreshFreeItems();
            }
        }
    }
}
