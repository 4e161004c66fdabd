/*
 * Opens the help screen and the pages its entries lead to, checking the intent each click starts,
 * the address a web page loads, and the dialog, clipboard and toast effects. The local click
 * helper returns the started intent, or null when a click only shows a dialog. One test recreates
 * the activity to check that its fragment is not duplicated.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Help (26), about (27), the help center (35) and the help list page. */
public class HelpJobsTest extends AppTestCase {

	/**
	 * Performs the click, idles so its effects run, and returns the next started intent, which is
	 * null when the click started nothing.
	 */
	private static Intent click(GenericActivity screen, int viewId) {
		screen.findViewById(viewId).performClick();
		idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void helpShowsTheVersionAndOpensItsEntries() throws Exception {
		GenericActivity help = open(new Action(26), "帮助与关于");
		assertTrue(texts(help.getWindow().getDecorView()).contains("当前版本：|1.0|"));

		Intent about = click(help, R.id.liAbout);
		assertEquals("关于", about.getStringExtra("EXTRA_TITLE_NAME"));
		Action action = (Action) about.getSerializableExtra("EXTRA_ACTION");
		assertEquals(27, action.fragIndex);
		assertTrue(texts(open(action, "关于").getWindow().getDecorView()).contains("关于|1.0|"));

		// The message entry starts index 36; only the index is checked.
		assertEquals(36, ((Action) click(help, R.id.liMessage).getSerializableExtra("EXTRA_ACTION")).fragIndex);

		// The help center goes through index 1001 with the help list address in arg3, which that
		// page loads into its web view and titles accordingly.
		Action center = (Action) click(help, R.id.liCenter).getSerializableExtra("EXTRA_ACTION");
		assertEquals(1001, center.fragIndex);
		assertEquals(ApiConfig.helpListUrl, center.arg3);
		GenericActivity page = open(center, "");
		assertEquals(ApiConfig.helpListUrl, shadowOf((WebView) page.findViewById(R.id.customWebView)).getLastLoadedUrl());
		assertTrue(texts(page.getWindow().getDecorView()).contains("帮助中心"));
	}

	@Test
	public void recreatedScreenKeepsOnePage() {
		Intent intent = new Intent(context, GenericActivity.class).putExtra("EXTRA_ACTION", new Action(26));
		// Recreating the activity must leave one fragment, not add a second help fragment on top
		// of the restored one.
		GenericActivity help = Robolectric.buildActivity(GenericActivity.class, intent).setup().recreate().get();
		assertEquals(1, help.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void serviceCallDialsOnlyAfterTheDialogIsConfirmed() {
		GenericActivity help = open(new Action(26), "帮助与关于");
		// Null proves the call entry starts nothing until the dialog's dial button is pressed.
		assertNull(click(help, R.id.liCall));
		clickInDialog("拨打");
		Intent call = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void qqEntryCopiesTheNumberAndToastsWithoutQq() {
		GenericActivity help = open(new Action(26), "帮助与关于");
		// The number is copied when the entry is clicked, before any dialog button; the dialog's
		// button then toasts because the app it targets is not installed.
		click(help, R.id.liQQ);
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("123456789", clip.getText().toString());
		clickInDialog("去QQ");
		assertEquals("您可能尚未安装手机QQ应用！", ShadowToast.getTextOfLatestToast());
	}
}
