/*
 * Exercises the VIP screens against the test server. Becoming VIP takes 10000 of tender. becomeVip
 * applies through UserAccountManager with an SMS code read from the server, then logs in again so
 * the user carries the new figures. vipWithAReward adds a 500 investment after that, which is the
 * only money that earns VIP rewards. Further tests follow the account tab's VIP entries through
 * each state, the figures of each reward tab, and the query screen's periods and picked dates
 * handed on to the result list (59). VipInfo's flag parsing is checked on its own.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.VipInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.GenericActivity;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VIP: applying with an SMS code (56), the figures (57), the reward query (58) and its result list (59). */
public class VipJobsTest extends AppTestCase {

	@Test
	public void applyingForVipTakesTheRulesTickAndAnSmsCode() throws Exception {
		loginNewUser();
		investThroughPages("10000");
		rememberLogin();
		GenericActivity my = open(new Action(5), "");
		List<Integer> events = postedEvents();
		GenericActivity screen = open(new Action(56), "VIP认证");
		String mobile = UserAccountManager.getInstance(context).getCurrentUser().userMobile;
		// The mobile is masked as its first three characters, four stars, then everything from
		// index 7 on: 12345678901 shows as 123****8901.
		assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), label(screen, R.id.edtTel));

		screen.findViewById(R.id.tvVipRule).performClick();
		Action rule = (Action) shadowOf(screen).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION");
		assertEquals("1001 " + ApiConfig.vipAgreementUrl, rule.fragIndex + " " + rule.arg3);
		// Submitting checks the rules tick before the code: without the tick, the rules toast
		// comes first.
		screen.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请确认并了解e周行VIP规则！", ShadowToast.getTextOfLatestToast());
		((CheckBox) screen.findViewById(R.id.cbServiceInfo)).setChecked(true);
		screen.findViewById(R.id.btnSubmit).performClick();
		assertEquals("验证码不能为空！", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.btnSmsCode).performClick();
		await(() -> "验证码获取成功".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) screen.findViewById(R.id.edtSmsCode)).setText(server.smsCode(mobile));
		screen.findViewById(R.id.btnSubmit).performClick();
		await(() -> "VIP申请成功，您已是VIP会员".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(events.contains(4003));
		// the my tab redraws on 4003 from the user, logged in again before it
		my.findViewById(R.id.liMyVip).performClick();
		assertEquals("57 VIP管理", startedScreen(my));
	}

	@Test
	public void applyingBelowTheTenderRuleShowsTheServerMessage() throws Exception {
		loginNewUser();
		// This user has no investment, so the server refuses the application even with a valid
		// code.
		GenericActivity screen = open(new Action(56), "VIP认证");
		((CheckBox) screen.findViewById(R.id.cbServiceInfo)).setChecked(true);
		screen.findViewById(R.id.btnSmsCode).performClick();
		await(() -> "验证码获取成功".equals(ShadowToast.getTextOfLatestToast()));
		String mobile = UserAccountManager.getInstance(context).getCurrentUser().userMobile;
		((EditText) screen.findViewById(R.id.edtSmsCode)).setText(server.smsCode(mobile));
		screen.findViewById(R.id.btnSubmit).performClick();
		await(() -> "您暂未达到VIP申请条件".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myAccountVipEntriesFollowTheTenderAndTheVipState() throws Exception {
		loginNewUser();
		GenericActivity screen = open(new Action(5), "");
		screen.findViewById(R.id.liMyVip).performClick();
		// Below the tender, the VIP entry only shows a toast, while the banner opens the rights
		// page.
		assertEquals("您暂未达到VIP申请条件", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.layoutVip).performClick();
		Action rights = (Action) shadowOf(screen).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION");
		assertEquals(1001, rights.fragIndex);
		assertTrue(rights.arg3.endsWith("activity.php?id=vip"));

		investThroughPages("10000");
		EventBus.getDefault().post(new IntHolder(4003));
		screen.findViewById(R.id.liMyVip).performClick();
		// Once the tender is met, the entry asks for confirmation before it starts the application
		// screen (56). The banner goes there directly.
		clickInDialog("确定");
		assertEquals("56 VIP认证", startedScreen(screen));
		screen.findViewById(R.id.layoutVip).performClick();
		assertEquals("56 VIP认证", startedScreen(screen));

		becomeVip();
		EventBus.getDefault().post(new IntHolder(4003));
		assertEquals("查看VIP特权", label(screen, R.id.tvVipStatusTip));
		screen.findViewById(R.id.liMyVip).performClick();
		assertEquals("57 VIP管理", startedScreen(screen));
		screen.findViewById(R.id.layoutVip).performClick();
		// For a VIP, the banner starts page 1001 with an empty title and the entry opens
		// management (57).
		assertEquals("1001 ", startedScreen(screen));
	}

	@Test
	public void vipManageShowsTheFiguresOfEachTabAndOpensTheQueryOfThatTab() throws Exception {
		vipWithAReward();
		GenericActivity screen = open(new Action(57), "VIP管理");
		await(() -> screenTexts(screen).contains("VIP1"));
		// level 1: 0.2% of each investment at once, 0.5% a year paid monthly; level 2 from 50000
		assertEquals("10500.0", label(screen, R.id.tvVipReward));
		assertEquals("1.0|1.0|VIP会员每笔投资即时获得投资奖励", label(screen, R.id.tvTotalReward) + "|"
				+ label(screen, R.id.tvMonthReward) + "|" + label(screen, R.id.tvRewardAlert));
		assertEquals("距下一等级还需投资39500.0元", label(screen, R.id.tvNextLevelMoney));

		screen.findViewById(R.id.rlCmdAnnual).performClick();
		// The annual reward is 0.5% of 500 a year paid monthly: 2.5 / 12 = 0.208, shown as 0.21.
		assertEquals("累计年度奖励(元)|0.21|0.21|VIP会员按月获得年度奖励", label(screen, R.id.tvRewardTip) + "|"
				+ label(screen, R.id.tvTotalReward) + "|" + label(screen, R.id.tvMonthReward) + "|"
				+ label(screen, R.id.tvRewardAlert));
		screen.findViewById(R.id.rlCmdVipRights).performClick();
		Action rights = (Action) shadowOf(screen).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION");
		assertEquals("1001 VIP特权", rights.fragIndex + " " + rights.arg4);
		screen.findViewById(R.id.btnRewardItems).performClick();
		Intent query = shadowOf(screen).getNextStartedActivity();
		// The query screen is started with "month" in arg3.
		assertEquals("month", ((Action) query.getSerializableExtra("EXTRA_ACTION")).arg3);
		assertEquals("奖励查询", query.getStringExtra("EXTRA_TITLE_NAME"));
	}

	@Test
	public void rewardQueryTakesAPeriodOrPickedDatesToTheResultList() throws Exception {
		vipWithAReward();
		Action action = new Action(58);
		action.arg3 = "now";
		GenericActivity screen = open(action, "奖励查询");
		Calendar day = Calendar.getInstance();
		// The default period runs from seven days before today to today.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, -7);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "|" + today,
				label(screen, R.id.tvStartDate) + "|" + label(screen, R.id.tvEndDate));
		screen.findViewById(R.id.tvTabMonth3).performClick();
		day = Calendar.getInstance();
		// The three-month tab moves only the start date back by three months.
		day.add(Calendar.MONTH, -3);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), label(screen, R.id.tvStartDate));

		// a picked date reads year-month-day without leading zeros
		int year = Calendar.getInstance().get(Calendar.YEAR);
		screen.findViewById(R.id.ivCalendarStart).performClick();
		DatePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
		// The month is zero-based here, so 0 is January and the label reads year-1-1.
		picker.updateDate(year, 0, 1);
		clickInDialog("确定");
		assertEquals(year + "-1-1", label(screen, R.id.tvStartDate));

		screen.findViewById(R.id.btnQuery).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		Action result = (Action) started.getSerializableExtra("EXTRA_ACTION");
		// The result screen gets arg3 unchanged plus the start and end dates in arg4 and arg5.
		assertEquals("59 now " + year + "-1-1 " + today, result.fragIndex + " " + result.arg3 + " " + result.arg4 + " "
				+ result.arg5);
		GenericActivity list = open(started);
		await(() -> screenTexts(list).contains("投资奖励"));
		assertTrue(screenTexts(list).contains("|1.00元|投资奖励：安享计划B102|"));
	}

	@Test
	public void rewardResultWithoutRowsShowsNoData() throws Exception {
		loginNewUser();
		Action action = new Action(59);
		action.arg3 = "month";
		// A fixed past year ends before any reward of the new user, so the list must be empty.
		action.arg4 = "2020-1-1";
		action.arg5 = "2020-12-31";
		GenericActivity screen = open(action, "奖励明细");
		await(() -> screenTexts(screen).contains("暂无数据"));
	}

	@Test
	public void vipInfoReadsItsFlagsAndTheMoneyToTheNextLevel() {
		VipInfo vip = new VipInfo();
		vip.setVipFlag("true");
		vip.setApplyFlag("TRUE");
		vip.setVipTender(30000);
		vip.setVipMoneyNext("50000");
		// The VIP flag counts only "1", and the apply flag counts "TRUE" but not "1". The delta is
		// 50000 - 30000 = 20000.0.
		assertEquals("false true 20000.0", vip.isVip() + " " + vip.isApply() + " " + vip.getVipMoneyDelta());
		vip.setVipFlag("1");
		vip.setApplyFlag("1");
		vip.setVipMoneyNext("-");
		// A next-level amount of "-" gives an empty delta instead of a number.
		assertEquals("true false ", vip.isVip() + " " + vip.isApply() + " " + vip.getVipMoneyDelta());
	}

	/** Applies for VIP with an SMS code through UserAccountManager and logs in again for the new figures. */
	private void becomeVip() throws Exception {
		UserAccountManager manager = UserAccountManager.getInstance(context);
		String mobile = manager.getCurrentUser().userMobile, name = manager.getCurrentUser().userName;
		// The code is requested first so that the server has one to hand out for the application.
		call(cb -> manager.requestSmsCode(mobile, cb));
		call(cb -> manager.applyVip(server.smsCode(mobile), cb));
		call(cb -> manager.login(name, "secret123", null, cb));
	}

	/** A new user who invested 10000, became VIP and then invested 500, which earns VIP rewards. */
	private void vipWithAReward() throws Exception {
		loginNewUser();
		investThroughPages("10000");
		becomeVip();
		investThroughPages("500");
	}

	@SuppressWarnings("unchecked")
	private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
