// Stand-in for Google's AdMob SDK (an ad service, not rebuilt here): only what AdScreen calls.
// loadAd reaches no ad server, so the ad never loads and show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
