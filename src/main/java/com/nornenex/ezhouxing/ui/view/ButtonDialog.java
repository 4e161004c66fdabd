/*
 * Builds the dialog's view in code: a white vertical layout with a title TextView, a FrameLayout
 * for content and a row of two equal-width buttons, negative on the left. Callers and subclasses
 * fill it through setTitle, setMessage or setContent and the two button setters, in any order
 * before it is shown.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;

/**
 * 通用对话框：标题（可隐藏）、内容（文字或自定义View）、确定/取消按钮。
 * A button shows only once its setter is called; a null text gives the default label. A click
 * passes this dialog to the listener and then closes it.
 */
public class ButtonDialog extends BaseDialog {

    private final TextView titleView;
    private final FrameLayout contentLayout;
    private final Button positiveButton;
    private final Button negativeButton;

    public ButtonDialog(Context context) {
        super(context);
        // FEATURE_NO_TITLE drops the platform title bar, so titleView is the only title; it has to
        // be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = dp(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setMinimumWidth(dp(280));
        root.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        // This resource text stays as the title until setTitle replaces it.
        titleView.setText(R.string.dialog_close_tip);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(0, 0, 0, padding);
        root.addView(titleView);

        contentLayout = new FrameLayout(context);
        root.addView(contentLayout);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setPadding(0, padding, 0, 0);
        // Created first, so it sits to the left of the positive button.
        negativeButton = createButton(context, buttonLayout);
        positiveButton = createButton(context, buttonLayout);
        root.addView(buttonLayout);

        setContentView(root);
    }

    /**
     * Converts dp to px with rounding, e.g. 16 dp at density 1.5 gives 16 * 1.5 + 0.5 = 24.5, cast
     * to 24.
     */
    private int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private Button createButton(Context context, LinearLayout parent) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        // Width 0 with weight 1 gives each visible button an equal share of the row; a GONE button
        // takes no space, so a single button fills the row.
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Calling a setter again replaces the text and listener on the same button; which is the
     * DialogInterface constant the listener receives.
     */
    private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(ButtonDialog.this, which);
                }
                // With a null listener the click only dismisses.
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears earlier content first, so setMessage and setContent replace each other.
     */
    public void setContent(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    public void setMessage(String message) {
        TextView messageView = new TextView(getContext());
        messageView.setText(message);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER_VERTICAL);
        setContent(messageView);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        bindButton(positiveButton, text != null ? text : getContext().getString(R.string.dialog_confirm),
                listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, text != null ? text : getContext().getString(R.string.dialog_cancel),
                listener, DialogInterface.BUTTON_NEGATIVE);
    }
}
