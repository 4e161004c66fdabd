package com.nornenex.ezhouxing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.GenericActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * Base of the job tests: the backend stand-in, screens opened as the app opens them (GenericActivity
 * with an Action), a fresh logged-in user, and the texts a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static int users;
	protected final Context context = RuntimeEnvironment.getApplication();
	protected StandInServer server;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void pointAtStandIn() {
		server = StandIn.server();
		UserAccountManager.getInstance(context).setCurrentUser(null);
		UserAccountManager.getInstance(context).token = null;
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		idle();
	}

	/** Opens the screen of an Action as the app does: GenericActivity with its extras. */
	protected GenericActivity open(Action action, String title) {
		Intent intent = new Intent(context, GenericActivity.class);
		intent.putExtra("EXTRA_ACTION", action);
		intent.putExtra("EXTRA_TITLE_NAME", title);
		ActivityController<GenericActivity> screen = Robolectric.buildActivity(GenericActivity.class, intent);
		screens.add(screen);
		screen.setup();
		idle();
		return screen.get();
	}

	/** Registers a new user with an SMS code from the stand-in and logs in through UserAccountManager. */
	protected String loginNewUser() throws InterruptedException {
		String name = "user" + System.nanoTime() % 100000000L + (users++);
		String phone = "13" + String.format("%09d", System.nanoTime() % 1000000000L);
		UserAccountManager manager = UserAccountManager.getInstance(context);
		call(cb -> manager.requestSmsCode(phone, cb));
		call(cb -> manager.register(name, phone, "secret123", name + "@example.com", server.smsCode(phone), "", cb));
		call(cb -> manager.login(name, "secret123", null, cb));
		return name;
	}

	/** Runs one request and waits for its answer; fails on a failure answer. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected Object call(java.util.function.Consumer<HttpCallback> request) throws InterruptedException {
		final Object[] result = new Object[2];
		request.accept(new HttpCallback() {
			@Override
			public void onSuccess(Object data) {
				result[0] = data;
				result[1] = Boolean.TRUE;
			}

			@Override
			public void onFailure(String code, String message) {
				result[1] = new AssertionError(code + " " + message);
			}
		});
		StandIn.await(() -> result[1] != null);
		if (result[1] instanceof AssertionError) {
			throw (AssertionError) result[1];
		}
		return result[0];
	}

	/** Runs the main looper until done holds, for the answers that arrive from the stand-in. */
	protected static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		StandIn.await(done);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible TextViews under a view, joined by '|'. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
