/*
 * Exercises the confirm-invest screen, index 34, for a fresh user who has bound a card on a pay
 * channel and recharged it through the recharge page. investScreen builds that state, waits for
 * the confirm button and ticks the agreement box. The tests then fill the amount, pick channels
 * and coupons, and check the toasts, the confirmation dialogs and the Action of the started tender
 * page, whose arg5 carries the form to post. The tender page itself is exercised by posting that
 * form and steering its web view client.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class InvestJobsTest extends AppTestCase {

	/** A fresh user with a card on llpay holding amount, on the invest screen of a borrow. */
	private GenericActivity investScreen(String amount, String borrow, String payType) throws Exception {
		return investScreen("llpay", amount, borrow, payType);
	}

	/** A fresh user with a card on a channel holding amount, on the invest screen of a borrow. */
	private GenericActivity investScreen(String chid, String amount, String borrow, String payType) throws Exception {
		loginNewUser();
		bindCard(chid);
		// The recharge is posted straight to the recharge address with the session token, so the
		// chosen channel shows amount as its balance.
		postPage(ApiConfig.rechargeUrl, "chid=" + chid + "&amount=" + amount + "&token=" + UserAccountManager.getInstance(context).token);
		Action action = new Action(34);
		action.arg3 = borrow;
		action.arg4 = payType;
		GenericActivity screen = open(action, "确认投资");
		await(() -> screen.findViewById(R.id.btnSure) != null && screen.findViewById(R.id.btnSure).isShown());
		// The short wait lets the screen settle before the box is clicked; that click leaves it
		// ticked, since a second click brings the agreement toast.
		later(100);
		screen.findViewById(R.id.cbServiceInfo).performClick();
		return screen;
	}

	private static Action started(GenericActivity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return (Action) intent.getSerializableExtra("EXTRA_ACTION");
	}

	/**
	 * Fills the amount, presses confirm and returns the latest toast, which can be an older one
	 * when the press opens a dialog instead.
	 */
	private static String toastAfterSure(GenericActivity screen, String amount) {
		((EditText) screen.findViewById(R.id.etInvestmentMoney)).setText(amount);
		screen.findViewById(R.id.btnSure).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String channel(GenericActivity screen, int row) {
		ListView list = screen.findViewById(R.id.lvChannelList);
		// Builds the row view from the adapter, so its balance can be read whether or not the row
		// is on screen.
		return texts(list.getAdapter().getView(row, null, list));
	}

	@Test
	public void investWithACouponThroughTheTenderPage() throws Exception {
		GenericActivity invest = investScreen("10000", "102", "1");
		String token = UserAccountManager.getInstance(context).token;
		assertEquals("起投金额：500元", ((TextView) invest.findViewById(R.id.tvStartFinance)).getText().toString());
		assertEquals("可用余额(元)：|10000.0|", channel(invest, 0));

		invest.findViewById(R.id.rlJiaxiquan).performClick();
		ListView coupons = ShadowDialog.getLatestDialog().findViewById(R.id.lvChoseRateCoupon);
		// Tapping the first coupon row and confirming puts that coupon's name on the coupon line.
		coupons.getAdapter().getView(0, null, coupons).performClick();
		clickInDialog("确定");
		assertEquals("新手加息券1.0%", ((TextView) invest.findViewById(R.id.tvShowCoupon)).getText().toString());

		((EditText) invest.findViewById(R.id.etInvestmentMoney)).setText("5000");
		invest.findViewById(R.id.btnSure).performClick();
		// 5000 meets the coupon condition, so the press goes straight to the confirmation dialog
		// naming the borrow and the amount.
		assertTrue(dialogTexts().contains("项目名称：安享计划B102\n投资金额：5000元"));
		List<Integer> events = postedEvents();
		clickInDialog("确定");
		Intent intent = shadowOf(invest).getNextStartedActivity();
		Action page = (Action) intent.getSerializableExtra("EXTRA_ACTION");
		// Confirming starts index 1001 with the invest address in arg3, 1 in arg1 and the form in
		// arg5: source, borrow id, amount, token, coupon id and channel, in that order.
		assertEquals(1001, page.fragIndex);
		assertEquals(ApiConfig.investUrl, page.arg3);
		assertEquals(1, page.arg1);
		assertTrue(page.arg5.matches("tsource=android&id=102&amount=5000&token=" + token + "&incrid=\\d+&chid=llpay"));

		// the tender page: it takes the posted reqdata, then leads to the success address
		GenericActivity web = open(intent);
		// Posting that form to the invest address answers with a success page.
		assertTrue(postPage(page.arg3, page.arg5).contains("投资成功"));
		WebView view = web.findViewById(R.id.customWebView);
		// A link to the success address makes the page's client load the investMsgUrl address
		// instead.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.company.example/success");
		assertEquals(ApiConfig.investMsgUrl, shadowOf(view).getLastLoadedUrl());

		// Half a second later the screen asks whether the investment finished; confirming posts
		// 4007 and refreshes the balance to 10000 - 5000 = 5000.
		later(500);
		assertTrue(dialogTexts().contains("请确认投资是否已完成"));
		clickInDialog("已完成投资");
		await(() -> events.contains(4007) && channel(invest, 0).equals("可用余额(元)：|5000.0|"));
	}

	@Test
	public void theTappedChannelIsTheOneInvestedFrom() throws Exception {
		// The card is bound and recharged on the second channel; tapping its row makes it the
		// channel named in the form.
		GenericActivity invest = investScreen("heepay", "10000", "102", "1");
		ListView channels = invest.findViewById(R.id.lvChannelList);
		channels.getChildAt(1).performClick();
		later(100);
		// With no coupon and 3300 below the 5000 condition, the press goes straight to the
		// confirmation dialog, so one confirm starts the tender page.
		toastAfterSure(invest, "3300");
		clickInDialog("确定");
		assertTrue(started(invest).arg5.endsWith("&chid=heepay"));
	}

	@Test
	public void amountAndAccountAreCheckedBeforeTheConfirmation() throws Exception {
		// 400000 is recharged so that both the balance check and the single-investment cap can be
		// reached at the end.
		GenericActivity invest = investScreen("400000", "102", "1");
		// An empty amount and one below the 500 minimum are refused by toast, and the too-low
		// amount is also cleared from the field.
		assertEquals("请输入正确的投资金额", toastAfterSure(invest, ""));
		assertEquals("投资金额不能少于500.0元！", toastAfterSure(invest, "100"));
		assertEquals("", ((EditText) invest.findViewById(R.id.etInvestmentMoney)).getText().toString());

		invest.findViewById(R.id.cbServiceInfo).performClick();
		assertEquals("请先阅读并同意投标协议", toastAfterSure(invest, "600"));
		invest.findViewById(R.id.cbServiceInfo).performClick();

		// no account chosen: the selected first row tapped again
		ListView channels = invest.findViewById(R.id.lvChannelList);
		channels.getAdapter().getView(0, null, channels).performClick();
		assertEquals("请选择资金账户", toastAfterSure(invest, "600"));

		// an account without a card is sent to bind one
		channels.getAdapter().getView(1, null, channels).performClick();
		toastAfterSure(invest, "600");
		// The second channel has no card for this user, so a dialog offers binding, and its button
		// starts the account screen with that channel in arg3.
		assertTrue(dialogTexts().contains("您的汇付宝账户尚未绑定银行卡，请先绑卡"));
		clickInDialog("去绑卡");
		Intent bind = shadowOf(invest).getNextStartedActivity();
		assertEquals("资金账户", bind.getStringExtra("EXTRA_TITLE_NAME"));
		assertEquals("heepay", ((Action) bind.getSerializableExtra("EXTRA_ACTION")).arg3);

		// back to the llpay account, which has the card
		channels.getAdapter().getView(0, null, channels).performClick();
		later(100);
		// The balance is checked before the cap: 500000 exceeds the 400000 balance, while 350000
		// fits it and trips the 300000 cap.
		assertEquals("可用余额不足，请先充值", toastAfterSure(invest, "500000"));
		assertEquals("单笔投资金额不能超过300000.0元", toastAfterSure(invest, "350000"));
	}

	@Test
	public void couponConditionPromptsAndTheAgreement() throws Exception {
		GenericActivity invest = investScreen("10000", "102", "1");
		// no coupon on an amount above the condition: the user is told of it and may go on
		((EditText) invest.findViewById(R.id.etInvestmentMoney)).setText("6000");
		invest.findViewById(R.id.btnSure).performClick();
		assertTrue(dialogTexts().contains("投资金额满5000元即可使用加息券，您还没有选择加息券，是否继续投资？"));
		// Continuing leads to the usual confirmation, cancelled here so the screen stays open for
		// the next steps.
		clickInDialog("继续投资");
		assertTrue(dialogTexts().contains("投资金额：6000元"));
		clickInDialog("取消");

		// closing the coupon list with none chosen
		invest.findViewById(R.id.rlJiaxiquan).performClick();
		clickInDialog("确定");
		assertEquals("您没有选择加息券", ShadowToast.getTextOfLatestToast());

		// a coupon on an amount below the condition goes without it
		invest.findViewById(R.id.rlJiaxiquan).performClick();
		ListView coupons = ShadowDialog.getLatestDialog().findViewById(R.id.lvChoseRateCoupon);
		// The second coupon is chosen, but 600 is below its 5000 condition, so continuing drops it
		// and the form carries no incrid.
		coupons.getAdapter().getView(1, null, coupons).performClick();
		clickInDialog("确定");
		((EditText) invest.findViewById(R.id.etInvestmentMoney)).setText("600");
		invest.findViewById(R.id.btnSure).performClick();
		assertTrue(dialogTexts().contains("投资金额不足5000元，所选加息券不能使用，是否继续投资？"));
		clickInDialog("继续投资");
		// The first click continues without the coupon and the second confirms the investment.
		clickInDialog("确定");
		assertFalse(started(invest).arg5.contains("incrid"));

		// the agreement page of the borrow
		invest.findViewById(R.id.tvServiceTip).performClick();
		Intent intent = shadowOf(invest).getNextStartedActivity();
		Action agreement = (Action) intent.getSerializableExtra("EXTRA_ACTION");
		// The agreement link starts a page with the borrow id appended to the agreement address,
		// and that page's web view loads it.
		assertEquals(ApiConfig.agreementUrl + "&id=102", agreement.arg3);
		assertEquals("投标协议", agreement.arg4);
		GenericActivity web = open(intent);
		assertEquals(agreement.arg3, shadowOf((WebView) web.findViewById(R.id.customWebView)).getLastLoadedUrl());
	}

	@Test
	public void aBorrowWithoutCouponsRefusesTheCouponList() throws Exception {
		loginNewUser();
		Action action = new Action(34);
		action.arg3 = "103";
		action.arg4 = "4";
		GenericActivity invest = open(action, "确认投资");
		await(() -> invest.findViewById(R.id.btnSure) != null && invest.findViewById(R.id.btnSure).isShown());
		// Without a card or recharge the first row shows a 0.0 balance and a recharge link, and
		// borrow 103 only answers the coupon line with a toast.
		assertEquals("可用余额(元)：|0.0|充值|", channel(invest, 0));
		invest.findViewById(R.id.rlJiaxiquan).performClick();
		assertEquals("该项目不能使用加息券", ShadowToast.getTextOfLatestToast());
	}
}
