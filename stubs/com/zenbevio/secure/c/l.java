// Stand-in for the outside payment SDK's group header row.
package com.zenbevio.secure.c;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class l extends LinearLayout {

    public l(Context context) {
        super(context);
        TextView title = new TextView(context);
        title.setId(f.i.ag);
        title.setPadding(16, 12, 16, 12);
        title.setTextColor(Color.GRAY);
        addView(title);
    }
}
