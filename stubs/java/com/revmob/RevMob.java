// Stand-in for the RevMob SDK (ad service, not rebuilt): the full-screen ad shows nothing.
package com.revmob;

import android.app.Activity;

public class RevMob {
	public static RevMob start(Activity activity) {
		return new RevMob();
	}

	public void showFullscreen(Activity activity) {
	}
}
