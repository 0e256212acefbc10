// Stand-in for the GCM client library's registrar (push service, not rebuilt): registering makes
// an id on this device and hands it to the app's GCMIntentService as the push network would; the
// registered-on-server flag lives in preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String ON_SERVER = "onServer";

	/**
	 * senderIds are unused here, whereas the GCM library sends them with its registration request.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return context.getSharedPreferences(PREFERENCES, 0).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		context.getSharedPreferences(PREFERENCES, 0).edit().putBoolean(ON_SERVER, flag).commit();
	}
}
