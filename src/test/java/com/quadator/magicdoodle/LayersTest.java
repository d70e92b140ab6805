/*
 * Drives the layers screen reached from the canvas and checks how its buttons change the state the
 * canvas and the screen share. That state is the layer bitmaps in paintView.mBitmap, the chosen
 * layer drawatlayer, the per-layer opacities in CanvasPage.layeralp, and the code each operation
 * leaves last in histpenstyle. Each test opens a canvas, reaches the screen through layersOf, acts
 * on it, and reads pixels back with isInk and pixel. Further tests cover mirroring, swapping and
 * opacity, fill and import, the move-and-scale transform finished on the canvas, and saving then
 * replaying a drawing with its layers.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The layers screen and the history entries of its operations. */
public class LayersTest extends AppTestBase {
	/**
	 * Presses the settings button and then the layers button on the canvas, and casts what open
	 * makes of the canvas's next started intent to layers; tests call it again to reach a fresh
	 * screen after the old one finishes.
	 */
	static layers layersOf(CanvasPage canvas) throws Exception {
		click(canvas, R.id.setting_bt); click(canvas, R.id.layers_bt);
		return (layers) open(next(canvas));
	}

	/**
	 * Each layer operation is checked by the code it leaves as the newest history entry, for
	 * example -1100 after add and -1200 after delete.
	 */
	static int lastOp() {return paintView.histpenstyle.lastElement();}

	@Test
	public void thumbnailsChooseTheLayerAndAddCopyDeleteMergeFollowTheCount() throws Exception {
		CanvasPage canvas = canvas();
		layers screen = layersOf(canvas);
		// A fresh canvas shows two thumbnails: the second is visible with its label and the third
		// is hidden.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgv2).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.imgv3).getVisibility());
		assertEquals("图层 2", ((TextView) screen.findViewById(R.id.layertext2)).getText().toString());
		// Choosing the first thumbnail makes layer 0 the drawing layer, so the stroke made after
		// OK inks layer 0 and leaves layer 1 blank at (160, 200).
		click(screen, R.id.imgv1);
		assertEquals(0, paintView.drawatlayer);
		click(screen, R.id.ok_bt);
		assertTrue(screen.isFinishing());
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		assertTrue(isInk(0, 160, 200)); assertFalse(isInk(1, 160, 200));
		// After zooming to progress 150 the reopened screen shows 80-pixel-wide thumbnails, and
		// merge is disabled while layer 0 is chosen.
		click(canvas, R.id.zoom_bt); ((SeekBar) canvas.findViewById(R.id.zoombar)).setProgress(150); click(canvas, R.id.zoom_ok_bt);
		screen = layersOf(canvas);
		assertEquals(80, ((android.widget.ImageView) screen.findViewById(R.id.imgv1)).getDrawable().getIntrinsicWidth());
		assertFalse(screen.findViewById(R.id.merge_bt).isEnabled());
		// Adding a third layer moves the drawing layer to 1 and records -1100; with three layers
		// both add and copy are disabled.
		click(screen, R.id.add_bt);
		assertEquals(3, paintView.mBitmap.size()); assertEquals(1, paintView.drawatlayer); assertEquals(-1100, lastOp());
		assertFalse(screen.findViewById(R.id.add_bt).isEnabled()); assertFalse(screen.findViewById(R.id.copylayer_bt).isEnabled());
		// Delete returns to two layers with layer 0 chosen and records -1200; copy then makes a
		// third layer carrying layer 0's stroke into layer 1 and records -1800.
		click(screen, R.id.delete_bt);
		assertEquals(2, paintView.mBitmap.size()); assertEquals(0, paintView.drawatlayer); assertEquals(-1200, lastOp());
		click(screen, R.id.copylayer_bt);
		assertEquals(3, paintView.mBitmap.size()); assertEquals(-1800, lastOp());
		assertTrue(isInk(1, 160, 200));
		// Layer 1 is set to opacity 128 before merging; afterwards two layers remain, layer 0 is
		// chosen, -1300 is recorded and the opacity entry at position 1 is 255 again.
		CanvasPage.layeralp.set(1, 128);
		click(screen, R.id.merge_bt);
		assertEquals(2, paintView.mBitmap.size()); assertEquals(0, paintView.drawatlayer); assertEquals(-1300, lastOp());
		assertEquals(Integer.valueOf(255), CanvasPage.layeralp.get(1));
		// The merged line is found by scanning row 200 of layer 0 from x 60 toward 260 for the
		// first pixel other than -1, which is opaque white; a point off the line at (160, 400)
		// must still be -1.
		int x = 60; while (x < 260 && pixel(0, x, 200) == -1) x++;
		assertTrue(x < 260); assertEquals(-1, pixel(0, 160, 400));
		// Deleting down to one layer disables delete.
		click(screen, R.id.imgv2); click(screen, R.id.delete_bt);
		assertEquals(1, paintView.mBitmap.size());
		assertFalse(screen.findViewById(R.id.delete_bt).isEnabled());
		// History stays aligned: No_img indexes the last histpenstyle entry, and histalpha has one
		// entry for each histpenstyle entry.
		assertEquals(paintView.histpenstyle.size() - 1, paintView.No_img);
		assertEquals(paintView.histpenstyle.size(), paintView.histalpha.size());
	}

	@Test
	public void mirrorsSwapsAndOpacity() throws Exception {
		CanvasPage canvas = canvas();
		// A short stroke from x 20 to 80 at y 60 lands on layer 1; w and h are the layer size used
		// for the mirrored positions.
		stroke(canvas.findViewById(R.id.paintview), 20, 60, 80, 60);
		int w = paintView.mBitmap.get(0).getWidth(), h = paintView.mBitmap.get(0).getHeight();
		layers screen = layersOf(canvas);
		// Mirroring across X sends ink at x 50 to w - 50. Mirroring across Y sends row 60 to h - 1
		// - 60, which is h - 61. The two steps record -1400 and -1500.
		click(screen, R.id.miroirturnX_bt);
		assertTrue(isInk(1, w - 50, 60)); assertFalse(isInk(1, 50, 60)); assertEquals(-1400, lastOp());
		click(screen, R.id.miroirturnY_bt);
		assertTrue(isInk(1, w - 50, h - 61)); assertEquals(-1500, lastOp());
		// The top bitmap is kept so the swap is checked by identity. left2 moves it to position 0
		// and carries its opacity 90 along, leaving 255 at position 1. It records -1900 with 0 in
		// histalpha.
		Bitmap top = paintView.mBitmap.get(1);
		CanvasPage.layeralp.set(1, 90);
		click(screen, R.id.left2_bt);
		assertSame(top, paintView.mBitmap.get(0)); assertEquals(0, paintView.drawatlayer);
		assertEquals(Integer.valueOf(90), CanvasPage.layeralp.get(0)); assertEquals(Integer.valueOf(255), CanvasPage.layeralp.get(1));
		assertEquals(-1900, lastOp()); assertEquals(Integer.valueOf(0), paintView.histalpha.lastElement());
		// right1 moves the same bitmap back to position 1 and selects it.
		click(screen, R.id.right1_bt);
		assertSame(top, paintView.mBitmap.get(1)); assertEquals(1, paintView.drawatlayer);
		// The opacity bar shows the chosen layer's 90. After setProgress the test calls
		// onStopTrackingTouch itself through the shadow's listener; layer 1 then holds 40 and
		// -2000 is recorded.
		SeekBar seebar = (SeekBar) screen.findViewById(R.id.seebar);
		assertEquals(90, seebar.getProgress());
		seebar.setProgress(40); shadowOf(seebar).getOnSeekBarChangeListener().onStopTrackingTouch(seebar);
		assertEquals(Integer.valueOf(40), CanvasPage.layeralp.get(1)); assertEquals(-2000, lastOp());
		click(screen, R.id.backatlayers_bt);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void fillOpensTheColourChoiceAndImportDrawsAPicture() throws Exception {
		CanvasPage canvas = canvas();
		layers screen = layersOf(canvas);
		// Fill sets GlobalParam.setbg and shows a ColorPickerDialog; cancelling the dialog clears
		// the flag.
		click(screen, R.id.fill_bt);
		assertTrue(GlobalParam.setbg);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		ShadowDialog.getLatestDialog().cancel(); idle();
		assertFalse(GlobalParam.setbg);
		click(screen, R.id.fill_bt);
		// A second fill's dialog button at index 0 leads to colPalette. Its col8 entry fills layer
		// 1 with opaque red 0xFFFF0000 and records -1700.
		ColoursTest.button(ShadowDialog.getLatestDialog(), 0).performClick(); idle();
		colPalette palette = (colPalette) open(next(screen));
		click(palette, R.id.col8);
		assertEquals(0xFFFF0000, pixel(1, 100, 100)); assertEquals(-1700, lastOp());
		// After that choice, a later fill starts colPalette, and the red is the last entry in
		// histcol.
		click(screen, R.id.fill_bt);
		assertEquals(colPalette.class.getName(), next(screen).getComponent().getClassName());
		assertEquals(Integer.valueOf(0xFFFF0000), paintView.histcol.lastElement());
		click(screen, R.id.import_bt);
		Intent chooser = next(screen);
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction()); assertEquals("image/*", pick.getType());
		// A 10×10 blue PNG is registered for a content URI with the shadow resolver and returned
		// as the chooser's OK result. Layer 1 is then blue at (200, 300), and -2200 is recorded.
		Bitmap blue = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); blue.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream(); blue.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://pictures/blue");
		shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri)); idle();
		assertEquals(Color.BLUE, pixel(1, 200, 300)); assertEquals(-2200, lastOp());
	}

	@Test
	public void transformMovesAndScalesTheLayerUntilOkOrCancel() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview);
		// A stroke from x 100 to 140 at y 200 puts ink on layer 1 whose middle is at x 120.
		stroke(pv, 100, 200, 140, 200);
		layers screen = layersOf(canvas);
		// The transform button sets isLayerTransf and finishes the layers screen. The canvas zoom
		// panel then shows the transform bar and labels the 100% button 取消.
		click(screen, R.id.trainsition_bt);
		assertTrue(paintView.isLayerTransf); assertTrue(screen.isFinishing());
		click(canvas, R.id.zoom_bt);
		assertEquals(View.VISIBLE, canvas.findViewById(R.id.layertransitnbar).getVisibility());
		assertEquals("取消", ((TextView) canvas.findViewById(R.id.zoom_100pc_bt)).getText().toString());
		((SeekBar) canvas.findViewById(R.id.layertransitnbar)).setProgress(45);
		// Bar progress 45 gives an orgW scale of about 0.5. The relabelled button turns the
		// transform off and returns orgW to 1.0.
		assertEquals(0.5f, DrawingPageTest.paintview(canvas).orgW, 0.01f);
		click(canvas, R.id.zoom_100pc_bt);
		assertFalse(paintView.isLayerTransf);
		assertEquals(1.0f, DrawingPageTest.paintview(canvas).orgW, 0.01f);
		// entries is the history size before the drag. A drag in transform mode adds no history
		// entry; it leaves an offset in scrollX, which must exceed 20 after a 50-pixel drag to the
		// left.
		int entries = paintView.histpenstyle.size();
		screen = layersOf(canvas); click(screen, R.id.trainsition_bt);
		stroke(pv, 200, 300, 150, 300);
		assertEquals(entries, paintView.histpenstyle.size());
		float moved = paintView.scrollX;
		assertTrue(moved > 20);
		// Confirming through activemulti and zoom_ok ends the transform and records -1600. The
		// stroke's middle is then found at 120 - moved and is gone from 120.
		click(canvas, R.id.zoom_bt); click(canvas, R.id.activemulti_bt); click(canvas, R.id.zoom_ok_bt);
		assertFalse(paintView.isLayerTransf); assertEquals(-1600, lastOp());
		assertTrue(isInk(1, Math.round(120 - moved), 200)); assertFalse(isInk(1, 120, 200));
		// A normal stroke afterwards brings the history to entries + 2: the -1600 entry plus the
		// new stroke.
		stroke(pv, 60, 350, 260, 350);
		assertEquals(entries + 2, paintView.histpenstyle.size());
		// Third round, with multitouch on. One finger goes down at (100, 350). A two-finger move
		// then takes the first finger from (100, 350) to (150, 400) while the second stays at
		// (220, 350). The first finger is lifted and the transform confirmed.
		screen = layersOf(canvas); click(screen, R.id.trainsition_bt);
		GlobalParam.multitouch_setting = true;
		click(canvas, R.id.zoom_bt); click(canvas, R.id.activemulti_bt);
		touch(pv, MotionEvent.ACTION_DOWN, 100, 350);
		fingers(pv, 100, 350, 220, 350); fingers(pv, 150, 400, 220, 350);
		touch(pv, MotionEvent.ACTION_UP, 150, 400);
		click(canvas, R.id.activemulti_bt); click(canvas, R.id.zoom_ok_bt);
		// After confirming, the line at y 350 no longer has ink at (250, 350) but has ink at (243,
		// 384).
		assertFalse(isInk(1, 250, 350)); assertTrue(isInk(1, 243, 384));
	}

	/** A move of two fingers, at (x0, y0) and (x1, y1). */
	static void fingers(View v, float x0, float y0, float x1, float y1) {
		// Pointer 0 keeps the default id 0 and pointer 1 gets id 1; the arrays are indexed by
		// pointer, so (x0, y0) belongs to pointer 0.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		props[1].id = 1; coords[0].x = x0; coords[0].y = y0; coords[1].x = x1; coords[1].y = y1;
		long t = android.os.SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, and the pointer count is 2. After
		// dispatch the event is recycled and idle() is called before the caller checks state.
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e); e.recycle(); idle();
	}

	@Test
	public void savedDrawingKeepsLayersAndItsReplayRepeatsTheirOperations() throws Exception {
		CanvasPage canvas = canvas();
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		layers screen = layersOf(canvas);
		// Adds a third layer and sets its opacity to 70 by ending tracking on the bar by hand. The
		// second stroke, at y 300, is expected on layer 2.
		click(screen, R.id.add_bt);
		SeekBar seebar = (SeekBar) screen.findViewById(R.id.seebar);
		seebar.setProgress(70); shadowOf(seebar).getOnSeekBarChangeListener().onStopTrackingTouch(seebar);
		click(screen, R.id.ok_bt);
		stroke(canvas.findViewById(R.id.paintview), 60, 300, 260, 300);
		// After menu item 5 and settle(), the tbl_pic_layers row holds lysSum 3, opac3 70 and a
		// layer3 path to an existing file.
		shadowOf(canvas).clickMenuItem(5); settle();
		android.database.Cursor cs = canvas.openOrCreateDatabase(MyDrawings.DATABASE_NAME, 0, null)
				.rawQuery("SELECT lysSum, opac3, layer3 FROM tbl_pic_layers", null);
		cs.moveToFirst(); assertEquals(3, cs.getInt(0)); assertEquals(70, cs.getInt(1));
		assertTrue(new java.io.File(cs.getString(2)).exists());
		// Layer 2 is wiped before menu item 18, so only the replay can bring its stroke back.
		// Afterwards there are three layers with opacities 255, 255 and 70, each stroke on its own
		// layer and none on layer 1 at y 300.
		paintView.mBitmap.get(2).eraseColor(0);
		shadowOf(canvas).clickMenuItem(18);
		GalleryTest.waitForReplay(canvas);
		assertEquals(3, paintView.mBitmap.size());
		assertEquals(java.util.Arrays.asList(255, 255, 70), CanvasPage.layeralp);
		assertTrue(isInk(1, 160, 200)); assertTrue(isInk(2, 160, 300)); assertFalse(isInk(1, 160, 300));
	}
}
