/*
 * A LinearLayout whose top padding can be set from code to clear a bar over it.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 列表页的内容布局：顶部留出标题栏的高度
 */
public class IndexLayout extends LinearLayout {

    public IndexLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Space kept free at the top for a title bar over the content, in px.
     */
    public void setTopBarHeight(int height) {
        // Keeps the left, right and bottom padding and replaces only the top.
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }
}
