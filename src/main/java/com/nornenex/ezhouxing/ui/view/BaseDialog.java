package com.nornenex.ezhouxing.ui.view;

import android.app.Dialog;

public class BaseDialog extends Dialog {

    protected BaseDialog(){
        super(null);
    }
}
