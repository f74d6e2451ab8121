/*
 * Shows the B3DataGroupItem records of a BewegungContext as table rows whose columns are built at
 * runtime from the context's free items. It keeps each row column as wide as the header column at
 * the same index. A newly inflated row gets one TextView per free item before its ViewHolder is
 * created, so the holder's column list follows the free item order. getView then fills column col
 * with the record field named by the col-th free item. Layout changes widen the narrower of each
 * header/row pair on a later message loop turn.
 */
package de.ixnovo.kaidroid.inventar.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.sonstiges.BewegungContext;

import java.util.ArrayList;

public class BewegungenAdapter extends ArrayAdapter<B3DataGroupItem> {
    private int viewResourceId;
    private BewegungContext bewegungContext;
    private ViewGroup header;

    public BewegungenAdapter(Context context, int resourceId, BewegungContext bewegungContext,
                             ViewGroup header) {
        // The adapter's item list is the context's data list; getView reads the same context again
        // for data and free items.
        super(context, resourceId, bewegungContext.getDaten());
        this.viewResourceId = resourceId;
        this.bewegungContext = bewegungContext;
        this.header = header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TableLayout tl = (TableLayout) convertView;
        ViewHolder holder;

        if (tl == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            tl = (TableLayout) inflater.inflate(viewResourceId, parent,false);

            // Columns are added only when a row is first inflated; recycled rows keep the columns
            // they already have. Free items are iterated in the map's values order, the same order
            // getView uses below to pick the field for each column.
            TableRow row = tl.findViewById(R.id.trBewegungZeile);
            for (FreeItem item : bewegungContext.getFreeItems().values()) {
                TextView tv = (TextView) inflater.inflate(R.layout.bewegung_textview, null);
                // Free items whose data type is exactly "Zahlen" are right-aligned, all others
                // left-aligned.
                if (item.getDataType().equals("Zahlen")) {
                    tv.setGravity(Gravity.RIGHT);
                } else {
                    tv.setGravity(Gravity.LEFT);
                }
                row.addView(tv);
            }

            holder = new ViewHolder(tl, header);
            tl.setTag(holder);
        } else {
            holder = (ViewHolder) tl.getTag();
        }

        TableRow row = tl.findViewById(R.id.trBewegungZeile);
        if (row !=null) {
            // A position past the end of the data list leaves the row's previous text unchanged.
            if (position < bewegungContext.getDaten().size()) {
                B3DataGroupItem item = bewegungContext.getDaten().get(position);
                for (int col = 0; col < row.getChildCount(); col++) {
                    String s = null;
                    try {
                        // Column col shows the record field named like the col-th free item; e.g.
                        // with free items in the order Menge, Datum, column 1 shows the record's
                        // Datum field.
                        s = item.getItemByFieldName(((FreeItem) bewegungContext.getFreeItems()
                                .values().toArray()[col]).getName())
                                .toString()
                                .trim();
                    } catch (Exception e) {
                        // Any failure in the lookup is printed and leaves s null, and that null is
                        // then passed to setText.
                        e.printStackTrace();
                    }
                    holder.tvf.get(col).setText(s);
                }
            }
        }

        return tl;
    }

    static class ViewHolder implements View.OnLayoutChangeListener {
        private final ViewGroup header;
        private final TableRow row;

        private ArrayList<TextView> tvh;
        private ArrayList<TextView> tvf;

        /**
         * Header children and row children are paired by index: every header child must be a
         * TextView, and the header needs at least as many children as the row has columns or
         * tvh.get(i) fails during layout.
         */
        public ViewHolder(View convertView, View header) {
            this.header = (ViewGroup) header;
            tvh = new ArrayList<>();
            for (int i=0; i<this.header.getChildCount(); i++) {
                this.tvh.add((TextView) this.header.getChildAt(i));
            }
            // The row is taken as the first child of the TableLayout, so trBewegungZeile must come
            // first in the row layout.
            row = (TableRow) ((TableLayout) convertView).getChildAt(0);
            tvf = new ArrayList<>();
            for (int i=0; i<row.getChildCount(); i++) {
                TextView tv = (TextView) row.getChildAt(i);
                tvf.add(tv);
                tv.addOnLayoutChangeListener(this);
            }
        }


        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // Posting on a Handler of the current thread defers the resize until the current
            // layout pass is over; only the pair whose row view triggered the call is adjusted,
            // and the wider of the two wins.
            Handler h = new Handler();
            h.post(() -> {
                // layout of row happened - update layout of header
                for (int i=0; i<tvf.size(); i++) {
                    TextView rowTv = tvf.get(i);
                    TextView headerTv = tvh.get(i);
                    if (rowTv==view) {
                        if (headerTv.getWidth() < rowTv.getWidth()) {
                            headerTv.setWidth(rowTv.getWidth());
                        } else {
                            if (headerTv.getWidth() > rowTv.getWidth()) {
                                rowTv.setWidth(headerTv.getWidth());
                            }
                        }

                    }
                }
            });

        }
    }
}
