/*
 * Robolectric tests drive the finance screen (Action 30), the borrow detail (29), its extend pages
 * (31 and 32), the invest records (33) and the start of the invest screen (34), all against the
 * test server's seeded borrows. The finance screen nests fragments: the activity's manager holds
 * one FinanceSubFragment per category, and each holds FinanceListFragment pages in its child
 * manager. lists() walks that nesting to reach the borrows a page has loaded. Tests wait for those
 * loads, compare row texts built by the adapter and read each click's result from the shadow
 * activity's queue, one Intent per next() call. Investments through investThroughPages lower a
 * borrow's remaining amount, which the list tests check after a pull-to-refresh or a posted 4007
 * event.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.ui.GenericActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FinanceJobsTest extends AppTestCase {

	private static Intent next(GenericActivity screen) {
		// Each call removes the Intent it returns; it returns null when nothing was started.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static Action action(Intent intent) {
		return (Action) intent.getSerializableExtra("EXTRA_ACTION");
	}

	/** The row view of an adapter position (the XListView's header is position 0). */
	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes the adapter build a fresh row each time, so its texts reflect
		// the current data rather than a recycled view.
		return adapter.getView(position, null, list);
	}

	/** The list pages of the finance screen: each category's FinanceSubFragment, then its lists. */
	private static List<FinanceListFragment> lists(GenericActivity finance, int category) {
		// Categories are numbered by their order among FinanceSubFragments in the activity's
		// manager.
		List<FinanceListFragment> out = new ArrayList<>();
		List<Fragment> subs = new ArrayList<>();
		for (Fragment f : finance.getSupportFragmentManager().getFragments()) {
			if (f instanceof FinanceSubFragment) {
				subs.add(f);
			}
		}
		// Before a category page exists the result is empty, so the await conditions stay false
		// instead of throwing.
		if (subs.size() > category) {
			for (Fragment f : subs.get(category).getChildFragmentManager().getFragments()) {
				if (f instanceof FinanceListFragment) {
					out.add((FinanceListFragment) f);
				}
			}
		}
		return out;
	}

	private GenericActivity openDetail(String id) {
		// The borrow id goes in arg3, where the detail screen reads it.
		Action action = new Action(29);
		action.arg3 = id;
		return open(action, "项目详情");
	}

	@Test
	public void financeTabShowsEachCategorysBorrowsInItsTabs() throws Exception {
		GenericActivity finance = open(new Action(30), "");
		// The first category must have loaded both sort pages: short term with two borrows and
		// long term with at least one.
		await(() -> lists(finance, 0).size() == 2 && lists(finance, 0).get(0).borrows.size() == 2
				&& lists(finance, 0).get(1).borrows.size() > 0);
		assertEquals("定期理财|快充宝专享|", texts(finance.findViewById(R.id.llCategory)));
		FinanceListFragment shortTerm = lists(finance, 0).get(0);
		// The seed splits borrows by term: 101 and 104 are short term, and 102 is the only
		// long-term one.
		assertEquals("101", shortTerm.borrows.get(0).getId());
		assertEquals("104", shortTerm.borrows.get(1).getId());
		assertEquals("102", lists(finance, 0).get(1).borrows.get(0).getId());
		// The rate is split into its integer part and its fraction; 35000.00 remains, and 65% is
		// the progress.
		assertTrue(texts(row(shortTerm.listView, 1)).startsWith("稳盈计划A101|8|.50|"));
		assertTrue(texts(row(shortTerm.listView, 1)).endsWith("|35000.00|剩余可投(元)|65%|"));
		// The full borrow shows nothing remaining and 100%, and its title is drawn in the gray
		// text color.
		assertTrue(texts(row(shortTerm.listView, 2)).endsWith("|0.00|剩余可投(元)|100%|"));
		assertEquals(finance.getResources().getColor(R.color.gray_text),
				((TextView) row(shortTerm.listView, 2).findViewById(R.id.tvTitleLeft)).getCurrentTextColor());
		// One indicator dot per seeded banner, so two.
		assertEquals(2, ((ViewGroup) shortTerm.getView().findViewById(R.id.llDot)).getChildCount());

		// the sort tabs: the second shows the up arrow and turns the pager
		TabLayout tabs = finance.findViewById(R.id.sliding_tabs);
		assertEquals("短期|长期|", texts(tabs));
		tabs.getTabAt(1).select();
		idle();
		TextView first = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab);
		TextView second = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab);
		// Index 2 of getCompoundDrawables is the right-hand drawable; only the selected tab shows
		// the arrow.
		assertNull(first.getCompoundDrawables()[2]);
		assertNotNull(second.getCompoundDrawables()[2]);
		assertEquals(1, ((ViewPager) finance.findViewById(R.id.viewpager)).getCurrentItem());

		// a row opens its detail, a banner its page
		row(shortTerm.listView, 1).performClick();
		// The row click starts the detail for borrow 101 with the detail title.
		Intent detail = next(finance);
		assertEquals(29, action(detail).fragIndex);
		assertEquals("101", action(detail).arg3);
		assertEquals("项目详情", detail.getStringExtra("EXTRA_TITLE_NAME"));
		((ViewGroup) shortTerm.getView().findViewById(R.id.vpBanner)).getChildAt(0).performClick();
		// The banner opens an activity web page whose id comes from the seed.
		assertTrue(action(next(finance)).arg3.contains("/modules/app/activity.php?id="));

		// a category without sort tabs shows one list under the same category tabs
		((ViewGroup) finance.findViewById(R.id.llCategory)).getChildAt(1).performClick();
		// The second category has no sort tabs, so one list page holds all four of its borrows.
		// The category bar stays visible while the first category's page is hidden.
		await(() -> lists(finance, 1).size() == 1 && !lists(finance, 1).get(0).borrows.isEmpty());
		assertTrue(finance.findViewById(R.id.llCategory).isShown());
		assertFalse(shortTerm.getParentFragment().isVisible());
		assertEquals(4, lists(finance, 1).get(0).borrows.size());
	}

	@Test
	public void listLoadsMoreRefreshesOnPullAndOnAnInvestment() throws Exception {
		loginNewUser();
		GenericActivity finance = open(new Action(30), "");
		await(() -> lists(finance, 0).size() == 2 && lists(finance, 0).get(1).borrows.size() == 1);
		FinanceListFragment longTerm = lists(finance, 0).get(1);
		// The remaining amount is read before investing, so the expected values after investing
		// can be derived from it.
		double before = Double.parseDouble(longTerm.borrows.get(0).getNeed());

		// nothing past the first page: the rows stay
		ListView list = longTerm.listView;
		// The last adapter position is the load-more row; with no second page a toast appears and
		// the list keeps its single borrow.
		row(list, list.getAdapter().getCount() - 1).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(1, longTerm.borrows.size());

		investThroughPages("600");
		// A 400-pixel downward drag from near the top triggers pull-to-refresh; every event reuses
		// one timestamp.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 410, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 410, 0));
		// Locale.ROOT keeps '.' as the decimal separator. With 5000 remaining before, the expected
		// text is 4400.00.
		String refreshed = String.format(Locale.ROOT, "%.2f", before - 600);
		await(() -> longTerm.borrows.size() == 1 && refreshed.equals(longTerm.borrows.get(0).getNeed()));
		assertTrue(texts(row(list, 1)).contains("|" + refreshed + "|"));

		investThroughPages("500");
		// Posting 4007 reloads the list without a pull, and the expected amount reflects both
		// investments, 1100 in total.
		EventBus.getDefault().post(new IntHolder(4007));
		String reloaded = String.format(Locale.ROOT, "%.2f", before - 1100);
		await(() -> longTerm.borrows.size() == 1 && reloaded.equals(longTerm.borrows.get(0).getNeed()));
	}

	@Test
	public void detailShowsFiguresCountdownAndExtendRows() throws Exception {
		GenericActivity detail = openDetail("101");
		// The extend rows appear last, so their visibility marks the end of loading.
		await(() -> detail.findViewById(R.id.lvExtends) != null && detail.findViewById(R.id.lvExtends).isShown());
		assertEquals("稳盈计划A101", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("8.50", ((TextView) detail.findViewById(R.id.tvPercent)).getText().toString());
		// Amounts carry two decimals and the yuan suffix, while the rate has no percent sign.
		assertEquals("100000.00元", ((TextView) detail.findViewById(R.id.tvProjectMoney)).getText().toString());
		assertEquals("35000.00元", ((TextView) detail.findViewById(R.id.tvLeftMoney)).getText().toString());
		assertEquals("65", ((TextView) detail.findViewById(R.id.tvProgress)).getText().toString());
		assertEquals(65, ((ProgressBar) detail.findViewById(R.id.pbFinance)).getProgress());
		assertEquals("2025-01-10", ((TextView) detail.findViewById(R.id.tvPublishTime)).getText().toString());
		assertEquals("2030-12-31", ((TextView) detail.findViewById(R.id.tvFinishTime)).getText().toString());
		assertTrue(detail.findViewById(R.id.layoutTime).isShown());
		// The countdown shows at least two digits for days and exactly two for seconds.
		assertTrue(((TextView) detail.findViewById(R.id.tvDay)).getText().toString().matches("\\d{2,}"));
		assertTrue(((TextView) detail.findViewById(R.id.tvSeconds)).getText().toString().matches("\\d{2}"));

		ListView rows = detail.findViewById(R.id.lvExtends);
		// Six extend rows; row 0 starts nothing, so next() returns null.
		assertEquals(6, rows.getAdapter().getCount());
		row(rows, 0).performClick();
		assertNull(next(detail));
		// Entries are indexed by row. Row 0 is skipped by the loop and row 3 is checked through
		// the web view's HTML, so their entries stay null.
		String[] shows = {null, "项目名称|稳盈计划A101", "借款流程|借款申请|平台审核|发布募集|到期还款|", null, "风险保障金|平台提取"};
		// Rows 1 to 3 open screen 32, and row 4 opens screen 31.
		int[] screens = {0, 32, 32, 32, 31};
		for (int i = 1; i < 5; i++) {
			row(rows, i).performClick();
			Intent intent = next(detail);
			assertEquals(screens[i], action(intent).fragIndex);
			// Extend pages get the borrow id in arg4, unlike the detail screen, which takes it in
			// arg3.
			assertEquals("101", action(intent).arg4);
			GenericActivity page = open(intent);
			// Row 4's page shows the security list, and the others show the introduction list or
			// the web view.
			int list = i == 4 ? R.id.lvSecurity : R.id.lvIntroduction;
			await(() -> page.findViewById(list) != null && page.findViewById(list).isShown()
					|| page.findViewById(R.id.webIntroduce) != null && page.findViewById(R.id.webIntroduce).isShown());
			if (i == 3) {
				WebView web = page.findViewById(R.id.webIntroduce);
				assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>稳盈计划A101</h3>"));
			} else {
				assertTrue(texts(row(page.findViewById(list), 0)).startsWith(shows[i]));
			}
		}

		// investing asks a logged-out user to log in
		detail.findViewById(R.id.btnCommit).performClick();
		assertEquals(1, action(next(detail)).fragIndex);
	}

	@Test
	public void leftDetailStopsItsCountdown() throws Exception {
		GenericActivity detail = openDetail("101");
		await(() -> detail.findViewById(R.id.tvSeconds) != null && detail.findViewById(R.id.tvSeconds).isShown());
		TextView seconds = detail.findViewById(R.id.tvSeconds);
		// After the detail closes, the seconds text is cleared and two seconds pass. A countdown
		// still running would write digits back.
		close(detail);
		seconds.setText("");
		later(2000);
		assertEquals("", seconds.getText().toString());
	}

	@Test
	public void detailListsInvestRecordsAndOpensTheInvestScreen() throws Exception {
		String name = loginNewUser();
		// The new user's investment in borrow 102 gives the records screen an entry under that
		// user's name.
		investThroughPages("600");
		GenericActivity detail = openDetail("102");
		await(() -> detail.findViewById(R.id.lvExtends) != null && detail.findViewById(R.id.lvExtends).isShown());
		ListView rows = detail.findViewById(R.id.lvExtends);
		row(rows, 5).performClick();
		Intent intent = next(detail);
		assertEquals(33, action(intent).fragIndex);
		GenericActivity records = open(intent);
		await(() -> records.findViewById(R.id.xlRecordList) != null && records.findViewById(R.id.xlRecordList).isShown());
		String count = ((TextView) records.findViewById(R.id.tvPersonNum)).getText().toString();
		// The records count is the value shown in extend row 5 followed by the person-times
		// suffix.
		assertEquals(((TextView) row(rows, 5).findViewById(R.id.tvExtendValue)).getText() + "人次", count);
		// Investors appear as the first character of the name followed by an asterisk.
		assertTrue(texts(records.getWindow().getDecorView()).contains(name.charAt(0) + "*"));

		detail.findViewById(R.id.btnCommit).performClick();
		Action invest = action(next(detail));
		assertEquals(34, invest.fragIndex);
		assertEquals("102", invest.arg3);
		// The invest screen gets the borrow id in arg3 and "1" in arg4.
		assertEquals("1", invest.arg4);
	}

	@Test
	public void investRecordsCountStaysWhenTheViewIsRebuilt() throws Exception {
		loginNewUser();
		investThroughPages("600");
		Action action = new Action(33);
		action.arg3 = "investrecord";
		action.arg4 = "102";
		GenericActivity records = open(action, "投资记录");
		await(() -> records.findViewById(R.id.xlRecordList) != null && records.findViewById(R.id.xlRecordList).isShown());
		String count = label(records, R.id.tvPersonNum);
		((BaseFragment) records.getSupportFragmentManager().getFragments().get(0)).reload();
		// idle lets the rebuilt view run its load before the list is awaited again.
		idle();
		await(() -> records.findViewById(R.id.xlRecordList) != null && records.findViewById(R.id.xlRecordList).isShown());
		assertEquals(count, label(records, R.id.tvPersonNum));
	}

	@Test
	public void recordsOfABorrowNobodyInvestedInShowTheEmptyView() throws Exception {
		Action action = new Action(33);
		action.arg3 = "investrecord";
		action.arg4 = "104";
		GenericActivity records = open(action, "投资记录");
		// Borrow 104 is full but has no records in the seed, so the screen falls back to the empty
		// text.
		await(() -> screenTexts(records).contains("暂无数据"));
	}

	@Test
	public void finishedBorrowShowsEndedAndTakesNoInvestment() throws Exception {
		GenericActivity detail = openDetail("104");
		// The commit button is shown once the detail has loaded, which makes it the signal to read
		// the ended state.
		await(() -> detail.findViewById(R.id.btnCommit) != null && detail.findViewById(R.id.btnCommit).isShown());
		assertEquals("已结束", ((TextView) detail.findViewById(R.id.tvLeftTime)).getText().toString());
		assertFalse(detail.findViewById(R.id.layoutTime).isShown());
		// For a full borrow the button stays disabled, and its text says the borrow is fully
		// subscribed.
		assertFalse(detail.findViewById(R.id.btnCommit).isEnabled());
		assertEquals("已满标", ((TextView) detail.findViewById(R.id.btnCommit)).getText().toString());
	}

	@Test
	public void categoryPageRestoredByTheSystemKeepsItsSortTabs() throws Exception {
		GenericActivity finance = open(new Action(30), "");
		await(() -> lists(finance, 0).size() == 2);
		// recreate rebuilds the activity as the system would. The fragment at index 1 of the new
		// manager must still have both sort tabs.
		Fragment restored = recreate(finance).getSupportFragmentManager().getFragments().get(1);
		assertEquals("短期|长期|", texts(restored.getView().findViewById(R.id.sliding_tabs)));
	}
}
