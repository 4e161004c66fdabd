// Stand-in for the outside payment SDK's card row: bank name, card label and tag.
package com.zenbevio.secure.c;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class a extends LinearLayout {

    public a(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        int[] ids = {f.i.ad, f.i.ae, f.i.af};
        for (int id : ids) {
            TextView text = new TextView(context);
            text.setId(id);
            text.setPadding(16, 24, 16, 24);
            addView(text);
        }
    }
}
