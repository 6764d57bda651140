// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request, built as EqService builds it.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * The Builder takes no options; build always gives an empty request.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
