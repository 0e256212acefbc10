// Stand-in for the AirPush SDK's AdCallbackListener (ad service, not rebuilt).
package com.khxunahhu.vckbfrrar157694;

public interface AdCallbackListener {
	enum AdType { smartwall, video }

	void onAdCached(AdType adType);

	void onAdError(String message);

	void onSDKIntegrationError(String message);

	void onSmartWallAdShowing();

	void onSmartWallAdClosed();

	void onVideoAdShowing();

	void onVideoAdFinished();
}
