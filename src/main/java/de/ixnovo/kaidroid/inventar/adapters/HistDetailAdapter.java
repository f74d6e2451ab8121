/*
 * Renders one history detail record per row as a field caption plus old and new value. The caption
 * comes from the record's field name. Names starting with "#" refer to free items of the session
 * inventory, others go through Methods.hisFieldNameMappings, and the raw uppercase name is the
 * fallback. The middle column holds the "alt:"/"neu:" labels and the right column the matching
 * values, one line each, so labels and values line up.
 */
package de.ixnovo.kaidroid.inventar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;

import java.util.List;
import java.util.Map;

public class HistDetailAdapter extends ArrayAdapter<DtaHisDetail> {
    private int viewResourceId;
    private List<DtaHisDetail> histDetails;

    public HistDetailAdapter(Context context, int resourceId, List<DtaHisDetail> items) {
        super(context, resourceId, items);
        this.viewResourceId = resourceId;
        this.histDetails = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(viewResourceId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        DtaHisDetail histDetail = histDetails.get(position);

        // Free item definitions are fetched from the session on every bind.
        Map<String,FreeItem> freeItems = KaiDroidSessionData.getInstance().getKaiInv().getFreeItems();

        // Trimmed and uppercased before any lookup, so the free item map and mapping table are
        // queried with uppercase keys; e.g. "#farbe " becomes "#FARBE" and looks up "FARBE".
        String s = histDetail.data.feldname.toString().trim().toUpperCase();
        String feldname = null;
        if (s.startsWith("#")) {
            FreeItem item = freeItems.get(s.substring(1));
            if (item != null) {
                feldname = item.getBezeichnung().trim();
                // strip surrounding asterisks from the description
                if (feldname.startsWith("*")) feldname = feldname.substring(1);
                if (feldname.endsWith("*")) feldname = feldname.substring(0, feldname.length()-1);
            } else {
                // An unknown free item keeps the full name including the "#".
                feldname = s;
            }
        } else {
            feldname = Methods.hisFieldNameMappings.get(s);
        }
        // Also covers names that hisFieldNameMappings does not contain.
        if (feldname == null) feldname = s;

        // These three fields show only the new value, read with toString rather than
        // toExternalString and without an empty check; the middle column is cleared.
        if (s.equals("ZAEHLBEMERKUNG1") || s.equals("ZAEHLBEMERKUNG2") || s.equals("NACHBEMERKUNG")) {
            holder.fieldName.setText(feldname.trim());
            holder.oldValue.setText("");
            holder.newValue.setText(histDetail.data.newvalue.toString().trim());
        } else {
            String oldValue = null;
            // Old and new values count only when present and non-empty; otherwise they stay null,
            // and the null checks below choose the layout.
            if (histDetail.data.oldvalue != null && !histDetail.data.oldvalue.isContentEmpty()) {
                oldValue = histDetail.data.oldvalue.toExternalString().trim();
            }
            String newValue = null;
            if (histDetail.data.newvalue != null && !histDetail.data.newvalue.isContentEmpty()) {
                newValue = histDetail.data.newvalue.toExternalString().trim();
            }
            if (oldValue != null) {
                holder.fieldName.setText(feldname.trim());
                StringBuilder sbOld = new StringBuilder();
                StringBuilder sbNew = new StringBuilder();
                // E.g. old "rot" and new "blau" give the middle column "alt:  \nneu:  " and the
                // right column "rot\nblau".
                if (newValue != null) {
                    sbOld.append("alt:  ").append("\nneu:  ");
                    sbNew.append(oldValue).append("\n").append(newValue);
                } else {
                    sbOld.append("alt:  ");
                    sbNew.append(oldValue);
                }
                holder.oldValue.setText(sbOld.toString());
                holder.newValue.setText(sbNew.toString());
            } else {
                if (newValue != null) {
                    holder.fieldName.setText(feldname.trim());
                    holder.oldValue.setText("neu:  ");
                    holder.newValue.setText(newValue);
                } else {
                    // With neither value only the caption is shown; the other columns are cleared
                    // so a recycled row keeps no stale text.
                    holder.fieldName.setText(feldname.trim());
                    holder.oldValue.setText("");
                    holder.newValue.setText("");
                }
            }
        }

        return convertView;
    }

    static class ViewHolder {
        private final TextView fieldName;
        private final TextView oldValue;
        private final TextView newValue;

        public ViewHolder(View convertView) {
            fieldName = convertView.findViewById(R.id.tvFieldName);
            oldValue = convertView.findViewById(R.id.tvOldValue);
            newValue = convertView.findViewById(R.id.tvNewValue);
        }

    }

}
