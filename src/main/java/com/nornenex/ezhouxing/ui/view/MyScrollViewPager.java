/*
 * An auto-rotating banner: setupBanner installs an adapter over a fixed list of page views, builds
 * one indicator dot per page and starts the advance runnable. advance moves to the next page and
 * reposts itself, and the page change listener added in init highlights the matching dot whether
 * the page changed by timer or by swipe. dotViews, interval and the two drawables are shared
 * between setupBanner, advance and selectDot.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的广告条，每页一个圆点指示
 */
public class MyScrollViewPager extends ViewPager {

    private int interval;
    private final List<View> dotViews = new ArrayList<View>();
    private int focusedDrawable;
    private int normalDrawable;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter().getCount();
            // Wraps around with modulo, e.g. page 2 of 3 goes to (2 + 1) % 3 = 0.
            setCurrentItem((getCurrentItem() + 1) % count, true);
            // Reposts itself; the only removal shown is in setupBanner.
            postDelayed(this, interval);
        }
    };

    public MyScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    /**
     * Shows pages, moves to the next one every intervalMs (back to the first after the last), and
     * puts one dot per page into dots, inflated from dotLayoutRes; the dot view dotViewId of the
     * current page gets focusedDrawableRes, the others normalDrawableRes.
     */
    public void setupBanner(Context context, final List<View> pages, int intervalMs, LinearLayout dots,
                            int dotLayoutRes, int dotViewId, int focusedDrawableRes, int normalDrawableRes) {
        interval = intervalMs;
        focusedDrawable = focusedDrawableRes;
        normalDrawable = normalDrawableRes;

        dots.removeAllViews();
        dotViews.clear();
        for (int i = 0; i < pages.size(); i++) {
            View item = LayoutInflater.from(context).inflate(dotLayoutRes, dots, false);
            dots.addView(item);
            dotViews.add(item.findViewById(dotViewId));
        }

        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are returned as their own keys, so identity decides the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The listener fires only on page changes, so the first dot is set by hand.
        selectDot(0);

        // Drops a rotation left from an earlier setup so two never run at once; with one page or
        // none nothing is posted, which also keeps advance from taking a modulo by zero.
        removeCallbacks(advance);
        if (pages.size() > 1) {
            postDelayed(advance, interval);
        }
    }

    private void selectDot(int position) {
        for (int i = 0; i < dotViews.size(); i++) {
            dotViews.get(i).setBackgroundResource(i == position ? focusedDrawable : normalDrawable);
        }
    }
}
