/*
 * The home screen. It loads ads, hides a splash screen after three seconds, and offers new image,
 * resume, help, rate and share buttons. A new image comes from the camera, the gallery or a social
 * picker through startActivityForResult. onActivityResult puts the bitmap in
 * MainApplication.fetchedImage and shows a CropView over the menu. The done button scales the
 * crop, saves it and a serialized BackGroundImage descriptor to private storage, then starts
 * EditorScreen. The RESUME_APP preference records whether the user chose resume or a new image
 * before EditorScreen starts.
 */
package com.lorlalin.photo.layer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

public class MainActivity extends AdScreen {

	LinearLayout mainLinear;
	FrameLayout cropFrame;
	CropView cropView;
	RelativeLayout cropViewRelative;
	/**
	 * Base file name for the descriptor; saveBGImage adds ".txt".
	 */
	public static final String BG_IMAGE_FILE_NAME = "bg_image_file_name";
	public static final float width_ratio = 1f;
	/**
	 * Screen size in pixels from onCreate. It is used to scale fetched and cropped images and to
	 * place the background.
	 */
	int height, width;
	Dialog imageLoadDialog;
	/**
	 * Camera output Uri, kept in a field because the camera result is read from here, not from the
	 * returned intent.
	 */
	Uri imageUri;
	/**
	 * Request codes that onActivityResult switches on.
	 */
	public static final int FETCH_FROM_GALLERY = 1;
	public static final int FETCH_FROM_CAMERA = 2;
	public static final int FETCH_FROM_SOCIAL = 3;
	public static final String RESUME_APP = "resume_app";
	SharedPreferences.Editor editor;
	SharedPreferences sharedread;
	Button resumeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, or the platform throws
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		loadIconad(R.id.iconad);
		loadAdmobInterstitial();
		loadFBInterstitialAd();

		// After 3 s the splash is hidden. A loaded interstitial is shown and a new one is
		// requested; otherwise only a listener is set.
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.splash).setVisibility(View.GONE);
				if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
					fbInterstitialAd.show();
					loadFBInterstitialAd();
				} else
					setFBInterstitialListener();
			}
		}, 3000);

		nativeAdContainer = (ViewGroup) findViewById(R.id.adView);

		createAndLoadFBCustomNativeAd(true);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		width = outMetrics.widthPixels;
		height = outMetrics.heightPixels;

		// shared and sharedread point to the same "setting" file: one is written through editor,
		// the other is read.
		SharedPreferences shared = getSharedPreferences("setting", MODE_PRIVATE);
		editor = shared.edit();
		sharedread = getSharedPreferences("setting", MODE_PRIVATE);

		mainLinear = (LinearLayout) findViewById(R.id.main_linear);

		Button loadImage = (Button) findViewById(R.id.load_background);
		loadImage.setOnClickListener(clickListener);

		resumeButton = (Button) findViewById(R.id.resume);
		resumeButton.setOnClickListener(clickListener);
		Button howToUse = (Button) findViewById(R.id.how_to_use);
		howToUse.setOnClickListener(clickListener);
		Button rate = (Button) findViewById(R.id.rate_app);
		rate.setOnClickListener(clickListener);
		Button share = (Button) findViewById(R.id.share_app);
		share.setOnClickListener(clickListener);

		cropFrame = (FrameLayout) findViewById(R.id.crop_frame);
		ImageButton imageDone = (ImageButton) findViewById(R.id.done);
		imageDone.setOnClickListener(clickListener);
		cropViewRelative = (RelativeLayout) findViewById(R.id.crop_view);

		imageLoadDialog = new Dialog(this);
		imageLoadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageLoadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		imageLoadDialog.setContentView(R.layout.image_popup_dialog);

		ImageButton imageFromCamera = (ImageButton) imageLoadDialog.findViewById(R.id.frome_camera);
		imageFromCamera.setOnClickListener(clickListener);
		ImageButton imageFromGallery = (ImageButton) imageLoadDialog.findViewById(R.id.frome_gallery);
		imageFromGallery.setOnClickListener(clickListener);
		ImageButton imageFromSocial = (ImageButton) imageLoadDialog.findViewById(R.id.frome_social);
		imageFromSocial.setOnClickListener(clickListener);
	}

	@Override
	protected void onResume() {
		// The resume button is visible only when set_resume_state is true; this class only reads
		// that key.
		if (sharedread.getBoolean("set_resume_state", false))
			resumeButton.setVisibility(View.VISIBLE);
		else
			resumeButton.setVisibility(View.GONE);
		super.onResume();
		if (nativeAd != null && nativeAd.isAdLoaded() && fbCustomNativeView != null)
			inflateAd(nativeAd, fbCustomNativeView, this);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.load_background:
				// commit writes synchronously, so the flag is stored before the next screen reads
				// it.
				editor.putBoolean(RESUME_APP, false);
				editor.commit();
				imageLoadDialog.show();
				break;
			case R.id.resume:
				editor.putBoolean(RESUME_APP, true);
				editor.commit();
				startActivity(new Intent(MainActivity.this, EditorScreen.class));

				break;
			case R.id.how_to_use:
				startActivity(new Intent(MainActivity.this, HelpScreen.class));
				break;
			case R.id.share_app:
				shareLink();
				break;
			case R.id.rate_app:
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse(String.format("market://details?id=%s", getPackageName())));
				startActivity(rateIntent);
				break;
			case R.id.done:

				// Landscape crops fit the screen width; portrait and square crops fit 80% of the
				// screen height. Example on 1080x1920: 2000x1000 gives sf 0.54 and 1080x540, while
				// 1000x2000 gives sf 0.768 and 768x1536.
				Bitmap bm = cropView.getCroppedBitmap();
				float sf;
				if (bm.getWidth() > bm.getHeight()) {
					sf = width * 1f / bm.getWidth();
				} else {
					sf = height * 0.8f / bm.getHeight();
				}

				bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * sf), (int) (bm.getHeight() * sf), true);
				// The center is half the screen width and 40% of its height, the middle of the
				// width by 0.8·height area the crop was sized for. On 1080x1920 that is (540,768).
				BackGroundImage bgImage = new BackGroundImage(MainActivity.this, "imagebg", "jpg", width * width_ratio * 0.5f, height * 0.8f * 0.5f);
				saveBGImage(BG_IMAGE_FILE_NAME, bgImage);
				saveToInternalStorage(bm, "imagebg", "jpg");
				// The menu is restored before leaving, so Back from the editor returns to it and
				// not to the crop frame.
				mainLinear.setVisibility(View.VISIBLE);
				cropFrame.setVisibility(View.INVISIBLE);
				startActivity(new Intent(MainActivity.this, EditorScreen.class));
				break;
			case R.id.frome_camera:
				pickImageFromCamera();
				imageLoadDialog.dismiss();
				break;
			case R.id.frome_gallery:
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, FETCH_FROM_GALLERY);
				imageLoadDialog.dismiss();
				break;
			case R.id.frome_social:
				SocialImages.pickImage(MainActivity.this, FETCH_FROM_SOCIAL);
				imageLoadDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A unique temp file is created only to get a free name, then deleted; the camera writes the
	 * photo to that Uri. If the file can't be created, the camera is not started.
	 */
	void pickImageFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo;
		try {
			photo = createTemporaryFile("picture", ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("test", "Can't create file to take picture!");
			return;
		}
		imageUri = Uri.fromFile(photo);
		photo.delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, FETCH_FROM_CAMERA);
	}

	/**
	 * The mkdir result is ignored. If the folder is still missing, createTempFile throws
	 * IOException, which pickImageFromCamera catches.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * The gallery branch checks only for data, the camera branch only for RESULT_OK, and the
	 * social branch checks both. The social branch returns early when the Uri is null, which skips
	 * the crop setup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FETCH_FROM_GALLERY:
			if (data != null) {
				MainApplication.fetchedImage = getPhoto(data.getData());
				Log.d("test", "image from gallery " + MainApplication.fetchedImage + " width " + width + " height " + height);
			}

			break;

		case FETCH_FROM_CAMERA:

			if (resultCode == RESULT_OK) {
				MainApplication.fetchedImage = getPhoto(imageUri);
			}
			break;
		case FETCH_FROM_SOCIAL:
			if (resultCode == RESULT_OK && data != null) {
				Log.d("test", "image from gallery" + data.getData());
				Uri selectedImage = data.getData();
				if (selectedImage != null)
					MainApplication.fetchedImage = getPhoto(selectedImage);
				else
					return;
			}

			break;
		}
		// Runs for any RESULT_OK and builds the CropView from whatever fetchedImage holds at that
		// point.
		if (resultCode == RESULT_OK) {
			// Old children are removed so only one CropView, built on the latest fetched image, is
			// shown. The menu is hidden first: a CropView without an image brings it back.
			cropFrame.setVisibility(View.VISIBLE);
			mainLinear.setVisibility(View.INVISIBLE);
			cropView = new CropView(this, width, height, MainApplication.fetchedImage, CropView.MAIN_ACTIVITY);
			if (cropViewRelative.getChildCount() > 0) {
				cropViewRelative.removeAllViews();
			}
			cropViewRelative.addView(cropView);
		}

	}

	/**
	 * The PNG bytes go through an ObjectOutputStream, which writes its own stream header first.
	 * The file must therefore be read back with an ObjectInputStream. Errors are only printed.
	 */
	public void saveFirstBitmap(String file_name, Bitmap bitmap) {
		try {
			FileOutputStream fOut = openFileOutput(file_name + ".txt", MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fOut);
			// Bitmap is not Serializable, so its pixels are written as a PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * The first decode reads only the bounds, then its stream is closed; LoadImage opens its own
	 * for the real decode. The longer side is capped at the screen width and never enlarged.
	 * Example: 3000x4000 with width 1080 gives sf 0.27 and 810x1080.
	 */
	Bitmap getPhoto(Uri selectedImage) {

		InputStream imageStream = null;
		try {
			imageStream = getContentResolver().openInputStream(selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();

		// Read only the image dimensions
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(imageStream, null, options);
		// These dimensions drive the scale below. The first decode returns no bitmap because
		// inJustDecodeBounds is set.
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;

		try {
			if (imageStream != null)
				imageStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Portrait images compare their height with the screen width; landscape and square images
		// compare their width. Images already within the width keep sf 1.
		float sf = 1f;
		// Fit the longer side into the screen width
		if (imageWidth < imageHeight) {
			if (imageHeight > width) {
				sf = width * 1.0f / imageHeight;
				Log.d("test", " if width " + width + " imageHeight " + imageHeight + " scale " + sf);
			}
		} else if (imageWidth > width) {
			sf = width * 1.f / imageWidth;

			Log.d("test", " else width " + width + " imageWidth " + (int) (imageWidth * sf) + " scale " + sf);
		}
		Bitmap phoBitmap = LoadImage.decodeSampledBitmapFromResource(this, selectedImage, (int) (imageWidth * sf), (int) (imageHeight * sf));
		Log.d("test", " return " + phoBitmap);
		return phoBitmap;
	}

	/**
	 * Sends a plain-text share through a chooser. The subject names the app, and the text is the
	 * store page built from this package name.
	 */
	void shareLink() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "checkout this amazing app " + getResources().getString(R.string.app_name));

		share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
		startActivity(Intent.createChooser(share, "Choose"));
	}

	/**
	 * While the crop frame is showing, Back closes it and shows the menu instead of leaving the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (cropFrame.getVisibility() == View.VISIBLE) {
			cropFrame.setVisibility(View.GONE);
			mainLinear.setVisibility(View.VISIBLE);
		} else
			super.onBackPressed();
	}

	/**
	 * Uses Java serialization, so BackGroundImage and its fields must be Serializable; a
	 * NotSerializableException is caught and logged.
	 */
	public void saveBGImage(String file_name, BackGroundImage bgImage) {
		try {
			FileOutputStream fOut = openFileOutput(file_name + ".txt", MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fOut);
			os.writeObject(bgImage);
			os.close();
		} catch (Exception e) {
			Log.e("error", e.toString());

			e.printStackTrace();

		}

	}

	/**
	 * Always writes JPEG at quality 90; extension only forms the file name, and the method always
	 * returns null.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, String name, String extension) {
		String file_name = name + "." + extension;
		try {
			// Use the compress method on the BitMap object to write image to the OutputStream
			FileOutputStream fos = openFileOutput(file_name, MODE_PRIVATE);
			// Writing the bitmap to the output stream
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as the Back handling, but does nothing when the crop frame is already hidden.
	 */
	void removeCropFrame() {
		if (cropFrame.getVisibility() == View.VISIBLE) {
			cropFrame.setVisibility(View.GONE);
			mainLinear.setVisibility(View.VISIBLE);
			Log.i("visi", "mainlinear visi " + mainLinear.getVisibility());
		}
	}

}
