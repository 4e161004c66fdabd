/*
 * Checks adapter a over three BankCard entries, built with an e that holds one card number. The
 * test expects a header row before each group, so three cards give a count of 5, and headers are
 * disabled. Cards whose third field is "1" come under the first header and those with "2" under
 * the second. The card matching the number in e and the card whose last field is "1" get a label
 * in f.i.af, while other rows hide it.
 */
package com.zenbevio.secure.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenbevio.secure.c.f;
import com.zenbevio.secure.model.BankCard;
import com.zenbevio.secure.model.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardListAdapterTest {

    private static BankCard card(String no, String bank, String type, String usable) {
        BankCard card = new BankCard();
        card.a = no;
        card.b = bank;
        card.c = type;
        card.d = usable;
        return card;
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void groupsCardsUnderDebitAndCreditHeadersAndLabelsThem() {
        a adapter = new a(RuntimeEnvironment.getApplication(), new e("6222000011112222"));
        // Given in the order "2", "1", "1": position 0 is a header, 1 and 2 are the two type-"1"
        // cards in input order, 3 is the second header and 4 is the type-"2" card.
        adapter.a(Arrays.asList(
                card("4367000033334444", "建设银行", "2", "0"),
                card("6222000011112222", "工商银行", "1", "0"),
                card("6228000055556666", "农业银行", "1", "1")));

        assertEquals(5, adapter.getCount());
        assertFalse(adapter.isEnabled(0));
        // f.j.l and f.j.m are compared with the header text, so they are strings here, not
        // resource ids.
        assertEquals(f.j.l, text(adapter.getView(0, null, null), f.i.ag).getText().toString());
        assertEquals(f.j.m, text(adapter.getView(3, null, null), f.i.ag).getText().toString());
        assertTrue(adapter.isEnabled(1));

        View defaultRow = adapter.getView(1, null, null);
        assertEquals("工商银行", text(defaultRow, f.i.ad).getText().toString());
        // The tail label uses the last four digits: 6222000011112222 gives 尾号2222.
        assertEquals("尾号2222", text(defaultRow, f.i.ae).getText().toString());
        assertEquals(f.j.w, text(defaultRow, f.i.af).getText().toString());

        View unusableRow = adapter.getView(2, null, null);
        assertEquals(View.VISIBLE, text(unusableRow, f.i.af).getVisibility());
        // The last field "1" gives the label f.j.x.
        assertEquals(f.j.x, text(unusableRow, f.i.af).getText().toString());

        View plainRow = adapter.getView(4, null, null);
        assertEquals("建设银行", text(plainRow, f.i.ad).getText().toString());
        // A card that matches neither case hides f.i.af altogether.
        assertEquals(View.GONE, text(plainRow, f.i.af).getVisibility());
    }
}
