/*
 * Hosts a full-screen background-eraser editor built around a BgEraserView that is created in
 * onCreate from a mutable copy of MainApplication.fetchedImage. Toggle views pick one editing mode
 * at a time (extract, manual, repair, zoom), and the listener pushes that mode into the view while
 * sliding between the manual-options panel and the save/cancel crop panel. Seek bars feed brush
 * size and cursor offset to the view, and the undo and redo buttons forward to it. Saving a crop
 * rebuilds the view's layers around the scaled result. The done button writes the final image back
 * to MainApplication.fetchedImage and closes the screen.
 */
package com.lorlalin.photo.layer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BgEraserScreen extends Activity implements CheckChangedListener {
	BgEraserView bgEraserView;
	RelativeLayout eraserFrame;
	GroupView groupview;
	ToggleView manual, bgColor;
	LinearLayout saveCancelCrop;

	RelativeLayout editorSecondView;

	/**
	 * Screen size in pixels, set in onCreate; getPhoto and the crop-save scaling both read it, so
	 * neither may run before onCreate.
	 */
	int width, height;
	RelativeLayout manualOptionLayout;
	RelativeLayout imageCropFrame;
	RelativeLayout cropView;
	Uri mImageUri;

	/**
	 * Holds the crop result between the save_cropped click and the dialog's save button, which
	 * scales it, hands it to the view and then clears it.
	 */
	Bitmap croppedBitmap = null;

	SeekBar cursorOffsetSize, manualSize;

	/**
	 * One listener serves both seek bars and tells them apart by view id, so a new bar must get
	 * its own case here.
	 */
	SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.cursor_offset_size:

				if (bgEraserView != null)
					bgEraserView.setOffsetY(progress);
				break;

			// The bar's maximum is set to 80 in onCreate, so the brush width passed on stays
			// between 0 and 80.
			case R.id.munual_size:
				bgEraserView.setSeekWidth(progress);
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.eraser_screen);

		editorSecondView = (RelativeLayout) findViewById(R.id.editor_second);
		ImageButton undo = (ImageButton) findViewById(R.id.undo);
		undo.setOnClickListener(clickListener);
		ImageButton redo = (ImageButton) findViewById(R.id.redo);
		redo.setOnClickListener(clickListener);

		LinearLayout back2 = (LinearLayout) findViewById(R.id.linearbacktwo);
		back2.setOnClickListener(clickListener);

		ImageButton doneSecond = (ImageButton) findViewById(R.id.done_second);
		doneSecond.setOnClickListener(clickListener);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		groupview = (GroupView) findViewById(R.id.group_view);
		manual = (ToggleView) findViewById(R.id.manual);
		bgColor = (ToggleView) findViewById(R.id.bgcolor);
		manual.setChecked(true);

		cursorOffsetSize = (SeekBar) findViewById(R.id.cursor_offset_size);
		manualSize = (SeekBar) findViewById(R.id.munual_size);
		manualSize.setMax(80);
		// A cursor offset of up to 250 lets the drawing point sit above the finger so the touched
		// area stays visible.
		cursorOffsetSize.setMax(250);
		cursorOffsetSize.setOnSeekBarChangeListener(seekChangeListener);
		manualSize.setOnSeekBarChangeListener(seekChangeListener);
		cursorOffsetSize.setThumbOffset(-1);
		manualSize.setThumbOffset(-1);

		manualOptionLayout = (RelativeLayout) findViewById(R.id.manaul_options);
		saveCancelCrop = (LinearLayout) findViewById(R.id.save_cancelcrop);
		ImageButton saveCropped = (ImageButton) findViewById(R.id.save_cropped);
		saveCropped.setOnClickListener(clickListener);
		ImageButton cancelCropped = (ImageButton) findViewById(R.id.cancel_cropped);
		cancelCropped.setOnClickListener(clickListener);

		DisplayMetrics outmetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outmetrics);
		int screenWidth = outmetrics.widthPixels;
		int screenHeight = outmetrics.heightPixels;

		// The view works on a mutable ARGB_8888 copy, so the shared source bitmap is left
		// untouched until the done button replaces it.
		Bitmap croppedImage = MainApplication.fetchedImage.copy(
				Bitmap.Config.ARGB_8888, true);

		// A blank layer of the same size as the image is wrapped in Image, centred on the editing
		// area: half the screen width and half of the area's height, which is 75% of the screen.
		// On a 1080x1920 screen the view is 1080x1440 and the centre is (540, 720).
		Bitmap transLayer = Bitmap.createBitmap(croppedImage.getWidth(),
				croppedImage.getHeight(), Bitmap.Config.ARGB_8888);
		Image image = new Image(transLayer, screenWidth * 0.5f,
				screenHeight * 0.75f * 0.5f, this);

		bgEraserView = new BgEraserView(this, screenWidth,
				(int) (screenHeight * 0.75f), image, croppedImage);
		// The seek listener only fires on changes, so the bar's starting progress has to be pushed
		// into the view here once.
		bgEraserView.setSeekWidth(manualSize.getProgress());
		editorSecondView.addView(bgEraserView);

	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.undo:

				if (bgEraserView != null)
					bgEraserView.undoLastPath();
				break;

			case R.id.redo:

				if (bgEraserView != null)
					bgEraserView.redoLastPath();
				break;

			case R.id.done_second:

				// The old shared bitmap is recycled before the reference is replaced by the final
				// image, since nothing else holds it after this screen finishes.
				MainApplication.fetchedImage.recycle();
				MainApplication.fetchedImage = bgEraserView.transImage
						.getFinalImage();
				finish();
				break;

			case R.id.save_cropped:
				// cropImage decides whether a crop can be made; if saveBitmap then returns null,
				// no area was selected and a toast asks the user to mark one.
				if (bgEraserView.cropImage()) {
					croppedBitmap = bgEraserView.saveBitmap();
					if (croppedBitmap != null) {
						final Dialog saveDialog = new Dialog(
								BgEraserScreen.this);
						saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						saveDialog.setContentView(R.layout.confirmation_dialog);
						ImageView croppedImageView = (ImageView) saveDialog
								.findViewById(R.id.cropped_image);
						croppedImageView.setImageBitmap(croppedBitmap);
						Button save = (Button) saveDialog
								.findViewById(R.id.save_cropped);
						save.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Scales the crop to fit the full screen width and 80% of the
								// screen height, keeping its aspect ratio. For a 500x1000 crop on
								// 1080x1920, ratiox is 2.16 and ratioy is 1.536, so 1.536 wins and
								// the result is 768x1536.
								float ratiox = ((1.0f * width) / (croppedBitmap
										.getWidth()));
								float ratioy = (((0.8f) * height) / (croppedBitmap
										.getHeight()));
								float ratio = Math.min(ratiox, ratioy);

								Matrix mat = new Matrix();
								mat.setScale(ratio, ratio);
								croppedBitmap = Bitmap.createBitmap(
										croppedBitmap, 0, 0,
										croppedBitmap.getWidth(),
										croppedBitmap.getHeight(), mat, true);

								// Every layer the view draws on is rebuilt at the new bitmap's
								// size, and the cropped and original bitmaps both point to it, so
								// the cropped result becomes the new starting image.
								bgEraserView.transImage.image = Bitmap
										.createBitmap(croppedBitmap.getWidth(),
												croppedBitmap.getHeight(),
												Config.ARGB_8888);
								bgEraserView.transCanvas = bgEraserView.transImage
										.getCanvas();
								bgEraserView.croppedBitmap = croppedBitmap;
								bgEraserView.originalBitmap = croppedBitmap;
								bgEraserView.repairLayer = Bitmap.createBitmap(
										croppedBitmap.getWidth(),
										croppedBitmap.getHeight(),
										Config.ARGB_8888);
								bgEraserView.repairCanvas = new Canvas(
										bgEraserView.repairLayer);
								// Stroke, repair and undo history were recorded against the old
								// image's geometry, so they are cleared along with the selected
								// path.
								bgEraserView.pathList.clear();
								bgEraserView.repairList.clear();
								bgEraserView.undoList.clear();
								bgEraserView.setPathSelect(null);

								croppedBitmap = null;
								System.gc();
								bgEraserView.invalidate();
								saveDialog.dismiss();
							}
						});
						Button cancel = (Button) saveDialog
								.findViewById(R.id.cancel_cropped);
						cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								saveDialog.dismiss();
							}
						});
						saveDialog.show();
					} else {
						Toast.makeText(BgEraserScreen.this,
								"crop some part of image", Toast.LENGTH_LONG)
								.show();
					}
				}

				break;
			case R.id.cancel_cropped:
				showCancelCrop(false);
				break;
			}

		}
	};

	/**
	 * Reads only the image bounds first, then picks a scale that fits the longer side to the
	 * screen width and asks LoadImage for a bitmap of that size. A 3000x4000 portrait on a
	 * 1080-wide screen gets scale 1080/4000 = 0.27 and a target of 810x1080. A 4000x3000 landscape
	 * gets 1080x810. Images whose longer side already fits keep scale 1.
	 */
	Bitmap getPhoto(Uri selectedImage) {

		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Options bitmapOptions = new Options();
		// This first pass only reads the dimensions, then the stream is closed. LoadImage opens
		// its own for the real decode.
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
		int imageWidth = bitmapOptions.outWidth;
		int imageHeight = bitmapOptions.outHeight;

		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		float scale = 1;

		if (imageWidth < imageHeight) {

			if (imageHeight > width) {
				scale = (float) width / imageHeight;
				Log.d("test", " if width " + width + " imageHeight "
						+ imageHeight + " scale " + scale);

			}

		} else {
			if (imageWidth > width) {
				scale = (float) width / imageWidth;
				Log.d("test", " else width " + width + " imageWidth "
						+ imageWidth + " scale " + scale);

			}

		}

		int newImageWidth = (int) (imageWidth * scale);

		int newImageHeight = (int) (imageHeight * scale);
		return LoadImage.decodeSampledBitmapFromResource(this, selectedImage,
				newImageWidth, newImageHeight);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	public BgEraserScreen() {

	}

	/**
	 * The index passed to groupview.onClickButton identifies the tapped toggle: 0 extract, 1
	 * manual, 2 repair, 3 background colour, 4 zoom. Each mode case turns its own flag on in the
	 * view and the others off.
	 */
	@Override
	public void checkChanged(View view, boolean checkedState, boolean clicked) {

		switch (view.getId()) {

		case R.id.bgcolor:

			// Picking a colour sets the background behind the eraser view, where erased
			// transparent pixels show through, then switches the toggles back to manual.
			groupview.onClickButton(view, 3);
			final Dialog dialog = new Dialog(this);
			dialog.setTitle("Select Background Color");
			dialog.setContentView(R.layout.bgcolordialog);
			dialog.show();
			ImageView whiteBg = (ImageView) dialog
					.findViewById(R.id.whitecolor);
			whiteBg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					editorSecondView.setBackgroundResource(R.drawable.whitebg);
					bgEraserView.invalidate();
					bgColor.setChecked(false);
					manual.setChecked(true);
					dialog.dismiss();
				}
			});
			ImageView greyBg = (ImageView) dialog.findViewById(R.id.graycolor);
			greyBg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					editorSecondView.setBackgroundResource(R.drawable.greybg);
					bgEraserView.invalidate();
					bgColor.setChecked(false);
					manual.setChecked(true);
					dialog.dismiss();
				}
			});

			break;

		case R.id.extract:
			groupview.onClickButton(view, 0);
			if (bgEraserView != null) {
				bgEraserView.setExtract(true);
				bgEraserView.setManual(false);
				bgEraserView.setRepair(false);
				bgEraserView.setZoomEnable(false);
				// Only extract shows the save/cancel crop panel. The visibility checks keep the
				// slide from running again when the panel is already in the wanted state.
				if (saveCancelCrop.getVisibility() != View.VISIBLE)
					showCancelCrop(true);
			}
			break;

		case R.id.manual:
			groupview.onClickButton(view, 1);
			if (bgEraserView != null) {
				bgEraserView.setManual(true);
				bgEraserView.setExtract(false);
				bgEraserView.setZoomEnable(false);
				bgEraserView.setRepair(false);
				if (saveCancelCrop.getVisibility() == View.VISIBLE)
					showCancelCrop(false);
			}
			break;

		case R.id.repair:
			groupview.onClickButton(view, 2);
			if (bgEraserView != null) {
				bgEraserView.setRepair(true);
				bgEraserView.setManual(false);
				bgEraserView.setExtract(false);
				bgEraserView.setZoomEnable(false);
				if (saveCancelCrop.getVisibility() == View.VISIBLE)
					showCancelCrop(false);
			}
			break;

		// Zoom leaves whichever panel is showing in place, because it does not change between
		// cropping and brush editing.
		case R.id.zoom:
			groupview.onClickButton(view, 4);
			if (bgEraserView != null) {
				bgEraserView.setZoomEnable(true);
				bgEraserView.setExtract(false);
				bgEraserView.setManual(false);
				bgEraserView.setRepair(false);
			}
			break;

		}

	}

	/**
	 * Slides the outgoing panel out and swaps visibility after 300 ms so the animation can finish
	 * before the panel disappears. show=true brings in the save/cancel crop buttons, and false
	 * brings back the manual options.
	 */
	void showCancelCrop(boolean show) {
		if (show) {
			manualOptionLayout.startAnimation(AnimationUtils.loadAnimation(
					this, R.anim.push_left_out));
			manualOptionLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					manualOptionLayout.setVisibility(View.GONE);
					saveCancelCrop.setVisibility(View.VISIBLE);
				}
			}, 300);

		} else {
			saveCancelCrop.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			saveCancelCrop.postDelayed(new Runnable() {

				@Override
				public void run() {
					saveCancelCrop.setVisibility(View.GONE);
					manualOptionLayout.setVisibility(View.VISIBLE);

				}
			}, 300);

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds a plain-text send intent whose subject names the app and whose text is a store link
	 * built from this package name, then lets the user pick the target app.
	 */
	void shareLink() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "checkout this amazing app "
				+ getResources().getString(R.string.app_name));
		share.putExtra(Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id="
						+ getPackageName());
		startActivity(Intent.createChooser(share, "Choose"));
	}

}
