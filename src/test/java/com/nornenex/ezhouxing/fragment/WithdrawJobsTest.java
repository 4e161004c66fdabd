/*
 * Drives the withdrawal screen through the app's pages. Each test logs in a fresh user and may
 * bind a card and top up one channel with fund, then opens the screen for a channel with openCash
 * and types amounts with cash. openCash has to run after fund, because it waits until the current
 * user's first finance entry carries its fee alert. cash returns the next started activity, so a
 * null result means the screen's checks stopped the withdrawal before any page opened, and the
 * reason is then read from the latest toast or dialog.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Withdrawal (7) and its records (50). */
public class WithdrawJobsTest extends AppTestCase {

	private GenericActivity openCash(String chid) throws InterruptedException {
		// Action 7 with the channel id in arg3 preselects that channel; with null no channel is
		// chosen, and withdrawing asks the user to pick one.
		Action action = new Action(7);
		action.arg3 = chid;
		GenericActivity screen = open(action, "提现");
		// the fee information arrives into the user's accounts
		await(() -> UserAccountManager.getInstance(context).getCurrentUser().financeList.get(0).getCashAlert() != null);
		return screen;
	}

	/** Binds a card on the channel and recharges it through the pages. */
	private void fund(String chid, String amount) throws Exception {
		bindCard(chid);
		postPage(ApiConfig.rechargeUrl, "chid=" + chid + "&amount=" + amount + "&token="
				+ UserAccountManager.getInstance(context).token);
		// Logs in again through autoLogin and waits for its callback, so the current user is
		// refreshed after the recharge before openCash reads its balances.
		call(cb -> UserAccountManager.getInstance(context).autoLogin(context, cb));
	}

	/** Types the amount and presses the button; returns the screen it started, if any. */
	private static Intent cash(GenericActivity screen, String amount) {
		((EditText) screen.findViewById(R.id.edtCashMoney)).setText(amount);
		screen.findViewById(R.id.btnCash).performClick();
		// Lets the click's posted work run before the started activity is read.
		idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String text(GenericActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void withdrawalShowsTheFeePostsThePageAndAsksForTheResult() throws Exception {
		loginNewUser();
		fund("heepay", "100");
		GenericActivity screen = openCash("heepay");
		// heepay charges 1.00 per withdrawal, shown both in the fee field and in the alert
		// sentence.
		assertEquals("1.00", text(screen, R.id.tvCaseFeeDesc));
		assertEquals("每笔提现收取手续费1.00元", text(screen, R.id.tvCashAlertContent));

		Intent page = cash(screen, "30");
		Action post = (Action) page.getSerializableExtra("EXTRA_ACTION");
		// The page action carries the withdraw URL in arg3, mode 3 in arg1 and the POST body in
		// arg5. The body keeps the amount exactly as typed ("30", not "30.00").
		assertEquals(ApiConfig.withdrawUrl, post.arg3);
		assertEquals(3, post.arg1);
		assertEquals("chid=heepay&amount=30&token=" + UserAccountManager.getInstance(context).token, post.arg5);
		WebView webView = (WebView) open(page).findViewById(R.id.customWebView);
		assertTrue(postPage(post.arg3, post.arg5).contains("提现申请成功"));
		// A navigation to a success address is intercepted, and the view loads cashSuccessMsgUrl
		// instead.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.company.example/success");
		assertEquals(ApiConfig.cashSuccessMsgUrl, shadowOf(webView).getLastLoadedUrl());

		// The question about the result comes up only after a delay; advancing the clock 500 ms
		// brings it up.
		later(500);
		assertTrue(dialogTexts().contains("请确认提现是否已完成"));
		// Event recording has to start before the click, or event 4003 posted after it would be
		// missed.
		List<Integer> events = postedEvents();
		clickInDialog("已完成提现");
		await(() -> events.contains(4003));
		// 100 recharged minus 30 withdrawn gives 70.0; the 1.00 fee does not come out of this
		// figure.
		assertTrue(texts(screen.getWindow().getDecorView()).contains("汇付宝：|70.0元|"));
	}

	@Test
	public void aChannelMustBeChosenAndHaveACard() throws Exception {
		loginNewUser();
		GenericActivity screen = openCash(null);
		assertNull(cash(screen, "10"));
		assertEquals("请选择资金账户", ShadowToast.getTextOfLatestToast());

		((GridView) screen.findViewById(R.id.gvPayChannels)).getChildAt(0).performClick();
		assertEquals("2.00", text(screen, R.id.tvCaseFeeDesc));
		assertNull(cash(screen, "10"));
		assertTrue(dialogTexts().contains("您的连连支付账户尚未绑定银行卡，请先绑卡"));
	}

	@Test
	public void theAmountMustBePositiveAndNoMoreThanTheBalance() throws Exception {
		loginNewUser();
		fund("heepay", "20");
		GenericActivity screen = openCash("heepay");
		for (String amount : new String[] {"", "x", "0"}) {
			// Clearing the last toast makes each pass check its own message, not the one left by
			// the pass before.
			ShadowToast.reset();
			assertNull(cash(screen, amount));
			assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		}
		// 20.01 is one cent over the 20 recharged.
		assertNull(cash(screen, "20.01"));
		assertEquals("提现金额不能大于可用余额", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kcbpayTakesNoLessThanTwo() throws Exception {
		loginNewUser();
		fund("kcbpay", "20");
		GenericActivity screen = openCash("kcbpay");
		// kcbpay refuses anything under 2 with its own toast. At exactly 2 it goes ahead, and its
		// page action uses mode 0 rather than heepay's 3.
		assertNull(cash(screen, "1.99"));
		assertEquals("提现金额不能少于2元", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((Action) cash(screen, "2").getSerializableExtra("EXTRA_ACTION")).arg1);
	}

	@Test
	public void withTheKcbAccountAloneItsPanelIsShown() throws Exception {
		loginNewUser();
		UserInfo user = UserAccountManager.getInstance(context).getCurrentUser();
		// Leaving only the kcb finances on the user makes the screen show the rlKcbBg panel.
		user.financeList = user.getKcbFinances(false);
		assertEquals(View.VISIBLE, open(new Action(7), "提现").findViewById(R.id.rlKcbBg).getVisibility());
	}

	@Test
	public void theRecordsShowTheFee() throws Exception {
		loginNewUser();
		fund("llpay", "50");
		// The withdrawal of 12 is posted straight to the page before the screen opens, so the
		// records have an entry to list.
		postPage(ApiConfig.withdrawUrl, "chid=llpay&amount=12&token=" + UserAccountManager.getInstance(context).token);
		GenericActivity screen = openCash("llpay");
		screen.findViewById(R.id.tvCashList).performClick();
		Intent records = shadowOf(screen).getNextStartedActivity();
		// fragIndex and the title are joined and checked as one string: records open as fragment
		// 50.
		assertEquals("50 提现记录", ((Action) records.getSerializableExtra("EXTRA_ACTION")).fragIndex + " "
				+ records.getStringExtra("EXTRA_TITLE_NAME"));
		GenericActivity list = open(records);
		// The amount is shown with two decimals (12 becomes 12.00), and the llpay fee appears as
		// 2.00.
		await(() -> texts(list.getWindow().getDecorView()).contains("金额：12.00元"));
		assertTrue(texts(list.getWindow().getDecorView()).contains("渠道：连连支付|手续费：2.00元|"));
	}
}
