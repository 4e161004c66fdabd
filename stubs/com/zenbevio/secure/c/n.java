// Stand-in for the outside payment SDK's bank row: name, hint and check mark.
package com.zenbevio.secure.c;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class n extends LinearLayout {

    public n(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        TextView name = new TextView(context);
        name.setId(f.i.h);
        name.setPadding(16, 24, 16, 24);
        addView(name);
        TextView hint = new TextView(context);
        hint.setId(f.i.i);
        hint.setText("暂不支持");
        hint.setPadding(16, 24, 16, 24);
        addView(hint);
        ImageView check = new ImageView(context);
        check.setId(f.i.ah);
        check.setImageResource(android.R.drawable.checkbox_on_background);
        addView(check);
    }
}
