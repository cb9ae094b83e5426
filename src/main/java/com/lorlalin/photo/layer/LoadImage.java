package com.lorlalin.photo.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Decodes images from a Uri without loading more pixels than needed.
 */
public class LoadImage {

	/**
	 * Decodes at the largest power-of-two reduction that keeps both sides at least the requested
	 * size, then scales to exactly reqWidth x reqHeight. Returns null when the Uri cannot be opened
	 * or decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Context context, Uri uri, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.outWidth <= 0 || reqWidth <= 0 || reqHeight <= 0)
				return null;

			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
					&& options.outHeight / (options.inSampleSize * 2) >= reqHeight)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap sampled = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (sampled == null)
				return null;
			return Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
