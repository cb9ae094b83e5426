/*
 * Runs a layered photo editor: a background image and a list of layers drawn by an EditView,
 * adjusted through seek-bar panels and a toolbar whose state follows the current selection. On
 * start, a background task reads the saved background from app-private files and builds the
 * EditView on the UI thread, which then reads back at most 50 saved layers; the controls are wired
 * only afterwards, in afterOnProgress. A gallery pick first goes through a CropView, and its done
 * button turns the crop into a new layer or a new background, depending on the stored request
 * code. onStop writes the session back to private files, and the SET_RESUME_STATE flag set by the
 * exit dialog decides whether onDestroy deletes them again. Save and share cut the original
 * image's area out of the rendered background bitmap and write it as a PNG to an app folder on
 * external storage.
 */
package com.lorlalin.photo.layer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.tlv.TouchListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Extends AdScreen, which supplies the interstitial fields and load methods that finish() uses.
 * The seek bars are looked up in onCreate. Panels, tool buttons, the crop views and the animations
 * are looked up only in afterOnProgress, so handlers that touch them can run only once loading is
 * done.
 */
public class EditorScreen extends AdScreen {
	/**
	 * Screen size in pixels, read from DisplayMetrics in onCreate. It sizes the EditView and
	 * CropView, caps the decode size in getPhoto, and sets the layer panel to 20% of the width.
	 * The save case of the click handler declares locals with the same names that hide these
	 * fields.
	 */
	int height, width;
	/**
	 * Request codes for startActivityForResult. onActivityResult stores the code it receives in
	 * currentRequestCode, and the crop done button adds a layer only for FETCH_FROM_GALLERY; any
	 * other stored code replaces the background.
	 */
	public static final int FETCH_FROM_GALLERY = 1;
	public static final int IMAGE_AFTER_CUT = 100;
	public static final int IMAGE_FOR_BG_CHANGE = 101;
	/**
	 * Key in the "setting" preferences. Save & Exit writes true and Yes writes false; onDestroy
	 * deletes every private file unless it reads true (the default is false).
	 */
	public static final String SET_RESUME_STATE = "set_resume_state";
	/**
	 * The waiting dialog shown while the session loads; onPostExecute sets it back to null after
	 * dismissing it, and onPause dismisses it if it is still set.
	 */
	Dialog dialog;
	int currentRequestCode;
	/**
	 * Set to the current time in milliseconds plus ".png" each time the save dialog opens, so save
	 * and share from one dialog use the same file.
	 */
	String file_name;
	// save image to sd card
	String local_path = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/";
	/**
	 * Reset to false when the save dialog opens and set true once saveBitmapToSDCard succeeds.
	 * save() and share() skip writing while it is true, so a second tap within the same dialog
	 * reuses the file already written.
	 */
	boolean save;
	/**
	 * Created in onProgressUpdate and null until then; onStop tests it for null to know whether
	 * loading has finished.
	 */
	EditView view;
	RelativeLayout editorRelative;
	LinearLayout rightView, smallViewLinear;
	FrameLayout frameColor, frameForShadow;
	SeekBar seekOpacity, seekBlur, seekSepia, seekHue, seekTemp, seekBright,
			seekContrast, seekSaturation, shadowopacity, shadowblur,
			shadowOffsetX, shadowOffsetY, seekShadowRed, seekShadowGreen,
			seekShadowBlue;
	ImageButton fit, flip, color, shadow, remove, cut, belowBgChange;
	FrameLayout cropFrame;
	/**
	 * Deserialized in doInBackground and handed to the EditView constructor; onStop serializes
	 * this same field back to disk.
	 */
	BackGroundImage bgImage;
	RelativeLayout cropViewRelative, mainRelative;
	LinearLayout mainColorLinear, mainShadowLinear;
	CropView cropView;
	TouchListView touchListView;
	/**
	 * Each list row shows the layer at the same index in view.layerImageList; the adapter reads
	 * that list live, so every change to it is followed by notifyDataSetChanged.
	 */
	TouchListAdapter adapter;
	Animation rightIn, rightOut, bottomUp, bottomDown;
	Bitmap iconBitmap;
	/**
	 * True while a layer rather than the background is selected; it is written only by
	 * setButtonsVisibility. The color seek bars and the reset crosses use it to choose between
	 * view.touchedImage and view.bgImage.
	 */
	boolean isLayerTouched;
	/**
	 * Both this and editor point at the same "setting" preferences file; editor is used only to
	 * write SET_RESUME_STATE.
	 */
	SharedPreferences sharedread;
	SharedPreferences.Editor editor;

	/**
	 * Reorders a layer after a drag in the list. For example, dropping row 0 on row 2 in [A, B, C]
	 * removes A to give [B, C] and then inserts it at index 2, giving [B, C, A].
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The layer is found through its row view because getItem returns null. For an
			// off-screen position getViewByPosition inflates a fresh row, and getView binds that
			// row to layerImageList.get(from), so the layer found is still the right one.
			LayerImageView fromimageViewItem = (LayerImageView) getViewByPosition(
					from, touchListView).findViewById(
					R.id.layer_imageviewitem);
			// Removing by object and then inserting at the target index keeps every other layer in
			// its relative order.
			view.layerImageList.remove(fromimageViewItem.layerImage);
			view.layerImageList.add(to, fromimageViewItem.layerImage);
			fromimageViewItem.invalidate();
			adapter.notifyDataSetChanged();
			view.invalidate();
		}
	};

	/**
	 * Handles a row removed from the list. It drops that row's layer from the EditView without
	 * recycling its bitmap, unlike the remove button.
	 */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			View v = getViewByPosition(which, touchListView);
			LayerImageView viewItem = (LayerImageView) v
					.findViewById(R.id.layer_imageviewitem);
			view.layerImageList.remove(viewItem.layerImage);
			// Touching the row selected its layer, which is now gone.
			view.touchedImage = null;
			view.invalidate();
			// With nothing selected any more, the toolbar returns to its background-selected state
			// and isLayerTouched becomes false.
			setButtonsVisibility(true, false);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * One listener serves all fifteen seek bars: the eight color bars and the seven shadow bars.
	 * Each bar is told apart by its view id.
	 */
	SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			// Reverses onStartTrackingTouch once the drag ends. It restores the panel's backdrop
			// and makes every view in it visible again. Only the open panel is touched, and the
			// color panel is checked first.
			if (frameColor.getVisibility() == View.VISIBLE) {
				mainColorLinear.setBackgroundColor(Color
						.parseColor("#88000000"));
				showAllView(mainColorLinear);
			} else if (frameForShadow.getVisibility() == View.VISIBLE) {
				mainShadowLinear.setBackgroundColor(Color
						.parseColor("#88000000"));
				showAllView(mainShadowLinear);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			// While a bar is being dragged, this hides every label, button and other bar in the
			// open panel and clears the panel's backdrop. Only the dragged bar stays over the
			// image.
			if (frameColor.getVisibility() == View.VISIBLE) {
				hideAllView(mainColorLinear, seekBar);
				mainColorLinear.setBackgroundColor(Color.TRANSPARENT);
			} else if (frameForShadow.getVisibility() == View.VISIBLE) {
				mainShadowLinear.setBackgroundColor(Color.TRANSPARENT);
				hideAllView(mainShadowLinear, seekBar);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags change the image. setProgress calls from clickCross or from the
			// setMaxAndCurrentProgress methods arrive with fromUser false, so they only lead to
			// the redraw at the end.
			if (fromUser) {
				switch (seekBar.getId()) {
				case R.id.seek_opacity:
					// With isLayerTouched set, the change goes to view.touchedImage, which must
					// then be non-null; otherwise it goes to the background.
					if (isLayerTouched)
						view.touchedImage.setOpacity(progress);
					else
						view.bgImage.setOpacity(progress);
					break;
				case R.id.seek_blur:
					// A progress of 0 is ignored, so dragging to zero leaves the last blur in
					// place. Blur is applied only on API 17 and up, since the test is strictly
					// above JELLY_BEAN.
					if (progress != 0) {
						if (isLayerTouched) {
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

								view.touchedImage.setBlur(progress);
							}
						} else {
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

								view.bgImage.setBlur(progress);
							}
						}
					}
					break;
				case R.id.seek_sepia:
					if (isLayerTouched)
						view.touchedImage.setSepiaColorFilter(progress);
					else
						view.bgImage.setSepiaColorFilter(progress);
					view.invalidate();
					break;
				case R.id.seek_hue:
					if (isLayerTouched)
						view.touchedImage.setImageHue(progress);
					else
						view.bgImage.setImageHue(progress);
					view.invalidate();
					break;
				case R.id.seek_warmth:
					if (isLayerTouched)
						view.touchedImage.setTemperature(progress);
					else
						view.bgImage.setTemperature(progress);
					view.invalidate();
					break;
				case R.id.seek_brightness:
					if (isLayerTouched)
						view.touchedImage.setBrightness(progress);
					else
						view.bgImage.setBrightness(progress);
					view.invalidate();
					break;
				case R.id.seek_contrast:
					if (isLayerTouched)
						view.touchedImage.setContrast(progress);
					else
						view.bgImage.setContrast(progress);
					view.invalidate();
					break;
				case R.id.seek_saturation:
					if (isLayerTouched)
						view.touchedImage.setSaturation(progress);
					else
						view.bgImage.setSaturation(progress);
					view.invalidate();
					break;

				// The shadow bars have no background branch and always act on the selected layer.
				// setButtonsVisibility enables the shadow button only when a layer is selected.
				case R.id.shadow_opacity:
					view.touchedImage.setShadowOpacity(progress);
					view.invalidate();
					break;
				case R.id.shadow_blur:
					view.touchedImage.setShadowBlur(progress);
					view.invalidate();
					break;
				// The offset cases do not redraw themselves; the shared invalidate after the
				// switch does it.
				case R.id.shadow_offset_x:
					view.touchedImage.setOffsetX(progress);
					break;
				case R.id.shadow_offset_y:
					view.touchedImage.setOffsetY(progress);
					break;
				case R.id.shadow_red:
					view.touchedImage.setShadowRed(progress);
					view.invalidate();
					break;
				case R.id.shadow_green:
					view.touchedImage.setShadowGreen(progress);
					view.invalidate();
					break;
				case R.id.shadow_blue:
					view.touchedImage.setShadowBlue(progress);
					view.invalidate();
					break;

				}
			}
			// Every progress change, whether from the user or from code, ends in a redraw once the
			// EditView exists.
			if (view != null)
				view.invalidate();
		}
	};
	/**
	 * One click listener serves the toolbar, the panels, the crop screen and the save dialog; it
	 * dispatches on the view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.done:
				// The crop result is stored in MainApplication.fetchedImage. For a new layer, the
				// EditView's addLayer is called; otherwise the crop is scaled into the background
				// below.
				MainApplication.fetchedImage = cropView.getCroppedBitmap();
				if (currentRequestCode == FETCH_FROM_GALLERY)
					view.addLayer();
				else {
					// A landscape crop is scaled to the full screen width; a portrait or square
					// crop is scaled to 80% of the screen height. For example, on a 1080x1920
					// screen a 2000x1000 crop gets sf 0.54 and becomes 1080x540, and a 1000x2000
					// crop gets 1536/2000 = 0.768 and becomes 768x1536.
					float sf;
					if (MainApplication.fetchedImage.getWidth() > MainApplication.fetchedImage
							.getHeight()) {
						sf = width * 1.0f
								/ MainApplication.fetchedImage.getWidth();
					} else {
						sf = height * 0.8f
								/ MainApplication.fetchedImage.getHeight();

					}
					// The old background is released only now, so Back on the crop keeps it.
					view.bgImage.originalImage.recycle();
					view.bgImage.originalImage = Bitmap.createScaledBitmap(
							MainApplication.fetchedImage,
							(int) (MainApplication.fetchedImage.getWidth() * sf),
							(int) (MainApplication.fetchedImage.getHeight() * sf),
							true);
					Log.i("tag", "IMAGE_FOR_BG_CHANGE view.bgImage.bgImage null "
							+ view.bgImage.bgImage);
					view.invalidate();
					System.gc();
				}
				// Leaves the crop screen and shows the editor again; onBackPressed does the same
				// without applying the crop.
				mainRelative.setVisibility(View.VISIBLE);
				cropFrame.setVisibility(View.INVISIBLE);
				break;
			// The color panel closes from its close button or from a tap on the area outside it.
			case R.id.close_framecolor:
			case R.id.other_part_color:
				frameColor.startAnimation(bottomDown);
				frameColor.setVisibility(View.GONE);
				break;
			case R.id.back_from_editor:
				showDestroyDialog();
				break;
			case R.id.bg_image:
			case R.id.below_bg_change:
				changeImageBg();
				break;
			// The picked photo comes back in onActivityResult under FETCH_FROM_GALLERY and goes to
			// the crop screen.
			case R.id.add_image:
				Intent pickIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickIntent, FETCH_FROM_GALLERY);
				break;
			case R.id.help:
				startActivity(new Intent(EditorScreen.this, HelpScreen.class));
				break;
			case R.id.save_image:
				// Each opening of the dialog starts a fresh export: the flag is cleared and a new
				// timestamped name is made. Deselecting the layer and redrawing happen before the
				// bitmap is read.
				save = false;
				file_name = System.currentTimeMillis() + ".png";
				if (view.touchedImage != null) {
					view.touchedImage.setTouched(false);
					view.touchedImage = null;
				}
				view.invalidate();
				Dialog saveDialog = new Dialog(EditorScreen.this);
				saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				saveDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				saveDialog.setContentView(R.layout.save_dialog);
				((ImageButton) saveDialog.findViewById(R.id.save_final_image))
						.setOnClickListener(clickListener);
				((ImageButton) saveDialog.findViewById(R.id.share_final_image))
						.setOnClickListener(clickListener);
				saveDialog.show();
				break;
			case R.id.save_final_image:
				// The export rectangle has the original image's size and is centered on the
				// background's center, then clipped to the rendered bitmap. For example, with
				// centerX 540 and an original width of 1200, x = 540 - 600 = -60, which is clamped
				// to 0. If the rendered bitmap is 1080 wide, 0 + 1200 exceeds it, so width becomes
				// 1080.
				int x = (int) (view.bgImage.centerX - view.bgImage.originalImage
						.getWidth() * 0.5f);
				int y = (int) (view.bgImage.centerY - view.bgImage.originalImage
						.getHeight() * 0.5f);
				int width = view.bgImage.originalImage.getWidth();
				int height = view.bgImage.originalImage.getHeight();
				if (x < 0)
					x = 0;
				if (y < 0)
					y = 0;
				if (view.bgImage.bgImage.getWidth() < (x + width))
					width = view.bgImage.bgImage.getWidth() - x;
				if (view.bgImage.bgImage.getHeight() < (y + height))
					height = view.bgImage.bgImage.getHeight() - y;

				save(Bitmap.createBitmap(view.bgImage.bgImage, x, y, width,
						height));
				break;
			case R.id.share_final_image:
				// Builds the same clipped rectangle as the save case, but passes the crop to share
				// instead.
				int xSha = (int) (view.bgImage.centerX - view.bgImage.originalImage
						.getWidth() * 0.5f);
				int ySha = (int) (view.bgImage.centerY - view.bgImage.originalImage
						.getHeight() * 0.5f);
				int widthSha = view.bgImage.originalImage.getWidth();
				int heightSha = view.bgImage.originalImage.getHeight();
				if (xSha < 0)
					xSha = 0;
				if (ySha < 0)
					ySha = 0;
				if (view.bgImage.bgImage.getWidth() < (xSha + widthSha))
					widthSha = view.bgImage.bgImage.getWidth() - xSha;
				if (view.bgImage.bgImage.getHeight() < (ySha + heightSha))
					heightSha = view.bgImage.bgImage.getHeight() - ySha;
				share(Bitmap.createBitmap(view.bgImage.bgImage, xSha, ySha,
						widthSha, heightSha));
				break;
			case R.id.fit:
				view.fitSelectedImage();
				break;
			case R.id.flip:
				// The flip button is disabled at once to block repeat taps; in this class only
				// setButtonsVisibility enables it again. The selected layer is flipped if there is
				// one, otherwise the background.
				flip.setEnabled(false);
				if (view.touchedImage != null)
					view.flipSelectedImage();
				else
					view.flipBackGroundImage();
				break;
			case R.id.cut:
				// After cutImage, BgEraserScreen opens. Its result comes back as IMAGE_AFTER_CUT,
				// where onActivityResult copies MainApplication.fetchedImage into the selected
				// layer.
				view.cutImage();
				startActivityForResult(new Intent(EditorScreen.this,
						BgEraserScreen.class), IMAGE_AFTER_CUT);
				break;
			case R.id.color:
				// After the color panel opens, the current target is asked to set the bars to its
				// values. The background does this without a context argument because
				// onPostExecute already gave it the activity.
				frameColor.setVisibility(View.VISIBLE);
				frameColor.startAnimation(bottomUp);
				if (isLayerTouched) {
					if (view != null && view.touchedImage != null) {
						view.touchedImage.setMaxAndCurrentProgress(EditorScreen.this);
					}
				} else
					view.bgImage.setProgress();
				break;
			case R.id.shadow:
				// The shadow panel always reflects the selected layer, if there is one.
				if (view.touchedImage != null)
					view.touchedImage.setMaxAndCurrentProgress(EditorScreen.this);
				frameForShadow.setVisibility(View.VISIBLE);
				frameForShadow.startAnimation(bottomUp);
				break;
			case R.id.shadow_close:
			case R.id.other_part_shadow:
				frameForShadow.startAnimation(bottomDown);
				frameForShadow.setVisibility(View.GONE);
				break;
			case R.id.remove:
				// Asks before removing the selected layer; "No" only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EditorScreen.this);
				builder.setMessage("Do you want to remove this layer?");

				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						});
				builder.setPositiveButton("yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The layer's bitmap is recycled while touchedImage still refers
								// to it. The layer is then removed from the list, the selection
								// cleared, and the list and toolbar refreshed.
								view.touchedImage.image.recycle();
								view.touchedImage.image = null;
								System.gc();
								view.layerImageList.remove(view.touchedImage);
								view.touchedImage = null;

								view.invalidate();
								adapter.notifyDataSetChanged();
								dialog.dismiss();
								setButtonsVisibility(true, false);
							}
						});
				builder.show();
				break;
			default:
				break;
			}
		}
	};

	// Rotates the touched layer toward its target angle with growing steps
	Runnable runAngleIncrement = new Runnable() {
		@Override
		public void run() {
			// The step grows by half each run, starting from 1.0. For example, from angle 0 toward
			// 5: 1.5, then 3.75, then 3.75 + 3.375 would exceed 5, so the angle snaps to 5 and acc
			// returns to 1.0. If tempAngle is at or below angle plus the first step, the first run
			// snaps straight to it.
			view.touchedImage.acc *= 1.5f;
			if (view.touchedImage.angle + view.touchedImage.acc <= view.touchedImage.tempAngle) {
				view.touchedImage.angle += view.touchedImage.acc;
				view.invalidate();
				// Reposts itself every 10 ms on the view until the target is reached.
				view.postDelayed(runAngleIncrement, 10);
			} else {
				view.touchedImage.angle = view.touchedImage.tempAngle;
				view.touchedImage.acc = 1.0f;
				view.invalidate();
			}
		}
	};

	/**
	 * Same gallery picker as add_image, but the result is tagged IMAGE_FOR_BG_CHANGE, so the crop
	 * replaces the background.
	 */
	void changeImageBg() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickIntent, IMAGE_FOR_BG_CHANGE);
	}

	/**
	 * Puts the toolbar into one of three states: layer selected, background selected, or nothing
	 * selected. A selected layer takes precedence over isBGTouched. The d-prefixed drawables are
	 * set on the buttons being disabled.
	 */
	void setButtonsVisibility(boolean isBGTouched, boolean isLayerTouched) {
		this.isLayerTouched = isLayerTouched;
		if (isLayerTouched) {
			belowBgChange.setVisibility(View.GONE);
			remove.setVisibility(View.VISIBLE);
			fit.setEnabled(true);

			flip.setEnabled(true);
			cut.setEnabled(true);
			color.setEnabled(true);
			shadow.setEnabled(true);
			remove.setEnabled(true);
			fit.setImageResource(R.drawable.fit);
			color.setImageResource(R.drawable.color);
			flip.setImageResource(R.drawable.flip);
			cut.setImageResource(R.drawable.cut);
			shadow.setImageResource(R.drawable.shadow);
			remove.setImageResource(R.drawable.remove);
			belowBgChange.setImageResource(R.drawable.change);
		} else if (isBGTouched) {
			fit.setEnabled(false);

			flip.setEnabled(true);
			cut.setEnabled(false);
			color.setEnabled(true);
			shadow.setEnabled(false);
			remove.setVisibility(View.GONE);
			belowBgChange.setVisibility(View.VISIBLE);
			belowBgChange.setEnabled(true);
			fit.setImageResource(R.drawable.dfit);
			color.setImageResource(R.drawable.color);
			flip.setImageResource(R.drawable.flip);
			cut.setImageResource(R.drawable.dcut);
			shadow.setImageResource(R.drawable.dshadow);
			remove.setImageResource(R.drawable.remove);
			belowBgChange.setImageResource(R.drawable.change);

		} else {
			// In the nothing-selected state, remove stays visible but disabled, and the
			// change-background button is hidden.
			belowBgChange.setVisibility(View.GONE);
			remove.setVisibility(View.VISIBLE);
			fit.setEnabled(false);

			flip.setEnabled(false);
			cut.setEnabled(false);
			color.setEnabled(false);
			shadow.setEnabled(false);
			remove.setEnabled(false);
			belowBgChange.setEnabled(false);
			fit.setImageResource(R.drawable.dfit);
			color.setImageResource(R.drawable.dcolor);
			flip.setImageResource(R.drawable.dflip);
			cut.setImageResource(R.drawable.dcut);
			shadow.setImageResource(R.drawable.dshadow);
			fit.setImageResource(R.drawable.dfit);
			remove.setImageResource(R.drawable.dremove);
			belowBgChange.setImageResource(R.drawable.dchange);
		}

	}

	// save image to sd card

	boolean saveBitmapToSDCard(Bitmap bitmap) {
		// Returns true only when compress reports success. A missing mount shows a toast and
		// returns false, and any exception also returns false.
		boolean saved = false;
		OutputStream fOut = null;

		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// local_path already ends with the app-name folder added in afterOnProgress. If mkdirs
			// fails, the FileOutputStream below throws FileNotFoundException, which is caught.
			File f = new File(local_path);
			boolean isDirectoryCreated = f.exists();
			if (!isDirectoryCreated) {
				f.mkdirs();
			}
			try {
				fOut = new FileOutputStream(local_path + file_name);

				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();

			} catch (FileNotFoundException e) {

				e.printStackTrace();
				saved = false;
			} catch (IOException e) {

				e.printStackTrace();
				saved = false;
			} catch (Exception e) {
				e.printStackTrace();
				saved = false;
			}

		} else {
			Toast.makeText(EditorScreen.this, "Please insert SD Card",
					Toast.LENGTH_LONG).show();
		}
		return saved;
	}

	private void scanNewImageAdded() {
		// No reference to the client is kept; the connection created with it calls back into it.
		// The field initializer runs before the instance block, so con exists when connect is
		// called. The scan of local_path + file_name starts once connected, and the connection
		// closes after the scan completes.
		MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
			MediaScannerConnection con = new MediaScannerConnection(
					getApplicationContext(), this);
			{
				con.connect();
			}

			public void onMediaScannerConnected() {
				con.scanFile(local_path + file_name, "image/png");
			}

			public void onScanCompleted(String path, Uri uri) {
				con.disconnect();
			}

		};
	}

	void save(Bitmap image) {
		// Writes only if this dialog has not written yet. The toast appears only after a
		// successful write, but the media scan is requested either way.
		if (!save) {
			save = saveBitmapToSDCard(image);
		}
		if (save) {
			Toast.makeText(
					EditorScreen.this,
					"Image Saved to SD Card in "
							+ getResources().getString(R.string.app_name),
					Toast.LENGTH_LONG).show();
		}
		scanNewImageAdded();

	}

	void share(Bitmap image) {
		// Writes the file first if needed, then shares it through the chooser as a file Uri built
		// from the same local_path and file_name.
		if (!save) {
			save = saveBitmapToSDCard(image);
		}
		if (!save) {
			Toast.makeText(EditorScreen.this,
					"Could not save to temporary location...\nPlease insert SD card",
					Toast.LENGTH_SHORT).show();
		} else {
			scanNewImageAdded();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			Uri uri = Uri.fromFile(new File(local_path, file_name));
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(share, "Choose"));
		}
	}

	/**
	 * Recurses into nested LinearLayouts without hiding them. It hides TextViews, which include
	 * Buttons, and ImageButtons, and hides any SeekBar whose id differs from showOnly. Views of
	 * other types are left as they are.
	 */
	void hideAllView(LinearLayout parentLinear, SeekBar showOnly) {
		for (int i = 0; i < parentLinear.getChildCount(); i++) {
			if (parentLinear.getChildAt(i) instanceof LinearLayout) {
				hideAllView(((LinearLayout) parentLinear.getChildAt(i)),
						showOnly);
			} else if (parentLinear.getChildAt(i) instanceof TextView
					|| parentLinear.getChildAt(i) instanceof ImageButton) {
				parentLinear.getChildAt(i).setVisibility(View.INVISIBLE);
			} else if (parentLinear.getChildAt(i) instanceof SeekBar
					&& parentLinear.getChildAt(i).getId() != showOnly.getId()) {
				parentLinear.getChildAt(i).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Makes every non-LinearLayout descendant VISIBLE, whatever its state was before the drag.
	 */
	void showAllView(LinearLayout parentLinear) {
		for (int i = 0; i < parentLinear.getChildCount(); i++) {
			if (parentLinear.getChildAt(i) instanceof LinearLayout) {
				showAllView(((LinearLayout) parentLinear.getChildAt(i)));
			} else {
				parentLinear.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost open screen first: the crop screen, then an open panel (color
		// before shadow). Only with none of these open does it ask whether to exit.
		if (cropFrame.getVisibility() == View.VISIBLE) {
			mainRelative.setVisibility(View.VISIBLE);
			cropFrame.setVisibility(View.INVISIBLE);
		} else if (frameColor.getVisibility() == View.VISIBLE
				|| frameForShadow.getVisibility() == View.VISIBLE) {
			if (frameColor.getVisibility() == View.VISIBLE) {
				frameColor.startAnimation(bottomDown);
				frameColor.setVisibility(View.GONE);
			} else {
				frameForShadow.startAnimation(bottomDown);
				frameForShadow.setVisibility(View.GONE);
			}

		} else {
			showDestroyDialog();
		}
	}

	/**
	 * Offers three ways out. Yes deletes every private file, writes SET_RESUME_STATE false and
	 * finishes. Save & Exit writes true, so onDestroy keeps what onStop writes. NO just closes the
	 * dialog.
	 */
	void showDestroyDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(EditorScreen.this);
		build.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean isdel = false;
						// File.delete removes a directory only when it is empty, so this removes
						// the cache directory only if nothing is left in it.
						getCacheDir().delete();
						String[] files = getApplicationContext().fileList();
						Log.i("onback", "file length " + files.length);
						for (int i = 0; i < files.length; i++) {
							isdel = deleteFile(files[i]);
							Log.i("onback", "file " + files[i] + " deleted "
									+ isdel);
						}
						dialog.dismiss();
						editor.putBoolean(SET_RESUME_STATE, false);
						editor.commit();
						finish();
					}

				});
		build.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.setNeutralButton("Save & Exit",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean(SET_RESUME_STATE, true);
						editor.commit();
						dialog.dismiss();
						finish();
					}

				});
		build.setMessage("Do you really want to exit?");

		build.show();
	}

	@Override
	public void finish() {
		
			// Shows at most one interstitial, trying the first ad field before the second, and
			// starts loading a replacement for the one shown. The activity finishes whether or not
			// an ad was ready.
			if (fbInterstitialAd!=null && fbInterstitialAd.isAdLoaded()) {
				fbInterstitialAd.show();
				loadFBInterstitialAd();
				
			}
			else if (interstitial!=null && interstitial.isLoaded()) {
				interstitial.show();
				loadAdmobInterstitial();
			}
		
	
		super.finish();
	}

	void deleteLayerFiles() {
		boolean isdel = false;
		// Deletes every private file except those whose names contain bg_image_file_name or
		// imagebg, so the background survives. onStop calls it before writing. With five layers
		// saved earlier and three now, this keeps layer_image3 and layer_image4 from being read
		// back.
		String[] files = getApplicationContext().fileList();
		Log.i("onback", "file length " + files.length);
		for (int i = 0; i < files.length; i++) {
			if (!(files[i].contains("bg_image_file_name") || files[i]
					.contains("imagebg")))
				isdel = deleteFile(files[i]);
			Log.i("onback", "file " + files[i] + isdel);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshFBNativeAd(false);
		Log.i("oncreate", "activity oncreate");
		// Window features must be requested before setContentView, so these come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.editor_layout);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		width = outMetrics.widthPixels;
		height = outMetrics.heightPixels;

		sharedread = getSharedPreferences("setting", Context.MODE_PRIVATE);
		SharedPreferences shared = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		editor = shared.edit();

		// Each color bar starts at the middle of its range (sepia 10 of 20, hue 200 of 400,
		// brightness 100 of 200 and so on), which is also the value clickCross restores. Opacity
		// runs 0 to 255.
		seekOpacity = (SeekBar) findViewById(R.id.seek_opacity);
		seekOpacity.setOnSeekBarChangeListener(seekChangeListener);
		seekOpacity.setProgress(255);
		seekOpacity.setMax(255);
		seekBlur = (SeekBar) findViewById(R.id.seek_blur);
		seekBlur.setMax(20);
		seekBlur.setOnSeekBarChangeListener(seekChangeListener);
		seekSepia = (SeekBar) findViewById(R.id.seek_sepia);
		seekSepia.setMax(20);
		seekSepia.setProgress(10);
		seekSepia.setOnSeekBarChangeListener(seekChangeListener);
		seekHue = (SeekBar) findViewById(R.id.seek_hue);
		seekHue.setMax(400);
		seekHue.setProgress(200);
		seekHue.setOnSeekBarChangeListener(seekChangeListener);
		seekTemp = (SeekBar) findViewById(R.id.seek_warmth);
		seekTemp.setMax(20);
		seekTemp.setProgress(10);
		seekTemp.setOnSeekBarChangeListener(seekChangeListener);
		seekBright = (SeekBar) findViewById(R.id.seek_brightness);
		seekBright.setMax(200);
		seekBright.setProgress(100);
		seekBright.setOnSeekBarChangeListener(seekChangeListener);
		seekContrast = (SeekBar) findViewById(R.id.seek_contrast);
		seekContrast.setMax(20);
		seekContrast.setProgress(10);
		seekContrast.setOnSeekBarChangeListener(seekChangeListener);
		seekSaturation = (SeekBar) findViewById(R.id.seek_saturation);
		seekSaturation.setMax(200);
		seekSaturation.setProgress(100);
		seekSaturation.setOnSeekBarChangeListener(seekChangeListener);

		// Shadow opacity and color run 0 to 255, blur 0 to 40, and the offsets 0 to 20.
		frameForShadow = (FrameLayout) findViewById(R.id.frame_for_shadow);
		shadowopacity = (SeekBar) findViewById(R.id.shadow_opacity);
		shadowopacity.setOnSeekBarChangeListener(seekChangeListener);
		shadowopacity.setMax(255);
		shadowblur = (SeekBar) findViewById(R.id.shadow_blur);
		shadowblur.setMax(40);
		shadowblur.setOnSeekBarChangeListener(seekChangeListener);
		shadowOffsetX = (SeekBar) findViewById(R.id.shadow_offset_x);
		shadowOffsetX.setMax(20);
		shadowOffsetX.setOnSeekBarChangeListener(seekChangeListener);
		shadowOffsetY = (SeekBar) findViewById(R.id.shadow_offset_y);
		shadowOffsetY.setMax(20);
		shadowOffsetY.setOnSeekBarChangeListener(seekChangeListener);
		seekShadowRed = (SeekBar) findViewById(R.id.shadow_red);
		seekShadowRed.setMax(255);
		seekShadowRed.setOnSeekBarChangeListener(seekChangeListener);
		seekShadowGreen = (SeekBar) findViewById(R.id.shadow_green);
		seekShadowGreen.setMax(255);
		seekShadowGreen.setOnSeekBarChangeListener(seekChangeListener);
		seekShadowBlue = (SeekBar) findViewById(R.id.shadow_blue);
		seekShadowBlue.setMax(255);
		seekShadowBlue.setOnSeekBarChangeListener(seekChangeListener);

		Log.i("resumaapp", "" + sharedread.getBoolean("resume_app", true));
		// The "resume_app" key defaults to true. When it is false, the cache directory and layer
		// files are cleared before loading, so only the background is read back.
		if (!sharedread.getBoolean("resume_app", true)) {
			getCacheDir().delete();
			deleteLayerFiles();
		}
		editorRelative = (RelativeLayout) findViewById(R.id.editor_relative);

		// Callback order: onPreExecute shows the waiting dialog, doInBackground reads the
		// background object and bitmap, publishProgress moves to onProgressUpdate on the UI
		// thread, and onPostExecute attaches the view and wires the controls.
		new AsyncTask<Void, Void, Void>() {
			ProgressBar progress;

			@Override
			protected void onPreExecute() {
				dialog = new Dialog(EditorScreen.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.waiting_dialog);
				progress = (ProgressBar) dialog.findViewById(R.id.progressBar2);

				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				bgImage = readBGImage();
				Log.i("temp", "temp in doinbg " + bgImage.temperature);
				// The bitmap file name comes from the name and extension stored in the
				// deserialized object itself.
				bgImage.setBitmap(loadImageFromStorage(bgImage.getBgImageName(),
						bgImage.getBgImageExtension()));
				publishProgress();
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				// The EditView is created in onProgressUpdate, so it is built on the UI thread
				// rather than in doInBackground. The layers are read into it once it exists.
				view = new EditView(EditorScreen.this, width, height, bgImage);
				updateLayerList();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				bgImage.setContext(EditorScreen.this);

				// Each layer is marked touched and its matrix rebuilt from its restored fields.
				// After the loop, touchedImage holds the last layer; if the list is empty, it
				// keeps its previous value.
				for (int i = 0; i < view.layerImageList.size(); i++) {
					view.touchedImage = view.layerImageList.get(i);
					view.layerImageList.get(i).setTouched(true);
					view.layerImageList.get(i).setMatrix();
				}
				editorRelative.addView(view);
				view.invalidate();
				// Buttons get their listeners only here, after view exists, because the click
				// handlers use view throughout.
				afterOnProgress();
				progress.clearAnimation();
				// Clearing the field stops onPause from dismissing this dialog again.
				if (dialog != null)
					dialog.dismiss();
				dialog = null;

			}

		}.execute();
	}

	void afterOnProgress() {

		((ImageButton) findViewById(R.id.add_image))
				.setOnClickListener(clickListener);
		((ImageButton) findViewById(R.id.bg_image))
				.setOnClickListener(clickListener);
		((ImageButton) findViewById(R.id.save_image))
				.setOnClickListener(clickListener);
		fit = (ImageButton) findViewById(R.id.fit);
		fit.setOnClickListener(clickListener);
		flip = (ImageButton) findViewById(R.id.flip);
		flip.setOnClickListener(clickListener);
		cut = (ImageButton) findViewById(R.id.cut);
		cut.setOnClickListener(clickListener);
		color = (ImageButton) findViewById(R.id.color);
		color.setOnClickListener(clickListener);
		shadow = (ImageButton) findViewById(R.id.shadow);
		shadow.setOnClickListener(clickListener);
		remove = (ImageButton) findViewById(R.id.remove);
		remove.setOnClickListener(clickListener);
		belowBgChange = (ImageButton) findViewById(R.id.below_bg_change);
		belowBgChange.setOnClickListener(clickListener);
		((Button) findViewById(R.id.close_framecolor))
				.setOnClickListener(clickListener);
		((Button) findViewById(R.id.shadow_close))
				.setOnClickListener(clickListener);
		smallViewLinear = (LinearLayout) findViewById(R.id.small_view_linear);
		rightView = (LinearLayout) findViewById(R.id.right_view);
		// The layer panel takes 20% of the screen width, for example 216 px on a 1080 px wide
		// screen.
		smallViewLinear.getLayoutParams().width = (int) (width * 0.2f);
		ToggleButton hideNShow = (ToggleButton) findViewById(R.id.hide_n_show);
		// The toggle shows no text in either state.
		hideNShow.setText(null);
		hideNShow.setTextOff(null);
		hideNShow.setTextOn(null);
		hideNShow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Checked slides the right panel out and removes the layer list from the
						// layout; unchecked restores the list and slides the panel back in.
						if (isChecked) {
							rightView.startAnimation(rightOut);
							smallViewLinear.setVisibility(View.GONE);
						} else {
							smallViewLinear.setVisibility(View.VISIBLE);
							rightView.startAnimation(rightIn);
						}
					}
				});
		iconBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		touchListView = (TouchListView) findViewById(R.id.touch_list);

		frameColor = (FrameLayout) findViewById(R.id.frame_for_color);
		adapter = new TouchListAdapter();
		touchListView.setAdapter(adapter);
		touchListView.setDropListener(onDrop);
		touchListView.setRemoveListener(onRemove);
		cropFrame = (FrameLayout) findViewById(R.id.crop_frame);
		((ImageButton) findViewById(R.id.done)).setOnClickListener(clickListener);
		cropViewRelative = (RelativeLayout) findViewById(R.id.crop_view);
		mainRelative = (RelativeLayout) findViewById(R.id.main_relative);
		((ImageButton) findViewById(R.id.back_from_editor))
				.setOnClickListener(clickListener);
		((LinearLayout) findViewById(R.id.other_part_color))
				.setOnClickListener(clickListener);
		((LinearLayout) findViewById(R.id.other_part_shadow))
				.setOnClickListener(clickListener);
		// Appends the app-name folder to the external storage root. This runs once per activity,
		// because onPostExecute is the only caller.
		local_path = local_path
				+ getResources().getString(R.string.app_name) + "/";

		mainColorLinear = (LinearLayout) findViewById(R.id.main_color_linear);
		mainShadowLinear = (LinearLayout) findViewById(R.id.main_shadow_linear);
		bottomUp = AnimationUtils.loadAnimation(EditorScreen.this,
				R.anim.bottom_up);
		bottomDown = AnimationUtils.loadAnimation(EditorScreen.this,
				R.anim.bottom_down);
		rightIn = AnimationUtils.loadAnimation(EditorScreen.this,
				R.anim.push_right_in);
		rightOut = AnimationUtils.loadAnimation(EditorScreen.this,
				R.anim.push_right_out);
		// The editor opens with the background selected and isLayerTouched false.
		setButtonsVisibility(true, false);
		((ImageButton) findViewById(R.id.help)).setOnClickListener(clickListener);
	}

	public View getViewByPosition(int pos, ListView listView) {
		// A visible row is returned as it is. For example, with position 3 first visible and five
		// children, positions 3 to 7 map to children 0 to 4, so position 5 is child 2. Position 9
		// is off-screen and gets a newly inflated row from the adapter.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;
		Log.i("EditorScreen", "searching position " + pos);
		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stored for the crop done button. resultCode is not examined; a cancelled pick usually
		// returns null data, which the two gallery cases check for.
		currentRequestCode = requestCode;
		switch (requestCode) {
		case FETCH_FROM_GALLERY:
			if (data != null) {
				cropFrame.setVisibility(View.VISIBLE);
				mainRelative.setVisibility(View.INVISIBLE);
				// A new layer's photo goes straight into the CropView;
				// MainApplication.fetchedImage is set only when done is pressed. Any previous
				// CropView is removed so the container holds one.
				cropView = new CropView(this, width, height, getPhoto(data
						.getData()), CropView.EDITOR_ACTIVITY);
				if (cropViewRelative.getChildCount() > 0) {
					cropViewRelative.removeAllViews();
				}
				cropViewRelative.addView(cropView);
			}
			break;
		case IMAGE_AFTER_CUT:
			Log.i("tag", "onactivity result ");
			// Expects BgEraserScreen to have left its result in MainApplication.fetchedImage. A
			// mutable ARGB_8888 copy goes into the selected layer, and the shared bitmap is
			// recycled and cleared.
			view.touchedImage.image = MainApplication.fetchedImage.copy(
					Bitmap.Config.ARGB_8888, true);
			MainApplication.fetchedImage.recycle();
			MainApplication.fetchedImage = null;
			System.gc();
			view.invalidate();
			break;
		case IMAGE_FOR_BG_CHANGE:
			Log.i("tag", "IMAGE_FOR_BG_CHANGE isdata null " + data);
			if (data != null) {
				// The old background bitmap is released, and the replacement assigned, only
				// when the crop "done" button is pressed.
				mainRelative.setVisibility(View.INVISIBLE);
				cropFrame.setVisibility(View.VISIBLE);
				MainApplication.fetchedImage = getPhoto(data.getData());
				cropView = new CropView(this, width, height,
						MainApplication.fetchedImage, CropView.EDITOR_ACTIVITY);
				if (cropViewRelative.getChildCount() > 0) {
					cropViewRelative.removeAllViews();
				}
				cropViewRelative.addView(cropView);
			}
			break;

		default:
			break;
		}
	}

	// /////////////////// GETTING BITMAP FROM URI

	Bitmap getPhoto(Uri selectedImage) {

		// The bounds-only decode reads the stream, which is then closed. LoadImage opens its own
		// for the real decode.
		InputStream input = null;
		try {
			input = this.getContentResolver().openInputStream(selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(input, null, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		float scale = 1;
		try {
			if (input != null)
				input.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The longer side is capped at the screen width, and the caller's decode size is scaled to
		// match. For example, with width 1080, a 3000x4000 photo gets scale 0.27 and a 810x1080
		// request, and a 4000x3000 photo gets 1080x810. A photo whose longer side fits keeps scale
		// 1.
		if (imageWidth < imageHeight) {
			if (imageHeight > width) {

				scale = width / (imageHeight * 1f);
				Log.d("test", " if width " + width + " imageHeight "
						+ imageHeight + " scale " + scale);
			}
		} else {
			if (imageWidth > width) {
				scale = width / (imageWidth * 1f);
				Log.d("test", " else width " + width + " imageWidth "
						+ imageWidth + " scale " + scale);
			}
		}
		return LoadImage.decodeSampledBitmapFromResource(this, selectedImage,
				(int) (imageWidth * scale), (int) (imageHeight * scale));
	}

	// //// CLICK ON SEEK CROSS

	public void clickCross(View v) {
		// Each cross resets one bar and applies that value itself, because setProgress from code
		// reaches onProgressChanged with fromUser false. Color bars return to their middle
		// (opacity to its maximum). Shadow opacity, blur and color go to 0, and the offsets to the
		// middle, 10.
		switch (v.getId()) {
		case R.id.clr_opacity_cross:
			seekOpacity.setProgress(seekOpacity.getMax());
			if (isLayerTouched)
				view.touchedImage.setOpacity(seekOpacity.getMax());
			else
				view.bgImage.setOpacity(seekOpacity.getMax());
			break;
		case R.id.clr_blur_cross:
			// Blur is reset to the middle of its range, 10 of 20, not to zero.
			seekBlur.setProgress(seekBlur.getMax() / 2);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				if (isLayerTouched)
					view.touchedImage.setBlur(seekBlur.getMax() / 2);
				else
					view.bgImage.setBlur(seekBlur.getMax() / 2);
			}
			break;
		case R.id.clr_sepia_cross:
			seekSepia.setProgress(seekSepia.getMax() / 2);
			if (isLayerTouched)
				view.touchedImage.setSepiaColorFilter(seekSepia.getMax() / 2);
			else
				view.bgImage.setSepiaColorFilter(seekSepia.getMax() / 2);
			break;
		case R.id.clr_hue_cross:
			seekHue.setProgress(seekHue.getMax() / 2);
			if (isLayerTouched)
				view.touchedImage.setImageHue(seekHue.getMax() / 2);
			else
				view.bgImage.setImageHue(seekHue.getMax() / 2);
			break;
		case R.id.clr_warmth_cross:
			seekTemp.setProgress(seekTemp.getMax() / 2);
			if (isLayerTouched)
				view.touchedImage.setTemperature(seekTemp.getMax() / 2);
			else
				view.bgImage.setTemperature(seekTemp.getMax() / 2);
			break;
		case R.id.clr_brightness_cross:
			seekBright.setProgress(seekBright.getMax() / 2);
			if (isLayerTouched)
				view.touchedImage.setBrightness(seekBright.getMax() / 2);
			else
				view.bgImage.setBrightness(seekBright.getMax() / 2);
			break;
		case R.id.clr_contrast_cross:
			seekContrast.setProgress(seekContrast.getMax() / 2);
			if (isLayerTouched)
				view.touchedImage.setContrast(seekContrast.getMax() / 2);
			else
				view.bgImage.setContrast(seekContrast.getMax() / 2);
			break;
		case R.id.clr_saturation_cross:
			seekSaturation.setProgress(seekSaturation.getMax() / 2);
			if (isLayerTouched)
				view.touchedImage.setSaturation(seekSaturation.getMax() / 2);
			else
				view.bgImage.setSaturation(seekSaturation.getMax() / 2);

			break;
		case R.id.shd_opacity_cross:
			shadowopacity.setProgress(0);
			// Shadow opacity is reset by writing the shadowAlpha field directly rather than
			// through setShadowOpacity.
			view.touchedImage.shadowAlpha = 0;
			break;
		case R.id.shd_blur_cross:
			shadowblur.setProgress(0);
			view.touchedImage.setShadowBlur(0);
			break;
		case R.id.shd_offset_x_cross:
			shadowOffsetX.setProgress(shadowOffsetX.getMax() / 2);
			view.touchedImage.setOffsetX(shadowOffsetX.getMax() / 2);
			break;
		case R.id.shd_offset_y_cross:
			shadowOffsetY.setProgress(shadowOffsetY.getMax() / 2);
			view.touchedImage.setOffsetY(shadowOffsetY.getMax() / 2);
			break;
		case R.id.shd_red_cross:
			seekShadowRed.setProgress(0);
			view.touchedImage.setShadowRed(0);
			break;
		case R.id.shd_green_cross:
			seekShadowGreen.setProgress(0);
			view.touchedImage.setShadowGreen(0);
			break;
		case R.id.shd_blue_cross:
			seekShadowBlue.setProgress(0);
			view.touchedImage.setShadowBlue(0);
			break;
		default:
			break;
		}
		// One redraw covers whichever case ran.
		view.invalidate();
	}

	// //////////////////////////////////////////////
	// READING BASE IMAGE FROM LOCAL FILE SYSTEM
	public BackGroundImage readBGImage() {
		// Reads what saveBGImage wrote to bg_image_file_name.txt. Any failure, including a missing
		// file, is printed and yields null.
		BackGroundImage image = null;
		try {
			FileInputStream fis = openFileInput("bg_image_file_name.txt");
			ObjectInputStream is = new ObjectInputStream(fis);
			image = (BackGroundImage) is.readObject();
			is.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return image;
	}

	private Bitmap loadImageFromStorage(String name, String extension) {
		// The bitmap file name is built as name.extension; any failure returns null without a log.
		name = name + "." + extension;
		Bitmap b = null;
		try {
			FileInputStream fis = openFileInput(name);
			b = BitmapFactory.decodeStream(fis);
			fis.close();

		} catch (Exception e) {

		}
		return b;
	}

	public LayerImage readLayerImage(String fileName) throws Exception {
		FileInputStream fis;
		// Unlike the other readers, this one throws, so updateLayerList can tell a missing file,
		// which ends the list, from other read errors.
		fis = openFileInput(fileName + ".txt");
		ObjectInputStream is = new ObjectInputStream(fis);
		LayerImage layer = (LayerImage) is.readObject();
		is.close();
		return layer;
	}

	private Bitmap loadImageForLayer(String name) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = openFileInput(name);
			// BitmapFactory identifies the format from the bytes. The PNG that onStop writes under
			// a .jpg name therefore decodes normally.
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	void updateLayerList() {
		Bitmap image;
		// Reads layer_image0, layer_image1 and so on, up to 50 files, and stops at the first index
		// whose file does not exist. The layers go straight into view.layerImageList, which is why
		// this runs only after the EditView is built.
		for (int i = 0; i < 50; i++) {
			LayerImage layerImage = null;
			try {
				layerImage = readLayerImage("layer_image" + i);
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof FileNotFoundException)
					return;
			}
			// A layer that can't be read is skipped; the ones after it still load.
			if (layerImage == null)
				continue;
			image = loadImageForLayer("layer_image" + i + ".jpg");
			// Each restored layer gets its bitmap, the activity context and a reference to the
			// shared background before it joins the list.
			layerImage.setBitmaps(image);
			layerImage.setContext(EditorScreen.this);
			layerImage.bg = bgImage;
			Log.i("layer", "layer centerx " + layerImage.centerX + " centery "
					+ layerImage.centerY);
			view.layerImageList.add(layerImage);
		}
	}

	// ////////////////////////////////////////////
	// //////ADAPTER FOR LIST
	class TouchListAdapter extends BaseAdapter {
		/**
		 * The row count is the live size of view.layerImageList; getItem and getItemId carry
		 * nothing, so callers reach a layer through its row view.
		 */
		@Override
		public int getCount() {
			return view.layerImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayerImageView layout;
			// Rows are recycled, but the layer is bound again on every call, so a reused row never
			// shows a stale layer.
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.list_item,
						parent, false);
			}
			layout = (LayerImageView) convertView
					.findViewById(R.id.layer_imageviewitem);
			Log.i("tag",""+ view.layerImageList.get(position).image.getWidth());
			layout.setLayerImage(view.layerImageList.get(position));
			layout.invalidate();
			// A new touch listener is set on each bind. ACTION_DOWN selects the row's layer and
			// deselects the old one. Returning false passes the event on, so the TouchListView can
			// still drag or remove the row.
			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (view.touchedImage != null) {
							view.touchedImage.setTouched(false);
						}
						view.touchedImage = null;
						view.touchedImage = layout.getLayerImage();
						view.touchedImage.setTouched(true);
						view.invalidate();
						setButtonsVisibility(false, true);
					}
					return false;
				}
			});
			return convertView;
		}
	}

	/////////////////////////////// SAVING DATA/////////////////////////////////
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing goes into the Bundle; the session is kept in the private files that onStop
		// writes.
		super.onSaveInstanceState(outState);
		Log.i("Main", "onsavedState");
		
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Releases the background and layer bitmaps before the file cleanup.
		view.bgImage.originalImage.recycle();
		view.bgImage.bgImage.recycle();
		view.bgImage.originalImage = null;
		view.bgImage.bgImage = null;
		int i;
		for (i = 0; i < view.layerImageList.size(); i++) {
			view.layerImageList.get(i).image.recycle();
			System.gc();
		}
		// onStop has already run by now. When SET_RESUME_STATE is false or missing, the files it
		// just wrote are deleted again, cache included, and nothing is resumed.
		if (!sharedread.getBoolean(SET_RESUME_STATE, false)) {
			getCacheDir().delete();
			boolean isdel;
			String[] files = getApplicationContext().fileList();
			for (i = 0; i < files.length; i++) {
				isdel = deleteFile(files[i]);
				Log.i("onback", "file " + files[i] + " deleted " + isdel);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {

		Log.i("Main", "onstop");
		// While the session is still being read there is nothing newer to write, and the saved
		// files must stay.
		if (view == null) {
			super.onStop();
			return;
		}
		// Old layer files go first. The background object and its JPEG follow. Then each layer is
		// written as layer_image<i>.txt plus a PNG bitmap, numbered by its current list position,
		// so updateLayerList reads them back in the same order.
		deleteLayerFiles();
		saveBGImage("bg_image_file_name", bgImage);
		saveToInternalStorage(bgImage.originalImage, "imagebg", "jpg");

		for (int i = 0; i < view.layerImageList.size(); i++) {

			saveLayerImage("layer_image" + i, view.layerImageList.get(i));
			Log.i("layer", "layer image save " + i);
			saveToInternalStorage(view.layerImageList.get(i).image,
					"layer_image" + i + ".jpg");
		}
		super.onStop();
	}

	public void saveBGImage(String file_name, BackGroundImage bgImage) {
		// Uses Java serialization, so BackGroundImage and everything it references must be
		// Serializable. Failures are only logged.
		try {
			FileOutputStream fos = openFileOutput(file_name + ".txt",
					Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(bgImage);
			os.close();
		} catch (Exception e) {
			Log.e("error", e.toString());
			e.printStackTrace();
		}

	}

	private String saveToInternalStorage(Bitmap bitmapImage, String name,
			String extension) {
		name = name + "." + extension;
		FileOutputStream fos;
		try {
			// JPEG at quality 90 keeps no transparency, so it is used here only for the
			// background. The method always returns null.
			fos = openFileOutput(name, Context.MODE_PRIVATE);
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void saveLayerImage(String file_name, LayerImage layer) {
		// Java serialization again, read back by readLayerImage under the same name plus ".txt".
		// NotSerializableException gets its own log line.
		try {
			FileOutputStream fos = openFileOutput(file_name + ".txt",
					Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(layer);
			os.close();
			fos.close();
			Log.d("error", "succesfully saved");
		} catch (NotSerializableException e) {

			Log.e("error", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Like the other overload, but the name already includes its extension, and the image is
	 * written as a PNG so a layer keeps its transparent pixels.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, String name) {
		FileOutputStream fos;
		try {
			fos = openFileOutput(name, Context.MODE_PRIVATE);
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	void saveLayersStates() {
	}
@Override
protected void onPause() {
	// Closes the waiting dialog if the activity pauses while the session is still loading, so its
	// window is not left showing.
	if(dialog!=null)dialog.dismiss();
	super.onPause();
}


}
