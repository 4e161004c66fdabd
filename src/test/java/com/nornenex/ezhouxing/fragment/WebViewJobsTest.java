package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Web page (1001): pages loaded or posted, the history, the success address of each mode, the page's bridge. */
@Config(shadows = WebViewJobsTest.PostingWebView.class)
public class WebViewJobsTest extends AppTestCase {
	private static final String SUCCESS = "http://www.company.example/success";

	/** Robolectric's WebView keeps no post: this one keeps the last address and body posted. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			posted = data;
		}
	}

	private static PostingWebView web(GenericActivity screen) {
		return (PostingWebView) shadowOf((WebView) screen.findViewById(R.id.customWebView));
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

	/** Sends what the WebView was given to post, as the WebView would, and returns the page. */
	private static String send(PostingWebView web) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(web.postedUrl).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(web.posted);
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void pageLoadsWithItsTitleAndGoesBackThroughItsHistory() {
		Action action = page(server.baseAddress() + "/modules/app/activity.php?id=1", 0, 0);
		action.arg4 = "活动详情";
		GenericActivity screen = open(action, null);
		PostingWebView web = web(screen);
		assertEquals(action.arg3, web.getLastLoadedUrl());
		assertTrue(texts(screen.getWindow().getDecorView()).contains("活动详情"));

		String link = server.baseAddress() + "/modules/app/activity.php?id=2";
		web.getWebViewClient().shouldOverrideUrlLoading((WebView) screen.findViewById(R.id.customWebView), link);
		assertEquals(link, web.getLastLoadedUrl());
		web.pushEntryToHistory(action.arg3);
		web.pushEntryToHistory(link);
		back(screen);
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		back(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void postedWithdrawalIsDoneAndItsSuccessShowsTheWithdrawalMessage() throws Exception {
		loginNewUser();
		UserAccountManager manager = UserAccountManager.getInstance(context);
		String token = "&token=" + manager.token;
		postPage(ApiConfig.bindBankCardUrl, "chid=heepay" + token);
		postPage(ApiConfig.rechargeUrl, "chid=heepay&amount=100" + token + "&payment=45");

		Action action = page(ApiConfig.withdrawUrl, 1, 3);
		action.arg5 = "chid=heepay&amount=30" + token;
		GenericActivity screen = open(action, null);
		PostingWebView web = web(screen);
		assertEquals(ApiConfig.withdrawUrl, web.postedUrl);
		assertTrue(send(web).contains(SUCCESS));
		List<?> records = (List<?>) call(cb -> manager.loadWithdrawRecords(0, "heepay", cb));
		assertEquals(1, records.size());

		web.getWebViewClient().shouldOverrideUrlLoading((WebView) screen.findViewById(R.id.customWebView), SUCCESS);
		assertEquals(ApiConfig.cashSuccessMsgUrl, web.getLastLoadedUrl());
		web.pushEntryToHistory(ApiConfig.withdrawUrl);
		web.pushEntryToHistory(ApiConfig.cashSuccessMsgUrl);
		back(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void successAddressLoadsTheMessagePageOfTheMode() {
		String[] messages = {SUCCESS, ApiConfig.investMsgUrl, ApiConfig.realNameMsgUrl, ApiConfig.cashSuccessMsgUrl};
		for (int mode = 0; mode < messages.length; mode++) {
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
