/*
 * Covers the recharge screen and its record list against the test server. openCharge opens the
 * screen with a preselected channel id in arg3, and charge types an amount, presses the button and
 * returns whatever screen was started. heepay posts a form page, then asks the user to confirm,
 * then refreshes through 4003. llpay hands its order to a payment component, whose answer is
 * unpaid unless a static test flag is set. kcbpay has a panel of its own. The tests also cover
 * input checks, unbound cards, channels restricted by their valid flag, and a screen opened with
 * no user.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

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

/** Recharge (6) and its records (49). */
public class RechargeJobsTest extends AppTestCase {

	/**
	 * arg3 carries the channel id to preselect; null opens the screen with none chosen.
	 */
	private GenericActivity openCharge(String chid) {
		Action action = new Action(6);
		action.arg3 = chid;
		return open(action, "充值");
	}

	/** Types the amount and presses the charge button; returns the screen it started, if any. */
	private static Intent charge(GenericActivity screen, String amount) {
		((EditText) screen.findViewById(R.id.edtChargeMoney)).setText(amount);
		// idle lets any request started by the click finish before the started screen is read.
		screen.findViewById(R.id.btnCharge).performClick();
		idle();
		// Null when the click started nothing, which the input-check tests rely on.
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Joins the visible texts of the whole window, dialogs excluded, so balances and tab texts can
	 * be matched as one string.
	 */
	private static String screenTexts(GenericActivity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	@Test
	public void rechargePostsThePageAndThenAsksForTheResult() throws Exception {
		loginNewUser();
		bindCard("heepay");
		GenericActivity screen = openCharge("heepay");
		// Each channel's balance is listed, all 0.0 before any recharge.
		assertTrue(screenTexts(screen).contains("快充宝：|0.0元|连连支付：|0.0元|汇付宝：|0.0元"));

		Intent page = charge(screen, "100");
		// The recharge is posted as a web page (1001): arg3 is the address and arg5 the form body
		// with channel, amount and the user's token.
		Action post = (Action) page.getSerializableExtra("EXTRA_ACTION");
		assertEquals(1001, post.fragIndex);
		assertEquals(ApiConfig.rechargeUrl, post.arg3);
		assertEquals("chid=heepay&amount=100&token=" + UserAccountManager.getInstance(context).token + "&payment=45",
				post.arg5);
		open(page);
		// The same form is posted to the server directly, because the shadow web view does not
		// load pages. This post is what credits the account.
		assertTrue(postPage(post.arg3, post.arg5).contains("充值成功"));

		// The confirmation dialog comes after a delay, which later(500) waits out.
		later(500);
		assertTrue(dialogTexts().contains("请确认充值是否已完成"));
		// Captured before confirming, so 4003 is known to come from the confirm click.
		List<Integer> events = postedEvents();
		clickInDialog("已完成充值");
		await(() -> events.contains(4003));
		// After the refresh, the 100 shows both in the available balance and in heepay's row.
		assertTrue(screenTexts(screen).contains("可用余额(元)|100.0元|"));
		assertTrue(screenTexts(screen).contains("汇付宝：|100.0元|"));
	}

	@Test
	public void llpayHandsItsOrderToThePaymentWhichAnswersUnpaid() throws Exception {
		loginNewUser();
		bindCard("llpay");
		GenericActivity screen = openCharge("llpay");
		// llpay starts no screen; its order goes to the payment component, whose answer shows in a
		// dialog.
		assertNull(charge(screen, "50"));
		await(() -> dialogTexts().contains("支付未完成[1006]"));
	}

	@Test
	public void aPaidAnswerSaysSoAndRefreshes() throws Exception {
		loginNewUser();
		bindCard("llpay");
		GenericActivity screen = openCharge("llpay");
		// The flag is static, so the finally block resets it even when the wait fails; otherwise
		// later tests would get a paid answer too.
		com.zenbevio.pay.utils.b.answerPaidForTest = true;
		try {
			charge(screen, "50");
			await(() -> dialogTexts().contains("充值成功！"));
		} finally {
			com.zenbevio.pay.utils.b.answerPaidForTest = false;
		}
		List<Integer> events = postedEvents();
		clickInDialog("确定");
		await(() -> events.contains(4003));
	}

	@Test
	public void anOrderTheServerRefusesIsReported() throws Exception {
		loginNewUser();
		bindCard("llpay");
		// An amount of 0 passes the number check but the server refuses the order, and the failure
		// shows in a dialog.
		charge(openCharge("llpay"), "0");
		await(() -> dialogTexts().contains("获取支付订单失败，请稍后重试"));
	}

	@Test
	public void aChannelMustBeChosenAndOneWithoutACardOffersToBindOne() throws Exception {
		loginNewUser();
		GenericActivity screen = openCharge(null);
		assertNull(charge(screen, "10"));
		assertEquals("请选择资金账户", ShadowToast.getTextOfLatestToast());

		GridView grid = (GridView) screen.findViewById(R.id.gvPayChannels);
		// The grid holds only the two third-party channels; kcbpay is shown in its own panel.
		assertEquals(2, grid.getChildCount());
		// Cell 0 is llpay, which has no bound card yet, so the charge is stopped and binding is
		// offered instead.
		grid.getChildAt(0).performClick();
		assertNull(charge(screen, "10"));
		assertTrue(dialogTexts().contains("您的连连支付账户尚未绑定银行卡，请先绑卡"));
		clickInDialog("去绑卡");
		Intent bind = shadowOf(screen).getNextStartedActivity();
		// Binding opens the fund-account screen (23) with the channel id in arg3.
		assertEquals(23, ((Action) bind.getSerializableExtra("EXTRA_ACTION")).fragIndex);
		assertEquals("llpay", ((Action) bind.getSerializableExtra("EXTRA_ACTION")).arg3);
		assertEquals("资金账户", bind.getStringExtra("EXTRA_TITLE_NAME"));
	}

	@Test
	public void theAmountMustBeANumber() throws Exception {
		loginNewUser();
		bindCard("heepay");
		GenericActivity screen = openCharge("heepay");
		assertNull(charge(screen, ""));
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
		// Reset between the two checks so the second toast is proven to come from "1a" and not
		// from the empty amount.
		ShadowToast.reset();
		assertNull(charge(screen, "1a"));
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kcbpayShowsItsOwnPanelInsteadOfTheGrid() throws Exception {
		loginNewUser();
		GenericActivity screen = openCharge("kcbpay");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rlKcbBg).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.llThirdPartChannels).getVisibility());
		// kcbpay also needs a bound card, so charging only raises the binding dialog.
		charge(screen, "10");
		assertTrue(dialogTexts().contains("您的快充宝账户尚未绑定银行卡"));
	}

	@Test
	public void onlyUsableChannelsTakeARecharge() throws Exception {
		loginNewUser();
		UserInfo user = UserAccountManager.getInstance(context).getCurrentUser();
		// With heepay restricted, recharge lists only llpay, while the withdrawal screen (7) still
		// lists both channels.
		user.getAccount("heepay").setChValid("0");
		user.setValidFinances();
		assertEquals(1, ((GridView) openCharge(null).findViewById(R.id.gvPayChannels)).getChildCount());
		Action cash = new Action(7);
		assertEquals(2, ((GridView) open(cash, "提现").findViewById(R.id.gvPayChannels)).getChildCount());
	}

	@Test
	public void withTheKcbAccountAloneUsableItsPanelIsShown() throws Exception {
		loginNewUser();
		UserInfo user = UserAccountManager.getInstance(context).getCurrentUser();
		// With both third-party channels restricted, the kcbpay panel shows even though no channel
		// was passed.
		user.getAccount("llpay").setChValid("0");
		user.getAccount("heepay").setChValid("0");
		user.setValidFinances();
		assertEquals(View.VISIBLE, openCharge(null).findViewById(R.id.rlKcbBg).getVisibility());
	}

	@Test
	public void aChannelTappedAgainIsNoLongerChosen() throws Exception {
		loginNewUser();
		GenericActivity screen = openCharge("heepay");
		((GridView) screen.findViewById(R.id.gvPayChannels)).getChildAt(1).performClick();
		assertNull(charge(screen, "10"));
		assertEquals("请选择资金账户", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAUserTheScreenCloses() {
		// With no user logged in there are no accounts, so the screen shows a toast and finishes
		// as soon as it opens.
		GenericActivity screen = openCharge(null);
		assertEquals("您还没有可用的资金账户，请先绑定银行卡", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theRecordsOfTheChosenChannel() throws Exception {
		loginNewUser();
		bindCard("heepay");
		String token = "&token=" + UserAccountManager.getInstance(context).token;
		// A heepay recharge of 25 is posted straight to the server, so that channel has exactly
		// one record.
		postPage(ApiConfig.rechargeUrl, "chid=heepay&amount=25" + token + "&payment=45");
		GenericActivity screen = openCharge("heepay");
		screen.findViewById(R.id.tvRechargeList).performClick();
		Intent records = shadowOf(screen).getNextStartedActivity();
		assertEquals("49 充值记录", ((Action) records.getSerializableExtra("EXTRA_ACTION")).fragIndex + " "
				+ records.getStringExtra("EXTRA_TITLE_NAME"));
		GenericActivity list = open(records);
		await(() -> screenTexts(list).contains("金额：25.00元"));
		assertTrue(screenTexts(list).contains("成功|渠道：汇付宝|"));

		// The record screen (49) lists only the channel in arg3, and llpay has none.
		Action other = new Action(49);
		other.arg3 = "llpay";
		GenericActivity empty = open(other, "充值记录");
		await(() -> screenTexts(empty).contains("暂无数据"));
	}
}
