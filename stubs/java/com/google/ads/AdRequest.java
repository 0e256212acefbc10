// Stand-in for the AdMob SDK's AdRequest (ad service, not rebuilt): carries nothing.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
