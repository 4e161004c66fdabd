/*
 * Plain Dialog base class whose protected constructor limits creation to subclasses and this
 * package.
 */
package com.nornenex.ezhouxing.ui.view;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    protected BaseDialog(Context context){
        super(context);
    }
}
