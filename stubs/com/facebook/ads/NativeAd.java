// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only what
// AdScreen calls. loadAd reaches no ad server, so the ad never loads and has nothing to show.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd {
	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void registerViewForInteraction(View view) {
	}
}
