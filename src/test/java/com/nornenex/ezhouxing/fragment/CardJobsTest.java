/*
 * Robolectric tests drive the card screen (Action 23), the unbind screen (25), the pay channel
 * choice (55) and BankCardBindListFragment through their real views, checking texts, toasts,
 * dialogs and the Intents each click starts. A test logs in a fresh user when it needs one and may
 * bind a card on the server with bindCard. It then opens screens with an Action whose arg fields
 * carry the channel id or the choice mode. Started screens are read from the shadow activity's
 * queue, so each started() call takes the next start in click order. Server results are awaited
 * through the event ids collected by postedEvents(), which is taken just before the click that
 * causes them.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Cards and channels (23), unbinding (25), the pay channel choice (55) and BankCardBindListFragment. */
public class CardJobsTest extends AppTestCase {

	/**
	 * The channel id travels in arg3, which the card screen reads to pick the account; the title
	 * is the same for every channel.
	 */
	private GenericActivity openCard(String chid) {
		Action action = new Action(23);
		action.arg3 = chid;
		return open(action, "资金账户");
	}

	/**
	 * A missing view or a non-TextView id fails with an exception here rather than with an
	 * assertion message.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The Action of the screen the activity started, checked to be that index with that title. */
	private static Action started(Activity screen, int index, String title) {
		// getNextStartedActivity removes the Intent it returns, so consecutive calls see
		// consecutive starts. If the click started nothing, the result is null and the next line
		// throws.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		Action action = (Action) intent.getSerializableExtra("EXTRA_ACTION");
		// Index and title are joined into one string, so a mismatch in either shows both values in
		// the failure message.
		assertEquals(index + " " + title, action.fragIndex + " " + intent.getStringExtra("EXTRA_TITLE_NAME"));
		return action;
	}

	@Test
	public void bindingTheKcbCardThroughItsPage() throws Exception {
		loginNewUser();
		rememberLogin();
		GenericActivity screen = openCard("kcbpay");
		// A new user has no card on this channel, so bank, number and status all show the unbound
		// label.
		assertEquals("未绑定|未绑定|未绑定", text(screen, R.id.tvPayBank) + "|" + text(screen, R.id.tvPayCardNum) + "|"
				+ text(screen, R.id.tvPayStatus));
		// Without a card, this channel shows the contact-service row; the bound third-party case
		// below expects it gone.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llContactService).getVisibility());

		// The bind button starts web page screen 1001 with an empty title. arg3 holds the URL,
		// arg4 the page heading and arg5 the POST body, which puts the channel first and the token
		// second.
		clickText(screen.getWindow().getDecorView(), "开户绑卡");
		Action page = started(screen, 1001, "");
		assertEquals(ApiConfig.bindBankCardUrl, page.arg3);
		assertEquals("开户绑卡", page.arg4);
		assertEquals("chid=kcbpay&token=" + UserAccountManager.getInstance(context).token, page.arg5);
		// Posting the body as the web view would completes the bind on the server, so the later
		// refresh finds a card there.
		assertTrue(postPage(page.arg3, page.arg5).contains("银行卡绑定成功"));

		// The confirmation dialog only appears after simulated time moves on, so the clock is
		// advanced before reading the dialog texts.
		later(500);
		assertTrue(dialogTexts().contains("请确认银行卡是否已绑定完成"));
		// The event list is taken before the dialog click so the 4003 posted in response is
		// recorded.
		List<Integer> events = postedEvents();
		clickInDialog("已完成绑卡");
		await(() -> events.contains(4003));
		assertEquals("中国工商银行|已绑定|重置交易密码", text(screen, R.id.tvPayBank) + "|" + text(screen, R.id.tvPayStatus)
				+ "|" + text(screen, R.id.btnPayBind));
		// The card number is masked: the first four digits, then asterisks, then the last four
		// digits.
		assertTrue(text(screen, R.id.tvPayCardNum).matches("6222\\*+\\d{4}"));
	}

	@Test
	public void theKcbAccountBecomesTheDefaultChannel() throws Exception {
		loginNewUser();
		// The card is bound on the server up front, so the screen opens already bound and offers
		// to set the default.
		bindCard("kcbpay");
		GenericActivity screen = openCard("kcbpay");
		assertEquals("设为默认", text(screen, R.id.tvPayDefault));
		List<Integer> events = postedEvents();
		// On a bound channel, clicking the set-default row calls the server and posts 4009; only
		// after that does the label change.
		screen.findViewById(R.id.llPaySet).performClick();
		await(() -> events.contains(4009));
		assertEquals("默认支付渠道设置成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("默认支付渠道", text(screen, R.id.tvPayDefault));
		// The user is reloaded from the server, so the payChannel check reads the stored value
		// rather than the screen's own state.
		call(cb -> UserAccountManager.getInstance(context).autoLogin(context, cb));
		assertEquals("kcbpay", UserAccountManager.getInstance(context).getCurrentUser().payChannel);

		// A fresh card screen for the channel that is already the default refuses with a toast.
		openCard("kcbpay").findViewById(R.id.llPaySet).performClick();
		assertEquals("该渠道已是默认支付渠道", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyABoundKcbAccountCanBeTheDefault() throws Exception {
		loginNewUser();
		// The third-party channel is refused on its type before any binding is checked; the kcbpay
		// channel is refused for lacking a card.
		openCard("heepay").findViewById(R.id.llPaySet).performClick();
		assertEquals("第三方支付渠道不能设为默认支付渠道", ShadowToast.getTextOfLatestToast());
		openCard("kcbpay").findViewById(R.id.llPaySet).performClick();
		assertEquals("请先绑定银行卡", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aThirdPartyCardIsBoundElsewhereAndUnboundHere() throws Exception {
		loginNewUser();
		// A third-party channel cannot bind from this screen and answers only with a toast.
		clickText(openCard("heepay").getWindow().getDecorView(), "绑定银行卡");
		assertEquals("该渠道暂不支持在此绑卡，请先开户绑卡", ShadowToast.getTextOfLatestToast());

		bindCard("heepay");
		GenericActivity screen = openCard("heepay");
		// Once a third-party card is bound, the contact-service row is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.llContactService).getVisibility());
		clickText(screen.getWindow().getDecorView(), "解绑银行卡");
		// Unbinding starts screen 25 with the channel id in arg3, the same field the card screen
		// itself reads.
		assertEquals("heepay", started(screen, 25, "解绑银行卡").arg3);
	}

	@Test
	public void theKcbPasswordPage() throws Exception {
		loginNewUser();
		bindCard("kcbpay");
		GenericActivity screen = openCard("kcbpay");
		clickText(screen.getWindow().getDecorView(), "重置交易密码");
		// The reset page body lists the token before the channel, the reverse of the bind body's
		// order.
		Action page = started(screen, 1001, "");
		assertEquals(ApiConfig.resetPasswordUrl, page.arg3);
		assertEquals("重置交易密码", page.arg4);
		assertEquals("token=" + UserAccountManager.getInstance(context).token + "&chid=kcbpay", page.arg5);
		assertTrue(postPage(page.arg3, page.arg5).contains("交易密码重置成功"));
	}

	@Test
	public void theCardScreenNeedsAUserAndAKnownChannel() throws Exception {
		// Without a logged-in user, the screen finishes immediately with a login toast; this is
		// checked before any login happens.
		assertTrue(openCard("kcbpay").isFinishing());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		loginNewUser();
		// A channel the user has no account on also finishes the screen, with a different toast.
		assertTrue(openCard("alipay").isFinishing());
		assertEquals("请选择资金账户", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unbindingACard() throws Exception {
		loginNewUser();
		bindCard("heepay");
		// The card screen is kept open so the end of the test can check that it redraws after the
		// unbind.
		GenericActivity card = openCard("heepay");
		Action action = new Action(25);
		action.arg3 = "heepay";
		GenericActivity screen = open(action, "解绑银行卡");
		// The unbind screen shows the bound card's bank and its masked number, in the same mask as
		// the card screen.
		assertEquals("招商银行", text(screen, R.id.tvBankName));
		assertTrue(text(screen, R.id.tvCardNum).matches("6222\\*+\\d{4}"));

		// Unbinding asks for confirmation first; confirming leads to a 4003 event, a success toast
		// and the screen finishing.
		screen.findViewById(R.id.btnUnbundling).performClick();
		assertTrue(dialogTexts().contains("您是否要解绑银行卡？"));
		List<Integer> events = postedEvents();
		clickInDialog("确定");
		await(() -> events.contains(4003));
		assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// the card screen redraws on 4003 from the user, logged in again before it
		assertEquals("未绑定|绑定银行卡", text(card, R.id.tvPayBank) + "|" + text(card, R.id.btnPayBind));
	}

	@Test
	public void unbindingWithoutACardOrAnAccountSaysSo() throws Exception {
		loginNewUser();
		Action action = new Action(25);
		action.arg3 = "llpay";
		GenericActivity screen = open(action, "解绑银行卡");
		// Confirming on a channel with no card only shows a toast, and the screen stays open.
		screen.findViewById(R.id.btnUnbundling).performClick();
		clickInDialog("确定");
		await(() -> "该渠道未绑定银行卡".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		// a channel the user has no account on
		action.arg3 = "alipay";
		// With no account on the channel, the toast comes without any server round trip, so it is
		// read without waiting.
		open(action, "解绑银行卡").findViewById(R.id.btnUnbundling).performClick();
		clickInDialog("确定");
		assertEquals("请选择资金账户", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * arg1 selects the mode; the test below uses 1 for recharge, 2 for withdrawal and 3 for the
	 * account, each under its own title.
	 */
	private GenericActivity openChoice(int type, String title) {
		Action action = new Action(55);
		action.arg1 = type;
		return open(action, title);
	}

	@Test
	public void thePayChannelChoiceOpensRechargeWithdrawalOrTheAccount() throws Exception {
		loginNewUser();
		GenericActivity charge = openChoice(1, "充值");
		// Recharge mode labels the kcb row for bank-card recharge and hides the third-party
		// section. The kcb row starts recharge screen 6 for that channel.
		assertEquals("银行卡充值", text(charge, R.id.tvKcbChannelText));
		assertEquals(View.GONE, charge.findViewById(R.id.rlThirdPart).getVisibility());
		charge.findViewById(R.id.rlKcbBg).performClick();
		assertEquals("kcbpay", started(charge, 6, "充值").arg3);

		GenericActivity cash = openChoice(2, "提现");
		assertEquals("请选择提现渠道", text(cash, R.id.tvPayChannelText));
		// Withdrawal mode lists two channels in the grid; the second one starts withdrawal screen
		// 7 with its channel id in arg3.
		GridView grid = (GridView) cash.findViewById(R.id.gvPayChannels);
		assertEquals(2, grid.getChildCount());
		grid.getChildAt(1).performClick();
		assertEquals("heepay", started(cash, 7, "提现").arg3);

		GenericActivity account = openChoice(3, "资金账户");
		// Account mode uses the grid to pick a channel, and the first entry opens card screen 23
		// for it.
		assertEquals("请选择要绑卡的渠道", text(account, R.id.tvPayChannelText));
		((GridView) account.findViewById(R.id.gvPayChannels)).getChildAt(0).performClick();
		assertEquals("llpay", started(account, 23, "资金账户").arg3);
	}

	@Test
	public void theChoiceMarksTheDefaultChannelAfter4009() throws Exception {
		loginNewUser();
		bindCard("kcbpay");
		GenericActivity screen = openChoice(3, "资金账户");
		// The default icon stays hidden until a 4009 event. The test sets the default through the
		// manager and posts 4009 itself, to show that the screen reacts to the event alone.
		assertEquals(View.GONE, screen.findViewById(R.id.ivKcbDefaultIcon).getVisibility());
		call(cb -> UserAccountManager.getInstance(context).setDefaultPayChannel("kcbpay", cb));
		EventBus.getDefault().post(new IntHolder(4009));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ivKcbDefaultIcon).getVisibility());
	}

	@Test
	public void theCardListBindsUnbindsAndSetsTheDefault() throws Exception {
		loginNewUser();
		rememberLogin();
		// rememberLogin precedes the list because the bind flow below logs the user in again. The
		// list shows one row per channel, and the third row is the unbound third-party channel.
		Activity screen = show(new BankCardBindListFragment());
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.lvCardList);
		assertEquals(3, list.getChildCount());
		View heepay = list.getChildAt(2);
		// texts joins every visible text with a trailing bar, so the whole unbound row can be
		// compared as one string.
		assertEquals("设为默认|开户行：|未绑定|卡号：|未绑定|状态：|未绑定|绑定银行卡|", texts(heepay));

		// Setting the default on an unbound row is refused with this list's own toast, which
		// differs from the card screen's wording.
		list.getChildAt(1).findViewById(R.id.llPayChannelSet).performClick();
		assertEquals("需要先绑定银行卡，才能设置为默认支付渠道！", ShadowToast.getTextOfLatestToast());

		clickText(heepay, "绑定银行卡");
		// The list starts the same web page screen 1001 as the card screen, but with a different
		// heading in arg4.
		Action page = started(screen, 1001, "");
		assertEquals(ApiConfig.bindBankCardUrl, page.arg3);
		assertEquals("绑定银行卡", page.arg4);
		assertEquals("chid=heepay&token=" + UserAccountManager.getInstance(context).token, page.arg5);
		postPage(page.arg3, page.arg5);
		later(500);
		List<Integer> events = postedEvents();
		// The confirmation button in this dialog has different wording from the card screen's
		// dialog.
		clickInDialog("绑卡完成");
		await(() -> events.contains(4003));
		// idle lets the adapter rebuild its rows, so the row is fetched again instead of reusing
		// the old view.
		idle();
		heepay = list.getChildAt(2);
		assertTrue(texts(heepay).contains("招商银行"));

		heepay.findViewById(R.id.llPayChannelSet).performClick();
		// Any event after the 4003 already recorded marks the set-default result, after which the
		// toast and the row label are checked.
		await(() -> events.size() > 1);
		idle();
		assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list.getChildAt(2)).contains("默认支付渠道"));

		// Once bound, the row offers unbinding, which starts screen 25 with the row's channel id.
		clickText(list.getChildAt(2), "解除绑定");
		assertEquals("heepay", started(screen, 25, "解绑银行卡").arg3);
	}

	@Test
	public void aRowReusedFromARestrictedChannelStillUnbindsACard() throws Exception {
		loginNewUser();
		bindCard("heepay");
		// Invalidating the middle channel's account turns its row into a restricted one before the
		// list is built.
		UserAccountManager.getInstance(context).getCurrentUser().getAccount("llpay").setChValid("0");
		ListView list = (ListView) show(new BankCardBindListFragment()).findViewById(R.id.lvCardList);
		// A row is built for position 1 and then passed back as convertView for position 2, so the
		// bound third-party row must reset the disabled state it inherits.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(list.getAdapter().getView(2, row, list).findViewById(R.id.btnBindState).isEnabled());
	}
}
