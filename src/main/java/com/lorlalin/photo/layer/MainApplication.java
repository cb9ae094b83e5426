/*
 * Logs application lifecycle callbacks and holds fetchedImage. This static bitmap lets
 * MainActivity pass a picked photo to CropView without putting it in an intent; it lasts only as
 * long as the process.
 */
package com.lorlalin.photo.layer;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

public class MainApplication extends Application {

	static Bitmap fetchedImage;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("MainApplication", "onConfigurationChanged");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MainApplication", "onCreate");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i("MainApplication", "onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i("MainApplication", "onTerminate");
	}
}
