/*
 * Specializes ButtonDialog: the constructor sets the confirm title and a default cancel button,
 * and callers add the project text and the confirm listener, which the positive button gets with
 * its default label.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.content.DialogInterface;

import com.nornenex.ezhouxing.R;

/**
 * 投标确认对话框：项目名称、投资金额，确认与取消按钮
 */
public class ConfirmDialog extends ButtonDialog {

    public ConfirmDialog(Context context) {
        super(context);
        setTitle(context.getString(R.string.title_finance_confirm));
        setNegativeButton(null, null);
    }

    public void setContent(String title, String amountText) {
        setMessage("项目名称：" + title + "\n投资金额：" + amountText);
    }

    public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
        setPositiveButton(null, listener);
    }
}
