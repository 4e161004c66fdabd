/*
 * Checks adapter b against three BankItem entries: count and isEnabled must follow the list given
 * to a(List), and the rows from getView must show the name in f.i.h. They must also switch f.i.ah
 * and f.i.i between visible and gone, depending on the entry passed to a(BankItem) and on the
 * entry's last field.
 */
package com.zenbevio.secure.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenbevio.secure.c.f;
import com.zenbevio.secure.model.BankItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BankListAdapterTest {

    private static BankItem item(String name, String code, String state) {
        BankItem item = new BankItem();
        item.a = name;
        item.b = code;
        // The third field is the same for every entry, so entries differ only in the other three.
        item.c = "1";
        item.d = state;
        return item;
    }

    @Test
    public void enablesOnlySelectableBanksAndMarksTheChosenOne() {
        b adapter = new b(RuntimeEnvironment.getApplication());
        BankItem icbc = item("工商银行", "01020000", "0");
        adapter.a(Arrays.asList(icbc, item("建设银行", "01050000", "1"), item("农业银行", "01030000", "0")));
        // Picks the first entry, whose last field is "0".
        adapter.a(icbc);

        assertEquals(3, adapter.getCount());
        assertTrue(adapter.isEnabled(0));
        // The last field "0" gives an enabled position and "1" a disabled one.
        assertFalse(adapter.isEnabled(1));

        View chosen = adapter.getView(0, null, null);
        assertEquals("工商银行", ((TextView) chosen.findViewById(f.i.h)).getText().toString());
        assertEquals(View.VISIBLE, chosen.findViewById(f.i.ah).getVisibility());
        // The chosen row shows f.i.ah and hides f.i.i; the disabled row that was not chosen shows
        // the reverse.
        assertEquals(View.GONE, chosen.findViewById(f.i.i).getVisibility());

        View disabled = adapter.getView(1, null, null);
        assertFalse(disabled.isEnabled());
        assertEquals(View.VISIBLE, disabled.findViewById(f.i.i).getVisibility());
        assertEquals(View.GONE, disabled.findViewById(f.i.ah).getVisibility());
    }
}
