// Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks EqService overrides.
package com.google.android.gms.ads;

/**
 * Only two of the SDK's callbacks; both do nothing, as in the SDK.
 */
public abstract class AdListener {
	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
