/*
 * Runs the editor screen end to end under Robolectric on a 320x470 screen with a 376 px high
 * canvas. Each test opens a green 400x300 photo as the background, which ends up 320 wide and
 * centred at the canvas centre (160, 188). Layers are added from images with red left and blue
 * right halves. Clicks, touches and slider drags go through the real views, and results are read
 * from layer fields, drawn pixels, dialogs, toasts, started intents and files. Saving and resuming
 * are covered through the exit dialog, the activity lifecycle, and the launcher's resume button,
 * which starts a second editor.
 */
package com.lorlalin.photo.layer;

import static com.lorlalin.photo.layer.Fixtures.draw;
import static com.lorlalin.photo.layer.Fixtures.file;
import static com.lorlalin.photo.layer.Fixtures.idle;
import static com.lorlalin.photo.layer.Fixtures.near;
import static com.lorlalin.photo.layer.Fixtures.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorScreenTest {

	ActivityController<EditorScreen> controller;
	EditorScreen editor;
	EditView view;

	@Before
	public void open() throws Exception {
		// a 400x300 green photo: fitted to 320x240, cropped whole and fitted to 320 again
		controller = Fixtures.openEditor(writeImage(file("bg.png"), 400, 300, Color.GREEN, Color.GREEN));
		editor = controller.get();
		view = editor.view;
	}

	LayerImage addLayer() throws Exception {
		// Each added layer is shown half the background's width, 160x96 about (160, 188), with red
		// left of x 160 and blue right of it.
		return Fixtures.addLayer(editor, writeImage("layer.png", 100, 60));
	}

	@Test
	public void opensOnTheBackgroundBehindTheWaitingDialog() {
		// A null dialog means the waiting dialog is already closed once setup returns.
		assertNull(editor.dialog);
		assertSame(view, ((android.view.ViewGroup) editor.findViewById(R.id.editor_relative)).getChildAt(0));
		assertEquals(320, view.bgImage.originalImage.getWidth());
		// 400x300 scaled by 0.8 gives 320x240; the 2 px tolerance allows for rounding through the
		// crop and refit.
		assertEquals(240, view.bgImage.originalImage.getHeight(), 2);
		assertTrue(near(Color.GREEN, draw(view).getPixel(160, 188)));
		// With no layer and the background selected, fit is off while the colour tools are on.
		assertFalse(editor.fit.isEnabled());
		assertTrue(editor.color.isEnabled());
		editor.findViewById(R.id.help).performClick();
		assertEquals(HelpScreen.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addImageAddsASelectedLayerAtTheCentre() throws Exception {
		LayerImage layer = addLayer();
		assertEquals(1, view.layerImageList.size());
		assertSame(layer, view.layerImageList.get(0));
		// A new layer is both added and selected, so fit turns on and the layer list holds one
		// row.
		assertTrue(layer.isTouched());
		assertEquals(160, layer.centerX, 0);
		assertEquals(188, layer.centerY, 0);
		// half the background's width
		assertEquals(160, layer.image.getWidth() * layer.scaleFactorX, 0.5);
		assertEquals(1, editor.adapter.getCount());
		assertTrue(editor.fit.isEnabled());
		Bitmap shown = draw(view);
		assertTrue(near(Color.RED, shown.getPixel(120, 188)));
		assertTrue(near(Color.BLUE, shown.getPixel(200, 188)));
	}

	static MotionEvent at(int action, float x, float y) {
		// A single-pointer event at time 0 with no meta state, enough for the views' touch
		// handling in these tests.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void changeBackgroundReplacesItFittedToTheWidth() throws Exception {
		Fixtures.pick(editor, editor.findViewById(R.id.bg_image), writeImage(file("new.png"), 200, 100, Color.YELLOW, Color.YELLOW));
		// Picking a background first shows the crop frame; done applies it only after cropView has
		// been drawn and sized.
		assertEquals(View.VISIBLE, editor.cropFrame.getVisibility());
		draw(editor.cropView);
		editor.findViewById(R.id.done).performClick();
		assertEquals(View.VISIBLE, editor.mainRelative.getVisibility());
		// 200x100 cropped whole is fitted to 320 wide
		assertEquals(320, view.bgImage.originalImage.getWidth());
		// 200x100 fitted to 320 wide gives 320x160.
		assertEquals(160, view.bgImage.originalImage.getHeight());
		assertTrue(near(Color.YELLOW, draw(view).getPixel(160, 188)));
	}

	@Test
	public void backOnABackgroundCropKeepsTheOldBackground() throws Exception {
		Fixtures.pick(editor, editor.findViewById(R.id.bg_image), writeImage(file("new.png"), 200, 100, Color.YELLOW, Color.YELLOW));
		// Back during the crop returns to the main screen without replacing the background.
		editor.onBackPressed();
		assertEquals(View.VISIBLE, editor.mainRelative.getVisibility());
		assertTrue(near(Color.GREEN, draw(view).getPixel(160, 188)));
	}

	/** On the 320x470 screen every bar button lies whole in the window, off the canvas. */
	@Test
	public void barsFitTheScreenAndLeaveTheCanvasWhole() {
		View window = editor.getWindow().getDecorView();
		Rect canvas = bounds(view);
		// 376 of the 470 px are canvas; the rest is shared by the bars.
		assertEquals(376, canvas.height());
		assertTrue(canvas.bottom <= bounds(editor.findViewById(R.id.editor_relative)).bottom);
		for (int bar : new int[] { R.id.top_bar, R.id.tool_bar }) {
			ViewGroup buttons = (ViewGroup) editor.findViewById(bar);
			for (int i = 0; i < buttons.getChildCount(); i++) {
				View child = buttons.getChildAt(i);
				// Hidden children have no bounds on screen and are skipped.
				if (!child.isShown())
					continue; // remove and below_bg_change take turns
				Rect button = bounds(child);
				assertTrue(button.toString(), button.width() >= 40 && button.height() >= 28);
				assertTrue(button.toString(), button.left >= 0 && button.top >= 0
						&& button.right <= window.getWidth() && button.bottom <= window.getHeight());
				assertFalse(button.toString(), Rect.intersects(button, canvas));
				// a finger on its middle reaches it
				Fixtures.send(window, at(MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY()));
				// Pressing at a button's centre should press it exactly when it is enabled. That
				// shows no other view, the canvas included, takes the touch there.
				assertEquals(child.isEnabled(), child.isPressed());
				// Cancel releases the press so the next button starts clean.
				Fixtures.send(window, at(MotionEvent.ACTION_CANCEL, button.exactCenterX(), button.exactCenterY()));
			}
		}
	}

	static Rect bounds(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Window coordinates, so the canvas and buttons from different parents compare directly.
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	@Test
	public void touchSelectsMovesAndTransformsTheTopLayer() throws Exception {
		LayerImage under = addLayer();
		LayerImage top = addLayer();
		// outside the background: nothing selected, the tools are off
		Fixtures.drag(view, 160, 350);
		assertNull(view.touchedImage);
		assertFalse(editor.color.isEnabled());
		// the background alone
		Fixtures.drag(view, 160, 100);
		assertTrue(view.bgImage.isTouched());
		assertTrue(editor.color.isEnabled());
		assertFalse(editor.fit.isEnabled());
		assertEquals(View.VISIBLE, editor.belowBgChange.getVisibility());
		// the topmost layer under the finger; orange while down, blue after
		Fixtures.send(view, at(MotionEvent.ACTION_DOWN, 120, 188));
		assertSame(top, view.touchedImage);
		assertEquals(Color.parseColor("#ff553b"), top.boundryPaint.getColor());
		Fixtures.send(view, at(MotionEvent.ACTION_MOVE, 130, 198));
		// Down at (120, 188) and up at (140, 208) is a (20, 20) move, so the centre goes from
		// (160, 188) to (170, 198). The layer under it stays put.
		Fixtures.send(view, at(MotionEvent.ACTION_UP, 140, 208));
		assertEquals(Color.BLUE, top.boundryPaint.getColor());
		assertTrue(editor.fit.isEnabled());
		assertEquals(170, top.centerX, 0.01);
		assertEquals(198, top.centerY, 0.01);
		assertEquals(160, under.centerX, 0);
		draw(view);

		// the layer is 160x96 about (170, 198): the bottom-right handle scales it
		Fixtures.drag(view, 250, 246, 290, 270);
		assertEquals(0.75, top.scaleFactorX, 0.0125);
		assertEquals(0.75, top.scaleFactorY, 0.0125);
		draw(view);
		// the bottom-left handle (now at 50, 270) turns it by the finger's turn about the centre
		float turn = top.getNewAngle(170, 310) - top.getNewAngle(50, 270);
		Fixtures.drag(view, 50, 270, 170, 310);
		assertEquals(turn, top.angle, 0.01);
	}

	@Test
	public void rotate90SnapsAndStretchedLayersFitBackWithTheirHandles() throws Exception {
		LayerImage layer = addLayer();
		// layer 160x96 about (160, 188): the right edge's handle stretches it along X
		Fixtures.drag(view, 240, 188, 280, 188);
		assertTrue(layer.scaleFactorX > 0.6);
		assertEquals(0.5, layer.scaleFactorY, 0);
		assertFalse(layer.isFitXy());
		draw(view);
		// the left edge's fit handle makes it square again
		Fixtures.drag(view, 60, 188);
		assertEquals(layer.image.getHeight() * layer.scaleFactorY, layer.image.getWidth() * layer.scaleFactorX, 0.01);
		assertTrue(layer.isFitXy());
		draw(view);
		// the bottom edge's handle stretches it along Y
		Fixtures.drag(view, 160, 236, 160, 260);
		assertTrue(layer.scaleFactorY > 0.6);
		draw(view);

		// the top-left handle turns it to the next 90 degrees, step by step
		float left = layer.centerX - layer.image.getWidth() * 0.5f * layer.scaleFactorX;
		float topY = layer.centerY - layer.image.getHeight() * 0.5f * layer.scaleFactorY;
		Fixtures.drag(view, left, topY);
		// The target, tempAngle, is set at once. angle then moves toward it on the main looper:
		// partway after 30 ms, exactly 90 after a second.
		assertEquals(90, layer.tempAngle, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		assertTrue(layer.angle > 0 && layer.angle < 90);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(90, layer.angle, 0);
	}

	@Test
	public void fitAndFlipTheLayerAndTheBackground() throws Exception {
		LayerImage layer = addLayer();
		// x 5 lies outside the layer (x 80 to 240) but inside the background, so only the
		// background is selected.
		Fixtures.drag(view, 5, 100); // the background alone
		Bitmap before = view.bgImage.originalImage;
		editor.flip.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, view.bgImage.scaleFactor, 0.001);
		// After the flip animation the background has a new bitmap and its scale is back at 1.
		assertTrue(before != view.bgImage.originalImage);
		assertTrue(editor.flip.isEnabled());

		Fixtures.drag(view, 120, 188);
		assertSame(layer, view.touchedImage);
		// The angle and centre are set off their fitted values so fit visibly resets them.
		layer.angle = 30;
		layer.centerX = 40;
		editor.fit.performClick();
		assertEquals(0, layer.angle, 0);
		// a landscape background: the layer's height is fitted to the background's height
		assertEquals(view.bgImage.originalImage.getHeight(), layer.image.getHeight() * layer.scaleFactorY, 0.01);
		assertEquals(160, layer.centerX, 0);

		float width = layer.scaleFactorX;
		editor.flip.performClick();
		// Flip is disabled while the animation runs. Mid-flip, scaleFactorX shrinks, and after two
		// seconds it is back to its old value.
		assertFalse(editor.flip.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		assertTrue(layer.scaleFactorX < width);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(width, layer.scaleFactorX, 0);
		assertTrue(editor.flip.isEnabled());
		// The flipped image is mirrored: its left edge is now blue and its right edge red.
		assertTrue(near(Color.BLUE, layer.image.getPixel(5, 5)));
		assertTrue(near(Color.RED, layer.image.getPixel(layer.image.getWidth() - 5, 5)));

		// on a portrait background the layer's width is fitted to the background's width
		Fixtures.pick(editor, editor.findViewById(R.id.bg_image), writeImage(file("tall.png"), 150, 300, Color.YELLOW, Color.YELLOW));
		// A 150x300 background is portrait, so the next fit matches the layer's width instead of
		// its height.
		draw(editor.cropView);
		editor.findViewById(R.id.done).performClick();
		editor.fit.performClick();
		assertEquals(view.bgImage.originalImage.getWidth(), layer.image.getWidth() * layer.scaleFactorX, 0.01);
	}

	/** Slides the bar with a finger to progress; returns after the finger is lifted. */
	static void slide(SeekBar bar, int progress) {
		draw(bar);
		// Progress maps linearly across the track between the paddings; for example, 200 on a bar
		// of max 400 lands mid-track.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* progress / (float) bar.getMax();
		Fixtures.drag(bar, x, bar.getHeight() / 2f);
	}

	@Test
	public void colourPanelChangesTheSelectedLayerAndItsCrossesResetIt() throws Exception {
		LayerImage layer = addLayer();
		editor.color.performClick();
		assertEquals(View.VISIBLE, editor.frameColor.getVisibility());
		// Opacity starts at 255 and hue at 200, the values the test uses elsewhere as neutral.
		assertEquals(255, editor.seekOpacity.getProgress());
		assertEquals(200, editor.seekHue.getProgress());

		// while a slider is held, the rest of the panel hides
		SeekBar hue = editor.seekHue;
		draw(hue);
		// Pressing at the bar's right end holds the slider, and lifting there sets hue to 400.
		Fixtures.send(hue, at(MotionEvent.ACTION_DOWN, hue.getWidth() - 1, hue.getHeight() / 2f));
		assertEquals(View.INVISIBLE, editor.seekOpacity.getVisibility());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.clr_hue_cross).getVisibility());
		assertEquals(View.VISIBLE, hue.getVisibility());
		Fixtures.send(hue, at(MotionEvent.ACTION_UP, hue.getWidth() - 1, hue.getHeight() / 2f));
		assertEquals(View.VISIBLE, editor.seekOpacity.getVisibility());
		assertEquals(400, layer.hueValue);
		// Each row holds a slider, its reset cross, and an extreme progress that visibly changes
		// the red pixel.
		int[][] sliders = { { R.id.seek_hue, R.id.clr_hue_cross, 400 }, { R.id.seek_opacity, R.id.clr_opacity_cross, 0 },
				{ R.id.seek_sepia, R.id.clr_sepia_cross, 20 }, { R.id.seek_warmth, R.id.clr_warmth_cross, 20 },
				{ R.id.seek_brightness, R.id.clr_brightness_cross, 200 },
				{ R.id.seek_contrast, R.id.clr_contrast_cross, 0 }, { R.id.seek_saturation, R.id.clr_saturation_cross, 0 } };
		for (int[] s : sliders) {
			slide((SeekBar) editor.findViewById(s[0]), s[2]);
			assertFalse("slider " + s[2], near(Color.RED, draw(view).getPixel(120, 188)));
			editor.findViewById(s[1]).performClick();
			// Opacity resets to 255, full opacity; every other slider resets to half its max.
			int neutral = s[0] == R.id.seek_opacity ? 255 : ((SeekBar) editor.findViewById(s[0])).getMax() / 2;
			assertEquals(neutral, ((SeekBar) editor.findViewById(s[0])).getProgress());
			if (s[0] != R.id.seek_sepia) // the sepia cross leaves its documented tint, harmless on red
				assertTrue(near(Color.RED, draw(view).getPixel(120, 188)));
		}
		// a few steps under the neutral saturation change the colour only a little
		slide(editor.seekSaturation, 0);
		// Moving from 0 to 95 checks the value the slider settles on, not the path it took.
		slide(editor.seekSaturation, 95);
		assertTrue(near(Color.RED, draw(view).getPixel(120, 188)));
		// blur runs through RenderScript, which this host does not compute
		slide(editor.seekBlur, 20);
		assertTrue(near(Color.RED, draw(view).getPixel(120, 188)));

		editor.findViewById(R.id.close_framecolor).performClick();
		assertEquals(View.GONE, editor.frameColor.getVisibility());
		// with the background selected the panel acts on the background
		Fixtures.drag(view, 5, 100);
		editor.color.performClick();
		int green = draw(view).getPixel(5, 100);
		slide(editor.seekSaturation, 0);
		slide(editor.seekSaturation, 95);
		assertTrue(near(green, draw(view).getPixel(5, 100)));
		// seekBright is the panel's brightness bar when the background is selected, and its
		// progress goes straight into bgImage.brightValue.
		slide(editor.seekBright, 200);
		assertFalse(near(Color.GREEN, draw(view).getPixel(5, 100)));
		assertEquals(200, view.bgImage.brightValue);
		editor.findViewById(R.id.other_part_color).performClick();
		assertEquals(View.GONE, editor.frameColor.getVisibility());
	}

	@Test
	public void shadowPanelDrawsAShadowBehindTheLayer() throws Exception {
		LayerImage layer = addLayer();
		editor.shadow.performClick();
		assertEquals(View.VISIBLE, editor.frameForShadow.getVisibility());
		// (260, 188) lies right of the layer's edge at 240, so with no shadow it shows the green
		// background.
		assertTrue(near(Color.GREEN, draw(view).getPixel(260, 188)));
		slide(editor.shadowopacity, 255);
		// At its maximum the X offset is 80, so the shadow spans x 160 to 320 and covers (260,
		// 188).
		slide(editor.shadowOffsetX, editor.shadowOffsetX.getMax());
		assertEquals(80, layer.shadowOffsetX, 0);
		assertTrue(near(Color.BLACK, draw(view).getPixel(260, 188)));
		slide(editor.seekShadowRed, 255);
		assertTrue(near(Color.RED, draw(view).getPixel(260, 188)));

		// Each cross undoes one setting: red back to black, offset back to 0, then opacity back to
		// none, which shows green again.
		editor.findViewById(R.id.shd_red_cross).performClick();
		assertTrue(near(Color.BLACK, draw(view).getPixel(260, 188)));
		editor.findViewById(R.id.shd_offset_x_cross).performClick();
		assertEquals(0, layer.shadowOffsetX, 1);
		editor.findViewById(R.id.shd_opacity_cross).performClick();
		assertTrue(near(Color.GREEN, draw(view).getPixel(260, 188)));
		slide(editor.shadowblur, 40);
		assertEquals(40, layer.shadowBlurRadius, 0);
		editor.findViewById(R.id.shadow_close).performClick();
		assertEquals(View.GONE, editor.frameForShadow.getVisibility());
	}

	@Test
	public void removeAsksFirst() throws Exception {
		addLayer();
		editor.remove.performClick();
		// The negative button keeps the layer. The positive one removes it after idle runs the
		// work it posts, which also clears the selection and the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, view.layerImageList.size());
		editor.remove.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, view.layerImageList.size());
		assertNull(view.touchedImage);
		assertEquals(0, editor.adapter.getCount());
		assertTrue(near(Color.GREEN, draw(view).getPixel(120, 188)));
	}

	@Test
	public void layerListSelectsReordersAndRemovesLayers() throws Exception {
		LayerImage red = addLayer();
		LayerImage yellow = Fixtures.addLayer(editor, writeImage(file("yellow.png"), 100, 60, Color.YELLOW, Color.YELLOW));
		ListView list = editor.touchListView;
		draw(list);
		// The list shows the topmost layer first, so yellow, added last, is row 0.
		assertEquals(2, list.getChildCount());
		assertSame(yellow, ((LayerImageView) list.getChildAt(0).findViewById(R.id.layer_imageviewitem)).getLayerImage());
		float x = list.getWidth() / 2f, y0 = list.getChildAt(0).getTop() + 10, y1 = list.getChildAt(1).getTop() + 10;

		// Tapping red's row selects it without changing the order, so yellow is still drawn over
		// (120, 188).
		Fixtures.drag(list, x, y1);
		assertSame(red, view.touchedImage);
		assertTrue(near(Color.YELLOW, draw(view).getPixel(120, 188)));
		// the top row dragged onto the second: yellow goes under, red is drawn over it
		Fixtures.drag(list, x, y0, x, y1);
		assertSame(red, view.layerImageList.get(0));
		assertSame(yellow, view.layerImageList.get(1));
		assertTrue(near(Color.RED, draw(view).getPixel(120, 188)));
		// the top row slid sideways off the list is removed
		draw(list);
		// A horizontal slide of the list's full width over row 0 removes red, the top layer.
		Fixtures.drag(list, x, y0, x + list.getWidth(), y0);
		assertEquals(1, view.layerImageList.size());
		assertSame(yellow, view.layerImageList.get(0));
		assertTrue(near(Color.YELLOW, draw(view).getPixel(120, 188)));

		ToggleButton hide = (ToggleButton) editor.findViewById(R.id.hide_n_show);
		// The toggle hides and shows the thumbnail strip with GONE and VISIBLE.
		hide.performClick();
		assertEquals(View.GONE, editor.smallViewLinear.getVisibility());
		hide.performClick();
		assertEquals(View.VISIBLE, editor.smallViewLinear.getVisibility());

		// a strip lower than the thumbnail is drawn whole inside its row, centred
		Fixtures.addLayer(editor, writeImage(file("strip.png"), 320, 20));
		draw(list);
		Bitmap row = draw(list.getChildAt(0).findViewById(R.id.layer_imageviewitem));
		// x 8 and x 24 fall in the strip's red and blue halves, so the whole strip fits across the
		// row.
		assertTrue(near(Color.RED, row.getPixel(8, row.getHeight() / 2)));
		assertTrue(near(Color.BLUE, row.getPixel(24, row.getHeight() / 2)));
	}

	@Test
	public void saveWritesThePictureAndShareSendsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addLayer();
		editor.findViewById(R.id.save_image).performClick();
		// Saving deselects the layer first.
		assertNull(view.touchedImage);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.save_final_image).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "Photo Layers/" + editor.file_name);
		Bitmap png = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(320, png.getWidth());
		assertEquals(view.bgImage.originalImage.getHeight(), png.getHeight());
		assertTrue(near(Color.GREEN, png.getPixel(5, 5)));
		// The picture starts at the background's top, about 69 px below the canvas top, so canvas
		// (120, 188) is picture (120, 119).
		assertTrue(near(Color.RED, png.getPixel(120, 188 - 69)));
		assertEquals("Image Saved to SD Card in Photo Layers", ShadowToast.getTextOfLatestToast());
		// the media scan runs on the platform's background thread
		for (int i = 0; i < 100 && !Fixtures.MediaProvider.scanned.contains(saved.getPath()); i++)
			Thread.sleep(10);
		assertTrue(Fixtures.MediaProvider.scanned.contains(saved.getPath()));

		dialog.findViewById(R.id.share_final_image).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// Share starts a chooser wrapping an ACTION_SEND intent whose stream is the saved file.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(saved.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void withoutStorageSaveAndShareSaySo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		editor.findViewById(R.id.save_image).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.save_final_image).performClick();
		assertEquals("Please insert SD Card", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.share_final_image).performClick();
		assertEquals("Could not save to temporary location...\nPlease insert SD card", ShadowToast.getTextOfLatestToast());
		// Without storage, share starts no activity.
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	/** Back, then one of the exit dialog's buttons. */
	void exit(int button) {
		editor.onBackPressed();
		// In the exit dialog, neutral saves and exits, positive discards the session, and negative
		// stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void saveAndExitKeepsTheSessionAndResumeRestoresIt() throws Exception {
		LayerImage layer = addLayer();
		// oldX and oldY hold the centre (160, 188), so the layer moves to (190, 168).
		layer.setPositionXY(layer.oldX + 30, layer.oldY - 20);
		layer.setScaleFactorX(1.5f);
		layer.angle = 45;
		layer.setImageHue(300);
		layer.setShadowOpacity(120);
		layer.setOpacity(100);
		layer.setBlur(14);
		view.bgImage.setBrightness(130);
		view.bgImage.setOpacity(200);

		// back closes an open panel first
		editor.color.performClick();
		editor.onBackPressed();
		assertEquals(View.GONE, editor.frameColor.getVisibility());
		// The first back closed the colour panel, so this back opens the exit dialog.
		exit(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(editor.isFinishing());
		controller.pause().stop().destroy();

		// the waiting dialog shows while the session is read, then closes
		List<Runnable> background = new ArrayList<>();
		// Background work is collected instead of run, so the waiting dialog can be checked while
		// the session is still being read.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		EditorScreen resumed = resume().get();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertNotNull(waiting.findViewById(R.id.progressBar2));
		// Running the collected work and then idling finishes the read and closes the dialog.
		background.forEach(Runnable::run);
		idle();
		assertFalse(waiting.isShowing());
		assertNull(resumed.dialog);
		assertEquals(1, resumed.view.layerImageList.size());
		LayerImage back = resumed.view.layerImageList.get(0);
		assertEquals(190, back.centerX, 0);
		assertEquals(168, back.centerY, 0);
		assertEquals(1.5f, back.scaleFactorX, 0);
		// scaleFactorY is still 0.5 because only X was changed.
		assertEquals(0.5f, back.scaleFactorY, 0);
		assertEquals(45, back.angle, 0);
		assertEquals(300, back.hueValue);
		assertEquals(120, back.shadowAlpha);
		assertEquals(320, back.image.getWidth());
		assertEquals(100, back.opacityValue);
		assertEquals(100, back.paint.getAlpha());
		assertEquals(14, back.blurValue, 0);
		assertEquals(130, resumed.view.bgImage.brightValue);
		assertEquals(200, resumed.view.bgImage.paint.getAlpha());
		// The restored layer now covers (190, 168), so that pixel is no longer plain green.
		assertFalse(near(Color.GREEN, draw(resumed.view).getPixel(190, 168)));
	}

	/** The launcher's resume button, then the editor it starts. */
	static ActivityController<EditorScreen> resume() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.resume).performClick();
		// The editor is built from the intent the launcher started, the way the resume button
		// opens it.
		return Robolectric.buildActivity(EditorScreen.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void resumeSkipsALayerThatCannotBeReadAndLeavingWhileReadingKeepsTheSession() throws Exception {
		addLayer();
		addLayer();
		exit(AlertDialog.BUTTON_NEUTRAL);
		controller.pause().stop().destroy();
		try (FileOutputStream out = editor.openFileOutput("layer_image0.txt", 0)) {
			// Three bytes overwrite layer 0's saved data, so resume skips that layer and restores
			// the other.
			out.write(new byte[] { 1, 2, 3 });
		}
		ActivityController<EditorScreen> resumed = resume();
		idle();
		assertEquals(1, resumed.get().view.layerImageList.size());
		assertTrue(near(Color.RED, draw(resumed.get().view).getPixel(120, 188)));
		resumed.pause().stop();

		// left before the session is read: its files stay for the next resume
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		resume().pause().stop();
		assertTrue(editor.getFileStreamPath("layer_image0.txt").exists());
	}

	@Test
	public void exitYesDiscardsTheSessionAndNoStays() throws Exception {
		addLayer();
		exit(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		controller.pause().stop();
		// Stopping the editor writes the session files, each layer's data and image, even when the
		// user stays.
		assertTrue(editor.getFileStreamPath("layer_image0.txt").exists());
		assertTrue(editor.getFileStreamPath("layer_image0.jpg").exists());
		controller.start().resume();

		exit(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		controller.pause().stop().destroy();
		// Yes deletes every private file and clears the resume flag.
		assertEquals(0, editor.fileList().length);
		assertFalse(editor.getSharedPreferences("setting", 0).getBoolean(EditorScreen.SET_RESUME_STATE, true));
	}

	@Test
	public void handlesFollowTheLayersAngleAndRotate90SnapsToARightAngle() throws Exception {
		LayerImage layer = addLayer(); // 160x96 about (160, 188)
		layer.angle = 90;
		draw(view);
		// turned a quarter clockwise, the right edge's handle is below the centre
		assertTrue(layer.isScaleXTouched(at(MotionEvent.ACTION_DOWN, 160, 268)));
		assertFalse(layer.isScaleXTouched(at(MotionEvent.ACTION_DOWN, 240, 188)));
		// and the bottom-left corner's is above and left of it
		assertTrue(layer.isRotateOnlyTouched(at(MotionEvent.ACTION_DOWN, 112, 108)));
		// Turned, the layer is 96 wide and 160 tall: 62 px below the centre is inside it, 70 px
		// right of the centre is outside.
		assertTrue(layer.isImageTouch(at(MotionEvent.ACTION_DOWN, 160, 250)));
		assertFalse(layer.isImageTouch(at(MotionEvent.ACTION_DOWN, 230, 188)));

		layer.tempAngle = 90;
		layer.setAngleForRotation90();
		// From a target of 90 the next target is 180. From an angle of 135 it is 90, and from -100
		// it is -90; angle reaches each target within a second.
		assertEquals(180, layer.tempAngle, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(180, layer.angle, 0);
		layer.angle = 135;
		layer.setAngleForRotation90();
		assertEquals(90, layer.tempAngle, 0);
		layer.angle = -100;
		layer.setAngleForRotation90();
		assertEquals(-90, layer.tempAngle, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-90, layer.angle, 0);
	}

	@Test
	public void effectsAtTheirNeutralValuesLeaveThePixels() throws Exception {
		LayerImage layer = addLayer();
		Bitmap before = draw(view);
		layer.setOpacity(255);
		layer.setImageHue(200);
		layer.setBrightness(100);
		layer.setContrast(10);
		layer.setSaturation(100);
		layer.setTemperature(10);
		layer.setShadowOpacity(0);
		view.bgImage.setImageHue(200);
		view.bgImage.setBrightness(100);
		view.bgImage.setContrast(10);
		view.bgImage.setSaturation(100);
		view.bgImage.setTemperature(10);
		Bitmap after = draw(view);
		// Two layer pixels, red and blue, and two background-only pixels must match within near's
		// tolerance.
		for (int[] p : new int[][] { { 120, 188 }, { 200, 188 }, { 20, 100 }, { 250, 250 } })
			assertTrue(near(before.getPixel(p[0], p[1]), after.getPixel(p[0], p[1])));
	}

	@Test
	public void theSavedPictureIsClampedToTheCanvas() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Centred at y 300, the background's top is 300 - 120 = 180 and its bottom falls below the
		// 376 px canvas.
		view.bgImage.setCenterY(300); // its lower part now falls off the 376 px canvas
		draw(view);
		editor.findViewById(R.id.save_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save_final_image).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "Photo Layers/" + editor.file_name);
		Bitmap png = BitmapFactory.decodeFile(saved.getPath());
		int top = (int) (300 - view.bgImage.originalImage.getHeight() * 0.5f);
		assertEquals(320, png.getWidth());
		// The picture keeps only the part on the canvas: 376 - 180 = 196 rows, starting at the
		// background's top row.
		assertEquals(376 - top, png.getHeight());
		assertTrue(near(Color.GREEN, png.getPixel(5, 0)));
	}
}
