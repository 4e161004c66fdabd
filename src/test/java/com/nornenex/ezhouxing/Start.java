/*
 * Launches the app once through AppTestCase.launch, lets it run, and prints what it shows; there
 * are no assertions, only output for inspection.
 */
package com.nornenex.ezhouxing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app as its host does (`mvn -B -q test -Pstart`): the stand-in server, the package with
 * its made-up certificate, the launcher activity from the manifest in MyApplication, the main looper
 * run for three seconds; then prints the texts the screen and any dialog show.
 */
public class Start extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		// 300 rounds of advancing the clock by 10 ms and sleeping 10 ms give both the looper's
		// delayed tasks and the real network threads about three seconds.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		System.out.println("[start] " + context.getClass().getSimpleName() + " / " + activity.getClass().getSimpleName());
		String screen = texts(activity.getWindow().getDecorView());
		System.out.println("[start] screen: " + (screen.isEmpty() ? "(no text)" : screen));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one that is still showing is
		// printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[start] dialog: " + texts(dialog.getWindow().getDecorView()));
		}
	}
}
