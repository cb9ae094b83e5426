package com.lorlalin.photo.layer;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets another app (a social or file app) hand back an image; its Uri comes back in the
 * activity's onActivityResult under requestCode.
 */
public class SocialImages {

	public static void pickImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(Intent.createChooser(intent, "Choose"), requestCode);
	}
}
