// Stand-in for androidx.viewpager (an AAR Maven Central does not serve): supplies the pages of a ViewPager.
package androidx.viewpager.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes, names and drops the pages of a ViewPager; notifyDataSetChanged makes the pager ask
 * getItemPosition for each page it holds.
 */
public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private final DataSetObservable beobachter = new DataSetObservable();

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void notifyDataSetChanged() {
        beobachter.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        beobachter.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        beobachter.unregisterObserver(observer);
    }
}
