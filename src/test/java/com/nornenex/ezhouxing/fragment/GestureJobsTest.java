/*
 * Drives the gesture screens of GenericActivity through Robolectric. Each test logs a new user in,
 * or builds a saved user whose gesture is stored on the server. It then opens a screen by its
 * Action index, draws on the LockPatternView with draw, and checks the toasts, labels, stored
 * flags and posted events that follow. The lock and pattern flags live in UserAccountManager's
 * device storage and outlast a test, so each test sets the ones it needs and turnTheLockOff resets
 * the lock afterwards. A screen started by another is read from the shadow's next started intent
 * and opened in turn.
 */
package com.nornenex.ezhouxing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.gesture.lock.LockPatternView;
import com.nornenex.ezhouxing.AppTestCase;
import com.nornenex.ezhouxing.GlobalConfig;
import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.ui.GenericActivity;
import com.nornenex.ezhouxing.util.DataStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Gesture setup (51), gesture settings (52) and gesture login (53), drawn on the LockPatternView. */
public class GestureJobsTest extends AppTestCase {
	/** Cells 0, 1, 2, 5 (top row, then right middle) as the screens encode them. */
	private static final String GESTURE = "AHOj";
	/**
	 * Taken once per test instance; savedUserWithGesture clears its current user and token to
	 * leave only the stored account, and the settings test logs in through it to read the gesture
	 * field back.
	 */
	private final UserAccountManager manager = UserAccountManager.getInstance(context);

	/** The lock a test turned on would send other tests' login screens to the gesture login. */
	@After
	public void turnTheLockOff() {
		UserAccountManager.setGestureLockEnabled(context, "0");
	}

	@Test
	public void settingsTurnTheLockOnSetTheGestureAndTurnItOff() throws Exception {
		String name = loginNewUser();
		// Both flags are reset after the login so the settings screen always starts with the lock
		// off and no pattern, whatever an earlier test stored.
		UserAccountManager.setGestureLockEnabled(context, "0");
		UserAccountManager.setGesturePwdSet(context, "0");
		List<Integer> events = postedEvents();
		GenericActivity settings = open(new Action(52), "设置手势密码");
		View row = settings.findViewById(R.id.layoutGesturePwd);
		// With the lock off, the row leading to setup is hidden; turning the lock on shows it,
		// labelled for a first setup.
		assertEquals(View.GONE, row.getVisibility());
		click(settings, R.id.ivGestureLockState);
		assertTrue(UserAccountManager.isGestureLockEnabled(context));
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(context.getString(R.string.lockpattern_set), label(settings, R.id.tvSettingGesturePwd));
		assertTrue(events.contains(4008));

		// The row starts the setup screen, whose intent is taken from the settings shadow and
		// opened.
		click(settings, R.id.layoutGesturePwd);
		GenericActivity setup = open(shadowOf(settings).getNextStartedActivity());
		draw(setup, 0, 1, 2, 5);
		// The first drawing only records the pattern: the tip asks for it again and the button
		// becomes the confirm button.
		click(setup, R.id.btnSetup);
		assertEquals(context.getString(R.string.lockpattern_try_again), label(setup, R.id.tvGesturePwdSettingTip));
		assertEquals(context.getString(R.string.lockpattern_confirm), label(setup, R.id.btnSetup));
		draw(setup, 0, 1, 2, 5);
		// The same four cells match the first drawing, so confirming finishes the screen, which
		// happens asynchronously, hence the await.
		click(setup, R.id.btnSetup);
		await(setup::isFinishing);
		assertEquals("手势密码设置成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(UserAccountManager.isGesturePwdSet(context));
		// The settings screen, still open beneath, relabels the row to the update text once the
		// pattern is stored.
		assertEquals(context.getString(R.string.lockpattern_update), label(settings, R.id.tvSettingGesturePwd));
		// A login with the pattern succeeds only if the server holds it; the returned user then
		// carries "1" in its gesture field.
		call(cb -> manager.login(name, null, GESTURE, cb));
		assertEquals("1", manager.getCurrentUser().userGesturePwd);

		// Clearing the list lets the next check prove that turning the lock off posts 4008 again.
		events.clear();
		click(settings, R.id.ivGestureLockState);
		assertFalse(UserAccountManager.isGestureLockEnabled(context));
		assertEquals(View.GONE, row.getVisibility());
		assertTrue(events.contains(4008));
	}

	@Test
	public void setupAnswersMissingShortAndUnequalDrawings() throws Exception {
		loginNewUser();
		GenericActivity setup = open(new Action(51), "");
		click(setup, R.id.btnSetup);
		assertEquals("请绘制有效手势图案后再继续！", ShadowToast.getTextOfLatestToast());
		// A three-cell drawing gets the too-short toast and is not kept, so the next click still
		// finds nothing drawn.
		draw(setup, 0, 1, 2);
		assertEquals(context.getString(R.string.lockpattern_recording_incorrect_too_short), ShadowToast.getTextOfLatestToast());
		click(setup, R.id.btnSetup);
		assertEquals("请绘制有效手势图案后再继续！", ShadowToast.getTextOfLatestToast());
		draw(setup, 0, 1, 2, 5);
		// Four cells and the button record the first pattern and switch to the confirm step.
		click(setup, R.id.btnSetup);
		// confirming without a second drawing, or with a too short one, confirms nothing
		click(setup, R.id.btnSetup);
		assertEquals(context.getString(R.string.lockpattern_not_equal), ShadowToast.getTextOfLatestToast());
		draw(setup, 0, 1, 2);
		click(setup, R.id.btnSetup);
		assertEquals(context.getString(R.string.lockpattern_not_equal), ShadowToast.getTextOfLatestToast());
		// Cells 6, 7, 8, 5 have the right length but differ from the first pattern, so confirming
		// fails as well and the screen stays unfinished on the confirm step.
		draw(setup, 6, 7, 8, 5);
		click(setup, R.id.btnSetup);
		assertEquals(context.getString(R.string.lockpattern_not_equal), ShadowToast.getTextOfLatestToast());
		assertEquals(context.getString(R.string.lockpattern_confirm), label(setup, R.id.btnSetup));
		assertFalse(setup.isFinishing());
	}

	@Test
	public void loginWithTheLockOnGoesToGestureLoginWhichLogsInWithThePattern() throws Exception {
		String name = savedUserWithGesture();
		List<Integer> events = postedEvents();
		// With a saved account and the lock on, the login screen (index 1) finishes at once and
		// starts the gesture login instead.
		GenericActivity login = open(new Action(1), "");
		assertTrue(login.isFinishing());
		GenericActivity auth = open(shadowOf(login).getNextStartedActivity());
		assertEquals(name, label(auth, R.id.tvUserName));
		draw(auth, 0, 1, 2, 5);
		// The right pattern logs in with the saved account, finishes the screen and posts 4001.
		click(auth, R.id.btnAuth);
		await(auth::isFinishing);
		assertEquals(context.getString(R.string.fragment_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(name, manager.getCurrentUser().userName);
		assertTrue(events.contains(4001));
	}

	@Test
	public void gestureLoginAnswersNoOrWrongPattern() throws Exception {
		savedUserWithGesture();
		GenericActivity auth = open(new Action(53), "");
		// With nothing drawn the button only prompts by toast.
		click(auth, R.id.btnAuth);
		assertEquals("请绘制手势密码后再登录！", ShadowToast.getTextOfLatestToast());
		// A four-cell pattern other than GESTURE is sent for checking; the refusal toast arrives
		// later, so the test waits for it and then checks that nobody is logged in.
		draw(auth, 0, 3, 6, 7);
		click(auth, R.id.btnAuth);
		await(() -> "手势密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(auth.isFinishing());
		assertFalse(UserAccountManager.isLoggedIn(context));
	}

	@Test
	public void forgotGestureFallsBackToThePasswordLogin() throws Exception {
		String name = savedUserWithGesture();
		// The pattern flag is set so the forget link has something to clear.
		UserAccountManager.setGesturePwdSet(context, "1");
		GenericActivity auth = open(new Action(53), "");
		// Forgetting clears the flag, finishes this screen and starts the login screen, an Action
		// whose arg0 is 1, prefilled with the saved account name.
		click(auth, R.id.tvForgetGesture);
		assertFalse(UserAccountManager.isGesturePwdSet(context));
		assertTrue(auth.isFinishing());
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(1, ((Action) next.getSerializableExtra("EXTRA_ACTION")).arg0);
		GenericActivity login = open(next);
		assertFalse(login.isFinishing());
		assertEquals(name, label(login, R.id.edtName));

		GenericActivity again = open(new Action(53), "");
		// Changing account instead starts the next screen with an empty name field.
		click(again, R.id.tvChangeAccount);
		assertEquals("", label(open(shadowOf(again).getNextStartedActivity()), R.id.edtName));
	}

	// ---- helpers

	/** A registered user with gesture GESTURE on the server, saved on the device, logged out, lock on. */
	private String savedUserWithGesture() throws InterruptedException {
		String name = loginNewUser();
		// The pattern is stored while logged in; then the saved credentials are written under the
		// session-prefixed keys and the user and token are dropped.
		call(cb -> manager.setGesturePwd(GESTURE, cb));
		DataStore.setInternalData(context, GlobalConfig.sessionId + "user_account_", name);
		DataStore.setInternalData(context, GlobalConfig.sessionId + "user_password_", "secret123");
		UserAccountManager.setGestureLockEnabled(context, "1");
		manager.setCurrentUser(null);
		manager.token = null;
		return name;
	}

	/** Draws the cells (row * 3 + column) on the screen's LockPatternView with one touch stroke. */
	private static void draw(Activity screen, int... cells) {
		LockPatternView view = screen.findViewById(R.id.lock_pattern);
		// Each cell is a third of the view and is touched at its centre: cell 5 is column 2, row
		// 1, so x = 2.5 * w and y = 1.5 * h.
		float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
		// All events share one down time and step one millisecond apart, so the view receives a
		// single stroke.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, x, y, 0));
		}
		// The up event ends the stroke; idle then lets the screen's reaction, such as a toast, run
		// before the caller checks it.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + cells.length, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

}
