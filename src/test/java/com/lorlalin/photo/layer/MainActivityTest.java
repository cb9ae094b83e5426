/*
 * Robolectric tests that drive the launcher's menu activity as a user would and check what each
 * step leaves on screen, on disk and in the started intents. Before each test, launch() builds a
 * fresh MainActivity with AsyncTasks run inline and the media provider registered. pickFrom opens
 * the source dialog and returns the request one of its buttons starts, and answer feeds the other
 * app's reply back and runs the main looper. Tests then read the crop view's fields, the files it
 * saved and the next started activity.
 */
package com.lorlalin.photo.layer;

import static com.lorlalin.photo.layer.Fixtures.drag;
import static com.lorlalin.photo.layer.Fixtures.idle;
import static com.lorlalin.photo.layer.Fixtures.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	MainActivity main;

	@Before
	public void launch() {
		// Runs AsyncTask work on the calling thread, so an image decoded after a reply is ready by
		// the time Fixtures.answer's idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clears the provider's scanned list and registers it under the "media" authority, so file
		// Uris the app hands out resolve in each test.
		Fixtures.mediaProvider();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks the manifest really names MainActivity as its launcher, so these tests cover the
		// app's actual entry point.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Opens the source dialog and presses one of its buttons; returns the request it starts. */
	IntentForResult pickFrom(int source) {
		main.findViewById(R.id.load_background).performClick();
		// The source dialog must be showing after load_background and gone after a source is
		// chosen; the request is read only after that click.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(source).performClick();
		assertFalse(dialog.isShowing());
		return shadowOf(main).getNextStartedActivityForResult();
	}

	void answer(IntentForResult request, int result, Intent data) {
		Fixtures.answer(main, request, result, data);
	}

	@Test
	public void launcherOpensTheMenu() {
		assertTrue(app instanceof MainApplication);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_linear).getVisibility());
		assertEquals("Load Background", ((Button) main.findViewById(R.id.load_background)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.resume).getVisibility());
	}

	@Test
	public void galleryPhotoIsCroppedSavedAndOpenedInTheEditor() throws Exception {
		IntentForResult request = pickFrom(R.id.frome_gallery);
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// A 640x480 photo has its longer side fitted to the 320 px screen width, giving the
		// 320x240 checked below.
		answer(request, Activity.RESULT_OK, new Intent().setData(writeImage("photo.png", 640, 480)));

		assertEquals(View.VISIBLE, main.cropFrame.getVisibility());
		assertEquals(View.INVISIBLE, main.mainLinear.getVisibility());
		CropView crop = main.cropView;
		// the longer side is fitted to the 320 px screen width
		assertEquals(320, crop.image.getWidth());
		assertEquals(240, crop.image.getHeight());

		// the right handle dragged 100 px in moves the crop's right edge with it
		Fixtures.draw(crop);
		// The crop is drawn first so its rectangle is laid out; the right handle is then dragged
		// left in two 50 px steps.
		float right = crop.right, midY = (crop.top + crop.bottom) / 2;
		drag(crop, right, midY, right - 50, midY, right - 100, midY);
		assertEquals(right - 100, crop.right, 1);

		main.findViewById(R.id.done).performClick();
		// The saved crop is 320 px wide even though its rectangle was narrowed by 100 px, because
		// the output is fitted to the screen width.
		Bitmap saved = BitmapFactory.decodeFile(main.getFileStreamPath("imagebg.jpg").getPath());
		assertEquals(320, saved.getWidth());
		assertTrue(main.getFileStreamPath("bg_image_file_name.txt").exists());
		assertEquals(View.VISIBLE, main.mainLinear.getVisibility());
		assertEquals(View.INVISIBLE, main.cropFrame.getVisibility());

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(EditorScreen.class.getName(), next.getComponent().getClassName());
		EditorScreen editor = Robolectric.buildActivity(EditorScreen.class, next).setup().get();
		idle();
		// The editor loads the same saved bitmap as its background, centred at half the 320 px
		// width (160) and at half of 80% of 470 (470 x 0.8 x 0.5 = 188).
		assertEquals(saved.getWidth(), editor.view.bgImage.originalImage.getWidth());
		assertEquals(saved.getHeight(), editor.view.bgImage.originalImage.getHeight());
		assertEquals(160, editor.view.bgImage.centerX, 0.01);
		assertEquals(470 * 0.8f * 0.5f, editor.view.bgImage.centerY, 0.01);
	}

	@Test
	public void cameraAndOtherAppsFeedTheCropToo() throws Exception {
		IntentForResult camera = pickFrom(R.id.frome_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The test writes the photo to the camera's EXTRA_OUTPUT Uri itself and answers with null
		// data, as a camera does.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(new File(output.getPath()), 200, 400);
		answer(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, main.cropFrame.getVisibility());
		// A 200x400 portrait has its longer side, 400, fitted to 320: a scale of 0.8 gives
		// 160x320.
		assertEquals(160, main.cropView.image.getWidth());
		assertEquals(320, main.cropView.image.getHeight());

		// Back from the crop returns to the menu, so the source dialog can be opened again.
		main.onBackPressed();
		IntentForResult social = pickFrom(R.id.frome_social);
		// The social source is a chooser that wraps a GET_CONTENT request for any image type.
		Intent wanted = social.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
		assertEquals("image/*", wanted.getType());
		answer(social, Activity.RESULT_OK, new Intent().setData(writeImage("shared.png", 100, 50)));
		assertEquals(View.VISIBLE, main.cropFrame.getVisibility());
		// smaller than the screen: never enlarged
		assertEquals(100, main.cropView.image.getWidth());
		assertEquals(50, main.cropView.image.getHeight());
	}

	@Test
	public void cancelledPickAndBackLeaveTheMenu() throws Exception {
		answer(pickFrom(R.id.frome_gallery), Activity.RESULT_CANCELED, null);
		// A cancelled pick never shows the crop, so it stays INVISIBLE; back from a shown crop
		// below leaves it GONE instead.
		assertEquals(View.INVISIBLE, main.cropFrame.getVisibility());
		assertEquals(View.VISIBLE, main.mainLinear.getVisibility());

		answer(pickFrom(R.id.frome_gallery), Activity.RESULT_OK,
				new Intent().setData(writeImage("photo.png", 64, 48)));
		assertEquals(View.VISIBLE, main.cropFrame.getVisibility());
		main.onBackPressed();
		assertEquals(View.GONE, main.cropFrame.getVisibility());
		assertEquals(View.VISIBLE, main.mainLinear.getVisibility());
		assertFalse(main.isFinishing());
	}

	@Test
	public void anUnreadablePickSaysSoAndBringsTheMenuBack() throws Exception {
		File junk = Fixtures.file("junk.png");
		// The file holds text, not image data, so decoding fails and the app reports it with a
		// toast.
		Files.write(junk.toPath(), "not an image".getBytes());
		answer(pickFrom(R.id.frome_gallery), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
		assertEquals("image not found, try again", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.mainLinear.getVisibility());
		assertEquals(View.GONE, main.cropFrame.getVisibility());
	}

	@Test
	public void resumeShowsOnlyAfterSaveAndExit() {
		// commit() writes synchronously, so the new MainActivity built next reads the
		// saved-and-exit flag in its setup.
		app.getSharedPreferences("setting", 0).edit().putBoolean(EditorScreen.SET_RESUME_STATE, true).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View resume = main.findViewById(R.id.resume);
		assertEquals(View.VISIBLE, resume.getVisibility());
		resume.performClick();
		// Pressing resume records RESUME_APP and opens the editor.
		assertTrue(app.getSharedPreferences("setting", 0).getBoolean(MainActivity.RESUME_APP, false));
		assertEquals(EditorScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void howToUseOpensSixHelpPagesThatSwipe() {
		main.findViewById(R.id.how_to_use).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpScreen.class.getName(), help.getComponent().getClassName());
		HelpScreen screen = Robolectric.buildActivity(HelpScreen.class, help).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());

		View indicator = screen.findViewById(R.id.indicator);
		// The filled dot's position is taken before the swipe, to compare against afterwards.
		int dot = filledDotX(indicator);

		int w = pager.getWidth(), y = pager.getHeight() / 2;
		// A right-to-left drag from 80% to 20% of the width moves the pager one page on.
		drag(pager, w * 0.8f, y, w * 0.6f, y, w * 0.4f, y, w * 0.2f, y);
		assertEquals(1, pager.getCurrentItem());
		// Twenty 50 ms steps give one second of frames, each drawn, so the indicator can settle on
		// the new page.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Fixtures.draw(screen.getWindow().getDecorView());
		}
		// the filled dot moves on by one dot's spacing, three times its 3 px radius
		assertEquals(dot + 9, filledDotX(indicator));
	}

	/** The leftmost column of the indicator's filled (white) dot. */
	static int filledDotX(View indicator) {
		// Columns are scanned left to right and each fully, so the first exact white pixel gives
		// the leftmost column; -1 means no white pixel was drawn.
		Bitmap b = Fixtures.draw(indicator);
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == Color.WHITE)
					return x;
		return -1;
	}

	@Test
	public void cropHandlesKeepTheirLimitsAndTheCropIsClampedToTheImage() throws Exception {
		answer(pickFrom(R.id.frome_gallery), Activity.RESULT_OK,
				new Intent().setData(writeImage("photo.png", 640, 480)));
		CropView crop = main.cropView;
		Fixtures.draw(crop);
		float left = crop.left, right = crop.right, top = crop.top, midY = (crop.top + crop.bottom) / 2;
		// The crop starts flush with the image's left edge.
		assertEquals(crop.imageLeft, left, 0);

		// a side handle never comes within 40 px of the opposite edge, nor leaves the image
		drag(crop, left, midY, right - 30, midY);
		assertEquals(left, crop.left, 0);
		// The crop is redrawn between drags, as a screen would, before the next touch starts.
		Fixtures.draw(crop);
		drag(crop, left, midY, left - 10, midY);
		assertEquals(left, crop.left, 0);
		Fixtures.draw(crop);
		drag(crop, left, midY, left + 60, midY);
		assertEquals(left + 60, crop.left, 0);

		// the inside moves the whole rectangle, but not past the image's edges
		Fixtures.draw(crop);
		float width = crop.right - crop.left;
		// Grabbed 100 px inside and moved 60 px left and 20 px down: the left edge returns exactly
		// onto the image's edge, and the downward part leaves the top where it was.
		drag(crop, crop.left + 100, midY, crop.left + 40, midY + 20);
		assertEquals(width, crop.right - crop.left, 0);
		assertEquals(left, crop.left, 0);
		assertEquals(top, crop.top, 0);
		Fixtures.draw(crop);
		float midX = (crop.left + crop.right) / 2;
		// Raising the bottom handle 60 px leaves room below, so the inside drags that follow, 20
		// px down then 20 px back up, return the top to its start with the height unchanged.
		drag(crop, midX, crop.bottom, midX, crop.bottom - 60);
		float height = crop.bottom - crop.top;
		Fixtures.draw(crop);
		drag(crop, midX, top + 40, midX, top + 60);
		drag(crop, midX, top + 60, midX, top + 40);
		assertEquals(top, crop.top, 0);
		assertEquals(height, crop.bottom - crop.top, 0);

		// a rectangle past the image is clamped to it; the crop keeps its pixels, fitted to the
		// screen's width or 80% of its height
		crop.left = crop.imageLeft - 50;
		crop.right = crop.imageRight + 50;
		crop.top = crop.imageTop - 50;
		crop.bottom = crop.imageBottom + 50;
		Fixtures.draw(crop);
		Bitmap cropped = crop.getCroppedBitmap();
		assertEquals(320, cropped.getWidth());
		assertEquals(240, cropped.getHeight());
	}

	@Test
	public void loadImageGivesTheRequestedSizeOrNull() throws Exception {
		// A 640x480 image asked for at 100x75 comes back at exactly that size, with red at x=10
		// and blue at x=90 showing both halves survive scaling; a missing file gives null.
		Bitmap b = LoadImage.decodeSampledBitmapFromResource(app, writeImage("big.png", 640, 480), 100, 75);
		assertEquals(100, b.getWidth());
		assertEquals(75, b.getHeight());
		assertEquals(Color.RED, b.getPixel(10, 40));
		assertEquals(Color.BLUE, b.getPixel(90, 40));
		assertNull(LoadImage.decodeSampledBitmapFromResource(app, Uri.fromFile(new File(app.getCacheDir(), "none.png")), 100, 75));
	}

	@Test
	public void rateAndShareStartTheStoreAndAChooser() {
		main.findViewById(R.id.rate_app).performClick();
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.lorlalin.photo.layer", rate.getDataString());

		main.findViewById(R.id.share_app).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text carries the app's name in the subject and ends with its store path.
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains(main.getString(R.string.app_name)));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lorlalin.photo.layer"));
	}

	@Test
	public void splashHidesAfterThreeSecondsAndAdsShowNothing() {
		View splash = main.findViewById(R.id.splash);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Three seconds of main-looper time let the splash's delayed hide run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, splash.getVisibility());
		// No ad loads here: the interstitial is not loaded, the native container is empty, the
		// icon ad stays hidden and no activity is started.
		assertFalse(main.fbInterstitialAd.isAdLoaded());
		assertEquals(0, main.nativeAdContainer.getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.iconad).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
