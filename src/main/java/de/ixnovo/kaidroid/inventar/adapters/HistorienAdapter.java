/*
 * Lists history entries with date, user id and action text, aligning the row columns with a shared
 * header that also holds a button. Rows are inflated once and reused through a ViewHolder kept in
 * the view tag. The holder listens to layout changes of its three text columns. On a later message
 * loop turn it matches the date and user columns to their header counterparts by widening the
 * narrower one. It then gives the action column, in the row and in the header, whatever width is
 * left.
 */
package de.ixnovo.kaidroid.inventar.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.kaidroid.inventar.R;

import java.util.List;

public class HistorienAdapter extends ArrayAdapter<DtaHis> {
    private int viewResourceId;
    private List<DtaHis> historie;
    private ViewGroup header;

    public HistorienAdapter(Context context, int resourceId, List<DtaHis> items, ViewGroup header) {
        super(context, resourceId, items);
        this.viewResourceId = resourceId;
        this.historie = items;
        this.header = header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(viewResourceId, parent, false);
            holder = new ViewHolder(convertView, header);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        DtaHis hist = historie.get(position);

        // Reorders the first eight characters of the timestamp as 6–7, 4–5 and 0–3 joined by dots,
        // so a prefix AAAABBCC shows as CC.BB.AAAA; a timestamp shorter than eight characters
        // throws StringIndexOutOfBoundsException.
        holder.datum.setText(hist.pKey.zeitstempel.toString().substring(6,8)
                + "."
                + hist.pKey.zeitstempel.toString().substring(4,6)
                + "."
                + hist.pKey.zeitstempel.toString().substring(0,4)
        );
        holder.user.setText(hist.data.userid.toExternalString().trim());
        holder.aktion.setText(hist.data.text1.toExternalString().trim());

        return convertView;
    }

    /**
     * All three row columns share this listener; a layout change of aktion runs the same block,
     * which only sets widths that differ from the current ones.
     */
    static class ViewHolder implements View.OnLayoutChangeListener {
        private final View header, row;
        private final TextView
                headerDatum, headerUser, headerAktion,
                datum, user, aktion;
        private final ImageButton headerButton;

        public ViewHolder(View convertView, View header) {
            this.header = header;
            this.row = convertView;

            headerDatum = header.findViewById(R.id.headerDatum);
            headerUser = header.findViewById(R.id.headerUser);
            headerAktion = header.findViewById(R.id.headerAktion);
            // The header button is read only for its width, which is subtracted when sizing
            // headerAktion.
            headerButton = header.findViewById(R.id.headerButton);

            datum = convertView.findViewById(R.id.tvDatum);
            datum.addOnLayoutChangeListener(this);
            user = convertView.findViewById(R.id.tvUser);
            user.addOnLayoutChangeListener(this);
            aktion = convertView.findViewById(R.id.tvAktion);
            aktion.addOnLayoutChangeListener(this);
        }


        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            Handler h = new Handler();
            h.post(() -> {
                // For the date and user columns the wider of header and row column wins, and equal
                // widths are left alone.
                if (view == datum) {
                    if (headerDatum.getWidth() < datum.getWidth()) {
                        headerDatum.setWidth(datum.getWidth());
                    } else {
                        if (headerDatum.getWidth() > datum.getWidth()) {
                            datum.setWidth(headerDatum.getWidth());
                        }
                    }
                } else if (view == user) {
                    if (headerUser.getWidth() < user.getWidth()) {
                        headerUser.setWidth(user.getWidth());
                    } else {
                        if (headerUser.getWidth() > user.getWidth()) {
                            user.setWidth(headerUser.getWidth());
                        }
                    }
                }

                // the action column takes the remaining width
                int wAktion = row.getWidth() - datum.getWidth() - user.getWidth();
                // E.g. a 600 px row with datum 120 and user 150 leaves 330 px for aktion; this
                // runs after every triggering view, not only after datum or user.
                if (aktion.getWidth() != wAktion) {
                    aktion.setWidth(wAktion);
                }
                // The header variant also subtracts the button width, e.g. 600 − 120 − 150 − 48 =
                // 282 px for headerAktion.
                wAktion = header.getWidth()-headerDatum.getWidth()-headerUser.getWidth()-headerButton.getWidth();
                if (headerAktion.getWidth() != wAktion) {
                    headerAktion.setWidth(wAktion);
                }

            });
        }
    }

}
