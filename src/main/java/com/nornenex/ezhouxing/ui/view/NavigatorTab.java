/*
 * A tab view for a navigator bar: a horizontal container holding one centered text label, sized to
 * an equal share of its parent's width and a fixed height taken from a dimension resource.
 * setChecked swaps the background and label color between a checked and an unchecked style, and
 * the tab starts unchecked.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;

public class NavigatorTab extends LinearLayout {
    TextView label;
    Context context;

    public NavigatorTab(Context context, String title) {
        super(context);
        this.context = context;
        initLabel(title);
    }

    private TextView createLabel(String s) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setText(s);

        return textView;
    }

    /**
     * Uses LinearLayout.LayoutParams, so the weight of 1 splits width equally only when the parent
     * is a LinearLayout. Each call adds another label and points label at the newest one.
     */
    public void initLabel(String title) {
        label = createLabel(title);
        int height = context.getResources().getDimensionPixelSize(R.dimen.navigator_height_mid);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.weight = 1.0f;
        setLayoutParams(params);
        addView(label);

        setBackgroundResource(R.drawable.tab_selector_unchecked);
        setGravity(Gravity.CENTER);
    }

    public void setChecked(boolean checked){
        if (checked){
            setBackgroundResource(R.drawable.tab_selector_checked);
            // label is set by initLabel in the constructor, so it is never null here.
            label.setTextColor(getResources().getColor(R.color.generic_navigator_text_color));
        } else {
            setBackgroundResource(R.drawable.tab_selector_unchecked);
            label.setTextColor(Color.BLACK);
        }
    }
}
