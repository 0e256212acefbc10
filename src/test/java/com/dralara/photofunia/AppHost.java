/*
 * Prepares a Robolectric device for end-to-end tests and steps through the app's activity flow.
 * prepare must run first. It starts the stub server, creates the storage folders the app writes
 * to, mounts external storage and grants every permission the manifest requests. The other helpers
 * drive the main looper and pick up the intents each activity starts. They consume Robolectric's
 * started-activity and started-service queues, so each start can be followed only once.
 */
package com.dralara.photofunia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The device as the app finds it after install, with the stub server up. */
public final class AppHost {
	public static void prepare() throws Exception {
		StubServer.start();
		for (String dir : new String[] { "/data/data/com.dralara.photofunia/files/", "/sdcard/Temp/", "/sdcard/Pictrue/" }) {
			new File(dir).mkdirs();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants exactly the permissions listed in the app's PackageInfo, so permission checks
		// pass.
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Runs the main looper until the condition holds, as the device would while the user waits. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15000 ms; on timeout the assertion fails the test with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling the main looper runs handler messages posted by background threads, such as
			// the welcome screen's result.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping 30 ms between checks gives background threads time to make progress.
			Thread.sleep(30);
		}
	}

	/** The activity the given one started last, created and shown as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		return followed(from, type).get();
	}

	public static <T extends Activity> ActivityController<T> followed(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The intent is taken off the queue even when the check fails.
		assertTrue("no start of " + type.getSimpleName(), next != null && next.getComponent().getClassName().equals(type.getName()));
		// setup() takes the activity through create, start, resume and the first layout, as if
		// shown.
		return Robolectric.buildActivity(type, next).setup();
	}

	/** The next service the activity started with the given action. */
	public static Intent startedService(Activity from, String action) {
		// Intents with other actions are consumed and skipped, so a later call will not see them.
		for (Intent next; (next = shadowOf(from).getNextStartedService()) != null;) {
			if (action.equals(next.getAction())) {
				return next;
			}
		}
		throw new AssertionError("not started: " + action);
	}

	/** Launches the app as its launcher icon does and returns the main screen it ends on. */
	public static ActivityController<MainActivity> launch() throws Exception {
		final welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		// The welcome screen finishes only after its template load reports back, whether it
		// succeeded or failed.
		waitFor(() -> welcome.isFinishing());
		return followed(welcome, MainActivity.class);
	}
}
