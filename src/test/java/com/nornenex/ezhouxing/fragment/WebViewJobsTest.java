/*
 * Tests the web page screen (1001), built from an Action that carries the address in arg3, the
 * title in arg4, HTML text in obj, the finish-on-back flag in arg0 and a mode in arg1. The page's
 * WebViewClient is driven directly through the shadow. History entries are pushed by hand, because
 * the shadow web view loads nothing. The JavaScript bridge is looked up under the name "android"
 * and called as the page would call it.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** Web page (1001): pages loaded, the history, the success address of each mode, the page's bridge. */
public class WebViewJobsTest extends AppTestCase {
	/**
	 * Loaded unchanged in mode 0; in mode 2 this address makes the page load the real-name message
	 * page instead.
	 */
	private static final String SUCCESS = "http://www.company.example/success";

	private static ShadowWebView web(GenericActivity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.customWebView));
	}

	private static Action page(String url, int finishOnBack, int mode) {
		Action action = new Action(1001);
		action.arg3 = url;
		action.arg0 = finishOnBack;
		action.arg1 = mode;
		return action;
	}

	/** The page's own back button (the screen's toolbar has one of the same id). */
	private static void back(GenericActivity screen) {
		screen.findViewById(R.id.layout_top).findViewById(R.id.back).performClick();
	}

	@Test
	public void pageLoadsWithItsTitleAndGoesBackThroughItsHistory() {
		Action action = page(server.baseAddress() + "/modules/app/activity.php?id=1", 0, 0);
		action.arg4 = "活动详情";
		// A null title passed to open leaves arg4 as the only title source, so the title check
		// shows that arg4 is used.
		GenericActivity screen = open(action, null);
		ShadowWebView web = web(screen);
		assertEquals(action.arg3, web.getLastLoadedUrl());
		assertTrue(texts(screen.getWindow().getDecorView()).contains("活动详情"));

		String link = server.baseAddress() + "/modules/app/activity.php?id=2";
		web.getWebViewClient().shouldOverrideUrlLoading((WebView) screen.findViewById(R.id.customWebView), link);
		assertEquals(link, web.getLastLoadedUrl());
		// The shadow keeps its own history list, so two entries are pushed to give back one step
		// to go.
		web.pushEntryToHistory(action.arg3);
		web.pushEntryToHistory(link);
		// The first back goes back one page and keeps the screen open. The second finds no history
		// left and finishes the screen.
		back(screen);
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		back(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void successAddressLoadsTheMessagePageOfTheMode() {
		// modes 1 and 3 are the invest and withdrawal pages' (InvestJobsTest, WithdrawJobsTest)
		String[] messages = {SUCCESS, null, ApiConfig.realNameMsgUrl};
		// Stepping by two checks modes 0 and 2 only, which is why messages[1] is null and never
		// used.
		for (int mode = 0; mode < messages.length; mode += 2) {
			GenericActivity screen = open(page(server.baseAddress() + "/modules/app/activity.php", 0, mode), null);
			WebView view = (WebView) screen.findViewById(R.id.customWebView);
			web(screen).getWebViewClient().shouldOverrideUrlLoading(view, SUCCESS);
			assertEquals(messages[mode], web(screen).getLastLoadedUrl());
		}
	}

	@Test
	public void htmlTextIsShownUnderTheGivenTitle() {
		Action action = page(null, 0, 0);
		action.obj = "<p>节假日期间提现将顺延至工作日到账。</p>";
		action.arg4 = "公告详情";
		GenericActivity screen = open(action, null);
		// With no address, the HTML from obj is loaded as data, exactly as given.
		assertEquals(action.obj, web(screen).getLastLoadDataWithBaseURL().data);
		assertTrue(texts(screen.getWindow().getDecorView()).contains("公告详情"));
	}

	@Test
	public void pagesInvestLinkClosesThePageAndAsksForTheFinanceTab() throws Exception {
		GenericActivity screen = open(page(ApiConfig.investMsgUrl, 1, 0), null);
		List<Integer> events = postedEvents();
		((WebViewFragment.JsBridge) web(screen).getJavascriptInterface("android")).invest();
		idle();
		assertTrue(events.contains(4006));
		assertTrue(screen.isFinishing());
	}
}
