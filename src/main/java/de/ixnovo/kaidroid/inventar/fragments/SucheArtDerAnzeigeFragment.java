/*
 * Edits the display-type part of the search criteria, which lives in the session-wide Selects
 * object. onCreateView looks up the spinners and text fields, binds the fields to the von/bis
 * model items and installs the spinner adapters and listeners through initSpinner. onResume and
 * refreshViews then fill each spinner from the Const arrays and select the stored value.
 * initDialog works out visibility and enabled state from the current Selects values. Every spinner
 * change or field validation writes into Selects, reruns initDialog where visibility can change,
 * and asks SucheActivity to refresh its pager.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.Const;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.SucheActivity;
import de.ixnovo.kaidroid.inventar.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;
import de.ixnovo.kaidroid.misc.TextValidator;

/**
 * Fragment für den Baustein Suche - Art der Anzeige
 */
public class SucheArtDerAnzeigeFragment extends Fragment implements SucheFragment, View.OnTouchListener {
	
	/**
	 * Liefert ein flag, ob alles seinen Normalzustand hat
	 */
	public static boolean isEmpty() {
		// Returns true only when the display type equals the first selArt entry, the status equals
		// the first selStatus entry, and the von qualifier is blank after trimming; the von/bis
		// texts are not checked.
		Selects selects = KaiDroidSessionData.getInstance().getSelects();
		if(!selects.getArtAnz().equals(Const.selArt[0]))
			return false;
		if(!selects.getStatus().equals(Const.selStatus[0]))
			return false;
		if(!selects.getKennzVon().trim().isEmpty())
			return false;
		return true;
	}
	
	private Spinner spiArtAnz;
	private Spinner spiStatus;
	private Spinner spiKennzVon;
	private EditText edtVon;
	private LinearLayout llKennzBis;
	private Spinner spiKennzBis;
	private EditText edtBis;
	private KaiDroidApplication kaiApp;
	private KaiDroidSessionData kaiData;
	
	public SucheArtDerAnzeigeFragment() {
	}

	@Override
	public void initDialog(boolean disableAll) {
		boolean blnKennzvonEnabled;
		boolean blnVonEnabled;
		boolean blnKennzbisEnabled;
		
		// Visibility forms a chain: the von field shows once any von qualifier is chosen, and the
		// bis row shows only when that qualifier is exactly "von". The bis field shows only when a
		// bis qualifier is also set. For example, with KennzVon "von" and KennzBis "", edtVon and
		// the bis row are visible, edtBis is hidden, and Bis is cleared.
		blnKennzvonEnabled = !kaiData.getSelects().getKennzVon().isEmpty();
		blnVonEnabled = blnKennzvonEnabled && kaiData.getSelects().getKennzVon().equals("von");
		blnKennzbisEnabled = blnVonEnabled && !kaiData.getSelects().getKennzBis().isEmpty();
		
		boolean enableArt = !disableAll;
		// Status stays disabled while the display type is "Abgang", so the status forced by the
		// display-type listener cannot be changed.
		boolean enableStatus = !disableAll && !kaiData.getSelects().getArtAnz().equals("Abgang");
		boolean enableKennzVon = !disableAll;
		boolean enableVon = !disableAll;
		boolean enableKennzBis = !disableAll;
		boolean enableBis = !disableAll;
		if (blnKennzvonEnabled) {
			edtVon.setVisibility(View.VISIBLE);
		} else {
			// Hidden fields also have their model values cleared, so text the user can no longer
			// see does not stay in the search criteria.
			edtVon.setVisibility(View.INVISIBLE);
			kaiData.getSelects().getVon().setContent("");
		}
		if (blnVonEnabled) {
			llKennzBis.setVisibility(View.VISIBLE);
		} else {
			llKennzBis.setVisibility(View.INVISIBLE);
			kaiData.getSelects().setKennzBis("");
		}
		if (blnKennzbisEnabled) {
			edtBis.setVisibility(View.VISIBLE);
		} else {
			edtBis.setVisibility(View.INVISIBLE);
			kaiData.getSelects().getBis().setContent("");
		}
		
		spiArtAnz.setEnabled(enableArt);
		spiStatus.setEnabled(enableStatus);
		spiKennzVon.setEnabled(enableKennzVon);
		edtVon.setEnabled(enableVon);
		spiKennzBis.setEnabled(enableKennzBis);
		edtBis.setEnabled(enableBis);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_suche_art_der_anzeige, container, false);

		kaiApp = (KaiDroidApplication) getActivity().getApplication();
		kaiData = KaiDroidSessionData.getInstance();

		// Every spinner shares the inner id R.id.spi, so each lookup is scoped by the id of its
		// own containing layout.
		spiArtAnz = KaiDroidMethods.findSpinner(rootView, R.id.spi, R.id.llSpiArtAnz);
		spiKennzVon = KaiDroidMethods.findSpinner(rootView, R.id.spi, R.id.llSpiKennzVon);
		edtVon = (EditText) rootView.findViewById(R.id.edtVon);
		llKennzBis = (LinearLayout)rootView.findViewById(R.id.llSpiKennzBis);
		spiKennzBis = KaiDroidMethods.findSpinner(rootView, R.id.spi, R.id.llSpiKennzBis);
		edtBis = (EditText) rootView.findViewById(R.id.edtBis);
		spiStatus = KaiDroidMethods.findSpinner(rootView, R.id.spi, R.id.llSpiStatus);
		
		// The validators are focus-change listeners, so typed text reaches the von/bis model items
		// when a field loses focus.
		edtVon.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getVon()));
		edtBis.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getBis()));
		
		// spinner schon einmal initialisieren
		initSpinner();
		
		return rootView;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// daten setzen
    	initSpiArtAnz();
   		// initDialog runs last so that visibility is computed from the values the spinners were
   		// just set to.
   		initSpiKennzVon();
   		initSpiKennzBis();
   		initSpiStatus();
		initDialog(false);
    }

	@Override
	public void refreshViews() {
		// Rebuilds the adapters and listeners, reloads both texts from the model, and installs
		// fresh validators bound to the current von/bis items. Visibility is not recomputed here.
		initSpinner();
		initSpiArtAnz();
		initSpiStatus();
		initSpiKennzVon();
		edtVon.setText(kaiData.getSelects().getVon().toExternalString().trim());
		edtVon.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getVon()));
		initSpiKennzBis();
		edtBis.setText(kaiData.getSelects().getBis().toExternalString().trim());
		edtBis.setOnFocusChangeListener(new CTextValidator(kaiData.getSelects().getBis()));
	}

	/**
	 * Daten aus den Eingabefeldern in das Datenmodell übernehmen.
	 */
	@Override
	public void getSelectDaten() {
		// Copies the raw text of the visible fields into the model items without running initDialog.
		if (edtVon.getVisibility() == View.VISIBLE)
			kaiData.getSelects().getVon().fromExternalString(edtVon.getText().toString());
		if (edtBis.getVisibility() == View.VISIBLE)
			kaiData.getSelects().getBis().fromExternalString(edtBis.getText().toString());
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	((View)v.getParent()).requestFocus();
    	return false;
	}
	
	private void initSpinner() {
		
		SpiAdapter spiAdapter;
		spiAdapter = new SpiAdapter(getActivity());
		spiArtAnz.setAdapter(spiAdapter);
		spiArtAnz.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// in die Selectsfelder übernehmen
				String selected = (String)spiArtAnz.getSelectedItem();
				// The equality guard keeps a programmatic selection of the already stored value,
				// as done by the initSpi methods, from writing back and triggering another
				// refresh.
				if(!kaiData.getSelects().getArtAnz().equals(selected)){
					kaiData.getSelects().setArtAnz(selected);
					// Choosing "Abgang" sets the status to selStatus[2], and any other type clears
					// it. initSpiStatus then realigns the status spinner with the new value before
					// initDialog updates its enabled state.
					if(kaiData.getSelects().getArtAnz().equals("Abgang"))
						kaiData.getSelects().setStatus(Const.selStatus[2]);
					else
						kaiData.getSelects().setStatus("");
					initSpiStatus();
					initDialog(false);
					// pager update
					((SucheActivity)getActivity()).refreshPagerAdapter();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		spiArtAnz.setOnTouchListener(this);

		spiAdapter = new SpiAdapter(getActivity());
		spiKennzVon.setAdapter(spiAdapter);
		spiKennzVon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// in die Selectsfelder übernehmen
				String selected = (String)spiKennzVon.getSelectedItem();
				if(!kaiData.getSelects().getKennzVon().equals(selected)){
					kaiData.getSelects().setKennzVon(selected);
					// A new von qualifier can show or hide edtVon and the bis row, so initDialog
					// must run before the field is focused.
					initDialog(false);
					// cursor zurücksetzen in suchfeld
					edtVon.requestFocus();
					// pager update
					((SucheActivity)getActivity()).refreshPagerAdapter();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		spiKennzVon.setOnTouchListener(this);

		spiAdapter = new SpiAdapter(getActivity());
		spiKennzBis.setAdapter(spiAdapter);
		spiKennzBis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// in die Selectsfelder übernehmen
				String selected = (String)spiKennzBis.getSelectedItem();
				if(!kaiData.getSelects().getKennzBis().equals(selected)){
					kaiData.getSelects().setKennzBis(selected);
					initDialog(false);
					// cursor zurücksetzen in suchfeld
					edtBis.requestFocus();
					// pager update
					((SucheActivity)getActivity()).refreshPagerAdapter();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		spiKennzBis.setOnTouchListener(this);

		spiAdapter = new SpiAdapter(getActivity());
		spiStatus.setAdapter(spiAdapter);
		spiStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// in die Selectsfelder übernehmen
				String selected = (String)spiStatus.getSelectedItem();
				// Status affects no visibility, so only the model and the pager are updated.
				if(!kaiData.getSelects().getStatus().equals(selected)){
					kaiData.getSelects().setStatus(selected);
					// pager update
					((SucheActivity)getActivity()).refreshPagerAdapter();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		spiStatus.setOnTouchListener(this);

	}
	
	
	private void initSpiArtAnz() {
		// Depends on initSpinner having installed a SpiAdapter that can be used as an
		// ArrayAdapter<String>. Clearing first keeps repeated calls from duplicating entries.
		ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>)spiArtAnz.getAdapter();
		arrayAdapter.clear();
		arrayAdapter.addAll(Const.selArt);

		KaiDroidMethods.selectItem(spiArtAnz, kaiData.getSelects().getArtAnz());
	}
	
	private void initSpiKennzVon() {
		ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>)spiKennzVon.getAdapter();
		arrayAdapter.clear();
		// The leading empty entry lets the user pick no qualifier. That stores "" in KennzVon, and
		// initDialog then hides and clears the von field.
		arrayAdapter.add("");
		arrayAdapter.addAll(Const.selVon);

		KaiDroidMethods.selectItem(spiKennzVon, kaiData.getSelects().getKennzVon());
	}

	private void initSpiKennzBis() {
		ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>)spiKennzBis.getAdapter();
		arrayAdapter.clear();
		arrayAdapter.add("");
		arrayAdapter.addAll(Const.selBis);

		KaiDroidMethods.selectItem(spiKennzBis, kaiData.getSelects().getKennzBis());
	}

	private void initSpiStatus() {
		ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>)spiStatus.getAdapter();
		arrayAdapter.clear();
		arrayAdapter.addAll(Const.selStatus);

		KaiDroidMethods.selectItem(spiStatus, kaiData.getSelects().getStatus());
	}


	/**
	 * Überschriebener Validator mit Fokusanbindung
	 */
	protected class CTextValidator extends TextValidator {

		public CTextValidator(B2DataElementItem content) {
			super(content);
		}

		@Override
		public void validate(View v, B2DataElementItem item) {
			// After the base validation, visibility is recomputed and the pager refreshed so other
			// pages see the new value.
			super.validate(v, item);
			initDialog(false);
			// pager update
			((SucheActivity)getActivity()).refreshPagerAdapter();
		}
		
	}
}
