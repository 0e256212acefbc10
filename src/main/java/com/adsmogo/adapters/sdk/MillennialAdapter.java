/*
 * Requests a Millennial Media ad for an AdsMogoLayout and reports the outcome back to it. handle()
 * builds targeting metadata, then either fetches an interstitial (ad type 128) or adds a 320x53
 * banner view to the layout and calls for an ad (ad type 2). The SDK then calls back into this
 * listener. Success, failure and timeout all go through sendResult, which stops the timer and
 * reports at most once before dropping the core listener. For interstitials, the caching-complete
 * callback shows the ad.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.Gender;
import com.adsmogo.util.L;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

public class MillennialAdapter extends AdsMogoAdapter implements MMAdView.MMAdListener {
	/**
	 * Reassigned in handle() and again in MMAdReturned(); sendResult() reads it to drop results
	 * for a missing or finishing activity.
	 */
	private Activity activity;
	private MMAdView adView;
	/**
	 * Created once and then reused, so later fetches keep the metadata map it was built with.
	 */
	private MMAdView interAdView;
	/**
	 * Rebuilt on every handle() call; it is read by the banner directly and by the interstitial
	 * only when that is first created.
	 */
	private Hashtable<String, String> map;

	public MillennialAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
	}

	@Override
	public void handle() {
		// The layout is held weakly and may already be gone, in which case no timer is started.
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		// Started before the request so that requestTimeOut() can report a failure if no callback
		// arrives.
		startTimer();
		activity = adMogoLayout.activityReference.get();
		map = new Hashtable<String, String>();
		// Only male or female is sent; any other gender value leaves the key out.
		Gender gender = AdsMogoTargeting.getGender();
		if (gender == Gender.MALE) {
			map.put("gender", "male");
		} else if (gender == Gender.FEMALE) {
			map.put("gender", "female");
		}
		int age = AdsMogoTargeting.getAge();
		// -1 means no age is set, so no age key is added.
		if (age != -1) {
			map.put("age", String.valueOf(age));
		}
		String postalCode = AdsMogoTargeting.getPostalCode();
		if (!TextUtils.isEmpty(postalCode)) {
			map.put("zip", postalCode);
		}
		String keywords;
		// A keyword set takes priority over the plain keyword string; for example the set
		// {"a","b"} becomes "a,b".
		if (AdsMogoTargeting.getKeywordSet() != null) {
			keywords = TextUtils.join(",", AdsMogoTargeting.getKeywordSet());
		} else {
			keywords = AdsMogoTargeting.getKeywords();
		}
		if (!TextUtils.isEmpty(keywords)) {
			map.put("keywords", keywords);
		}
		// Vendor and size metadata are added only for ad type 2, the banner path below.
		if (adMogoLayout.configCenter.getAdType() == 2) {
			map.put("vendor", "adMogo");
			map.put("height", "53");
			map.put("width", "320");
		}
		if (adMogoLayout.configCenter.getAdType() == 128) {// 如果是插屏请求
			MMAdView.startConversionTrackerWithGoalId(activity, "12345");
			this.showInterstitial(activity, getRation().key);
		} else if (adMogoLayout.configCenter.getAdType() == 2) {
			// 构造广告请求页面
			adView = new MMAdView(activity, getRation().key,
					"MMBannerAdBottom", -1);
			adView.setId(1897808289);

			// 设置广告container的layout
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adMogoLayout.addView(adView, adViewLayoutParams);

			// 设置广告元值
			adView.setMetaValues(map);

			// 配置广告框架回调对象
			adView.setListener(MillennialAdapter.this);

			// 发送广告请求到服务器
			adView.callForAd();
		}

	}

	public void showInterstitial(Activity activity, String code) {
		if (activity != null) {
			// Only the first call creates the view; later calls reuse it.
			if (interAdView == null) {
				interAdView = new MMAdView(activity, code,
						"MMFullScreenAdTransition", true, map);
				interAdView.setId(1897808290);
			}
			// Set again on every fetch because MMAdFailed() clears the listener.
			interAdView.setListener(MillennialAdapter.this);
			interAdView.fetch();
		}
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adView) {
		// 全屏点击，不处理
		L.d("AdsMOGO SDK", "Millennial Ad Clicked to overlay");
	}

	@Override
	public void MMAdFailed(MMAdView adView) {
		// 请求失败
		L.d("AdsMOGO SDK", "Millennial failure");
		// Clearing the listener stops this view from delivering further callbacks to the adapter.
		adView.setListener(null);
		if (activity.isFinishing()) {
			return;
		}
		sendResult(false, adView);
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adView) {
		// 全屏覆盖页面展示
		L.d("AdsMOGO SDK", "Millennial Ad Overlay Launched");
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adView) {
		// 通知给定的广告正在缓存为未来的请求
		L.d("AdsMOGO SDK", "Millennial Ad Request Is Caching");
	}

	@Override
	public void MMAdReturned(MMAdView adView) {
		// 请求成功
		L.d("AdsMOGO SDK", "Millennial success");
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		activity = adMogoLayout.activityReference.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// A banner passes its view to be shown; an interstitial passes null because it is
		// displayed by MMAdCachingCompleted().
		if (adMogoLayout.configCenter.getAdType() == 2) {
			sendResult(true, adView);
		} else if (adMogoLayout.configCenter.getAdType() == 128) {
			L.d("AdsMOGO SDK", "Full Screen Count Imp.");
			sendResult(true, null);
		}
	}

	@Override
	public void finish() {
		// With the listener null, any later sendResult() call returns without reporting.
		adsMogoCoreListener = null;
		L.d("AdsMOGO SDK", "Millennial Finished");
	}

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "MILLENNIAL time out");
		// adView is null unless handle() built a banner.
		sendResult(false, adView);
	}

	private void sendResult(boolean isSucceed, ViewGroup adView) {
		// The timer is stopped even when the result is then dropped.
		shoutdownTimer();
		if (activity == null || activity.isFinishing() || adsMogoCoreListener == null) {
			return;
		}
		if (!isSucceed) {
			adsMogoCoreListener.requestAdFail(adView);
		} else {
			adsMogoCoreListener.requestAdSuccess(adView, 6);
		}
		// Nulling the listener makes each request report once; a later timeout or callback finds
		// it null.
		adsMogoCoreListener = null;
	}

	@Override
	public void MMAdCachingCompleted(MMAdView adview, boolean success) {
		L.d("AdsMOGO SDK", "Millennial AdCaching Completed");
		// The ad is displayed only when check() passes after caching.
		boolean check = adview.check();
		if (check) {
			adview.display();
		}
	}

}
