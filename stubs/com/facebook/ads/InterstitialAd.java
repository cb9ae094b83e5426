// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only what
// AdScreen calls. loadAd reaches no ad server, so the ad never loads and show shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public boolean show() {
		return false;
	}
}
