/*
 * Reports this device's push registration id to the push server through a blocking GET. It records
 * the outcome in GCMRegistrar's registered-on-server flag.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

/**
 * Tells the push server about this device's registration id.
 */
public final class ServerUtilities {
	static void register(Context context, String regId) {
		// Any 200 response counts as success, whatever its body. The id is URI-encoded because it
		// is appended to the server URL.
		if (new MyHttp(CommonUtilities.SERVER_URL + Uri.encode(regId)).httpGet() != null) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		} else {
			Log.i(CommonUtilities.TAG, "Could not register on the server");
		}
	}

	static void unregister(Context context, String regId) {
		// The flag is cleared only when the server answers; on failure it keeps its previous
		// value.
		if (new MyHttp(CommonUtilities.SERVER_URL + Uri.encode(regId) + "&unregister=1").httpGet() != null) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}
}
