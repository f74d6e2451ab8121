// Stand-in for androidx.viewpager (an AAR Maven Central does not serve): shows one page of its adapter at a time.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every page of its adapter as a child and shows the current one; the others are GONE.
 * Pages change through setCurrentItem (the TabLayout calls it), there is no swiping.
 */
public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final DataSetObserver beobachter = new DataSetObserver() {
        @Override
        public void onChanged() {
            datenGeaendert();
        }
    };
    private PagerAdapter adapter;
    private List<Object> seiten = new ArrayList<>();
    private int aktuell;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter neu) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(beobachter);
            adapter.startUpdate(this);
            for (int i = 0; i < seiten.size(); i++)
                adapter.destroyItem(this, i, seiten.get(i));
            adapter.finishUpdate(this);
            seiten = new ArrayList<>();
        }
        adapter = neu;
        aktuell = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(beobachter);
            fuellen();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return aktuell;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0)
            return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean gewechselt = item != aktuell;
        aktuell = item;
        sichtbarkeit();
        // Only onPageSelected is ever called; the library also reports onPageScrolled and scroll
        // state changes, which never come from this stub.
        if (gewechselt)
            for (OnPageChangeListener l : new ArrayList<>(listeners))
                l.onPageSelected(item);
    }

    /**
     * Pages whose getItemPosition is POSITION_NONE (or past the new count) are dropped, the others
     * move to their new position; then the missing pages are made.
     */
    private void datenGeaendert() {
        int anzahl = adapter.getCount();
        List<Object> neu = new ArrayList<>();
        for (int i = 0; i < anzahl; i++)
            neu.add(null);
        int neuAktuell = -1;
        adapter.startUpdate(this);
        for (int i = 0; i < seiten.size(); i++) {
            Object seite = seiten.get(i);
            int pos = adapter.getItemPosition(seite);
            if (pos == PagerAdapter.POSITION_UNCHANGED)
                pos = i;
            if (pos == PagerAdapter.POSITION_NONE || pos >= anzahl || neu.get(pos) != null) {
                adapter.destroyItem(this, i, seite);
            } else {
                neu.set(pos, seite);
                if (i == aktuell)
                    neuAktuell = pos;
            }
        }
        seiten = neu;
        int alt = aktuell;
        aktuell = neuAktuell >= 0 ? neuAktuell : Math.max(0, Math.min(aktuell, anzahl - 1));
        fuellen();
        if (aktuell != alt)
            for (OnPageChangeListener l : new ArrayList<>(listeners))
                l.onPageSelected(aktuell);
    }

    private void fuellen() {
        int anzahl = adapter.getCount();
        while (seiten.size() < anzahl)
            seiten.add(null);
        adapter.startUpdate(this);
        // The library makes only the current page plus one page on each side by default (its
        // offscreen limit); here every page is made at once and kept until the adapter changes.
        for (int i = 0; i < anzahl; i++) {
            if (seiten.get(i) == null)
                seiten.set(i, adapter.instantiateItem(this, i));
        }
        adapter.finishUpdate(this);
        sichtbarkeit();
    }

    private void sichtbarkeit() {
        Object seite = aktuell < seiten.size() ? seiten.get(aktuell) : null;
        for (int i = 0; i < getChildCount(); i++) {
            View kind = getChildAt(i);
            kind.setVisibility(seite != null && adapter.isViewFromObject(kind, seite) ? VISIBLE : GONE);
        }
    }
}
