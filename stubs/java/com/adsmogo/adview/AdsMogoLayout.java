// Stand-in for the AdsMogo mediation SDK's ad layout (ad service, not rebuilt): the container
// the adapters add their views to, with the activity and the ad type it was set up for.
package com.adsmogo.adview;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class AdsMogoLayout extends RelativeLayout {
	public final WeakReference<Activity> activityReference;
	public final ConfigCenter configCenter;

	public AdsMogoLayout(Activity activity, int adType) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
		configCenter = new ConfigCenter(adType);
	}

	public static class ConfigCenter {
		private final int adType;

		ConfigCenter(int adType) {
			this.adType = adType;
		}

		public int getAdType() {
			return adType;
		}
	}
}
