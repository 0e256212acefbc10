// Stand-in for the AirPush SDK's AirPlay (ad service, not rebuilt): the smart wall shows nothing.
package com.khxunahhu.vckbfrrar157694;

import android.app.Activity;

public class AirPlay {
	public AirPlay(Activity activity, AdCallbackListener listener, boolean caching) {
	}

	public void startSmartWallAd() {
	}
}
