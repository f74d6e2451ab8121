/*
 * Lists inventory items as table rows under a separate header view, keeping each column's width
 * equal between the header and the rows and marking at most one cell as the focused entry. Each
 * row shows a one-based position, the inventory number, the external key and a description, plus
 * an error line taken from fehlerSammel by list position. The focus is a string of 'I' or 'F'
 * followed by a zero-based row index. Cell clicks, header checkbox clicks and initFocusedCoord
 * change it, and getView draws a border on the matching cell. The header checkboxes decide which
 * columns may take the focus.
 */
package de.ixnovo.kaidroid.inventar.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.kaidroid.inventar.R;

import java.util.List;
import java.util.Map;

public class SammelInventarAdapter extends ArrayAdapter<DtaInv> {

    private final int viewResourceId;
    private final List<DtaInv> invList;
    /**
     * Error texts keyed by zero-based list position; the map may be null, and a missing or blank
     * text hides the error line of that row.
     */
    private final Map<Integer,String> fehlerSammel;
    /**
     * Header container whose width, minus the three fixed header cells, gives the header
     * description width.
     */
    private final ViewGroup header;

    private final TextView headerPos;
    /**
     * The ticked state of this checkbox and of headerFremdsl decides whether clicks and
     * initFocusedCoord may put the focus into that column.
     */
    private final CheckBox headerInvnr;
    private final CheckBox headerFremdsl;
    private final TextView headerBez;

    /**
     * Null for no focus, otherwise the column letter plus a zero-based row index; for example "F4"
     * marks the external-key cell of the fifth row.
     */
    private String focusedCoord;

    /**
     * Holds the views of one row and listens on them: layout changes align cell widths with the
     * header, and clicks move the focus. As an inner class it reads the adapter's header cells and
     * focus directly.
     */
    private class ViewHolder implements View.OnLayoutChangeListener, View.OnClickListener, View.OnLongClickListener {
        private final View row;
        private final View header;
        private final TextView pos;
        private final TextView invnr;
        private final TextView fehler;
        private final TextView fremdsl;
        private final TextView bez;

        public ViewHolder(View v, View header) {
            this.header = header;
            row = v;
            pos = v.findViewById(R.id.tvSammelPos);
            pos.addOnLayoutChangeListener(ViewHolder.this);
            invnr = v.findViewById(R.id.tvSammelInvNr);
            invnr.addOnLayoutChangeListener(ViewHolder.this);
            invnr.setOnClickListener(ViewHolder.this);
            invnr.setOnLongClickListener(ViewHolder.this);
            fremdsl = v.findViewById(R.id.tvSammelFremdSl);
            // Visibility is copied from the header column only when the holder is built; a
            // recycled row keeps the value it got then.
            fremdsl.setVisibility(headerFremdsl.getVisibility());
            fremdsl.addOnLayoutChangeListener(ViewHolder.this);
            fremdsl.setOnClickListener(ViewHolder.this);
            fremdsl.setOnLongClickListener(ViewHolder.this);
            bez = v.findViewById(R.id.tvSammelBez);
            bez.addOnLayoutChangeListener(ViewHolder.this);
            fehler = v.findViewById(R.id.tvFehler);
            // The error view is searched in the whole row, including the error row appended in
            // getView; if it is not found, the holder is still built and a severe entry is logged.
            if (fehler != null) {
                fehler.addOnLayoutChangeListener(ViewHolder.this);
            }
            else{
                B2Protocol.getInstance().severe("VIEWHOLDER=>Fehler==null: " + pos );
            }
        }

        @Override
        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
            // The adjustment is posted to the thread's message queue, so the widths are changed
            // after this layout callback has returned rather than inside it.
            new Handler().post(() -> {
                // For the column that changed, the narrower of header cell and row cell is widened
                // to the other, so both end up with the larger width; equal widths lead to no
                // setWidth call.
                if ( view == pos ) {
                    if ( headerPos.getWidth()<pos.getWidth())
                        headerPos.setWidth(pos.getWidth());
                    else if ( headerPos.getWidth()>pos.getWidth() )
                        pos.setWidth(headerPos.getWidth());
                }
                else if ( view == invnr ) {
                    if ( headerInvnr.getWidth() < invnr.getWidth() ) {
                        headerInvnr.setWidth(invnr.getWidth());
                    }
                    else if ( headerInvnr.getWidth() > invnr.getWidth() ) {
                        invnr.setWidth(headerInvnr.getWidth());
                    }
                }
                else if ( view == fremdsl ) {
                    if ( headerFremdsl.getWidth()<fremdsl.getWidth() ) {
                        headerFremdsl.setWidth(fremdsl.getWidth());
                    }
                    else if ( headerFremdsl.getWidth()>fremdsl.getWidth() ) {
                        fremdsl.setWidth(headerFremdsl.getWidth());
                    }
                }
                // The header description takes the remaining width, e.g. header 1000 minus 80, 300
                // and 250 gives 370.
                int headerBezWidth = header.getWidth() - headerPos.getWidth() - headerInvnr.getWidth() - headerFremdsl.getWidth();
                if ( headerBez.getWidth() != headerBezWidth )
                    headerBez.setWidth(headerBezWidth);

                // Same rule for the row, so the description cells of header and row line up once
                // the other columns match.
                int bezWidth = row.getWidth() - pos.getWidth() - invnr.getWidth() - fremdsl.getWidth();
                if ( bez.getWidth() != bezWidth )
                    bez.setWidth(bezWidth);
            });
        }

        @Override
        public void onClick(View view) {

            // Clicks on hidden cells, such as a hidden external-key column, change nothing.
            if (view.getVisibility()!=View.VISIBLE)
                return;

            // The row index is read back from the position text, which getView writes as index
            // plus one; text that is not a number leaves the index at 0.
            int i = 0;
            try {
                i = Integer.valueOf(pos.getText().toString())-1;
            }
            catch(NumberFormatException e) {
                // at least ignore ;)
            }

            // A click focuses the cell only when its column's header checkbox is ticked; any other
            // click clears the focus.
            if ( view == invnr && headerInvnr.isChecked() )
                setFocusedCoord("I"+i);
            else if (view == fremdsl && headerFremdsl.isChecked() )
                setFocusedCoord("F"+i);
            else setFocusedCoord(null);

            // Redraws all visible rows so the old border is removed and the new one drawn.
            notifyDataSetChanged();
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * The header must contain the four header cell ids, which are looked up once here. A click on
     * either checkbox recomputes the focus for the new column choice and redraws the list.
     */
    public SammelInventarAdapter(Context context, int viewResourceId, List<DtaInv> invList, Map<Integer,String> fehlerSammel, ViewGroup header) {
        super(context, viewResourceId, invList);
        this.viewResourceId = viewResourceId;
        this.invList = invList;
        this.fehlerSammel = fehlerSammel;
        this.header = header;

        this.headerPos = header.findViewById(R.id.headerPos);
        this.headerInvnr = header.findViewById(R.id.headerInvNr);
        this.headerFremdsl = header.findViewById(R.id.headerFremdSl);
        this.headerBez = header.findViewById(R.id.headerBez);

        headerInvnr.setOnClickListener(e -> { initFocusedCoord(); notifyDataSetChanged(); });
        headerFremdsl.setOnClickListener(e -> { initFocusedCoord(); notifyDataSetChanged(); });
    }

    /**
     * Bestimmt das FocusedCoord neu.
     * Ab der aktuellen Position bekommt das erste leere Feld den Fokus, dessen Spalte
     * (Inv-Nummer vor Fremdschlüssel) angehakt ist. Gibt es keins: Kein Fokus.
     */
    public void initFocusedCoord() {
        // -1 makes the scan start at the first row when there is no parsable current focus.
        int pos = -1;
        // Only a string of at least two characters starting with 'I' or 'F' is parsed; a
        // non-numeric rest leaves pos at -1.
        if ( focusedCoord!=null && focusedCoord.length()>1 && (focusedCoord.charAt(0) == 'I' || focusedCoord.charAt(0)=='F')) {
            try {
                pos = Integer.valueOf(focusedCoord.substring(1));
            }
            catch(NumberFormatException e) {
                // at least ignore ;)
            }
        }
        int i = 0;
        // Cleared before the scan so that the focus stays null when no row qualifies.
        focusedCoord = null;
        for(DtaInv dtaInv : invList) {
            // The current row itself is checked again. Example: focus "F2", row 2 has an empty
            // number and the number column is ticked, so the focus becomes "I2".
            if (i>=pos) {
                // Within one row the inventory number is tried before the external key.
                if (dtaInv.pKey.nummer.isContentEmpty() && headerInvnr.isChecked()) {
                    focusedCoord = "I" + i;
                    return;
                } else if (dtaInv.data.fremdschluessel.isContentEmpty() && headerFremdsl.isChecked()) {
                    focusedCoord = "F" + i;
                    return;
                }
            }
            i++;
        }
    }

    /**
     * Any string is accepted; getView only draws a border when it equals the column letter plus a
     * shown row index.
     */
    public void setFocusedCoord(String focusedCoord) {
        this.focusedCoord = focusedCoord;
    }

    public String getFocusedCoord() {
        return this.focusedCoord;
    }

    /**
     * Reuses the holder kept in the row's tag when the list hands back a recycled row; otherwise
     * it inflates the row, appends the error row and builds a new holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row = (ViewGroup) convertView;
        ViewHolder holder;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = (ViewGroup) inflater.inflate(viewResourceId, parent, false);
            // The error row is added before the holder is built so that the holder's lookup can
            // reach the error view.
            TableRow tr = (TableRow) inflater.inflate(R.layout.sammelinventar_fehler, parent, false);
            row.addView(tr);
            holder = new ViewHolder(row,header);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        DtaInv item = invList.get(position);
        // One-based here, which onClick relies on when it subtracts one.
        holder.pos.setText("" + (position + 1));
        holder.invnr.setText(item.pKey.nummer.toExternalString().trim());
        // The background is set in both branches because a recycled row may still carry the border
        // of another position.
        if ( ("I"+position).equals(focusedCoord) ) {
            holder.invnr.setBackgroundResource(R.drawable.border_textview);
        }
        else{
            holder.invnr.setBackground(null);
        }
        holder.fremdsl.setText(item.data.fremdschluessel.toExternalString().trim());
        if ( ("F"+position).equals(focusedCoord) ) {
            holder.fremdsl.setBackgroundResource(R.drawable.border_textview);
        }
        else{
            holder.fremdsl.setBackground(null);
        }
        holder.bez.setText(item.data.bez.toExternalString().trim());
        // Shows the error line only for a non-blank text; otherwise it is emptied and removed from
        // the layout with GONE.
        if ( fehlerSammel!=null && fehlerSammel.get(position)!=null && !fehlerSammel.get(position).trim().isEmpty() ) {
            holder.fehler.setText(fehlerSammel.get(position));
            holder.fehler.setVisibility(View.VISIBLE);
        }
        else{
            holder.fehler.setText("");
            holder.fehler.setVisibility(View.GONE);
        }
        return row;
    }

}
