/*
 * Adds nothing to ViewPager; it only gives layouts a class of its own to name.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 引导页的 ViewPager
 */
public class GenericViewPager extends ViewPager {

    public GenericViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
