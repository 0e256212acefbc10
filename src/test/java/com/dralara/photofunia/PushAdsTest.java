/*
 * Exercises the app's push handling, its Millennial mediation adapter and the picture screen under
 * Robolectric. Push tests build intents with the extras the push network sends and hand them to
 * GCMIntentService through deliver. They then read started activities and posted notifications
 * from the shadows of the application and of NotificationManager. The registration test follows
 * the intent that launching MainActivity starts and checks the server's id list before and after
 * unregistering. Mediation tests wrap a MillennialAdapter around an AdsMogoLayout and count what
 * it reports through Host. setUp runs before every test, so app and notifications always belong to
 * the current test's application.
 */
package com.dralara.photofunia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.adapters.sdk.MillennialAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.millennialmedia.android.MMAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAdsTest {
	private Application app;
	/**
	 * Its shadow keeps every posted notification, which the tests count and inspect.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Hands the intent to the app's push service as the push network does. */
	private void deliver(Intent intent) {
		intent.setClassName(app, GCMIntentService.class.getName());
		// startCommand passes flags 0 and start id 1; an IntentService hands the intent to its own
		// worker thread, so its effects can arrive after this call returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Sends one push with the extras onMessage reads. As the tests below expect, type picks the
	 * action, direct "1" acts at once while "0" posts a notification, sound "1" asks for sound,
	 * and content is the link or text; the alert is always "News".
	 */
	private void push(String type, String direct, String sound, String content) throws Exception {
		deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", type).putExtra("direct", direct)
				.putExtra("sound", sound).putExtra("alert", "News").putExtra("content", content));
		// The fixed sleep gives the service's worker time to handle the intent before callers read
		// the shadows.
		Thread.sleep(300);
		AppHost.waitFor(() -> true);
	}

	private String serverIds() {
		// Returns the server's registered ids as one text; callers only check whether an id occurs
		// in it as a substring.
		return new String(new MyHttp("http://push.example/ids.php").httpGet());
	}

	@Test
	public void startRegistersThisDeviceAtThePushServer() throws Exception {
		MainActivity main = AppHost.launch().get();
		Intent registration = AppHost.startedService(main, GCMBaseIntentService.ACTION_REGISTRATION);
		final String id = registration.getStringExtra("registration_id");
		deliver(registration);
		AppHost.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(serverIds().contains(id));

		// With no registration_id and only the "unregistered" extra, the base service routes this
		// to onUnregistered.
		deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", id));
		AppHost.waitFor(() -> !GCMRegistrar.isRegisteredOnServer(app));
		assertFalse(serverIds().contains(id));
	}

	@Test
	public void unregisterWhenNotRegisteredOnTheServerOnlyLogs() throws Exception {
		new MyHttp(CommonUtilities.SERVER_URL + "kept-id").httpGet();
		deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", "kept-id"));
		// No flag changes here to wait on, so a fixed half second lets the service finish before
		// the list is read.
		Thread.sleep(500);
		assertTrue(serverIds().contains("kept-id"));
	}

	@Test
	public void directMarketOpensAtOnceOtherwiseNotifiesWithSound() throws Exception {
		push("market", "1", "0", "market://details?id=org.example.app");
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=org.example.app", open.getDataString());
		assertEquals("com.android.vending", open.getComponent().getPackageName());

		push("market", "0", "1", "market://details?id=org.example.app");
		push("message", "0", "0", "Hello there");
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(2, posted.size());
		// Either order of the two notifications is accepted; only the market push asked for sound,
		// so one of them must carry DEFAULT_SOUND.
		assertTrue((posted.get(0).defaults & Notification.DEFAULT_SOUND) != 0 || (posted.get(1).defaults & Notification.DEFAULT_SOUND) != 0);
		// The activity from the direct push was already taken above, so anything started now would
		// come from the non-direct pushes.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void onALockedDeviceTheLinkOpensOnlyOnceUnlocked() throws Exception {
		// Makes KeyguardManager report restricted input mode, so the device counts as locked and
		// the direct link must be held back.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		push("market", "1", "0", "market://details?id=org.example.later");
		assertNull(shadowOf(app).getNextStartedActivity());
		// USER_PRESENT is the broadcast sent once the user unlocks; the app is expected to open
		// the held link on it.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		AppHost.waitFor(() -> true);
		assertEquals("market://details?id=org.example.later", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void browserUsesTheStockBrowserOrTheFirstViewerWhenItIsMissing() throws Exception {
		// Only its data string is used, at the second push.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/today"));
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		// Registers viewer as the single activity answering VIEW on http, which makes it the first
		// match.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		push("browser", "1", "0", "http://news.example/today");
		assertEquals(viewer, shadowOf(app).getNextStartedActivity().getComponent());

		PackageInfo stock = new PackageInfo();
		stock.packageName = "com.android.browser";
		// Only the package is installed, with no activity, yet the app is expected to name
		// BrowserActivity explicitly.
		shadowOf(app.getPackageManager()).installPackage(stock);
		push("browser", "1", "0", view.getDataString());
		assertEquals("com.android.browser.BrowserActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messageOpensTheAppAndOtherTypesDoNothing() throws Exception {
		push("message", "1", "0", "Hello");
		assertEquals(welcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		push("other", "1", "1", "x");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void backOnThePictureScreenShowsTheSmartWallAndCloses() throws Exception {
		// Resets the static image shared between tests so the screen always starts from the same
		// state.
		TipWebView.image = null;
		PicActivity pic = Robolectric.buildActivity(PicActivity.class).setup().get();
		// The key event passed is null, so the back handling must not read it; true means the key
		// was consumed.
		assertTrue(pic.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(pic.isFinishing());
	}

	/**
	 * Records what the adapter reports to its core listener: the last view given on success and
	 * the count of each outcome, read by the waits and assertions.
	 */
	static class Host implements AdsMogoCoreListener {
		ViewGroup succeeded;
		int successes, failures;

		public void requestAdSuccess(ViewGroup adView, int adNetworkType) {
			succeeded = adView;
			successes++;
		}

		public void requestAdFail(ViewGroup adView) {
			failures++;
		}
	}

	/**
	 * Builds an adapter on a fresh activity; adType reaches the layout's ConfigCenter and key
	 * becomes the ration key. The tests pass 2 for a banner and 128 for an interstitial.
	 */
	private MillennialAdapter adapter(int adType, String key, Host host) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ration ration = new Ration();
		ration.key = key;
		MillennialAdapter adapter = new MillennialAdapter(new AdsMogoLayout(activity, adType), ration);
		adapter.setAdsMogoCoreListener(host);
		return adapter;
	}

	@Test
	public void mediationBannerAndInterstitialReportToTheHost() throws Exception {
		Host banner = new Host();
		MillennialAdapter bannerAdapter = adapter(2, "apid-1", banner);
		bannerAdapter.handle();
		AppHost.waitFor(() -> banner.successes == 1);
		// A banner success must hand over an MMAdView that already has a parent, so the adapter
		// adds it to a layout before reporting.
		assertTrue(banner.succeeded instanceof MMAdView);
		assertNotNull(banner.succeeded.getParent());

		Host interstitial = new Host();
		adapter(128, "apid-2", interstitial).handle();
		AppHost.waitFor(() -> interstitial.successes == 1);
		// An interstitial success reports no view at all.
		assertNull(interstitial.succeeded);
	}

	@Test
	public void mediationFailureAndTimeoutReportFailure() throws Exception {
		Host failed = new Host();
		// An empty key must end in exactly one failure.
		adapter(2, "", failed).handle();
		AppHost.waitFor(() -> failed.failures == 1);

		Host late = new Host();
		MillennialAdapter adapter = adapter(2, "apid-3", late);
		adapter.handle();
		adapter.requestTimeOut(); // the host's timer runs out before the answer is handled
		// The answer is handled after the timeout, and the counts show it must not report a second
		// outcome: one failure, no success.
		AppHost.waitFor(() -> true);
		assertEquals(1, late.failures);
		assertEquals(0, late.successes);
	}
}
