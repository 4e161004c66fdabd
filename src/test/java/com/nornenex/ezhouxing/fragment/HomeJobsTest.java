/*
 * Exercises the home screen, index 1000. cards waits for the borrow pager to show and takes its
 * card views from HomeFragment.MyPagerAdapter. The tests check the card texts, the dot and notice
 * strips, the automatic login of a saved account, the detail and invest intents a card starts, and
 * the arrows that page the cards. Another test checks that closing home ends its timer thread, and
 * the last checks Borrow's derived figures directly.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.Borrow;
import com.nornenex.ezhouxing.ui.GenericActivity;
import com.nornenex.ezhouxing.util.DataStore;

import org.junit.Test;

import java.util.List;

public class HomeJobsTest extends AppTestCase {

	private static Action started(GenericActivity screen) {
		// Reads the Action of the last started screen; it fails with NullPointerException if
		// nothing was started.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return (Action) intent.getSerializableExtra("EXTRA_ACTION");
	}

	private static List<View> cards(GenericActivity home) throws InterruptedException {
		// The pager is not shown as soon as the screen opens, so the test waits for it; the
		// adapter's views list then holds one view per borrow card.
		await(() -> home.findViewById(R.id.vpBorrowInfo) != null && home.findViewById(R.id.vpBorrowInfo).isShown());
		ViewPager pager = home.findViewById(R.id.vpBorrowInfo);
		return ((HomeFragment.MyPagerAdapter) pager.getAdapter()).views;
	}

	@Test
	public void homeShowsBorrowsBannersNoticesAndLogsTheSavedAccountInAgain() throws Exception {
		String name = loginNewUser();
		// Saving account and password and then dropping the current user leaves home to log in
		// with the saved account, which the 4001 event and the user name confirm.
		DataStore.setInternalData(context, GlobalConfig.sessionId + "user_account_", name);
		DataStore.setInternalData(context, GlobalConfig.sessionId + "user_password_", "secret123");
		UserAccountManager.getInstance(context).setCurrentUser(null);
		List<Integer> events = postedEvents();

		GenericActivity home = open(new Action(1000), "");
		List<View> cards = cards(home);
		// The rate shows as an integer part and a fraction, as Borrow's getIntrest and
		// getIntrestFloat split it.
		assertEquals("稳盈计划A101|8|.50%|预期年化收益率|65%|3|个月|投资期限|￥35000.00|剩余可投|新手专享\n加息0.5%|立即投资|",
				texts(cards.get(0)));
		assertEquals(2, ((ViewGroup) home.findViewById(R.id.llDot)).getChildCount());
		// the notice strip shows one title at a time
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.llBenefitAdContent)).getChildCount());
		// Which notice is showing depends on timing, so either title is accepted.
		assertTrue(texts(home.findViewById(R.id.llBenefitAdContent)).matches("(平台系统升级公告|节假日提现到账说明)\\|"));
		await(() -> events.contains(4001));
		assertEquals(name, UserAccountManager.getInstance(context).getCurrentUser().userName);

		// Tapping a card starts index 29 with the borrow id in arg3 and the detail title.
		cards.get(0).findViewById(R.id.rlBorrowInfo).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(29, ((Action) detail.getSerializableExtra("EXTRA_ACTION")).fragIndex);
		assertEquals("101", ((Action) detail.getSerializableExtra("EXTRA_ACTION")).arg3);
		assertEquals("项目详情", detail.getStringExtra("EXTRA_TITLE_NAME"));
	}

	@Test
	public void investNeedsLoginAndTheArrowsTurnTheCards() throws Exception {
		// logged out as the account screen leaves it: autoLogin fails quietly
		DataStore.setInternalData(context, GlobalConfig.sessionId + "user_log_out_", "1");
		List<Integer> events = postedEvents();
		GenericActivity home = open(new Action(1000), "");
		List<View> cards = cards(home);
		assertEquals(3, cards.size());
		// Idling lets the quiet auto login attempt end, so the missing 4001 means something.
		idle();
		assertFalse(events.contains(4001));
		// Logged out, the invest button starts the login screen, index 1, instead of investing.
		cards.get(0).findViewById(R.id.btnInvestment).performClick();
		assertEquals(1, started(home).fragIndex);

		loginNewUser();
		// After a login the same button starts index 34 with the borrow id in arg3 and "1" in
		// arg4.
		cards.get(0).findViewById(R.id.btnInvestment).performClick();
		Intent invest = shadowOf(home).getNextStartedActivity();
		assertEquals("确认投资", invest.getStringExtra("EXTRA_TITLE_NAME"));
		assertEquals(34, ((Action) invest.getSerializableExtra("EXTRA_ACTION")).fragIndex);
		assertEquals("101", ((Action) invest.getSerializableExtra("EXTRA_ACTION")).arg3);
		assertEquals("1", ((Action) invest.getSerializableExtra("EXTRA_ACTION")).arg4);

		ViewPager pager = home.findViewById(R.id.vpBorrowInfo);
		View left = home.findViewById(R.id.ivBorrowLeft), right = home.findViewById(R.id.ivBorrowRight);
		// The left arrow is hidden on the first card; three right taps over three cards stop at
		// the last, item 2, where the right arrow hides in turn.
		assertEquals(View.INVISIBLE, left.getVisibility());
		right.performClick();
		right.performClick();
		right.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());
		left.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	@Test
	public void leavingHomeStopsItsNoticeTimer() throws Exception {
		// Threads that already existed are excluded so that only the java.util.Timer thread home
		// starts is picked; after closing, the test waits for it to end.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		GenericActivity home = open(new Action(1000), "");
		cards(home);
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
		close(home);
		await(() -> !timer.isAlive());
	}

	@Test
	public void borrowFiguresComeFromAmountNeedAndRate() {
		// Progress is the invested share of the amount: (10000 - 2500) / 10000 gives 75 and (3 -
		// 2) / 3 gives 33.3; a zero amount yields "0", and setProgress replaces the computed
		// value.
		Borrow borrow = new Borrow();
		borrow.setAmount("10000");
		borrow.setNeed("2500");
		assertEquals("75", borrow.getProgress());
		assertEquals(75f, borrow.getProgressBar(), 0f);
		borrow.setAmount("3");
		borrow.setNeed("2");
		assertEquals("33.3", borrow.getProgress());
		borrow.setAmount("0");
		assertEquals("0", borrow.getProgress());
		borrow.setProgress(80);
		assertEquals("80.0", borrow.getProgress());
		assertEquals(80f, borrow.getProgressBar(), 0f);

		// getIntrest keeps the digits before the point and getIntrestFloat the point with two
		// decimals, padding a whole rate with .00.
		borrow.setLilv("12.50");
		assertEquals("12", borrow.getIntrest());
		assertEquals(".50", borrow.getIntrestFloat());
		borrow.setLilv("12");
		assertEquals("12", borrow.getIntrest());
		assertEquals(".00", borrow.getIntrestFloat());

		// isExpire compares the end time with the current time, so one past and one far-future
		// time cover both answers.
		borrow.setEndTime("2020-01-01 00:00:00");
		assertTrue(borrow.isExpire());
		borrow.setEndTime("2999-01-01 00:00:00");
		assertFalse(borrow.isExpire());
	}
}
