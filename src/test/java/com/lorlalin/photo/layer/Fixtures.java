package com.lorlalin.photo.layer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests hand the app as the host and the user would: image files, touches, time. */
final class Fixtures {

	/**
	 * The host's media provider, as far as the platform asks it when a file Uri leaves the app
	 * (camera output, shared image): it scans the file and answers with its Uri.
	 */
	public static class MediaProvider extends ContentProvider {
		static final List<String> scanned = new CopyOnWriteArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			scanned.add(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void mediaProvider() {
		MediaProvider.scanned.clear();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** A PNG of w x h: left half red, right half blue. */
	static Uri writeImage(File file, int w, int h) throws Exception {
		return writeImage(file, w, h, Color.RED, Color.BLUE);
	}

	static Uri writeImage(File file, int w, int h, int left, int right) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(left);
		Paint paint = new Paint();
		paint.setColor(right);
		new Canvas(b).drawRect(w / 2, 0, w, h, paint);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	static Uri writeImage(String name, int w, int h) throws Exception {
		return writeImage(file(name), w, h);
	}

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	/** Presses a button that asks another app for something; returns that request. */
	static IntentForResult request(Activity activity, View button) {
		button.performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static void answer(Activity activity, IntentForResult request, int result, Intent data) {
		shadowOf(activity).receiveResult(request.intent, result, data);
		idle();
	}

	/** The gallery answers the request with the image at uri. */
	static void pick(Activity activity, View button, Uri uri) {
		answer(activity, request(activity, button), Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * The user's way into the editor: the launcher's menu, a gallery photo as the background, its
	 * crop taken whole, done. The editor is drawn once, as the screen would.
	 */
	static ActivityController<EditorScreen> openEditor(Uri background) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mediaProvider();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.load_background).performClick();
		pick(main, main.imageLoadDialog.findViewById(R.id.frome_gallery), background);
		draw(main.cropView);
		main.findViewById(R.id.done).performClick();
		ActivityController<EditorScreen> editor = Robolectric.buildActivity(EditorScreen.class,
				shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(main).clearNextStartedActivities();
		idle();
		draw(editor.get().view);
		return editor;
	}

	/** Adds the image at uri as a layer, the way add_image does; returns the new layer. */
	static LayerImage addLayer(EditorScreen editor, Uri image) {
		pick(editor, editor.findViewById(R.id.add_image), image);
		draw(editor.cropView);
		editor.findViewById(R.id.done).performClick();
		idle();
		draw(editor.view);
		return editor.view.touchedImage;
	}

	/** Whether two colours match within a JPEG's error. */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16
				&& Math.abs(Color.alpha(expected) - Color.alpha(actual)) < 16;
	}

	/** One finger: down at the first point, moves through the rest, up at the last. */
	static void drag(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			send(view, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		send(view, MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	static void send(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the view as the screen would and returns the pixels. */
	static Bitmap draw(View view) {
		if (view.getWidth() == 0) // not laid out yet: let a frame pass
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	private Fixtures() {
	}
}
