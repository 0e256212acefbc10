// Stand-in for the AdsMogo mediation SDK's logger (ad service, not rebuilt).
package com.adsmogo.util;

import android.util.Log;

public class L {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
