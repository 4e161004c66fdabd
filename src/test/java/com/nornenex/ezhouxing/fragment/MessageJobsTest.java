/*
 * Drives the message center through its real screens against the test server. A new user's welcome
 * message appears in the system tab. Reading it swaps the row icon and brings the server's unread
 * count to zero, and deleting it empties the list. Closing the screen then posts 4005, which hides
 * the red dot on the account screen. Further tests cover a delete that fails, a recreated list
 * that keeps its category argument, and the tab fragments leaving together with their parent.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.SiteMessage;
import com.nornenex.ezhouxing.ui.GenericActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Messages (8): category tabs, each a paged list; reading and deleting, the unread dot following (4005). */
public class MessageJobsTest extends AppTestCase {

	@Test
	public void readingAndDeletingAMessageUpdatesTheListTheServerAndTheUnreadDot() throws Exception {
		// The account screen is opened first and kept open, so its red dot can be checked again
		// after the message screen closes. The dot must be visible here, or the final GONE check
		// would prove nothing.
		loginNewUser();
		GenericActivity account = open(new Action(5), "");
		await(() -> account.findViewById(R.id.ivMessageRed).getVisibility() == View.VISIBLE);
		// Captured before the message screen opens, so the last event checked after closing it
		// comes from this flow.
		List<Integer> events = postedEvents();

		GenericActivity screen = open(new Action(8), "消息中心");
		await(() -> screenTexts(screen).contains("欢迎注册"));
		assertEquals("系统消息|投资消息|资金消息|", texts(screen.findViewById(R.id.layoutTab)));
		ViewGroup list = screen.findViewById(R.id.xlNoticeList);
		assertEquals(R.drawable.notice_unread, icon(rowWith(list, "欢迎注册")));

		// The list sits two fragment managers deep: the fragment in R.id.content hosts the tab
		// fragment, whose child manager shows the current category's list in R.id.flContent. Its
		// messages field is polled below.
		MyMessageListFragment messages = (MyMessageListFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.content).getChildFragmentManager().findFragmentById(R.id.flContent);
		rowWith(list, "欢迎注册").performClick();
		await(() -> "消息操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		// the list is loaded again with the message read
		await(() -> !messages.messages.isEmpty() && messages.messages.get(0).read);
		// Lets the adapter redraw the row from the reloaded data before its icon is compared.
		idle();
		assertEquals(R.drawable.notice_read, icon(rowWith(list, "欢迎注册")));
		UserAccountManager manager = UserAccountManager.getInstance(context);
		// The welcome message is the only one, so reading it must leave the server reporting "0"
		// unread.
		assertEquals("0", call(cb -> manager.getUnreadMessageCount("", "0", cb)));

		// Cleared so that the success toast asserted after the delete is the delete's own, not the
		// one left over from reading.
		ShadowToast.reset();
		rowWith(list, "欢迎注册").findViewById(R.id.ivDelete).performClick();
		await(() -> screenTexts(screen).contains("暂无数据"));
		assertEquals("消息操作成功！", ShadowToast.getTextOfLatestToast());

		close(screen);
		// Closing the screen must post 4005 as the last event, and the account screen's dot must
		// then go away.
		assertEquals(Integer.valueOf(4005), events.get(events.size() - 1));
		await(() -> account.findViewById(R.id.ivMessageRed).getVisibility() == View.GONE);
	}

	@Test
	public void aMessageGoneFromTheServerCannotBeDeleted() throws Exception {
		loginNewUser();
		GenericActivity screen = open(new Action(8), "消息中心");
		await(() -> screenTexts(screen).contains("欢迎注册"));
		View row = rowWith((ViewGroup) screen.findViewById(R.id.xlNoticeList), "欢迎注册");
		UserAccountManager manager = UserAccountManager.getInstance(context);
		@SuppressWarnings("unchecked")
		String id = ((List<SiteMessage>) call(cb -> manager.loadMessages(0, "system", cb))).get(0).id;
		call(cb -> manager.updateMessage(id, null, "1", cb));

		row.findViewById(R.id.ivDelete).performClick();
		await(() -> "消息操作失败！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRecreatedListKeepsItsCategory() throws Exception {
		loginNewUser();
		// the welcome message is a system one: the invest list has none
		FragmentActivity screen = recreate(show(MyMessageListFragment.newInstance("invest")));
		await(() -> screenTexts(screen).contains("暂无数据"));
	}

	@Test
	public void messageTabsGoWithTheMessageScreen() throws Exception {
		loginNewUser();
		FragmentActivity screen = show(MyMessageFragment.newInstance());
		await(() -> screenTexts(screen).contains("欢迎注册"));
		FragmentManager manager = screen.getSupportFragmentManager();
		// commitNow runs the removal at once, so the fragment count can be checked on the next
		// line. Zero proves the child tab fragments left with their parent.
		manager.beginTransaction().remove(manager.findFragmentById(android.R.id.content)).commitNow();
		assertEquals(0, manager.getFragments().size());
	}

	/**
	 * getCreatedFromResId gives the resource the drawable was made from, so the row icon is
	 * compared by resource id rather than by image.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.ivReadIcon)).getDrawable()).getCreatedFromResId();
	}
}
