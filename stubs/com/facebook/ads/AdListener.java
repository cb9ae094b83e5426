// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only what
// AdScreen calls. No ad server is reached, so no ad ever loads and onAdLoaded is never called.
package com.facebook.ads;

public interface AdListener {
	void onAdLoaded();
}
