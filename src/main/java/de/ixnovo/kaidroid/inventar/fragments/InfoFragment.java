/*
 * Shows a dialog table of session details: the user id and name, the Mandant and the Buckr.
 * Depending on the mode passed to setShow, it can also show search criteria and counts. SHOW_INV
 * takes the Buckr from the inventory session object and adds the criteria plus a collection count.
 * SHOW_SELECTS adds the criteria, time range, status, free restrictions and a loaded-over-total
 * record count. Any other value shows only the first rows. The mode must be set before the view is
 * created and is kept across recreation through the saved state. setRow builds every row, and
 * tapping the table closes the dialog.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.kaidroid.inventar.KaiDroidApplication;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;

public class InfoFragment extends DialogFragment {

    /**
     * Mode values compared with show in onCreateView.
     */
    public static final String SHOW_INV = "INFOFRAGMENT_INV";
    public static final String SHOW_SELECTS = "INFOFRAGMENT_SELECTS";

    /**
     * Bundle key under which the mode survives recreation.
     */
    public static String SAVE_SHOW = "INFO_SHOW";

    private String show;

    /**
     * Table that setRow appends each row to, in call order.
     */
    private TableLayout mainLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KaiDroidApplication application = (KaiDroidApplication) getActivity().getApplication();
        KaiDroidSessionData kaiDroidSessionData = KaiDroidSessionData.getInstance();

        // After recreation the saved mode replaces the one given through setShow.
        if (savedInstanceState != null) {
            show = savedInstanceState.getString(SAVE_SHOW);
        }

        View view = inflater.inflate(R.layout.fragment_info, container, false);
        mainLayout = view.findViewById(R.id.tlMain);

        // The user id goes in the data column with the user name on a second line.
        setRow(inflater,container,getResources().getString(R.string.tv_info_user),application.getUserSession().getDtaUser().pKey.userid.toExternalString().trim(),application.getUserSession().getDtaUser().data.name.toExternalString().trim());

        // Empty header and data produce a blank spacer row.
        setRow(inflater,container,"","",null);

        setRow(inflater,container,getResources().getString(R.string.tv_info_mandant),kaiDroidSessionData.getMandant().getMandant(),kaiDroidSessionData.getMandant().getBezeichnung());

        // show must be non-null here. SHOW_INV reads the Buckr from the inventory session object,
        // and every other mode reads it from the session itself.
        if (show.equals(SHOW_INV))
            setRow(inflater,container,getResources().getString(R.string.tv_suche_buckr),kaiDroidSessionData.getKaiInv().getBuckr().getBuckr(),kaiDroidSessionData.getKaiInv().getBuckr().getBezeichnung());
        else
            setRow(inflater,container,getResources().getString(R.string.tv_suche_buckr),kaiDroidSessionData.getBuckr().getBuckr(),kaiDroidSessionData.getBuckr().getBezeichnung());

        setRow(inflater,container,"","",null);

        // Each criterion gets a row only when it is filled.
        if ( show.equals(SHOW_SELECTS) || show.equals(SHOW_INV)) {
            Selects s = kaiDroidSessionData.getSelects();
            if ( !s.getNummer().isContentEmpty() ) {
                setRow(inflater, container, getResources().getString(R.string.tv_info_nummer), s.getNummer().toExternalString().trim(), null);
            }
            if ( !s.getBez().isContentEmpty() ) {
                // The same text gets a row under each label whose checkbox is ticked, so it can
                // appear twice.
                if ( s.isChkBez() ) {
                    setRow(inflater, container, getResources().getString(R.string.tv_suche_bez), s.getBez().toExternalString().trim(), null);
                }
                if ( s.isChkBesch() ) {
                    setRow(inflater, container, getResources().getString(R.string.tv_suche_beschreib), s.getBez().toExternalString().trim(), null);
                }
            }
            if ( s.gethType()!=null && !s.gethType().pKey.haupttyp.isContentEmpty() ) {
                setRow(inflater, container, getResources().getString(R.string.tv_suche_typ), s.gethType().pKey.haupttyp.toExternalString().trim(), s.gethType().data.bezeichnung.toExternalString().trim());
            }
            if ( s.getuType()!=null && !s.getuType().pKey.untertyp.isContentEmpty() ) {
                setRow(inflater, container, getResources().getString(R.string.tv_suche_utyp), s.getuType().pKey.untertyp.toExternalString().trim(), s.getuType().data.bezeichnung.toExternalString().trim());
            }
            if ( s.getGebaeude()!=null && !s.getGebaeude().pKey.gebaeude.isContentEmpty() ) {
                // The labels for the location levels come from the Buckr's own naming, not from
                // string resources.
                setRow(inflater, container, kaiDroidSessionData.getBuckr().getBezeichnunggebaeude(), s.getGebaeude().pKey.gebaeude.toExternalString().trim(), s.getGebaeude().data.bezeichnung.toExternalString().trim());
            }
            if ( s.getEtage()!=null && !s.getEtage().pKey.etage.isContentEmpty() ) {
                setRow(inflater, container, kaiDroidSessionData.getBuckr().getBezeichnungetage(), s.getEtage().pKey.etage.toExternalString().trim(), s.getEtage().data.bezeichnung.toExternalString().trim());
            }
            if ( s.getRaum()!=null && !s.getRaum().pKey.raum.isContentEmpty() ) {
                setRow(inflater, container, kaiDroidSessionData.getBuckr().getBezeichnungraum(), s.getRaum().pKey.raum.toExternalString().trim(), s.getRaum().data.bezeichnung.toExternalString().trim());
            }
            if ( s.getOrgEinheit()!=null && !s.getOrgEinheit().pKey.orgeinheit.isContentEmpty() ) {
                setRow(inflater, container, kaiDroidSessionData.getBuckr().getBezeichnungorgeinheit(), s.getOrgEinheit().pKey.orgeinheit.toExternalString().trim(), s.getOrgEinheit().data.bezeichnung.toExternalString().trim());
            }
            if ( s.getBereich()!=null && !s.getBereich().pKey.bereich.isContentEmpty() ) {
                setRow(inflater, container, kaiDroidSessionData.getBuckr().getBezeichnungbereich(), s.getBereich().pKey.bereich.toExternalString().trim(), s.getBereich().data.bezeichnung.toExternalString().trim());
            }
            if ( show.equals(SHOW_SELECTS)) {
                if ( s.getArtAnz()!=null && !s.getArtAnz().isEmpty() ) {
                    setRow(inflater, container, getResources().getString(R.string.tv_suche_art_anzeige), s.getArtAnz().trim(), null);
                }
                // Builds the time range from the parts that are set, e.g. prefixes "A" and "B"
                // with values x and y give "A x B y". The row appears only when the first prefix
                // is set.
                if ( s.getKennzVon()!=null && !s.getKennzVon().isEmpty() ) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(s.getKennzVon().trim());
                    sb.append(" ");
                    if ( s.getVon()!=null && !s.getVon().isContentEmpty() ) {
                        sb.append(s.getVon().toExternalString().trim());
                        sb.append(" ");
                    }
                    if ( s.getKennzBis()!=null && !s.getKennzBis().isEmpty() ) {
                        sb.append(s.getKennzBis().trim());
                        sb.append(" ");
                    }
                    if ( s.getBis()!=null && !s.getBis().isContentEmpty() ) {
                        sb.append(s.getBis().toExternalString().trim());
                        sb.append(" ");
                    }
                    setRow(inflater, container, getResources().getString(R.string.tv_suche_Zeitraum), sb.toString().trim(), null);
                }
                if ( s.getStatus()!=null && !s.getStatus().isEmpty() ) {
                    setRow(inflater, container, getResources().getString(R.string.tv_suche_Status), s.getStatus().trim(), null);
                }
                if ( s.getRestrictions()!=null ) {
                    for (FreeItemsRestriction r : s.getRestrictions()) {
                        // && binds tighter than ||, so a restriction is shown when either of its
                        // two texts is non-blank; the row reads "restriction value1 restriction2
                        // value2" with the second half only when restriction2 is set.
                        if (r.restriction != null && r.restriction.trim().length() > 0 || r.restriction2 != null && r.restriction2.trim().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(r.restriction != null ? r.restriction.trim() : "");
                            sb.append(" ");
                            sb.append(r.value1.getStringValue());
                            if (r.restriction2 != null && r.restriction2.trim().length() > 0) {
                                sb.append(" ");
                                sb.append(r.restriction2);
                                sb.append(" ");
                                sb.append(r.value2.getStringValue());
                            }
                            setRow(inflater, container, r.getBezeichnung(r.value1), sb.toString().trim(), null);
                        }
                    }
                }
                setRow(inflater, container, "", "", null);
                // Loaded items over the total found, e.g. "50 / 120".
                setRow(inflater, container, getResources().getString(R.string.tv_info_anzahl), kaiDroidSessionData.getKaiInv().getInvList().size() + " / " + kaiDroidSessionData.getKaiInv().getTotalRecordCount(), null);
            }
            else{
                KaiDroidInv kaiDroidInv = kaiDroidSessionData.getKaiInv();
                // The collection count appears only for a non-empty list. Inside
                // InventargutActivity it is raised by one, so 3 items are shown as 4.
                if ( kaiDroidInv!=null && kaiDroidInv.getInventarListSammel()!=null && kaiDroidInv.getInventarListSammel().size()>0 ) {
                    int n = kaiDroidInv.getInventarListSammel().size();
                    if ( getActivity() instanceof InventargutActivity)
                        n++;
                    // Null data lets the header text span both columns.
                    setRow(inflater,container,getResources().getString(R.string.tv_info_sammel,""+n),null,null);
                }
            }
        }

        // Any tap on the table closes the dialog.
        mainLayout.setOnClickListener(view1 -> dismiss());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_SHOW,show);
    }

    public void setShow(String show) {
        this.show = show;
    }

    /**
     * Adds one row to mainLayout. The header must be non-null because it is trimmed. Null data
     * makes the header span two columns; otherwise the data is shown, with bez on a second line
     * when given.
     */
    private void setRow(LayoutInflater inflater,ViewGroup container,String header, String daten, String bez) {
        TableRow row = (TableRow) inflater.inflate(R.layout.info_row,container,false);
        TextView tvHeader = row.findViewById(R.id.tvHeader);
        tvHeader.setText(header.trim());
        if ( daten==null ) {
            TableRow.LayoutParams lp = (TableRow.LayoutParams) tvHeader.getLayoutParams();
            lp.span=2;
            tvHeader.setLayoutParams(lp);
        }
        else{
            TextView tvDaten = row.findViewById(R.id.tvDaten);
            StringBuilder sb = new StringBuilder();
            sb.append(daten.trim());
            if ( bez!=null ) {
                sb.append("\n");
                sb.append(bez.trim());
            }
            tvDaten.setText(sb.toString());
        }

        mainLayout.addView(row);
    }
}
