/*
 * Robolectric tests cover the discover screen (Action 1005), the invite screens (46 to 48) and the
 * list screens 42 to 45, checking what they show and which Action each click starts. Starts are
 * read from the shadow activity's queue, and clickOpens copies the started title into arg5 so one
 * Action carries both. Screens that load from the test server are awaited until the loading label
 * is gone or a target view is shown. One test swaps the server's seeded banners and restores them
 * in finally, so later tests see the original data.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Discover (1005), the invitations (46-48) and the screens nothing or little starts (41-45). */
public class DiscoverJobsTest extends AppTestCase {

	/** Clicks a view and returns the Action of the screen it starts, its title put in arg5 (unused by these screens). */
	private static Action clickOpens(GenericActivity screen, int viewId) {
		screen.findViewById(viewId).performClick();
		// idle runs the work posted by the click before the started Intent is read; a click that
		// starts nothing leaves null, and the next line throws.
		idle();
		Intent started = shadowOf(screen).getNextStartedActivity();
		Action action = (Action) started.getSerializableExtra("EXTRA_ACTION");
		action.arg5 = started.getStringExtra("EXTRA_TITLE_NAME");
		return action;
	}

	private GenericActivity openLoaded(Action action, String title) throws InterruptedException {
		GenericActivity screen = open(action, title);
		// The loading label comes from resources, so the check follows the app's own string.
		String loading = context.getString(R.string.label_loading);
		// Loading is over once that label appears nowhere among the texts in the window.
		await(() -> !texts(screen.getWindow().getDecorView()).contains(loading));
		return screen;
	}

	@Test
	public void discoverShowsBannersAndOpensItsPagesWithTheToken() throws Exception {
		loginNewUser();
		// The token is appended with a leading ampersand because the page URLs already carry a
		// query string.
		String token = "&token=" + UserAccountManager.getInstance(context).token;
		GenericActivity screen = open(new Action(1005), null);
		// The sign row only shows after the discover data arrives, so it marks the end of loading.
		await(() -> screen.findViewById(R.id.rlSign) != null && screen.findViewById(R.id.rlSign).isShown());
		assertTrue(texts(screen.getWindow().getDecorView()).contains("当前版本：1.0"));

		android.view.ViewGroup banner = (android.view.ViewGroup) screen.findViewById(R.id.ivDiscoverBanner);
		// The seed has two banners; clicking the first opens the activity page with id 1.
		assertEquals(2, ((android.support.v4.view.ViewPager) banner).getAdapter().getCount());
		banner.getChildAt(0).performClick();
		Action page = (Action) shadowOf(screen).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION");
		assertEquals(server.baseAddress() + "/modules/app/activity.php?id=1", page.arg3);

		// Each entry pairs the expected URL with the page heading, in the same order as rows. Only
		// sign, store and lottery carry the token; news and activity URLs are bare.
		String[][] pages = {{ApiConfig.signUrl + token, "每日签到"}, {ApiConfig.storeUrl + token, "积分商城"},
				{ApiConfig.lotteryUrl + token, "幸运抽奖"}, {ApiConfig.newsUrl, "最新资讯"}, {ApiConfig.activityUrl, "热门活动"}};
		int[] rows = {R.id.rlSign, R.id.llPointShop, R.id.rlLottery, R.id.llLatestNews, R.id.llHotEvent};
		for (int i = 0; i < rows.length; i++) {
			page = clickOpens(screen, rows[i]);
			assertEquals(1001, page.fragIndex);
			assertEquals(pages[i][0], page.arg3);
			assertEquals(pages[i][1], page.arg4);
		}
		// Invite opens native screen 46 rather than a web page, and its title arrives through
		// arg5.
		page = clickOpens(screen, R.id.rlInvite);
		assertEquals(46, page.fragIndex);
		assertEquals("邀请好友", page.arg5);
	}

	@Test
	public void discoverShowsItsEntriesWithoutBanners() throws Exception {
		// remove returns the seeded banners so the finally block can put them back, even when an
		// assertion fails.
		Object banners = server.seed().remove("banners");
		try {
			server.seed().put("banners", new org.json.JSONArray());
			GenericActivity screen = openLoaded(new Action(1005), null);
			assertTrue(screenTexts(screen).contains("当前版本：1.0"));
		} finally {
			server.seed().put("banners", banners);
		}
	}

	@Test
	public void discoverEntriesOpenTheLoginWhenLoggedOut() throws Exception {
		// When logged out, lottery and invite both start screen 1 instead of their own pages.
		GenericActivity screen = open(new Action(1005), null);
		await(() -> screen.findViewById(R.id.rlLottery) != null && screen.findViewById(R.id.rlLottery).isShown());
		assertEquals(1, clickOpens(screen, R.id.rlLottery).fragIndex);
		assertEquals(1, clickOpens(screen, R.id.rlInvite).fragIndex);
	}

	@Test
	public void inviteScreenShowsTheServersEntriesAndGeneratesTheCode() throws Exception {
		loginNewUser();
		GenericActivity screen = openLoaded(new Action(46), "邀请好友");
		// A new user sees the 1% reward text, the code label and a count of zero invitees.
		assertTrue(texts(screen.getWindow().getDecorView()).contains("好友每笔投资，您可获得1%奖励|我的邀请码：|成功邀请人数|0人|"));
		Action detail = clickOpens(screen, R.id.rlInviteDetail);
		assertEquals(server.baseAddress() + "/modules/app/activity.php?id=inviterule", detail.arg3);
		assertEquals("活动详情", detail.arg4);
		assertEquals(server.baseAddress() + "/modules/app/activity.php?id=invite", clickOpens(screen, R.id.ivInviteImage).arg3);

		// Clicking the code field generates a code on the server; afterwards the field is disabled
		// so it cannot be generated twice.
		screen.findViewById(R.id.tvInviteCode).performClick();
		await(() -> "生成邀请码成功！".equals(ShadowToast.getTextOfLatestToast()));
		String code = ((android.widget.TextView) screen.findViewById(R.id.tvInviteCode)).getText().toString();
		assertTrue(code, code.startsWith("YQ"));
		assertFalse(screen.findViewById(R.id.tvInviteCode).isEnabled());

		// opened again, the code comes with the server's entries and can't be generated twice
		GenericActivity again = openLoaded(new Action(46), "邀请好友");
		// The reopened screen gets the same code from the server's invite data.
		assertTrue(texts(again.getWindow().getDecorView()).contains("我的邀请码：|" + code + "|"));
		assertFalse(again.findViewById(R.id.tvInviteCode).isEnabled());
	}

	@Test
	public void invitedListAndRewardsShowTheInviteesAndTheirInvestments() throws Exception {
		String inviter = loginNewUser();
		UserAccountManager manager = UserAccountManager.getInstance(context);
		String code = (String) call(cb -> manager.generateInviteCode(cb));
		// The phone is "15" plus nanoTime modulo 10^9, zero-padded to nine digits, which gives 11
		// digits: a remainder of 123456 gives 15000123456. The friend's name uses a remainder
		// modulo 10^8.
		String phone = "15" + String.format("%09d", System.nanoTime() % 1000000000L);
		String friend = "friend" + System.nanoTime() % 100000000L;
		call(cb -> manager.requestSmsCode(phone, cb));
		// Registering with the server's SMS code and the inviter's code links the friend to the
		// inviter.
		call(cb -> manager.register(friend, phone, "secret123", friend + "@example.com", server.smsCode(phone), code, cb));
		call(cb -> manager.login(friend, "secret123", null, cb));
		// The friend invests 1000 and the inviter logs back in, so the invite screens read the
		// inviter's data.
		investThroughPages("1000");
		call(cb -> manager.login(inviter, "secret123", null, cb));

		GenericActivity invited = openLoaded(new Action(46), "邀请好友");
		assertTrue(texts(invited.getWindow().getDecorView()).contains("成功邀请人数|1人|"));
		Action list = clickOpens(invited, R.id.rlInvitePersonNum);
		assertEquals("成功邀请", list.arg5);
		GenericActivity persons = openLoaded(list, list.arg5);
		String shown = texts(persons.getWindow().getDecorView());
		// An invitee shows as the first letter of the name, and the phone as its first three
		// digits, four asterisks and its last four: 15000123456 becomes 150****3456.
		assertTrue(shown, shown.contains("1人|" + friend.charAt(0)) && shown.contains(phone.substring(0, 3) + "****" + phone.substring(7)));

		Action reward = clickOpens(invited, R.id.rlInviteReward);
		assertEquals("邀请奖励", reward.arg5);
		shown = texts(openLoaded(reward, reward.arg5).getWindow().getDecorView());
		// The 10.00 reward on the friend's 1000 investment matches the 1% rate shown on the invite
		// screen.
		assertTrue(shown, shown.contains("1人|") && shown.contains("安享计划B102|") && shown.contains("10.00元"));
	}

	@Test
	public void inviteListsAreEmptyForANewUserAndFailWithoutASession() throws Exception {
		loginNewUser();
		assertTrue(texts(openLoaded(new Action(47), "成功邀请").getWindow().getDecorView()).contains("暂无数据"));
		assertTrue(texts(openLoaded(new Action(48), "邀请奖励").getWindow().getDecorView()).contains("暂无数据"));

		// Clearing the token leaves the app without a session, so lists fail to load and code
		// generation reports that a login is needed.
		UserAccountManager.getInstance(context).token = null;
		assertTrue(texts(openLoaded(new Action(47), "成功邀请").getWindow().getDecorView()).contains("加载失败，点击图标重试"));
		GenericActivity invite = openLoaded(new Action(46), "邀请好友");
		invite.findViewById(R.id.tvInviteCode).performClick();
		await(() -> "生成邀请码失败：请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void hotActivitiesListTheirSamples() {
		// Screen 44 shows sample rows without any server call, so its texts are read as soon as it
		// opens.
		String shown = texts(open(new Action(44), null).getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("最热活动|") && shown.contains("2015-10-10至2015-11-10|描述0|"));
	}

	@Test
	public void newsListOpensTheNewsDetail() {
		GenericActivity list = open(new Action(42), null);
		// The news list shows its sample rows under the pull-to-refresh header.
		assertTrue(texts(list.getWindow().getDecorView()).contains("最新资讯|下拉刷新|这是标题01|这是内容01|2015-14-10|"));
		AbsListView rows = (AbsListView) list.findViewById(R.id.xlNewsList);
		rows.getChildAt(1).performClick();
		Action detail = (Action) shadowOf(list).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION");
		// Clicking a news row starts detail screen 43, and opening that Action shows the sample
		// article.
		assertEquals(43, detail.fragIndex);
		assertTrue(texts(open(detail, "").getWindow().getDecorView()).startsWith("创新平台示例|"));
	}

	@Test
	public void newsAndSignDaysKeepTheirRowsWhenTheViewIsRebuilt() {
		// Each pair is a screen index and its list id. Each screen is rebuilt with reload, and its
		// adapter must keep the same row count.
		int[][] screens = {{42, R.id.xlNewsList}, {45, R.id.gvSignDate}};
		for (int[] s : screens) {
			GenericActivity screen = open(new Action(s[0]), null);
			int rows = ((AbsListView) screen.findViewById(s[1])).getAdapter().getCount();
			((BaseFragment) screen.getSupportFragmentManager().getFragments().get(0)).reload();
			idle();
			// The list is looked up again because reload may replace the view that held it.
			assertEquals(rows, ((AbsListView) screen.findViewById(s[1])).getAdapter().getCount());
		}
	}

	@Test
	public void signCalendarOpensTheSignPageWithTheToken() throws Exception {
		loginNewUser();
		GenericActivity sign = open(new Action(45), null);
		// The sign screen's texts begin with the seeded calendar, including one day already made
		// up and one day that can still be made up.
		assertTrue(texts(sign.getWindow().getDecorView()).startsWith("签到|5|0|5|1|已补签|5|2|补签|"));
		GridView days = (GridView) sign.findViewById(R.id.gvSignDate);
		// Clicking the third day cell starts the web sign page with the user's token, the same URL
		// the discover sign row opens.
		days.performItemClick(days.getChildAt(2), 2, 2);
		Action page = (Action) shadowOf(sign).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION");
		assertEquals(ApiConfig.signUrl + "&token=" + UserAccountManager.getInstance(context).token, page.arg3);
		assertEquals("每日签到", page.arg4);
	}
}
