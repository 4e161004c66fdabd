/*
 * Checks the account tab and the screens it leads to against the test server. The account screen
 * follows the login state through events posted by hand: 4001 after login, 4003 for refreshed
 * figures, 4002 after logout. Its entries start other screens, identified by the "index title"
 * string from startedScreen. Further tests read the investment list, its repayment detail and its
 * paging, the coupon tabs, and how UserInfo splits the user's accounts by channel and by the
 * channel's valid flag.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.ui.GenericActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My account (5), my investments (10) with the investment detail (22), my rewards (9), online service (54). */
public class MyAccountJobsTest extends AppTestCase {

	@Test
	public void myAccountShowsLoggedOutViewThenTheUserOn4001To4003() throws Exception {
		// With no user logged in, the logged-out block shows and the user block is hidden.
		GenericActivity screen = open(new Action(5), "");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.liLogout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.liLogin).getVisibility());

		String name = loginNewUser();
		// The screen was opened before the login, so 4001 is posted to make it redraw for the new
		// user.
		EventBus.getDefault().post(new IntHolder(4001));
		// the welcome message is unread
		await(() -> screen.findViewById(R.id.ivMessageRed).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.liLogin).getVisibility());
		assertTrue(texts(screen.findViewById(R.id.liLogin)).startsWith(name + "|累计投资达标即可申请VIP|"));

		investThroughPages("10000");
		EventBus.getDefault().post(new IntHolder(4003));
		// idle lets the refresh triggered by 4003 finish before the labels are read.
		idle();
		// available, receivable (principal and the 12 months' interest) and the tender total
		assertEquals("可申请开通VIP", label(screen, R.id.tvVipStatusTip));
		assertEquals("0.0", label(screen, R.id.tvUserMoney));
		// 10999.96 is the 10000 principal plus 999.96 of interest. The available balance is 0.0
		// because all of it was invested.
		assertEquals("10999.96", label(screen, R.id.tvUserAccept));
		assertEquals("10000.00", label(screen, R.id.tvTotalMoney));

		// With the current user cleared, 4002 must bring back the logged-out view and blank the
		// name label.
		UserAccountManager.getInstance(context).setCurrentUser(null);
		EventBus.getDefault().post(new IntHolder(4002));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.liLogout).getVisibility());
		assertEquals("", label(screen, R.id.tvName));
	}

	@Test
	public void myAccountEntriesOpenTheirScreensAndAskForLoginWhenLoggedOut() throws Exception {
		GenericActivity screen = open(new Action(5), "");
		screen.findViewById(R.id.liMyInvest).performClick();
		// Logged out, both the investment entry and the VIP entry start index 1 with an empty
		// title. Help opens index 26 whatever the login state.
		assertEquals("1 ", startedScreen(screen));
		screen.findViewById(R.id.liMyVip).performClick();
		assertEquals("1 ", startedScreen(screen));
		screen.findViewById(R.id.liMyHelp).performClick();
		assertEquals("26 帮助与关于", startedScreen(screen));

		loginNewUser();
		EventBus.getDefault().post(new IntHolder(4001));
		// The last three entries all lead to account information (11), so a click target that
		// misses would show up as a different entry in the joined result.
		int[] entries = {R.id.rlMessage, R.id.rlCmdRecharge, R.id.rlCmdCash, R.id.liMyInvest, R.id.liMyReward,
				R.id.liMySetting, R.id.tvName, R.id.ivUserProfile};
		StringBuilder opened = new StringBuilder();
		// startedScreen is read after each click, so every entry is matched with the screen that
		// it alone started.
		for (int entry : entries) {
			screen.findViewById(entry).performClick();
			opened.append(startedScreen(screen)).append('|');
		}
		assertEquals("8 消息中心|55 充值|55 提现|10 我的投资|9 我的奖励|11 账户信息|11 账户信息|11 账户信息|",
				opened.toString());
	}

	@Test
	public void myInvestmentsListEachCategoryAndOpenTheDetailWithItsRepayments() throws Exception {
		loginNewUser();
		investThroughPages("1000");
		GenericActivity screen = open(new Action(10), "我的投资");
		await(() -> screenTexts(screen).contains("待收金额"));
		assertEquals("全部|回款中|已结清|", texts(screen.findViewById(R.id.layoutTab)));
		ViewGroup list = screen.findViewById(R.id.lvInvestList);
		View row = rowWith(list, "安享计划B102");
		// For 1000 invested, the amount still to receive is 1000 plus 99.96 of interest, giving
		// 1099.96. This is the same shape as the 10000 case on the account screen.
		assertTrue(texts(row).contains("1000.00|待收金额：1099.96元|"));

		row.performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("收款明细", started.getStringExtra("EXTRA_TITLE_NAME"));
		// The detail screen is opened from the captured intent, because the shadow only records
		// the start and does not launch it.
		GenericActivity detail = open(started);
		await(() -> detail.findViewById(R.id.nsDetailList) != null && detail.findViewById(R.id.nsDetailList).isShown());
		assertEquals("安享计划B102", label(detail, R.id.tvName));
		assertEquals("待收：1099.96元", label(detail, R.id.tvStatus));
		assertEquals("0.0", label(detail, R.id.tvInterest));
		IncomeDetailFragment payments = (IncomeDetailFragment) detail.getSupportFragmentManager()
				.findFragmentById(R.id.content);
		// one page of 10 of the 12 monthly repayments, then the other two, then nothing more
		assertEquals(10, payments.items.size());
		// The first extra load adds the last two repayments (10 to 12). The next finds nothing,
		// shows the no-more-data toast and leaves the count unchanged.
		payments.onLoadMore();
		await(() -> payments.items.size() == 12);
		payments.onLoadMore();
		await(() -> "没有更多数据了！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, payments.items.size());

		((ViewGroup) screen.findViewById(R.id.layoutTab)).getChildAt(2).performClick();
		await(() -> texts(screen.findViewById(R.id.flContent)).contains("暂无数据"));
	}

	@Test
	public void myRewardsListTheCouponsOfEachCategory() throws Exception {
		loginNewUser();
		GenericActivity screen = open(new Action(9), "我的奖励");
		// Coupon rows carry a rate with a percent sign, so its appearance marks the list as
		// loaded.
		await(() -> screenTexts(screen).contains("%"));
		assertEquals("未使用|已使用|", texts(screen.findViewById(R.id.layoutTab)));
		String coupons = texts(screen.findViewById(R.id.flContent));
		assertTrue(coupons, coupons.contains("新手加息券|1.0%|") && coupons.contains("投资加息券|1.5%|"));

		((ViewGroup) screen.findViewById(R.id.layoutTab)).getChildAt(1).performClick();
		await(() -> texts(screen.findViewById(R.id.flContent)).contains("暂无数据"));
	}

	@Test
	public void rewardTabsGoWithTheRewardScreen() throws Exception {
		loginNewUser();
		FragmentActivity screen = show(MyRewardFragment.newInstance());
		await(() -> screenTexts(screen).contains("%"));
		FragmentManager manager = screen.getSupportFragmentManager();
		manager.beginTransaction().remove(manager.findFragmentById(android.R.id.content)).commitNow();
		assertEquals(0, manager.getFragments().size());
	}

	@Test
	public void loginReadsTheUserFlagsAndAccountsSplitByChannelAndValidity() throws Exception {
		loginNewUser();
		UserInfo user = UserAccountManager.getInstance(context).getCurrentUser();
		// A new user is valid but not real-name verified, and has one kcbpay and two third-party
		// accounts, all three usable.
		assertTrue(user.valid);
		assertEquals(false, user.userRealStatus);
		assertEquals(Arrays.asList("kcbpay"), channels(user.getKcbFinances(true)));
		assertEquals(Arrays.asList("llpay", "heepay"), channels(user.getThirdPartFinances(true)));
		assertEquals(3, user.financeValid.size());

		// a channel not "1" is restricted: left out of the valid lists only
		user.getAccount("heepay").setChValid("0");
		// setValidFinances is called after changing the flag so that the valid lists are rebuilt
		// from the flags. The list that includes restricted channels still has heepay.
		user.setValidFinances();
		assertEquals(Arrays.asList("llpay"), channels(user.getThirdPartFinances(true)));
		assertEquals(Arrays.asList("llpay", "heepay"), channels(user.getThirdPartFinances(false)));
		assertEquals(Arrays.asList("kcbpay", "llpay"), channels(user.financeValid));

		// With no accounts at all, the getters return null rather than an empty list.
		user.financeList = new ArrayList<UserFinance>();
		assertNull(user.getKcbFinances(true));
		assertNull(user.getThirdPartFinances(false));
	}

	/**
	 * Maps accounts to their channel ids in list order, so the assertions check both which
	 * channels are present and their order.
	 */
	private static List<String> channels(List<UserFinance> finances) {
		List<String> ids = new ArrayList<String>();
		for (UserFinance f : finances) {
			ids.add(f.getChannelId());
		}
		return ids;
	}
}
