// Stand-in for com.google.android.material (an AAR Maven Central does not serve): the tab row above a ViewPager.
package com.google.android.material.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * One tab (a TextView with the page title) per page of the pager's adapter; a tap on a tab turns
 * the pager to its page, a page change marks the tab. The tabs follow changes of the adapter.
 */
public class TabLayout extends LinearLayout {
    private ViewPager pager;
    private int ausgewaehlt = -1;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        pager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                waehle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    fuellen();
                }
            });
        }
        fuellen();
    }

    public int getSelectedTabPosition() {
        return ausgewaehlt;
    }

    /**
     * Marks the tab at position + offset (rounded); with updateSelectedText false nothing changes.
     */
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        if (updateSelectedText)
            markiere(Math.round(position + positionOffset));
    }

    private void fuellen() {
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int anzahl = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < anzahl; i++) {
            TextView reiter = new TextView(getContext());
            reiter.setText(adapter.getPageTitle(i));
            reiter.setGravity(Gravity.CENTER);
            int abstand = Math.round(12 * getResources().getDisplayMetrics().density);
            reiter.setPadding(abstand, abstand, abstand, abstand);
            final int position = i;
            reiter.setOnClickListener(v -> pager.setCurrentItem(position));
            addView(reiter, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        waehle(anzahl > 0 ? Math.min(pager.getCurrentItem(), anzahl - 1) : -1);
    }

    private void waehle(int position) {
        ausgewaehlt = position;
        markiere(position);
    }

    private void markiere(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView reiter = (TextView) getChildAt(i);
            reiter.setSelected(i == position);
            reiter.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
