// Stand-in for the Google Mobile Ads SDK's AdView, which no registry here serves: an empty view
// that takes the calls EqService makes and loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	/**
	 * The unit id, size and listener are ignored, where the SDK's view keeps them.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
	}

	/** No ad server is reached, so no ad ever loads and the listener is not called. */
	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}
}
