/*
 * Builds one editable row of views for a single FreeItem and keeps those views in step with the
 * session's inventory data. The constructor clones the item. createRow inflates the row and adds
 * one field per data item, choosing a spinner, checkbox or text field from the item's category and
 * data type, and records each field's view id in edtFiIds. setContent must run after createRow,
 * because it finds the row by rowId and the fields by those ids. It then fills each field through
 * posts to the main looper. Checkbox and spinner listeners write straight into the session's
 * FreeItem with the same name. Text fields are bound to the clone, and a change listener on the
 * clone copies differing values into the session item and calls refreshDaten.
 */
package de.ixnovo.kaidroid.inventar.sonstiges;

import android.os.Handler;
import android.os.Looper;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B2DataItemChangeListener;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventar.fragments.InventargutRubrikFragment;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EditFreeItem {

    private static final String EDTTYP_TEXT = "T";
    private static final String EDTTYP_SPINNER = "S";
    private static final String EDTTYP_CHECKBOX = "C";
    /**
     * Kind of the row's leading field (text, spinner or checkbox). setContent reads it to decide
     * how to fill position 0. createText sets it only for index 0, while createCheckbox and
     * createSpinner set it on every call.
     */
    private String edtTyp;
    private static final String KAT_WERTE = "Werte";
    private static final String KAT_WERTE2 = "Werte2";
    private static final String KAT_FORMEL = "Formel";
    private static final String TYP_SCHLUESSEL = "Schlüssel";
    private static final String TYP_TEXT = "Text";
    private static final String TYP_MULTI = "Multi";
    private static final String TYP_DATUM = "Datum";
    private static final String TYP_ZAHLEN = "Zahlen";
    private static final String TYP_SCHALTER = "Schalter";
    private static final String TYP_URL = "Url";
    private LayoutInflater inflater;
    private ViewGroup container;
    private FreeItem fi;
    /**
     * Stays null when cloning throws. Text fields then get neither a validator nor a data change
     * listener.
     */
    private FreeItem fiClone;
    private InventargutRubrikFragment rubrikFragment;
    private int rowId;
    /**
     * View ids of the created fields, indexed by data item position.
     */
    private List<Integer> edtFiIds;
    private KaiDroidInv kaiDroidInv;
    private FormelFunctions formelFunctions;

    public EditFreeItem(final InventargutRubrikFragment rubrikFragment, final LayoutInflater inflater, ViewGroup container, FreeItem fi) {
        super();
        this.rubrikFragment = rubrikFragment;
        this.inflater = inflater;
        this.container = container;
        this.fi = fi;
        fiClone = null;
        try {
            // A RuntimeException from clone is logged and the row is still built without the
            // clone.
            fiClone = (FreeItem) fi.clone();
        } catch (RuntimeException e) {
            B2Protocol.getInstance().error(e);
        }
        edtFiIds = new ArrayList<>();
        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();
        formelFunctions = KaiDroidSessionData.getInstance().getKaiInv().getFormelFunctions();
    }

    public LinearLayout createRow(boolean readonly, String focusedFiName) {
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.inventargut_rubrik_row, container, false);

        TextView tvBez = (TextView) row.findViewById(R.id.tvBez);
        tvBez.setText(fi.getBezeichnung().trim());

        // With fewer than two data items, the first column may shrink and stretch so the single
        // field fills the row width.
        if (fi.getDataItemCount() < 2){
            TableLayout tlMulti = (TableLayout) row.findViewById(R.id.tlMulti);
            tlMulti.setColumnShrinkable(0, true);
            tlMulti.setColumnStretchable(0, true);
        }

        TableRow trMulti = (TableRow) row.findViewById(R.id.trMulti);
        for (int i = 0; i < fi.getDataItemCount(); i++) {
            // Fields are created in ascending index order. createField relies on this, because it
            // inserts each id at its own index in edtFiIds.
            trMulti.addView(createField(trMulti, i, readonly, focusedFiName));
        }

        // A generated id lets setContent find this row again inside the larger layout passed to
        // it.
        rowId = (int) View.generateViewId();
        row.setId(rowId);

        return row;
    }

    /**
     * Picks the view for data item idx. When editable, index 0 gets a spinner for Werte and
     * Werte2, and a read-only checkbox or text field for Formel. Later indices get an editable
     * text field unless the category is Formel. Anything still unset, including every read-only
     * case, falls back to a checkbox for Schalter or a text field using the caller's readonly
     * flag. Example: an editable Werte item with two data items yields a spinner at index 0 and an
     * editable text field at index 1.
     */
    private View createField(TableRow row, int idx, boolean readonly, String focusedFiName){
        View elt = null;
        if (!readonly) {
            if (idx > 0) {
                if (!fi.getKategorie().equals(KAT_FORMEL)) {
                    elt = createText(row, idx, false);
                }
            } else {
                if (fi.getKategorie().equals(KAT_WERTE)) {
                    elt = createSpinner(row, null);
                } else if (fi.getKategorie().equals(KAT_WERTE2)) {
                    elt = createSpinner(row, null);
                } else if (fi.getKategorie().equals(KAT_FORMEL)) {
                    if (fi.getDataType().equals(TYP_SCHALTER)) {
                        elt = createCheckbox(row, true);
                    } else {
                        elt = createText(row, idx, true);
                    }
                }
            }
        }

        if (elt == null) {
            if (fi.getDataType().equals(TYP_SCHALTER)) {
                elt = createCheckbox(row, readonly);
            } else {
                elt = createText(row, idx, readonly);
            }
        }

        Integer id = (int) View.generateViewId();
        elt.setId(id);

        // Every field of the same item carries the item's name as its tag.
        elt.setTag(fi.getName());

        // The name comparison ignores case, so a focusedFiName in any letter case matches.
        if (fi.getName().equalsIgnoreCase(focusedFiName))
            elt.requestFocus();

        // add(idx, ...) needs ids for indices 0 to idx-1 already present, otherwise it throws
        // IndexOutOfBoundsException.
        edtFiIds.add(idx, id);

        return elt;
    }

    private View createText(TableRow parent, int idx, boolean readonly) {
        EditText edt = (EditText) inflater.inflate(R.layout.inventargut_rubrik_edittext, parent, false);
        // The Werte2 leading field gets no input restriction. Text and Multi limit length by the
        // data item at idx, while Schlüssel and any other type use the length of getDataItem()
        // without an index.
        if (fi.getKategorie().equals(KAT_WERTE2) && idx == 0) {
            // NOP
        } else if (fi.getDataType().trim().equals(TYP_DATUM)) {
            edt.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        } else if (fi.getDataType().trim().equals(TYP_TEXT)) {
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(idx).extLen())});
        } else if (fi.getDataType().trim().equals(TYP_SCHLUESSEL)) {
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem().extLen())});
        } else if (fi.getDataType().trim().equals(TYP_ZAHLEN)) {
            edt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Restricts typed characters to digits, comma and period, so both decimal separators
            // can be entered.
            edt.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
            edt.setGravity(Gravity.RIGHT);
        } else if (fi.getDataType().trim().equals(TYP_MULTI)) {
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(idx).extLen())});
        } else {
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem().extLen())});
        }
        edt.setSelectAllOnFocus(true);

        if (fiClone != null) {
            // Both the validator and the change listener are bound to the clone's data item at
            // idx, not to fi itself.
            edt.setOnFocusChangeListener(new CTextValidator(fiClone, idx));
            fiClone.getDataItem(idx).addChangeListener(new COnDataItemChangeListener(edt, idx));
        }

        // Url fields are always disabled, even when the row is editable.
        if (fi.getDataType().trim().equals(TYP_URL)) {
            edt.setEnabled(false);
        } else {
            edt.setEnabled(!(readonly));
        }
        if (readonly) edt.setFocusable(false);
        else edt.setFocusable(true);
        TableRow.LayoutParams params = (TableRow.LayoutParams) edt.getLayoutParams();
        // Columns share width in proportion to their external lengths. Example: extLen values 10
        // and 30 give a 1:3 split.
        params.weight = fi.getDataItem(idx).extLen();
        edt.setLayoutParams(params);
        if (idx == 0) edtTyp = EDTTYP_TEXT;
        return edt;
    }

    /**
     * Removes every change listener on each of the clone's data items, including any added
     * elsewhere. The loop count comes from fi, so the clone is expected to have the same number of
     * items.
     */
    public void clearChangeListener() {
        if (fiClone != null) {
            for (int i = 0; i < this.fi.getDataItemCount(); i++) {
                this.fiClone.getDataItem(i).removeAllChangeListeners();
            }
        }
    }

    /**
     * The listener is attached before setChecked, so setting the initial value can trigger
     * onCheckedChanged. That listener writes only when the value differs from the stored session
     * value. The checkbox always reflects data item 0.
     */
    private View createCheckbox(TableRow parent, boolean readonly) {
        CheckBox cbx = (CheckBox) inflater.inflate(R.layout.inventargut_rubrik_checkbox, parent, false);
        cbx.setOnCheckedChangeListener(new COnCheckedChangeListener(fi));
        cbx.setChecked(((B2DataElementBooleanItem) fi.getDataItem(0)).getContent());
        cbx.setEnabled(!readonly);
        edtTyp = EDTTYP_CHECKBOX;
        return cbx;
    }

    /**
     * createField always passes a null list, so the adapter starts empty and is filled later by
     * initSpinner from setContent.
     */
    private <T> View createSpinner(TableRow parent, Collection<T> list) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.spinner, parent, false);

        ArrayAdapter<T> adapter = new SpiAdapter<>(parent.getContext());
        if (list != null) {
            adapter.addAll(list);
        }

        Spinner spi = KaiDroidMethods.findSpinner(layout, R.id.spi, R.id.llSpinner);
        spi.setAdapter(adapter);
        spi.setOnItemSelectedListener(new COnItemSelectedListener(fi));

        edtTyp = EDTTYP_SPINNER;
        return layout;
    }

    /**
     * Loads the choice list for Werte or Werte2 items and selects the entry matching data item 0's
     * string. The adapter swap and the selection are posted to the main looper. For Werte the
     * result of getWerteVorrat is cast to String[]. For Werte2 it may be a String[] or a Map whose
     * entries become the spinner items. Any other category is left untouched.
     */
    private void initSpinner(final Spinner spi, final FreeItem fi) {
        List<String> list;
        if (fi.getKategorie().equals(KAT_WERTE)) {
            final ArrayAdapter<String> adapter = new SpiAdapter<>(spi.getContext());
            String[] r = (String[]) fi.getWerteVorrat(formelFunctions);
            list = Arrays.asList(r);
            if (list != null) {
                adapter.addAll(list);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    spi.setAdapter(adapter);
                    KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString());
                });
            } else
                spi.setAdapter(null);
        } else if (fi.getKategorie().equals(KAT_WERTE2)) {
            Object woerter = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);
            if (woerter instanceof String[]) {
                final ArrayAdapter<String> adapter = new SpiAdapter<>(spi.getContext());

                String[] r = (String[]) woerter;
                list = Arrays.asList(r);
                if (list != null) {
                    adapter.addAll(list);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        spi.setAdapter(adapter);
                        KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString());
                    });
                } else
                    spi.setAdapter(null);
            } else if (woerter instanceof Map) {
                Map<?, ?> entryset = (Map<?, ?>) woerter;

                final ArrayAdapter<Map.Entry> adapter = new SpiAdapter<>(spi.getContext());
                adapter.addAll(new ArrayList<>(entryset.entrySet()));
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    spi.setAdapter(adapter);
                    KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString());
                });
            } else
                B2Protocol.getInstance().severe("initSpinner: " + woerter);
        } else {
            return;
        }
    }

    /**
     * Does nothing if the row with rowId is not inside layout. Position 0 is filled as a spinner
     * or checkbox unless edtTyp is text. Every other position, and a text-type leading field, gets
     * the data item's trimmed external string. Example: a Werte item with two data items
     * initialises the spinner at i=0 and sets the text of data item 1 at i=1.
     */
    public void setContent(final View layout) {
        final LinearLayout row = (LinearLayout) layout.findViewById(rowId);
        if (row != null) {
            for (int i = 0; i < edtFiIds.size(); i++) {
                int id = edtFiIds.get(i);
                if (!edtTyp.equals(EDTTYP_TEXT) && i <= 0) {
                    if (edtTyp.equals(EDTTYP_SPINNER)) {
                        final Spinner spinner = KaiDroidMethods.findSpinner(row, R.id.spi, id);
                        initSpinner(spinner, fi);
                    } else if (edtTyp.equals(EDTTYP_CHECKBOX)) {
                        final CheckBox cbx = (CheckBox) row.findViewById(id);
                        final boolean checked = ((B2DataElementBooleanItem) fi.getDataItem(0)).getContent();
                        // The value is read now but applied in a later main-looper post, so it
                        // reflects fi at the time of this call.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> cbx.setChecked(checked));
                    }
                } else {
                    final EditText edt = (EditText) row.findViewById(id);
                    if (edt != null) {
                        final String content = fi.getDataItem(i).toExternalString().trim();
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> edt.setText(content));
                    }
                }
            }
        }
    }

    public FreeItem getFi() {
        return fi;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getEdtFiIds() {
        return edtFiIds;
    }

    /**
     * Text validator bound to one data item of the clone. On an error it first brings this row's
     * tab into view, then runs the base error handling.
     */
    protected class CTextValidator extends TextValidator {

        private FreeItem fi;
        private Integer idx;

        public CTextValidator(FreeItem fi, Integer idx) {
            super(fi.getDataItem(idx));
            this.fi = fi;
            this.idx = idx;
        }

        @Override
        public void validate(final View v, final B2DataElementItem fi) {
            super.validate(v, fi);
        }

        @Override
        public void onError(View v, Exception err) {
            if (v.getContext() instanceof InventargutActivity) {
                final InventargutActivity activity = (InventargutActivity) v.getContext();

                final TabLayout tabLayout = activity.findViewById(R.id.tabs);
                final ViewPager viewPager = activity.findViewById(R.id.pager);
                final InventargutActivity.SectionsPagerAdapter pagerAdapter = (InventargutActivity.SectionsPagerAdapter) viewPager.getAdapter();

                // Stays -1 when this fragment is not found in the pager or its tab is already
                // selected, and in both cases no switch happens.
                int tabPosition = -1;
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    if (pagerAdapter.getFragment(i) == rubrikFragment) {
                        if (tabLayout.getSelectedTabPosition() != i) {
                            tabPosition = i;
                        }
                        break;
                    }
                }
                if (tabPosition != -1) {
                    final int t = tabPosition;
                    // Posting defers the tab switch until after the current event. new Handler()
                    // uses the calling thread's looper.
                    new Handler().post(() -> {
                        viewPager.setCurrentItem(t);
                        tabLayout.setScrollPosition(t, 0f, true);
                    });
                }
            }

            super.onError(v, err);
        }
    }

    /**
     * Writes checkbox changes to the session's FreeItem with the same name, not to the captured fi
     * object. It writes only when the stored value differs, so programmatic setChecked calls with
     * an equal value cause no write and no refreshDaten.
     */
    protected class COnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private FreeItem fi;

        public COnCheckedChangeListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Boolean storedChecked = ((B2DataElementBooleanItem) kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0)).getContent();
            if (!storedChecked.equals(buttonView.isChecked())) {
                ((B2DataElementBooleanItem) kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0)).setContent(buttonView.isChecked());
                if (buttonView.getContext() instanceof InventargutActivity)
                    ((InventargutActivity) buttonView.getContext()).refreshDaten();
            }
        }
    }

    /**
     * Mirrors changes of the clone's data item at idx into the session item of the same name
     * (looked up through the outer fi). It copies and calls refreshDaten only when the contents
     * differ.
     */
    protected class COnDataItemChangeListener implements B2DataItemChangeListener {

        private View v;
        private int idx;

        public COnDataItemChangeListener(View v, int idx) {
            this.v = v;
            this.idx = idx;
        }

        @Override
        public void beforeChanged(B2DataItem dataItem) {
        }

        @Override
        public void afterChanged(B2DataItem dataItem) {
            if (!(kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(idx).isContentEqual(dataItem))) {
                kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(idx).copyFrom(dataItem);
                if (v.getContext() instanceof InventargutActivity)
                    ((InventargutActivity) v.getContext()).refreshDaten();
            }
        }
    }

    /**
     * Takes the selection as a String, or as the key of a Map.Entry when the list came from a map.
     */
    protected class COnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private FreeItem fi;

        public COnItemSelectedListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedItem = null;
            if (parent.getSelectedItem() instanceof String)
                selectedItem = (String) parent.getSelectedItem();
            else if (parent.getSelectedItem() instanceof Map.Entry)
                selectedItem = (String) ((Map.Entry) parent.getSelectedItem()).getKey();

            final String storedValue = kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0).toString().trim();
            final Object woerter = kaiDroidInv.getFreeItems().get(fi.getName()).getWerteVorrat(formelFunctions);
            // The stored value counts as empty when it does not occur in the word list, so any
            // selection is then written. The check is a substring test on the list's text form.
            // Example: list A and B and stored value C give "[A, B]", which lacks C, so w is ""
            // and choosing A writes A.
            String w = storedValue;
            if (woerter instanceof String[])
                if (!Arrays.toString((String[]) woerter).contains(storedValue))
                    w = "";
            if (!w.equals(selectedItem.trim())) {
                kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0).fromExternalString(selectedItem);
                // On the spinner's initial selection the view may be null, in which case the value
                // is written without calling refreshDaten.
                if (view != null && view.getContext() instanceof InventargutActivity) {
                    ((InventargutActivity) view.getContext()).refreshDaten();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
}
