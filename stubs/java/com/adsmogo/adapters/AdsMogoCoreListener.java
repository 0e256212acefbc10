// Stand-in for the AdsMogo mediation SDK's core listener (ad service, not rebuilt): the host's
// side, told whether an adapter's request succeeded.
package com.adsmogo.adapters;

import android.view.ViewGroup;

public interface AdsMogoCoreListener {
	void requestAdSuccess(ViewGroup adView, int adNetworkType);

	void requestAdFail(ViewGroup adView);
}
