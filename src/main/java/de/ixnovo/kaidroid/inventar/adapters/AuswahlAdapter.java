/*
 * Binds a list of DtaInv records to list rows and keeps each row column as wide as the matching
 * column of a shared header view. getView inflates a row once, caches its child views in a
 * ViewHolder stored as the row's tag, and on every call fills those views from the record at the
 * given position. Each ViewHolder listens for layout changes of its text columns. On a later
 * message loop turn it widens whichever of the header column or row column is narrower, so the
 * header follows the widest row laid out so far.
 */
package de.ixnovo.kaidroid.inventar.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;

import java.util.List;

public class AuswahlAdapter extends ArrayAdapter<DtaInv> {
    private int viewResourceId;
    /**
     * Same list reference handed to the ArrayAdapter superclass; getView indexes it directly by
     * position.
     */
    private List<DtaInv> invList;
    /**
     * Header row shared by every ViewHolder this adapter creates; its column views are looked up
     * by id and resized to match row columns.
     */
    private ViewGroup header;

    public AuswahlAdapter(Context context, int resourceId, List<DtaInv> items, ViewGroup header) {
        super(context, resourceId, items);
        this.viewResourceId = resourceId;
        this.invList = items;
        this.header = header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated without
        // attaching it to parent (the list view attaches it) and its views are cached in a holder
        // kept as the tag. A recycled row reuses its holder, so every field below must be set on
        // each call or text from an earlier position would stay visible.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(viewResourceId, parent, false);
            holder = new ViewHolder(convertView, header);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        DtaInv inv = invList.get(position);
        // Each value is converted with toExternalString and trimmed before display; number and
        // buckr come from pKey, the other columns from data.
        holder.number.setText(inv.pKey.nummer.toExternalString().trim());
        holder.typ.setText(inv.data.hauptTyp.toExternalString().trim());

        // The photo column always gets an image: the spacer drawable when withFoto has no content,
        // the photo outline otherwise, so a recycled row never keeps the previous icon.
        if (inv.data.withFoto.isContentEmpty()) {
            holder.withFoto.setImageResource(R.drawable.spacer_18dp);
        } else {
            holder.withFoto.setImageResource(R.drawable.outline_photo_black_18dp);
        }

        // The fremdschluessel is added as a second line only when it has content; e.g. bez "Tisch"
        // with fremdschluessel "A-17" shows "Tisch\nA-17", while an empty fremdschluessel leaves
        // just "Tisch".
        holder.bez.setText(
                inv.data.bez.toExternalString().trim()
                        + (inv.data.fremdschluessel.isContentEmpty() ? "" : "\n" + inv.data.fremdschluessel.toExternalString().trim())
        );
        holder.buckr.setText(inv.pKey.manHH.getBucKr().trim());
        holder.uTyp.setText(inv.data.unterTyp.toExternalString().trim());
        holder.geb.setText(inv.data.gebaeude.toExternalString().trim());
        holder.etage.setText(inv.data.etage.toExternalString().trim());
        holder.raum.setText(inv.data.raum.toExternalString().trim());

        return convertView;
    }

    /**
     * Holds one row's views plus references into the shared header, and is the layout listener
     * that keeps each header column and row column at equal width. The withFoto and dummy image
     * columns get no listener, so their widths are not matched here.
     */
    static class ViewHolder implements View.OnLayoutChangeListener {
        private final View header, row;
        private final TextView
                headerNumber, headerTyp, headerBez, headerBuckr, headerUTyp, headerGeb, headerEtage, headerRaum,
                number, typ, bez, buckr, uTyp, geb, etage, raum;
        private final ImageView headerFoto, headerDummy,
                withFoto, dummy;

        public ViewHolder(View convertView, View header) {
            // The session singleton supplies the captions for the geb, etage and raum header
            // columns; they are set again each time a holder is created, that is once per inflated
            // row.
            KaiDroidSessionData data = KaiDroidSessionData.getInstance();
            this.header = header;
            this.row = convertView;

            headerNumber = header.findViewById(R.id.headerNumber);
            headerTyp = header.findViewById(R.id.headerTyp);
            headerFoto = header.findViewById(R.id.headerFoto);
            headerBez = header.findViewById(R.id.headerBez);
            headerBuckr = header.findViewById(R.id.headerBuckr);
            headerUTyp = header.findViewById(R.id.headerUTyp);
            headerDummy = header.findViewById(R.id.headerDummy);
            headerGeb = header.findViewById(R.id.headerGeb);
            headerEtage = header.findViewById(R.id.headerEtage);
            headerRaum = header.findViewById(R.id.headerRaum);
            // Both header image slots show the spacer drawable.
            headerFoto.setImageResource(R.drawable.spacer_18dp);
            headerDummy.setImageResource(R.drawable.spacer_18dp);
            headerGeb.setText(data.getBuckr().getBezeichnunggebaeude());
            headerEtage.setText(data.getBuckr().getBezeichnungetage());
            headerRaum.setText(data.getBuckr().getBezeichnungraum());

            // Each text column registers this holder as its layout listener; since every holder
            // points at the same header views, all rows write to one header.
            number = convertView.findViewById(R.id.tvNumber);
            number.addOnLayoutChangeListener(this);
            typ = convertView.findViewById(R.id.tvTyp);
            typ.addOnLayoutChangeListener(this);
            withFoto = convertView.findViewById(R.id.tvFoto);
            withFoto.setScaleType(ImageView.ScaleType.CENTER);
            bez = convertView.findViewById(R.id.tvSammelBez);
            bez.addOnLayoutChangeListener(this);
            buckr = convertView.findViewById(R.id.tvBuckr);
            buckr.addOnLayoutChangeListener(this);
            uTyp = convertView.findViewById(R.id.tvUTyp);
            uTyp.addOnLayoutChangeListener(this);
            dummy = convertView.findViewById(R.id.tvDummy);
            geb = convertView.findViewById(R.id.tvGeb);
            geb.addOnLayoutChangeListener(this);
            etage = convertView.findViewById(R.id.tvEtage);
            etage.addOnLayoutChangeListener(this);
            raum = convertView.findViewById(R.id.tvRaum);
            raum.addOnLayoutChangeListener(this);
        }


        /**
         * Called after a registered row column is laid out; only the column passed in as view is
         * compared with its header counterpart.
         */
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // The Handler binds to the calling thread's looper (the UI thread during layout), and
            // posting defers the width change until the current layout pass has finished.
            Handler h = new Handler();
            h.post(() -> {
                if (view == number) {
                    // The wider side wins: with header 80 px and row 120 px the header is set to
                    // 120; a later row of 100 px is then widened to 120. Equal widths change
                    // nothing, and this code never reduces a width.
                    if (headerNumber.getWidth() < number.getWidth()) {
                        headerNumber.setWidth(number.getWidth());
                    } else if (headerNumber.getWidth() > number.getWidth()) {
                        number.setWidth(headerNumber.getWidth());
                    }
                } else if (view == typ) {
                    if (headerTyp.getWidth() < typ.getWidth()) {
                        headerTyp.setWidth(typ.getWidth());
                    } else if (headerTyp.getWidth() > typ.getWidth()) {
                        typ.setWidth(headerTyp.getWidth());
                    }
                } else if (view == bez) {
                    if (headerBez.getWidth() < bez.getWidth()) {
                        headerBez.setWidth(bez.getWidth());
                    } else if (headerBez.getWidth() > bez.getWidth()) {
                        bez.setWidth(headerBez.getWidth());
                    }
                } else if (view == buckr) {
                    if (headerBuckr.getWidth() < buckr.getWidth()) {
                        headerBuckr.setWidth(buckr.getWidth());
                    } else if (headerBuckr.getWidth() > buckr.getWidth()) {
                        buckr.setWidth(headerBuckr.getWidth());
                    }
                } else if (view == uTyp) {
                    if (headerUTyp.getWidth() < uTyp.getWidth()) {
                        headerUTyp.setWidth(uTyp.getWidth());
                    } else if (headerUTyp.getWidth() > uTyp.getWidth()) {
                        uTyp.setWidth(headerUTyp.getWidth());
                    }
                } else if (view == geb) {
                    if (headerGeb.getWidth() < geb.getWidth()) {
                        headerGeb.setWidth(geb.getWidth());
                    } else if (headerGeb.getWidth() > geb.getWidth()) {
                        geb.setWidth(headerGeb.getWidth());
                    }
                } else if (view == etage) {
                    if (headerEtage.getWidth() < etage.getWidth()) {
                        headerEtage.setWidth(etage.getWidth());
                    } else if (headerEtage.getWidth() > etage.getWidth()) {
                        etage.setWidth(headerEtage.getWidth());
                    }
                } else if (view == raum) {
                    if (headerRaum.getWidth() < raum.getWidth()) {
                        headerRaum.setWidth(raum.getWidth());
                    } else if (headerRaum.getWidth() > raum.getWidth()) {
                        raum.setWidth(headerRaum.getWidth());
                    }
                }
            });
        }
    }

}
