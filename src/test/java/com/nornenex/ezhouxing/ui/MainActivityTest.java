/*
 * Tests MainActivity, whose start-up check fails here, so by default its dialog stays over an
 * activity with no fragments and no EventBus registration. Tests that need the normal start call
 * behindCheck, which repeats by hand what a passed check would add. Tests that only need the tabs
 * call showMainFragment directly. Timed steps use runFor, which advances the main looper's virtual
 * clock, so delays such as the two-second welcome can be measured to the millisecond.
 */
package com.nornenex.ezhouxing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.fragment.DiscoverFragment;
import com.nornenex.ezhouxing.fragment.FinanceMainFragment;
import com.nornenex.ezhouxing.fragment.HomeFragment;
import com.nornenex.ezhouxing.fragment.LoadingFragment;
import com.nornenex.ezhouxing.fragment.MainFragment;
import com.nornenex.ezhouxing.fragment.MyMainFragment;
import com.nornenex.ezhouxing.fragment.OnlineServiceFragment;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.ui.view.ButtonDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import de.greenrobot.event.EventBus;

/** MainActivity: the signature check at its start, then (tests begin behind it) its own path after the check. */
public class MainActivityTest extends AppTestCase {

	/** The app launched; the check fails on the made-up certificate and its dialog stays up. */
	private MainActivity launchMain() throws Exception {
		return (MainActivity) launch();
	}

	/** Behind the check: what onCreate's lines after a passed check do (EventBus, the welcome page). */
	private MainActivity behindCheck() throws Exception {
		MainActivity main = launchMain();
		// Registration comes before the welcome page is added, so events posted while it shows
		// reach main.
		EventBus.getDefault().register(main);
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
				new LoadingFragment(), "WelcomeFragment").addToBackStack(null).commitAllowingStateLoss();
		idle();
		return main;
	}

	private static void runFor(long millis) {
		// Runs every task due within that span of virtual time on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startShowsTheCheckDialogAndNothingBehindIt() throws Exception {
		MainActivity main = launchMain();
		runFor(3000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.dialog_msg_illegal_app)));
		// Nothing exists behind the dialog: no fragments, no EventBus registration and no text in
		// the window.
		assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
		assertFalse(EventBus.getDefault().isRegistered(main));
		assertEquals("", texts(main.getWindow().getDecorView()));
	}

	@Test
	public void welcomeFetchesTheApiVersionThenShowsTheMainPageAfterTwoSeconds() throws Exception {
		// Starting from version 2 with rebuilt URLs shows that the welcome fetch changes the
		// version to 3 and rebuilds homeUrl with v=3.
		ApiConfig.apiVersion = "2";
		ApiConfig.rebuildUrls();
		List<Integer> events = postedEvents();
		MainActivity main = behindCheck();
		// Before the switch only the app name shows; texts joins each text with a trailing "|".
		assertEquals(context.getString(R.string.app_name) + "|", texts(main.findViewById(android.R.id.content)));
		await(() -> "3".equals(ApiConfig.apiVersion));
		assertTrue(ApiConfig.homeUrl.contains("index.php?v=3&"));
		// 1900 ms and then 100 ms more pin the switch to exactly 2000 ms: nothing is posted before
		// it, and event 4000 comes first right at it.
		runFor(1900);
		assertTrue(events.isEmpty());
		runFor(100);
		assertEquals(Integer.valueOf(4000), events.get(0));
		assertTrue(main.currentFragment instanceof MainFragment);
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("WelcomeFragment").isAdded());
	}

	@Test
	public void eachTabOpensItsPage() throws Exception {
		MainActivity main = launchMain();
		main.showMainFragment();
		idle();
		int[] tabs = {R.id.mainPageItem01, R.id.mainPageItem02, R.id.mainPageItem03, R.id.mainPageItem04, R.id.mainPageItem05};
		Class<?>[] pages = {HomeFragment.class, FinanceMainFragment.class, DiscoverFragment.class, MyMainFragment.class,
				OnlineServiceFragment.class};
		assertEquals(pages[0], shownPage(main));
		// Visits tabs 2 to 5 and then returns to the first, so going back to a page that was
		// already created is checked too.
		for (int i : new int[] {1, 2, 3, 4, 0}) {
			main.findViewById(tabs[i]).performClick();
			idle();
			assertEquals(pages[i], shownPage(main));
		}
	}

	/** The one page visible in MainFragment's page container. */
	private static Class<?> shownPage(MainActivity main) {
		Class<?> shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// R.id.content is the app's page container inside MainFragment, not
			// android.R.id.content where the welcome page sits.
			if (f.getId() == R.id.content && f.isVisible()) {
				// Fails if two pages are visible at once, so a tab switch must hide the page it
				// leaves.
				assertNull(shown);
				shown = f.getClass();
			}
		}
		return shown;
	}

	@Test
	public void updateDialogShowsWhenTheServerHasANewerVersion() throws Exception {
		// Set before launch, so the update check started by showMainFragment sees 0.9.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9";
		MainActivity main = launchMain();
		main.showMainFragment();
		await(() -> ShadowDialog.getLatestDialog() instanceof ButtonDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		String shown = texts(update.getWindow().getDecorView());
		assertTrue(shown, shown.contains("修复已知问题"));
		// The two buttons must appear in this order, with nothing between them.
		assertTrue(shown, shown.contains("|稍后再说|" + context.getString(R.string.version_update_ok) + "|"));
	}

	@Test
	public void updateDialogShowsWhenTheAnswerComesAfterAPauseAndResume() throws Exception {
		MainActivity main = launchMain();
		main.showMainFragment();
		idle();
		// The check started by showMainFragment ran with the real version. The manual checkUpdate
		// after the pause and resume uses 0.9, and its dialog must still appear on the resumed
		// activity.
		controller(main).pause().resume();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9";
		((MainFragment) main.currentFragment).checkUpdate(main);
		await(() -> ShadowDialog.getLatestDialog() instanceof ButtonDialog);
	}

	@Test
	public void backAsksToExitAndLogsOut() throws Exception {
		loginNewUser();
		MainActivity main = behindCheck();
		// Back returns false and shows the exit confirmation instead of closing at once.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains(context.getString(R.string.dialog_msg_close_confirm)));
		// Confirming finishes the activity, unregisters it from EventBus and clears both the
		// current user and the token.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertFalse(EventBus.getDefault().isRegistered(main));
		assertNull(UserAccountManager.getInstance(context).getCurrentUser());
		assertNull(UserAccountManager.getInstance(context).token);
	}
}
