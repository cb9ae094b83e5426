/*
 * Drives the background-eraser screen under Robolectric through real clicks, touches and slider
 * drags. Each test starts from an editor with a green background and a red/blue layer, opens the
 * eraser with the intent of the editor's cut request, and sets the brush to 40. The stroke and
 * pinch helpers turn image coordinates into screen touches, allowing for the view's scale, centre
 * and finger offset. Results are read back as pixels of the view's working image, or of the layer
 * after the editor receives the answer. The tests cover erase, repair, mixed undo/redo, zoom,
 * extract, background colour and the result handed back.
 */
package com.lorlalin.photo.layer;

import static com.lorlalin.photo.layer.Fixtures.draw;
import static com.lorlalin.photo.layer.Fixtures.drag;
import static com.lorlalin.photo.layer.Fixtures.file;
import static com.lorlalin.photo.layer.Fixtures.idle;
import static com.lorlalin.photo.layer.Fixtures.near;
import static com.lorlalin.photo.layer.Fixtures.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BgEraserTest {

	ActivityController<EditorScreen> editorController;
	EditorScreen editor;
	LayerImage layer;
	IntentForResult cut;
	ActivityController<BgEraserScreen> controller;
	BgEraserScreen eraser;
	BgEraserView view;

	@Before
	public void cut() throws Exception {
		// The editor must exist first: the eraser is started only from the intent the editor
		// sends, and some tests later answer that same request.
		editorController = Fixtures.openEditor(writeImage(file("bg.png"), 400, 300, Color.GREEN, Color.GREEN));
		editor = editorController.get();
		// 320x200 cropped whole: a 320x200 layer, red left and blue right, drawn at (0, 76)
		layer = Fixtures.addLayer(editor, writeImage("layer.png", 320, 200));
		cut = Fixtures.request(editor, editor.cut);
		assertEquals(BgEraserScreen.class.getName(), cut.intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(BgEraserScreen.class, cut.intent).setup();
		eraser = controller.get();
		view = eraser.bgEraserView;
		SeekBar size = eraser.manualSize;
		draw(size);
		// Drags the size slider's thumb to the middle of its track, between the paddings; the test
		// expects the middle to give a brush width of 40.
		drag(size, size.getPaddingLeft() + (size.getWidth() - size.getPaddingLeft() - size.getPaddingRight()) * 0.5f, 5);
		assertEquals(40, view.seekWidth);
		// Drawing lays out and composes the view, so scaleFactor, the centres and transImage are
		// set before any stroke is computed from them.
		draw(view);
	}

	/** The working image's pixel at image coordinates, after the view has composed it. */
	int pixel(int x, int y) {
		draw(view);
		// Reads transImage.image, so x and y are image pixels, not screen pixels.
		return view.transImage.image.getPixel(x, y);
	}

	/**
	 * A stroke along image row y from image x0 to about (x0 + 3 x1) / 4, where its last smoothed
	 * segment ends, with the brush's round cap beyond. The finger is offsetY below the ring, where
	 * strokes land; the image is drawn scaled about its centre.
	 */
	void stroke(int x0, int x1, int y) {
		float s = view.scaleFactor;
		float left = view.transImage.centerX - view.transImage.image.getWidth() * 0.5f * s;
		// The image's top edge on screen plus y scaled, then offsetY lower, because a stroke lands
		// offsetY above the finger. With the 320x200 layer at (0, 76), scale 1 and y = 80, the
		// finger goes to 76 + 80 + offsetY.
		float fy = view.transImage.centerY - view.transImage.image.getHeight() * 0.5f * s + y * s + view.offsetY;
		// Four touches: start, midpoint, end, and one pixel past the end. For x0 = 40 and x1 = 200
		// at scale 1 with left = 0, the finger passes 40, 120, 200 and stops at 201.
		drag(view, left + x0 * s, fy, left + (x0 + x1) / 2f * s, fy, left + x1 * s, fy, left + x1 * s + 1, fy);
		draw(view);
	}

	/** Two fingers about (cx, cy), spread from one distance to another. */
	void pinch(float cx, float cy, float from, float to) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// Pointer 0 keeps the default id 0; the second pointer needs a distinct id, or the two
		// fingers would read as one.
		props[1].id = 1;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			// The span moves linearly in eleven steps; for 180 to 360 each step adds 18 px,
			// centred on cx.
			float span = from + (to - from) * i / 10f;
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = cx - span / 2;
			at[1].x = cx + span / 2;
			at[0].y = at[1].y = cy;
			at[0].pressure = at[1].pressure = at[0].size = at[1].size = 1;
			if (i == 0) {
				Fixtures.send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
				// The second finger goes down at pointer index 1, shifted into the action's index
				// bits, with a pointer count of 2.
				Fixtures.send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
						2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			// Moves are 20 ms apart, so the gesture lasts about 200 ms.
			Fixtures.send(view, MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
			if (i == 10) {
				// Finger 1 lifts first at 220 ms, then finger 0 at 240 ms, ending the gesture the
				// way a real two-finger release does.
				Fixtures.send(view, MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
						2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
				Fixtures.send(view, MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
			}
		}
	}

	void pick(int toggle) {
		eraser.findViewById(toggle).performClick();
		// Advances the main looper by 400 ms so work the click posts with a delay runs before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void manualStrokesEraseABandUnderTheRing() {
		assertTrue(eraser.manual.isChecked());
		assertEquals(Color.RED, pixel(60, 80));
		// A 40-wide brush along row 80 erases a band about 20 px to each side of the row.
		stroke(40, 200, 80);
		assertEquals(Color.TRANSPARENT, pixel(60, 80));
		// Row 95 lies inside the band and row 110 outside it. The blue pixel at (200, 20) is well
		// above the band, so it is untouched.
		assertEquals(Color.TRANSPARENT, pixel(60, 80 + 15));
		assertEquals(Color.RED, pixel(60, 80 + 30));
		assertEquals(Color.BLUE, pixel(200, 20));
		// the dot marks the finger and the ring, the brush's size, is drawn offsetY above it
		Bitmap screen = draw(view);
		// fx is 201 because the stroke's last touch lies one pixel past x1 = 200 at scale 1.
		int fx = 201, fy = 76 + 80 + view.offsetY;
		assertEquals(Color.RED, screen.getPixel(fx, fy));
		// fy minus offsetY minus half the width is the ring's top edge, where its line should be
		// red. At the ring's centre, over erased pixels, no red line should show.
		assertTrue(redNear(screen, fx, fy - view.offsetY - view.seekWidth / 2));
		assertFalse(redNear(screen, fx, fy - view.offsetY));
	}

	@Test
	public void untouchedSlidersStartAtTheViewsBrushAndOffset() {
		// A second eraser from the same intent, whose size slider is never moved, so the view
		// keeps its own starting brush.
		eraser = Robolectric.buildActivity(BgEraserScreen.class, cut.intent).setup().get();
		view = eraser.bgEraserView;
		draw(view);
		assertEquals(10, view.seekWidth);
		assertEquals(view.offsetY, eraser.cursorOffsetSize.getProgress());
		assertTrue(eraser.cursorOffsetSize.getProgress() < eraser.cursorOffsetSize.getMax());
		stroke(40, 200, 80);
		// With width 10 the band reaches only about 5 px from the row: row 83 is erased and row 95
		// is still red.
		assertEquals(Color.TRANSPARENT, pixel(60, 80 + 3));
		assertEquals(Color.RED, pixel(60, 80 + 15));
	}

	/**
	 * Counts a hit on the pixel or either vertical neighbour, with red above 100 and blue below
	 * 160, so a one-pixel-thick ring line still matches when it lands a row off.
	 */
	static boolean redNear(Bitmap b, int x, int y) {
		for (int dy = -1; dy <= 1; dy++)
			if (Color.red(b.getPixel(x, y + dy)) > 100 && Color.blue(b.getPixel(x, y + dy)) < 160)
				return true;
		return false;
	}

	@Test
	public void repairPaintsBackAndUndoRedoFollow() {
		stroke(40, 200, 80);
		pick(R.id.repair);
		assertTrue(view.isRepair);
		assertFalse(eraser.manual.isChecked());
		// The repair stroke restores x 40 to 100 of the erased band. x = 150 lies only under the
		// erase stroke, so it stays clear.
		stroke(40, 100, 80);
		assertEquals(Color.RED, pixel(60, 80));
		assertEquals(Color.TRANSPARENT, pixel(150, 80));
		eraser.findViewById(R.id.undo).performClick();
		assertEquals(Color.TRANSPARENT, pixel(60, 80));
		eraser.findViewById(R.id.redo).performClick();
		assertEquals(Color.RED, pixel(60, 80));
		// a repair stroke is undone too when no erase stroke is left
		eraser.findViewById(R.id.undo).performClick();
		eraser.findViewById(R.id.undo).performClick();
		assertEquals(0, view.pathList.size());
		// A repair stroke made with no erase stroke left still goes into repairList, and undo
		// removes it.
		stroke(40, 100, 80);
		eraser.findViewById(R.id.undo).performClick();
		assertEquals(0, view.repairList.size());
	}

	@Test
	public void zoomScalesDragsAndStrokesStillLandUnderTheRing() {
		pick(R.id.zoom);
		assertTrue(view.zoomEnable);
		// Doubling the span from 180 to 360 should roughly double the zoom. The test requires only
		// more than 1.6.
		pinch(160, 176, 180, 360); // spans past the platform's 170 px minimum for scaling
		assertTrue(view.scaleFactor > 1.6);
		assertEquals(view.scaleFactor, view.transImage.getScaleFactor(), 0);
		float cx = view.transImage.centerX, cy = view.transImage.centerY;
		// A one-finger drag of (20, 20) in zoom mode moves the image centre by the same (20, 20).
		drag(view, 160, 176, 170, 186, 180, 196);
		assertEquals(cx + 20, view.transImage.centerX, 0.01);
		assertEquals(cy + 20, view.transImage.centerY, 0.01);

		pick(R.id.manual);
		// stroke() allows for scaleFactor and the new centre, so image row 80 still lands under
		// the ring after zoom.
		stroke(40, 100, 80);
		assertEquals(Color.TRANSPARENT, pixel(60, 80));
		// the brush keeps its width on the screen, so it is narrower on the zoomed image
		assertEquals(Color.RED, pixel(60, 80 + 15));
		// The stored stroke width is the screen width divided by the scale; at scale 2, 40 gives
		// 20, so row 95, 15 px away, stays red.
		assertEquals((int) (40 / view.scaleFactor), view.pathList.get(0).seekWidth);
	}

	@Test
	public void extractCutsTheDrawnLoopOut() {
		pick(R.id.extract);
		assertTrue(eraser.findViewById(R.id.extract) == eraser.groupview.getCheckedButton());
		assertFalse(eraser.manual.isChecked());
		assertEquals(View.VISIBLE, eraser.saveCancelCrop.getVisibility());
		assertEquals(View.GONE, eraser.manualOptionLayout.getVisibility());
		eraser.findViewById(R.id.save_cropped).performClick();
		// Saving with no loop drawn only shows this toast; no dialog opens.
		assertEquals("First Select Portion to crop", ShadowToast.getTextOfLatestToast());

		// a loop around image (20, 20) - (100, 100), drawn with the finger offsetY below it
		float x = 0, y = 76 + view.offsetY;
		// The final point just past the start closes the loop. Its box is 80x80 in image pixels,
		// and the test accepts a cut 61 to 80 px on each side.
		drag(view, x + 20, y + 20, x + 100, y + 20, x + 100, y + 100, x + 20, y + 100, x + 20, y + 20, x + 20, y + 22);
		eraser.findViewById(R.id.save_cropped).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		Bitmap cut = ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.cropped_image)).getDrawable()).getBitmap();
		assertTrue(cut.getWidth() > 60 && cut.getWidth() <= 80);
		assertTrue(cut.getHeight() > 60 && cut.getHeight() <= 80);
		// Cancelling in the dialog closes it and leaves the working image at its full 320 width.
		confirm.findViewById(R.id.cancel_cropped).performClick();
		assertFalse(confirm.isShowing());
		assertEquals(320, view.transImage.image.getWidth());

		eraser.findViewById(R.id.save_cropped).performClick();
		confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.save_cropped).performClick();
		// the cut-out, fitted to the screen's width or 80% of its height, is the working image
		float ratio = Math.min(320f / cut.getWidth(), 0.8f * 470 / cut.getHeight());
		assertEquals((int) (cut.getWidth() * ratio), view.transImage.image.getWidth(), 1);
		// The new working image starts with no strokes. Its centre pixel is red because the loop
		// lies inside the layer's red left half.
		assertEquals(0, view.pathList.size());
		assertEquals(Color.RED, pixel(view.transImage.image.getWidth() / 2, view.transImage.image.getHeight() / 2));

		// The screen's own cancel button, not the dialog's, leaves extract mode; the 400 ms idle
		// lets the panels switch back.
		eraser.findViewById(R.id.cancel_cropped).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, eraser.saveCancelCrop.getVisibility());
		assertEquals(View.VISIBLE, eraser.manualOptionLayout.getVisibility());
	}

	@Test
	public void backgroundColourSitsBehindTheImageAndHandsBackToManual() {
		pick(R.id.bgcolor);
		assertFalse(eraser.manual.isChecked());
		Dialog colours = ShadowDialog.getLatestDialog();
		// Picking a colour closes the dialog, puts that colour's drawable behind the image, and
		// checks manual again with bgColor unchecked.
		colours.findViewById(R.id.graycolor).performClick();
		assertFalse(colours.isShowing());
		assertEquals(R.drawable.greybg, shadowOf(eraser.editorSecondView.getBackground()).getCreatedFromResId());
		assertTrue(eraser.manual.isChecked());
		assertFalse(eraser.bgColor.isChecked());
		// Because bgColor was unchecked, a second pick opens the dialog again.
		pick(R.id.bgcolor);
		ShadowDialog.getLatestDialog().findViewById(R.id.whitecolor).performClick();
		assertEquals(R.drawable.whitebg, shadowOf(eraser.editorSecondView.getBackground()).getCreatedFromResId());
	}

	@Test
	public void doneHandsTheErasedImageBackToTheLayer() {
		stroke(40, 200, 80);
		eraser.findViewById(R.id.done_second).performClick();
		assertTrue(eraser.isFinishing());
		// The editor receives the result only when the test answers its cut request with
		// RESULT_OK.
		Fixtures.answer(editor, cut, Activity.RESULT_OK, null);
		assertEquals(Color.TRANSPARENT, layer.image.getPixel(60, 80));
		// Row 130 lies below the erased band (rows 60 to 100), so it is still red. The layer's
		// centre is unchanged at 160.
		assertEquals(Color.RED, layer.image.getPixel(60, 130));
		assertEquals(160, layer.centerX, 0);
		// the background shows through where the layer was erased
		assertTrue(near(Color.GREEN, draw(editor.view).getPixel(110, 178)));
		// and the session keeps them see-through
		editorController.pause().stop();
		Bitmap saved = BitmapFactory.decodeFile(editor.getFileStreamPath("layer_image0.jpg").getPath());
		assertEquals(Color.TRANSPARENT, saved.getPixel(60, 80));
	}

	@Test
	public void backWithoutDoneLeavesTheLayer() {
		stroke(40, 200, 80);
		eraser.onBackPressed();
		assertTrue(eraser.isFinishing());
		// Answering RESULT_CANCELED leaves the layer's image unchanged, even though the eraser
		// drew a stroke.
		Fixtures.answer(editor, cut, Activity.RESULT_CANCELED, null);
		assertEquals(Color.RED, layer.image.getPixel(60, 80));
	}

	@Test
	public void undoAndRedoFollowMixedStrokesInOrder() {
		stroke(40, 200, 80); // manual A
		pick(R.id.repair);
		stroke(40, 100, 80); // repair B
		pick(R.id.manual);
		stroke(40, 100, 30); // manual C
		assertEquals(Color.RED, pixel(60, 80));
		assertEquals(Color.TRANSPARENT, pixel(60, 30));
		View undo = eraser.findViewById(R.id.undo), redo = eraser.findViewById(R.id.redo);
		// The first undo removes C, so row 30 is red again. Row 80 stays red because repair B
		// still covers x 60.
		undo.performClick();
		assertEquals(Color.RED, pixel(60, 30));
		assertEquals(Color.RED, pixel(60, 80));
		// The second undo removes B, uncovering A's erase at x 60. The third undo removes A,
		// emptying pathList.
		undo.performClick();
		assertEquals(Color.TRANSPARENT, pixel(60, 80));
		undo.performClick();
		assertEquals(Color.RED, pixel(60, 80));
		assertEquals(0, view.pathList.size());
		// Redo replays A, B and C in that order, so the pixels step back through the same states.
		redo.performClick();
		assertEquals(Color.TRANSPARENT, pixel(60, 80));
		redo.performClick();
		assertEquals(Color.RED, pixel(60, 80));
		redo.performClick();
		assertEquals(Color.TRANSPARENT, pixel(60, 30));
		assertEquals(Color.TRANSPARENT, pixel(150, 80));
	}

	@Test
	public void saveBitmapTrimsToTheOpaqueBox() {
		Bitmap b = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.TRANSPARENT);
		// A default Paint fills opaque black over x 10 to 30 and y 5 to 25, so the trimmed box is
		// 20x20.
		new Canvas(b).drawRect(10, 5, 30, 25, new Paint());
		view.transBitmap = b;
		Bitmap box = view.saveBitmap();
		assertEquals(20, box.getWidth());
		assertEquals(20, box.getHeight());
		// a box against the top-left corner
		b.eraseColor(Color.TRANSPARENT);
		// A box touching the top-left corner must keep its row 0 and column 0: 30x25, not smaller.
		new Canvas(b).drawRect(0, 0, 30, 25, new Paint());
		box = view.saveBitmap();
		assertEquals(30, box.getWidth());
		assertEquals(25, box.getHeight());
		b.eraseColor(Color.TRANSPARENT);
		// With no opaque pixel there is no box to cut, and saveBitmap returns null.
		assertNull(view.saveBitmap());
	}
}
