/*
 * Base class for Robolectric tests that drive the app's screens against StandInServer. Before each
 * test it points ApiConfig and ResponseDecoder at the server and clears the current user, the
 * token and the saved message setting. Every controller built here is kept in screens; close
 * removes one, and closeScreens pauses, stops and destroys whatever is left after the test.
 * Helpers open screens as GenericActivity intents and log users in by running UserAccountManager
 * requests through call, which spins the main looper until a callback answers. Views are read and
 * clicked by walking the view tree for visible TextView texts.
 */
package com.nornenex.ezhouxing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.GenericActivity;
import com.nornenex.ezhouxing.util.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * Base of the job tests: the backend stand-in, screens opened as the app opens them (GenericActivity
 * with an Action), a fresh logged-in user, and the texts a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Appended to each generated user name so that two names made in the same nanoTime window
	 * still differ. It is static, so it keeps counting across tests in the same JVM.
	 */
	private static int users;
	protected final Context context = RuntimeEnvironment.getApplication();
	protected StandInServer server;
	/**
	 * Every controller built here, in the order opened. controller searches this list, so only
	 * activities opened through this class can be closed or recreated.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * One recorder per test instance. It is registered on the default EventBus only once
	 * postedEvents is called.
	 */
	private final Events events = new Events();

	@Before
	public void pointAtStandIn() {
		// Runs before every test and rewrites ApiConfig's addresses and ResponseDecoder's key each
		// time.
		server = StandIn.server();
		// The manager is a singleton that outlives the test, so the user and token of the previous
		// test are cleared here; otherwise the next screens would open logged in.
		UserAccountManager.getInstance(context).setCurrentUser(null);
		UserAccountManager.getInstance(context).token = null;
		// the device's settings outlive a test: messages are received unless a test says otherwise
		DataStore.removeInternalData(context, "receive_message");
	}

	@After
	public void closeScreens() {
		// Screens closed with close are no longer in the list, so no screen is destroyed twice.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Runs what onPause, onStop and onDestroy posted to the main looper before the next test
		// starts.
		idle();
		// The recorder is only registered when the test called postedEvents, so only then is it
		// unregistered.
		if (EventBus.getDefault().isRegistered(events)) {
			EventBus.getDefault().unregister(events);
		}
	}

	/** The IntHolder values posted on the EventBus from this call until the test ends. */
	protected List<Integer> postedEvents() {
		// A second call finds the recorder registered and returns the same list, so no event is
		// recorded twice.
		if (!EventBus.getDefault().isRegistered(events)) {
			EventBus.getDefault().register(events);
		}
		// The list is live: events posted later still land in it, so a test takes it before acting
		// and checks it afterwards.
		return events.values;
	}

	/** Subscriber recording the IntHolder values (public for EventBus's reflective call). */
	public static class Events {
		/**
		 * Filled by EventBus on the main thread; tests read it after the looper has run.
		 */
		final List<Integer> values = new ArrayList<>();

		/**
		 * EventBus finds this method by its onEventMainThread name. It takes Object so that every
		 * posted event arrives here, and only IntHolder values are kept.
		 */
		public void onEventMainThread(Object event) {
			if (event instanceof IntHolder) {
				values.add(((IntHolder) event).value);
			}
		}
	}

	/** Opens the screen of an Action as the app does: GenericActivity with its extras. */
	protected GenericActivity open(Action action, String title) {
		Intent intent = new Intent(context, GenericActivity.class);
		// These extra keys are the ones GenericActivity is opened with; startedScreen reads the
		// same keys back from started intents.
		intent.putExtra("EXTRA_ACTION", action);
		intent.putExtra("EXTRA_TITLE_NAME", title);
		return open(intent);
	}

	/** Opens the GenericActivity a screen started, with all the extras of its Intent. */
	protected GenericActivity open(Intent intent) {
		// buildActivity only creates the controller; setup then runs create, start, postCreate,
		// resume and visible.
		ActivityController<GenericActivity> screen = Robolectric.buildActivity(GenericActivity.class, intent);
		// The screen is recorded before setup, so a screen whose setup throws is still in screens
		// for closeScreens.
		screens.add(screen);
		screen.setup();
		// Runs what onCreate and onResume posted, so the returned activity shows its first state.
		idle();
		return screen.get();
	}

	/** "index title" of the next screen the activity started (GenericActivity's extras). */
	protected static String startedScreen(Activity activity) {
		// getNextStartedActivity consumes the intent. A test that still needs the Intent takes it
		// first with peekNextStartedActivity. A NullPointerException results when nothing was
		// started or the intent carries no Action.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A null title prints as "null". For example, Action 2 started without a title gives "2
		// null", and Action 4 with an empty title gives "4 ".
		return ((Action) intent.getSerializableExtra("EXTRA_ACTION")).fragIndex + " "
				+ intent.getStringExtra("EXTRA_TITLE_NAME");
	}

	/** The visible texts of a whole screen. */
	protected static String screenTexts(Activity screen) {
		// The walk starts at the decor view, so texts outside the content view, such as a title
		// bar, are included.
		return texts(screen.getWindow().getDecorView());
	}

	/** The row (direct child) of a list whose texts contain text; fails when there is none. */
	protected static View rowWith(ViewGroup list, String text) {
		// Only direct children count as rows, but a child's texts include all of its descendants.
		// A row therefore matches when any TextView inside it contains the text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The message lists every visible text of the list, so a failure shows which rows there
		// were.
		throw new AssertionError("no row with " + text + " in " + texts(list));
	}

	/** Closes a screen opened here (pause, stop, destroy), as the back key does. */
	protected void close(Activity activity) {
		// controller fails with an AssertionError for an activity not opened through this class.
		ActivityController<?> screen = controller(activity);
		screen.pause().stop().destroy();
		// Removed so that closeScreens does not pause, stop and destroy this screen a second time.
		screens.remove(screen);
		idle();
	}

	/** The controller of a screen opened here, to pause, resume or recreate it as the system does. */
	protected ActivityController<?> controller(Activity activity) {
		// Matched by identity against each controller's current activity. After recreate the
		// controller holds the new instance, so the old one no longer matches.
		for (ActivityController<?> screen : screens) {
			if (screen.get() == activity) {
				return screen;
			}
		}
		throw new AssertionError("not opened here: " + activity);
	}

	/** Recreates a screen opened here as a configuration change does; returns the new activity. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity) {
		// The controller keeps its place in screens and now holds the new activity, which
		// closeScreens later destroys.
		ActivityController<?> screen = controller(activity).recreate();
		idle();
		return (T) screen.get();
	}

	/** Starts the launcher activity resolved from the manifest, the package holding its made-up certificate. */
	protected Activity launch() throws ClassNotFoundException {
		// The certificate is set before the launcher activity is built, so a signature read during
		// setup already sees it.
		StandIn.signPackage(context);
		// The launcher is resolved through PackageManager from the manifest instead of a named
		// class, so this follows whatever activity the manifest declares.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		screens.add(screen);
		// Unlike open, no idle follows; Start drives the looper itself with a timed loop.
		screen.setup();
		return screen.get();
	}

	/** Registers a new user with an SMS code from the stand-in and logs in through UserAccountManager. */
	protected String loginNewUser() throws InterruptedException {
		// The name is "user", then the last 8 digits of nanoTime, then the counter. For example,
		// nanoTime ending in 12345678 with users at 0 gives user123456780.
		String name = "user" + System.nanoTime() % 100000000L + (users++);
		// The phone is "13" plus the last 9 digits of nanoTime, zero-padded. For a non-negative
		// nanoTime ending in 000000042 this gives 13000000042, which is always 11 digits long.
		String phone = "13" + String.format("%09d", System.nanoTime() % 1000000000L);
		UserAccountManager manager = UserAccountManager.getInstance(context);
		// The three requests run in order, each awaited by call. The code must exist on the server
		// before server.smsCode reads it for register, and login needs the registered account.
		call(cb -> manager.requestSmsCode(phone, cb));
		// Every user gets the password secret123, which investThroughPages, rememberLogin and the
		// login calls elsewhere rely on.
		call(cb -> manager.register(name, phone, "secret123", name + "@example.com", server.smsCode(phone), "", cb));
		call(cb -> manager.login(name, "secret123", null, cb));
		return name;
	}

	/** Runs one request and waits for its answer; fails on a failure answer. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected Object call(java.util.function.Consumer<HttpCallback> request) throws InterruptedException {
		// Slot 0 holds the success data. Slot 1 holds the outcome: TRUE on success or an
		// AssertionError on failure. Only a non-null slot 1 ends the wait, so a success carrying
		// null data still finishes.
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
		// Callbacks arrive on the main looper, so StandIn.await keeps running it; the wait fails
		// after 30 seconds without an answer.
		StandIn.await(() -> result[1] != null);
		// The error is rethrown on the test thread, so the test fails with the server's code and
		// message.
		if (result[1] instanceof AssertionError) {
			throw (AssertionError) result[1];
		}
		return result[0];
	}

	/** Posts a body to a page of the stand-in as the WebView does ("reqdata=" + encrypted body); returns the page. */
	protected static String postPage(String url, String body) throws java.io.IOException {
		// Uses a plain HttpURLConnection to the server's socket instead of the app's networking
		// code; only ResponseDecoder.encrypt is shared with the app.
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		// setDoOutput makes the connection send a POST carrying the body written below.
		http.setDoOutput(true);
		http.getOutputStream().write(("reqdata=" + com.nornenex.ezhouxing.util.ResponseDecoder.encrypt(body)).getBytes("UTF-8"));
		// Opening the input stream completes the request. A non-2xx status makes getInputStream
		// throw an IOException, which fails the test.
		try (java.io.InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Does what the bind-card, recharge and invest pages do for the logged-in user (heepay, borrow
	 * 102), then logs in again so the current user holds the new figures.
	 */
	protected void investThroughPages(String amount) throws Exception {
		// Needs a logged-in user, because the token and the user name both come from the manager.
		UserAccountManager manager = UserAccountManager.getInstance(context);
		String token = "&token=" + manager.token;
		// The pages are posted in the order a user goes through them: bind card, recharge, then
		// invest in borrow 102, all on the same channel and token.
		postPage(com.nornenex.ezhouxing.net.ApiConfig.bindBankCardUrl, "chid=heepay" + token);
		postPage(com.nornenex.ezhouxing.net.ApiConfig.rechargeUrl, "chid=heepay&amount=" + amount + token + "&payment=45");
		String page = postPage(com.nornenex.ezhouxing.net.ApiConfig.investUrl,
				"tsource=android&id=102&amount=" + amount + token + "&chid=heepay");
		// The invest answer is a page, not data. Success is judged only by the success text in it;
		// otherwise the whole page becomes the failure message.
		if (!page.contains("投资成功")) {
			throw new AssertionError(page);
		}
		String name = manager.getCurrentUser().userName;
		// Logging in again loads the figures the pages changed into the current user. This relies
		// on the password that loginNewUser registered.
		call(cb -> manager.login(name, "secret123", null, cb));
	}

	/**
	 * Binds a card on a channel as its bind page does, keeps the account as the login screen does
	 * (for autoLogin) and logs in again with it, so the current user holds the card.
	 */
	protected void bindCard(String chid) throws Exception {
		UserAccountManager manager = UserAccountManager.getInstance(context);
		postPage(com.nornenex.ezhouxing.net.ApiConfig.bindBankCardUrl, "chid=" + chid + "&token=" + manager.token);
		// autoLogin reads the saved account and password, so they are stored before it runs.
		rememberLogin();
		call(cb -> manager.autoLogin(context, cb));
	}

	/** Keeps the logged-in user's account and password as the login screen does, for autoLogin. */
	protected void rememberLogin() {
		// The keys are GlobalConfig.sessionId followed by the field name, and the tests read the
		// same keys back. The password is always secret123, the one loginNewUser registers.
		com.nornenex.ezhouxing.util.DataStore.setInternalData(context, GlobalConfig.sessionId + "user_account_",
				UserAccountManager.getInstance(context).getCurrentUser().userName);
		com.nornenex.ezhouxing.util.DataStore.setInternalData(context, GlobalConfig.sessionId + "user_password_", "secret123");
	}

	/** Shows a fragment that no Action starts in a plain FragmentActivity, closed after the test. */
	protected android.support.v4.app.FragmentActivity show(android.support.v4.app.Fragment fragment) {
		// A bare FragmentActivity, not GenericActivity, so no Action chooses the fragment.
		ActivityController<android.support.v4.app.FragmentActivity> screen =
				Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class);
		screens.add(screen);
		screen.setup();
		// commitNow adds the fragment at once into the activity's content view, so its views exist
		// on return; idle then runs what the fragment posted.
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		idle();
		return screen.get();
	}

	/** Lets the main looper's clock run on by ms, for what a screen posts with a delay. */
	protected static void later(long ms) {
		// Moves the looper's clock forward and runs the tasks that fall due. idle alone runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The texts of the dialog shown last. */
	protected static String dialogTexts() {
		// getLatestDialog gives null when no dialog was shown, and this line then fails with a
		// NullPointerException.
		return texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Clicks the view showing exactly text in the dialog shown last. */
	protected static void clickInDialog(String text) {
		clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** Clicks the first visible view under root showing exactly text; fails when there is none. */
	protected static void clickText(View root, String text) {
		// Only the first match in depth-first order is clicked; idle then runs what the click
		// posted.
		if (!findAndClick(root, text)) {
			throw new AssertionError("no " + text + " in " + texts(root));
		}
		idle();
	}

	/**
	 * A depth-first walk. A view that is not visible hides its whole subtree. The result is that
	 * of performClick, so a match without a click listener returns false and the walk goes on to
	 * later views.
	 */
	private static boolean findAndClick(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// contentEquals compares characters only, so styled text matches on its plain characters.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findAndClick(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until done holds, for the answers that arrive from the stand-in. */
	protected static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		StandIn.await(done);
	}

	/**
	 * Runs the tasks due now on the main looper without moving its clock; delayed tasks need
	 * later.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the EditText of a screen. */
	protected static void type(android.app.Activity screen, int id, String text) {
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks a view of a screen and runs what the click posted. */
	protected static void click(android.app.Activity screen, int id) {
		// performClick runs the listener at once; idle then runs what the listener posted.
		screen.findViewById(id).performClick();
		idle();
	}

	/** The text a TextView (or Button, EditText) of a screen shows. */
	protected static String label(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts of the visible TextViews under a view, joined by '|'. */
	protected static String texts(View view) {
		// Example: visible TextViews "A" and "" and a hidden "B" give "A|". Empty texts and hidden
		// subtrees are skipped, and every text ends with '|'.
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// An INVISIBLE or GONE view ends the walk for its whole subtree, even when its children
		// are marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their texts are included. The trailing '|'
		// lets tests match a whole text as value + "|".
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
