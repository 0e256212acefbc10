/*
 * Turns each GCM push message into an action chosen by its "type" extra: "market" opens a Play
 * Store link, "browser" opens a web page and "message" opens welcomeActivity. The "direct" extra
 * chooses between launching that target at once and posting a status-bar notification that
 * launches it when tapped. A direct launch that arrives while the keyguard is up is deferred. A
 * receiver for ACTION_USER_PRESENT is registered instead, and it launches the target after unlock
 * and then unregisters itself. The registration and unregistration callbacks pass the registration
 * id on to ServerUtilities.
 */
package com.dralara.photofunia;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Holds only the receiver from the most recent locked-device direct message. A later message
	 * replaces the reference, but the earlier receiver stays registered until it fires.
	 */
	private BroadcastReceiver br;
	private static final String TAG ="GCMIntentService";
	/**
	 * Start as the stock browser component and may be replaced by the first activity that resolves
	 * the URL. The deferred receiver reads these fields when it fires, not when it is registered.
	 */
	private String browserPackage,browserActivity;
	/**
	 * Notification id counter shared by every instance. Each posted notification uses the current
	 * value and then increments it, and it goes back to 0 on reaching 100000.
	 */
	private static int NUM = 0;
	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {	
		Log.i(TAG, "Device registered");
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		// The server is told to drop the id only if the registrar recorded a successful server
		// registration.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {		
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Every message is expected to carry "type" and "direct", and "sound" whenever "direct" is
		// not "1", because these values are compared with equals without a null check.
		Bundle e = intent.getExtras();
		
		String direct = (String) e.get("direct");
		String sound = (String) e.get("sound");
		String alert = (String) e.get("alert");
		// Final so the anonymous receivers can capture it. For "market" and "browser" it is the
		// URI to open; for "message" it becomes the notification's body text.
		final String content = (String) e.get("content");
		String type = (String) e.get("type");
		// Final copy of the context, so the receivers below can start the activity and unregister
		// themselves through it.
		final Context ct = context;
		if (type.equals("market")){
			if (direct.equals("1")){
				KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				// True while the lock screen is showing. In that case the launch waits for the
				// user-present broadcast instead of starting behind the keyguard.
				if (km.inKeyguardRestrictedInputMode()){
					//Device is locked
					br = new BroadcastReceiver(){
						@Override
						public void onReceive(Context context, Intent i) {
							System.out.println("Open Now!");
							Uri u = Uri.parse(content);
							Intent it = new Intent(Intent.ACTION_VIEW,u);
							// The intent names the Play Store component explicitly, so no app
							// chooser is offered for the market URI.
							it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ct.startActivity(it);
							// Unregistering after the first unlock makes the deferred launch
							// happen only once.
							ct.unregisterReceiver(this);
						}
					};
					IntentFilter inf = new IntentFilter();
					inf.addAction(Intent.ACTION_USER_PRESENT);
					// Integer.MAX_VALUE asks for this receiver to be ordered first among the
					// receivers of the user-present broadcast.
					inf.setPriority(Integer.MAX_VALUE);
					ct.registerReceiver(br, inf);
				}else{
					//Device is unlocked
					Uri u = Uri.parse(content);
					Intent it = new Intent(Intent.ACTION_VIEW,u);
					it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
			}else{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.ic_launcher, alert, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (sound.equals("1")){
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				Uri u = Uri.parse(content);
				Intent it = new Intent(Intent.ACTION_VIEW,u);
				it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it, 0);
				notification.setLatestEventInfo(context, alert, "Click to see more!", contentIntent);
			    // Post-increment: at NUM 99999 this notification gets id 99999 and NUM becomes
			    // 100000, which the check below resets to 0, so ids stay within 0..99999.
			    notificationManager.notify(NUM++, notification);
			    if (NUM==100000){
			    	NUM = 0;
			    }
			}	
		}else if (type.equals("browser")){
			// Resetting the browser target for each browser message keeps a fallback chosen for an
			// earlier message from carrying over.
			CheckPackage cp = new CheckPackage();
			browserPackage = "com.android.browser";
			browserActivity = "com.android.browser.BrowserActivity";
			if (direct.equals("1")){
				Uri u = Uri.parse(content);
				Intent it = new Intent(Intent.ACTION_VIEW,u);
				// When cp.isInstall returns false for the stock browser package, the first
				// matching activity becomes the target. If nothing matches, the stock names
				// remain.
				if (!cp.isInstall("com.android.browser", context)){
					//无默认的浏览器
					PackageManager packageManager = getApplicationContext().getPackageManager();

					// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
					// is the category an implicit startActivity needs.
					List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(it,
							PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
					if (resolveInfoList.size() > 0) {
						ActivityInfo activityInfo = resolveInfoList.get(0).activityInfo;
						browserPackage = activityInfo.packageName;
						browserActivity = activityInfo.name;
					}
				}
				KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				if (km.inKeyguardRestrictedInputMode()){
					//Device is locked
					br = new BroadcastReceiver(){
						@Override
						public void onReceive(Context context, Intent i) {
							System.out.println("Open Now!");
							Uri u = Uri.parse(content);
							Intent it = new Intent(Intent.ACTION_VIEW,u);
							// Reads the fields when the user unlocks, so a browser message handled
							// before then changes which component this launch uses.
							it.setClassName(browserPackage, browserActivity);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ct.startActivity(it);
							ct.unregisterReceiver(this);
						}
					};
					IntentFilter inf = new IntentFilter();
					inf.addAction(Intent.ACTION_USER_PRESENT);
					inf.setPriority(Integer.MAX_VALUE);
					ct.registerReceiver(br, inf);
				}else{
					//Device is unlocked
					it.setClassName(browserPackage, browserActivity);
					// Reuses the intent already built for the package query and only adds the
					// explicit component and new-task flag.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
			}else{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.ic_launcher, alert, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (sound.equals("1")){
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				Uri u = Uri.parse(content);
				Intent it = new Intent(Intent.ACTION_VIEW,u);
				if (!cp.isInstall("com.android.browser", context)){
					//无默认的浏览器
					PackageManager packageManager = getApplicationContext().getPackageManager();
					List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(it,
							PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
					if (resolveInfoList.size() > 0) {
						ActivityInfo activityInfo = resolveInfoList.get(0).activityInfo;

						browserPackage = activityInfo.packageName;
						browserActivity = activityInfo.name;
					}
				}
				// Same target selection as the direct branch, but here it is fixed into the
				// PendingIntent at once rather than at unlock.
				it.setClassName(browserPackage, browserActivity);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it, 0);
				notification.setLatestEventInfo(context, alert, "Click to see more!", contentIntent);
			    notificationManager.notify(NUM++, notification);
			    if (NUM==100000){
			    	NUM = 0;
			    }
			}
		}else if (type.equals("message")){
			if (direct.equals("1")){
				// Opens the app's own welcome screen; in this branch content is not used as a URI.
				Intent it = new Intent(context,welcomeActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}else{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.ic_launcher, alert, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (sound.equals("1")){
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				// Tapping opens welcomeActivity, and content becomes the notification's second
				// line instead of the fixed "Click to see more!" prompt.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,welcomeActivity.class), 0);
				notification.setLatestEventInfo(context, alert, content, contentIntent);
			    notificationManager.notify(NUM++, notification);
			    if (NUM==100000){
			    	NUM = 0;
			    }
			}
		}
	}

	/**
	 * The count of messages the server deleted is ignored.
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether the registration is retried.
		return super.onRecoverableError(context, errorId);
	}
}
