// Stand-in for the StartApp search box SDK (ad service, not rebuilt): adds nothing.
package com.searchboxsdk.android;

import android.app.Activity;

public class StartAppSearch {
	public static void init(Activity activity) {
	}
}
