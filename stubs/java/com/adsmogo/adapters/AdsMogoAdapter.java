// Stand-in for the AdsMogo mediation SDK's adapter base (ad service, not rebuilt): holds the
// layout and ration the host hands in, reports to the host's listener and runs the request timer.
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {
	public static final long TIMEOUT = 30000;

	protected WeakReference<AdsMogoLayout> adMogoLayoutReference;
	protected AdsMogoCoreListener adsMogoCoreListener;
	private final Ration ration;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		public void run() {
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoLayout layout, Ration ration) {
		this.adMogoLayoutReference = new WeakReference<AdsMogoLayout>(layout);
		this.ration = ration;
	}

	public void setAdsMogoCoreListener(AdsMogoCoreListener listener) {
		adsMogoCoreListener = listener;
	}

	public Ration getRation() {
		return ration;
	}

	protected void startTimer() {
		handler.postDelayed(timeout, TIMEOUT);
	}

	protected void shoutdownTimer() {
		handler.removeCallbacks(timeout);
	}

	public abstract void handle();

	public abstract void finish();

	public abstract Ration click();

	public abstract void requestTimeOut();
}
