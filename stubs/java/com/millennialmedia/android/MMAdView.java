// Stand-in for the Millennial Media SDK's MMAdView (ad service, not rebuilt): shows nothing;
// a request is answered on the main thread, returned when the view has an ad unit id, failed
// when it has none.
package com.millennialmedia.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Hashtable;

public class MMAdView extends FrameLayout {
	public interface MMAdListener {
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdCachingCompleted(MMAdView adView, boolean success);
	}

	private final String apid;
	private MMAdListener listener;
	private boolean cached;

	public MMAdView(Activity activity, String apid, String adType, int refreshInterval) {
		super(activity);
		this.apid = apid;
	}

	public MMAdView(Activity activity, String apid, String adType, boolean accelerate, Hashtable<String, String> metaValues) {
		super(activity);
		this.apid = apid;
	}

	public static void startConversionTrackerWithGoalId(Context context, String goalId) {
	}

	public void setMetaValues(Hashtable<String, String> metaValues) {
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	public void callForAd() {
		answer(false);
	}

	public void fetch() {
		answer(true);
	}

	public boolean check() {
		return cached;
	}

	public void display() {
	}

	private void answer(final boolean caching) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				MMAdListener l = listener;
				if (l == null) {
					return;
				}
				if (apid == null || apid.length() == 0) {
					l.MMAdFailed(MMAdView.this);
					return;
				}
				l.MMAdReturned(MMAdView.this);
				if (caching) {
					cached = true;
					l.MMAdCachingCompleted(MMAdView.this, true);
				}
			}
		});
	}
}
