/*
 * Checks two custom views on the main looper's virtual clock. TimeButton runs a 60-second
 * countdown that starts only when its click listener calls setStartCountdown(true), and a
 * recreated button picks it up again through restoreState. XListView's footer calls onLoadMore
 * only after pull-load is enabled, and only once per load until stopLoadMore.
 */
package com.nornenex.ezhouxing.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.nornenex.ezhouxing.util.TimeButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountdownAndLoadMoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private TimeButton smsButton(final List<String> calls, final boolean flag) {
        final TimeButton button = new TimeButton(context, null);
        button.setId(4242);
        button.setText("获取验证码");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records whether the button was enabled when the listener ran, in the list shared
                // by every button of a test.
                calls.add(button.isEnabled() ? "enabled" : "disabled");
                // The flag given to smsButton decides whether this click starts the countdown.
                button.setStartCountdown(flag);
            }
        });
        return button;
    }

    @Test
    public void smsButtonCountsDownOnlyWhenTheListenerSetsTheFlag() {
        List<String> calls = new ArrayList<String>();
        TimeButton refused = smsButton(calls, false);
        refused.performClick();
        // With the flag false the click leaves the button enabled and its text unchanged.
        assertTrue(refused.isEnabled());
        assertEquals("获取验证码", refused.getText().toString());

        TimeButton button = smsButton(calls, true);
        button.performClick();
        // The listener ran before the countdown disabled the button.
        assertEquals("enabled", calls.get(1));
        assertFalse(button.isEnabled());
        assertEquals("60秒后重新获取", button.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // 20 s after the start the text reads 60 − 20 = 40 s; 40 s more complete the 60 s, and the
        // button is enabled again with its first text.
        assertEquals("40秒后重新获取", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
    }

    @Test
    public void recreatedScreenKeepsARunningCountdown() {
        List<String> calls = new ArrayList<String>();
        // Starts a countdown and lets 10 s pass, leaving 50 s.
        smsButton(calls, true).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        TimeButton fresh = smsButton(calls, true);
        // A null bundle, as on a first start, leaves a new button idle.
        fresh.restoreState(null);
        assertTrue(fresh.isEnabled());

        TimeButton recreated = smsButton(calls, true);
        // Any non-null bundle, even an empty one, picks up the running countdown, so its remaining
        // time is not kept in the bundle: 60 − 10 = 50 s.
        recreated.restoreState(new Bundle());
        assertFalse(recreated.isEnabled());
        assertEquals("50秒后重新获取", recreated.getText().toString());
        // The remaining 50 s end the countdown on the recreated button as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(recreated.isEnabled());
        assertEquals("获取验证码", recreated.getText().toString());
    }

    @Test
    public void footerLoadsMoreOnceUntilStopped() {
        // A one-element array, so the anonymous listener can increment the count.
        final int[] loads = new int[1];
        XListView list = new XListView(context, null);
        list.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        });
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        ListAdapter adapter = list.getAdapter();
        // getAdapter returns the list's own adapter, whose last position is the footer after the
        // two items.
        View footer = adapter.getView(adapter.getCount() - 1, null, list);

        footer.performClick();
        // Load-more is off by default, so a footer click does nothing.
        assertEquals(0, loads[0]);

        list.setPullLoadEnable(true);
        footer.performClick();
        footer.performClick();
        // Two clicks give one load: a click while a load is running is ignored.
        assertEquals(1, loads[0]);

        list.stopLoadMore();
        footer.performClick();
        // stopLoadMore ends the load, so the next click counts again, giving 2.
        assertEquals(2, loads[0]);
    }
}
