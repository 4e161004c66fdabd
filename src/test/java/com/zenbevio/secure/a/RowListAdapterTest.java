/*
 * Checks adapter c over an array of two-entry rows: one position per row, f.i.h showing each row's
 * second entry and f.i.ah gone.
 */
package com.zenbevio.secure.a;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zenbevio.secure.c.f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RowListAdapterTest {

    @Test
    public void showsTheSecondEntryOfEachRow() {
        c adapter = new c(RuntimeEnvironment.getApplication());
        adapter.a(new String[][]{{"0", "身份证"}, {"1", "护照"}});

        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, null);
        // Only the second entry of row 1 reaches the text; its first entry, "1", is not shown.
        assertEquals("护照", ((TextView) row.findViewById(f.i.h)).getText().toString());
        assertEquals(View.GONE, row.findViewById(f.i.ah).getVisibility());
    }
}
