package com.lorlalin.photo.layer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of the screens that carry ads: an interstitial from each network and a native ad shown in
 * nativeAdContainer. It sets no content view. Ads only show once loaded, so no screen waits on
 * them; the ad networks here are the stand-ins in stubs/, which never load one.
 */
public class AdScreen extends Activity {

	static final String FB_INTERSTITIAL_ID = "fb_interstitial";
	static final String FB_NATIVE_ID = "fb_native";
	static final String FB_ICON_ID = "fb_icon";
	static final String ADMOB_INTERSTITIAL_ID = "admob_interstitial";

	com.facebook.ads.InterstitialAd fbInterstitialAd;
	InterstitialAd interstitial;
	NativeAd nativeAd;
	View fbCustomNativeView;
	ViewGroup nativeAdContainer;

	/**
	 * The view with viewId stays hidden until an icon ad has loaded into it.
	 */
	void loadIconad(final int viewId) {
		final NativeAd iconAd = new NativeAd(this, FB_ICON_ID);
		iconAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				View icon = findViewById(viewId);
				iconAd.registerViewForInteraction(icon);
				icon.setVisibility(View.VISIBLE);
			}
		});
		iconAd.loadAd();
	}

	void loadAdmobInterstitial() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(ADMOB_INTERSTITIAL_ID);
		interstitial.loadAd();
	}

	void loadFBInterstitialAd() {
		fbInterstitialAd = new com.facebook.ads.InterstitialAd(this, FB_INTERSTITIAL_ID);
		fbInterstitialAd.loadAd();
	}

	/**
	 * For an interstitial that was not ready in time: it shows as soon as it loads.
	 */
	void setFBInterstitialListener() {
		if (fbInterstitialAd != null)
			fbInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					fbInterstitialAd.show();
				}
			});
	}

	/**
	 * Loads a native ad into fbCustomNativeView; with show, the view goes into nativeAdContainer
	 * once the ad has loaded.
	 */
	void createAndLoadFBCustomNativeAd(final boolean show) {
		nativeAd = new NativeAd(this, FB_NATIVE_ID);
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				fbCustomNativeView = new FrameLayout(AdScreen.this);
				if (show)
					inflateAd(nativeAd, fbCustomNativeView, AdScreen.this);
			}
		});
		nativeAd.loadAd();
	}

	void inflateAd(NativeAd ad, View adView, Context context) {
		ad.registerViewForInteraction(adView);
		if (adView.getParent() == null)
			nativeAdContainer.addView(adView);
	}

	void refreshFBNativeAd(boolean show) {
		createAndLoadFBCustomNativeAd(show);
	}
}
