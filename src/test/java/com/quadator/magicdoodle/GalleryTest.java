/*
 * Tests saving, the gallery, replay, export and the canvas size screen by reading what the app
 * leaves behind. That is rows of tbl_pic_layers in its SQLite database, layer files, and
 * per-drawing trace files under MDVideo in the files directory. Helpers open the database
 * directly, count lines in trace files and wait for the replay thread. savedDrawing draws, answers
 * the save dialog and closes the page, so a later gallery sees the row. Across these tests the
 * P.txt trace holds seven lines per history entry: 0 for none, 7 for one, 14 for two, 21 for three
 * and 28 for four.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Saving, the gallery of drawings and the canvas size screen. */
public class GalleryTest extends AppTestBase {
	/** Lets the replay thread run until the drawing has been played back. */
	static void waitForReplay(CanvasPage canvas) throws Exception {
		paintView pv = DrawingPageTest.paintview(canvas);
		// Polls at most 200 times, 20 ms apart (about four seconds), idling the main looper each
		// time so work posted by the replay can run. The assertion fails if isRunning is still
		// set.
		for (int i = 0; i < 200 && pv.isRunning; i++) {Thread.sleep(20); idle();}
		assertFalse(pv.isRunning);
	}

	static Cursor rows(Activity a) {
		SQLiteDatabase db = a.openOrCreateDatabase(MyDrawings.DATABASE_NAME, 0, null);
		// Callers rely on this column order: 1 is lysSum, 2 and 3 are layer file paths, 4 is
		// layer4, used as the trace file name, 5 is opac2 and 6 is the picture blob.
		return db.rawQuery("SELECT id, lysSum, layer1, layer2, layer4, opac2, mBitmap FROM tbl_pic_layers ORDER BY id", null);
	}

	static File traces(Activity a, String name) {return new File(a.getFilesDir(), "MDVideo/" + name);}

	static int lines(File f) throws Exception {return Files.readAllLines(f.toPath()).size();}

	/**
	 * Sends the back key straight to onKeyDown with a null event, then idles so the save dialog
	 * can be answered.
	 */
	static void back(CanvasPage canvas) {canvas.onKeyDown(KeyEvent.KEYCODE_BACK, null); idle();}

	/** Draws strokes on a fresh drawing page and saves it through Back and 保存. */
	static CanvasPage savedDrawing(int strokes) throws Exception {
		CanvasPage canvas = canvas();
		// Strokes are 40 px apart from y 100, so two strokes lie at y 100 and 140.
		for (int i = 0; i < strokes; i++) stroke(canvas.findViewById(R.id.paintview), 60, 100 + 40 * i, 260, 100 + 40 * i);
		// The positive button saves, and settle runs before the page is closed.
		back(canvas); answer(AlertDialog.BUTTON_POSITIVE); settle();
		close(canvas);
		return canvas;
	}

	static MyDrawings gallery(Activity from) throws Exception {
		return (MyDrawings) open(new Intent(from, MyDrawings.class));
	}

	@Test
	public void backAsksToSaveAndSavingStoresLayersPictureAndTraces() throws Exception {
		CanvasPage canvas = canvas();
		stroke(canvas.findViewById(R.id.paintview), 60, 100, 260, 100);
		// Neutral keeps the page open; negative leaves without saving, so no row exists yet.
		back(canvas); answer(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(canvas.isFinishing());
		back(canvas); answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(canvas.isFinishing());
		assertEquals(0, rows(canvas).getCount());
		canvas = savedDrawing(2);
		assertTrue(canvas.isFinishing());
		Cursor cs = rows(canvas); assertEquals(1, cs.getCount()); cs.moveToFirst();
		// Two strokes give lysSum 2 and opac2 255. Both layer files must exist and the picture
		// blob must decode.
		assertEquals(2, cs.getInt(1)); assertEquals(255, cs.getInt(5));
		assertTrue(new File(cs.getString(2)).exists()); assertTrue(new File(cs.getString(3)).exists());
		assertNotNull(android.graphics.BitmapFactory.decodeByteArray(cs.getBlob(6), 0, cs.getBlob(6).length));
		String name = cs.getString(4);
		assertEquals(14, lines(traces(canvas, name + "P.txt")));
		// The P.txt trace has seven lines per stroke here; the plain .txt trace is longer.
		assertTrue(lines(traces(canvas, name + ".txt")) > 20);
	}

	@Test
	public void editingAStoredDrawingGoesOnFromItAndSavesIntoItsRow() throws Exception {
		CanvasPage canvas = canvas();
		// Clearing first makes the stored history [-2100, 63], which editing must load back.
		click(canvas, R.id.clear_bt);
		stroke(canvas.findViewById(R.id.paintview), 60, 100, 260, 100);
		back(canvas); answer(AlertDialog.BUTTON_POSITIVE); settle(); close(canvas);
		MyDrawings gallery = gallery(canvas);
		click(gallery, R.id.img1);
		// Edit loads the row's history into the static paintView vectors before the canvas page
		// opens, which is why they are checked before open.
		click(gallery, R.id.edit_bt);
		assertTrue(gallery.isFinishing());
		assertEquals(java.util.Arrays.asList(-2100, 63), paintView.histpenstyle);
		assertNull(paintView.histalpha.get(0)); assertEquals(2, paintView.histpath.size());
		CanvasPage edit = (CanvasPage) open(next(gallery));
		// The edited drawing comes back with two bitmaps, with drawing on layer 1, which holds the
		// stroke.
		assertEquals(2, paintView.mBitmap.size()); assertEquals(1, paintView.drawatlayer);
		assertTrue(isInk(1, 160, 100));
		stroke(edit.findViewById(R.id.paintview), 60, 300, 260, 300);
		assertEquals(3, paintView.histpenstyle.size());
		// Menu item 5 saves a new row and keeps the page open. The later back-save writes into the
		// first row, which ends with four entries (28 lines) while the new row keeps three (21).
		shadowOf(edit).clickMenuItem(5); settle();
		assertEquals(2, rows(edit).getCount());
		assertFalse(edit.isFinishing());
		stroke(edit.findViewById(R.id.paintview), 60, 350, 260, 350);
		back(edit); answer(AlertDialog.BUTTON_POSITIVE); settle();
		assertTrue(edit.isFinishing());
		Cursor cs = rows(edit); assertEquals(2, cs.getCount()); cs.moveToFirst();
		assertEquals(28, lines(traces(edit, cs.getString(4) + "P.txt")));
		cs.moveToNext();
		assertEquals(21, lines(traces(edit, cs.getString(4) + "P.txt")));
	}

	@Test
	public void newCanvasAsksToSaveAndTheSizeScreenOpensAnEmptyCanvas() throws Exception {
		CanvasPage canvas = canvas();
		stroke(canvas.findViewById(R.id.paintview), 60, 100, 260, 100);
		// Menu item 1 asks whether to save before starting a new canvas; negative discards the
		// drawing and moves on to CanvasSize.
		shadowOf(canvas).clickMenuItem(1);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(canvas.isFinishing());
		close(canvas);
		CanvasSize size = (CanvasSize) open(next(canvas));
		assertEquals("320X426", ((Button) size.findViewById(R.id.canvas3)).getText().toString());
		// The 320X426 button sets the static canvas size, and the new page's first bitmap takes
		// that height.
		click(size, R.id.canvas3);
		assertEquals(320, GlobalParam.curW); assertEquals(426, GlobalParam.curH);
		CanvasPage fresh = (CanvasPage) open(next(size));
		assertEquals(426, paintView.mBitmap.get(0).getHeight());
		assertFalse(isInk(1, 160, 100));
		// Saving an untouched canvas writes an empty P.txt.
		shadowOf(fresh).clickMenuItem(5); settle();
		assertFalse(fresh.isFinishing());
		Cursor cs = rows(fresh); assertEquals(1, cs.getCount()); cs.moveToFirst();
		assertEquals(0, lines(traces(fresh, cs.getString(4) + "P.txt")));
		// Answering positive this time saves first, which gives a second row, before CanvasSize
		// opens again.
		shadowOf(fresh).clickMenuItem(1); answer(AlertDialog.BUTTON_POSITIVE); settle();
		assertEquals(2, rows(fresh).getCount());
		size = (CanvasSize) open(next(fresh));
		// ebook_bt fires an ACTION_VIEW intent; OK opens the gallery.
		click(size, R.id.ebook_bt);
		assertEquals(Intent.ACTION_VIEW, next(size).getAction());
		click(size, R.id.bt_ok);
		assertEquals(MyDrawings.class.getName(), next(size).getComponent().getClassName());
	}

	@Test
	public void galleryPagesPreviewsAndDeletes() throws Exception {
		CanvasPage canvas = canvas();
		assertEquals("没有图画", text(gallery(canvas), R.id.sumpictext));
		String file = MyDrawings.DATABASE_FILENAME;
		// Pointing DATABASE_FILENAME at a missing external directory while storage is mounted must
		// still show the empty-gallery text. The static path and the storage state are put back
		// afterwards for the rest of the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyDrawings.DATABASE_FILENAME = Environment.getExternalStorageDirectory() + "/missing/" + MyDrawings.DATABASE_NAME;
		MyDrawings unopened = gallery(canvas);
		assertEquals("没有图画", text(unopened, R.id.sumpictext)); close(unopened);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); MyDrawings.DATABASE_FILENAME = file;
		stroke(canvas.findViewById(R.id.paintview), 60, 100, 260, 100);
		// Nine saves of the same canvas through menu item 5, plus the save from menu item 21,
		// leave ten rows.
		for (int i = 0; i < 9; i++) {shadowOf(canvas).clickMenuItem(5); settle();}
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		shadowOf(canvas).clickMenuItem(21); answer(AlertDialog.BUTTON_POSITIVE); settle();
		assertTrue(canvas.isFinishing());
		MyDrawings gallery = (MyDrawings) open(next(canvas));
		assertEquals("10 个图画", text(gallery, R.id.sumpictext));
		// Ten drawings need two pages: previous is hidden on the first page, and the second page
		// shows only one thumbnail.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.next_bt).getVisibility());
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.previous_bt).getVisibility());
		click(gallery, R.id.next_bt);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.img1).getVisibility());
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.img2).getVisibility());
		click(gallery, R.id.previous_bt);
		click(gallery, R.id.img1);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.previewlayout).getVisibility());
		// The preview counter ends with the drawing's number. Left is hidden on the first drawing
		// and right on the tenth.
		assertTrue(text(gallery, R.id.nopictext).endsWith("1"));
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.left_bt).getVisibility());
		for (int i = 0; i < 9; i++) click(gallery, R.id.right_bt);
		assertTrue(text(gallery, R.id.nopictext).endsWith("10"));
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.right_bt).getVisibility());
		click(gallery, R.id.left_bt);
		assertTrue(text(gallery, R.id.nopictext).endsWith("9"));
		Cursor cs = rows(gallery); cs.moveToPosition(1);
		String layer = cs.getString(2), name = cs.getString(4);
		// One row's layer file is removed beforehand. Deleting still succeeds and also removes
		// that row's trace file.
		new File(layer).delete();
		click(gallery, R.id.delete_bt); answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(9, rows(gallery).getCount());
		assertFalse(new File(layer).exists()); assertFalse(traces(gallery, name + "P.txt").exists());
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.previewlayout).getVisibility());
		// back_bt leaves the preview and shows the thumbnail table again.
		click(gallery, R.id.img1); click(gallery, R.id.back_bt);
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.previewlayout).getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.tableimg).getVisibility());
	}

	@Test
	public void replayPlaysTheDrawingStrokeByStroke() throws Exception {
		CanvasPage canvas = savedDrawing(2);
		MyDrawings gallery = gallery(canvas);
		click(gallery, R.id.img1);
		// movie_bt opens the drawing on a canvas page in play mode, which replays both strokes
		// onto layer 1.
		click(gallery, R.id.movie_bt); settle();
		CanvasPage play = (CanvasPage) open(next(gallery));
		assertTrue(paintView.isPlayAnimMode);
		waitForReplay(play);
		assertEquals(View.VISIBLE, play.findViewById(R.id.backtogallery_bt).getVisibility());
		assertTrue(isInk(1, 160, 100)); assertTrue(isInk(1, 160, 140));
		// fast_bt sets the replay duration to 0, and the replay is waited out again.
		click(play, R.id.fast_bt);
		assertEquals(0, DrawingPageTest.paintview(play).duration);
		waitForReplay(play);
		click(play, R.id.backtogallery_bt); settle();
		assertEquals(MyDrawings.class.getName(), next(play).getComponent().getClassName());
		// isPlayAnimMode is static, so it is reset before an ordinary canvas page opens.
		paintView.isPlayAnimMode = false;
		CanvasPage current = canvas();
		stroke(current.findViewById(R.id.paintview), 60, 300, 260, 300);
		// Menu item 18 replays the current drawing and leaves a second row whose trace has the
		// seven lines of its one stroke.
		shadowOf(current).clickMenuItem(18); settle();
		waitForReplay(current);
		Cursor cs = rows(current); assertEquals(2, cs.getCount()); cs.moveToLast();
		assertEquals(7, lines(traces(current, cs.getString(4) + "P.txt")));
		assertTrue(isInk(1, 160, 300));
	}

	@Test
	public void replayRedrawsEachStrokeWithItsOwnTool() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview);
		int layer = paintView.drawatlayer;
		stroke(pv, 60, 100, 260, 100);
		// A 40-size rubber stroke crosses the first stroke at x 150. (175, 100) lies 25 px away
		// from it, and (100, 120) is on the style -3 stroke.
		GlobalParam.isRubber = true; GlobalParam.rubberstyle = 45; GlobalParam.rubbersize = 40;
		stroke(pv, 150, 60, 150, 140);
		GlobalParam.isRubber = false; paintView.pen_style = -3;
		stroke(pv, 100, 95, 100, 180);
		paintView.pen_style = 64; GlobalParam.penSize = 2; DrawingPageTest.paintview(canvas).brushcol(GlobalParam.clr1, 64);
		stroke(pv, 60, 300, 260, 300);
		assertTrue(isInk(layer, 175, 100)); assertTrue(isInk(layer, 100, 120)); assertTrue(isInk(layer, 160, 300));
		// The current rubber style is changed before replay, yet the same pixels must still hold
		// ink, so the replay redraws each stroke with the tool it was drawn with.
		GlobalParam.rubberstyle = 6;
		shadowOf(canvas).clickMenuItem(18); settle();
		waitForReplay(canvas);
		assertTrue(isInk(layer, 175, 100)); assertTrue(isInk(layer, 100, 120)); assertTrue(isInk(layer, 160, 300));
	}

	@Test
	public void exportAndShareWriteThePicture() throws Exception {
		CanvasPage canvas = savedDrawing(1);
		MyDrawings gallery = gallery(canvas);
		click(gallery, R.id.img1);
		click(gallery, R.id.export_bt);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.inputname_layout).getVisibility());
		// The hint gives the default file name; Cancel writes nothing.
		String hint = ((EditText) gallery.findViewById(R.id.picnameEdittext)).getHint().toString();
		click(gallery, R.id.inputnameCancel_bt);
		assertFalse(new File(gallery.getFilesDir(), hint + ".png").exists());
		// After OK the hint is read again, and a file with that name must exist in the files
		// directory.
		click(gallery, R.id.export_bt); click(gallery, R.id.inputnameOK_bt);
		hint = ((EditText) gallery.findViewById(R.id.picnameEdittext)).getHint().toString();
		assertTrue(new File(gallery.getFilesDir(), hint + ".png").exists());
		click(gallery, R.id.share_bt);
		((EditText) gallery.findViewById(R.id.picnameEdittext)).setText("cat");
		// A typed name replaces the hint. Sharing writes cat.png, toasts its path and sends a
		// chooser wrapping ACTION_SEND with a file URI.
		click(gallery, R.id.inputnameOK_bt);
		File cat = new File(gallery.getFilesDir(), "cat.png");
		assertTrue(cat.exists());
		assertEquals("保存到相册: " + cat.getPath(), ShadowToast.getTextOfLatestToast());
		Intent chooser = next(gallery);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction()); assertEquals("image/*", send.getType());
		assertEquals("file://" + cat.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void galleryMenuNewCanvasOldDrawingsAndImport() throws Exception {
		CanvasPage canvas = savedDrawing(1);
		MyDrawings gallery = gallery(canvas);
		assertEquals("我的图画", text(gallery, R.id.titretext));
		// Menu item 3 switches to the older drawings from tbl_pic, which is empty at first.
		shadowOf(gallery).clickMenuItem(3);
		MyDrawings old = (MyDrawings) open(next(gallery));
		assertEquals("我以前的图画", text(old, R.id.titretext)); assertEquals("没有图画", text(old, R.id.sumpictext));
		SQLiteDatabase db = canvas.openOrCreateDatabase(MyDrawings.DATABASE_NAME, 0, null);
		// Each insert copies the one saved picture into tbl_pic, which gives two older drawings.
		for (int i = 0; i < 2; i++) db.execSQL("INSERT INTO tbl_pic (mBitmap) SELECT mBitmap FROM tbl_pic_layers");
		// Opened with a plain intent, the gallery still lists the older drawings, so the choice
		// made by menu item 3 outlasts that activity; replay is hidden for these drawings.
		old = gallery(canvas);
		click(old, R.id.img1); click(old, R.id.right_bt);
		assertTrue(text(old, R.id.nopictext).endsWith("2"));
		assertEquals(View.INVISIBLE, old.findViewById(R.id.movie_bt).getVisibility());
		click(old, R.id.left_bt);
		assertTrue(text(old, R.id.nopictext).endsWith("1"));
		// Menu item 3 switches back, and item 2 then starts CanvasSize.
		shadowOf(old).clickMenuItem(3);
		MyDrawings back = (MyDrawings) open(next(old));
		assertEquals("我的图画", text(back, R.id.titretext));
		shadowOf(back).clickMenuItem(2);
		assertEquals(CanvasSize.class.getName(), next(back).getComponent().getClassName());
		MyDrawings importing = gallery(canvas);
		// Menu item 1 asks for content. The test registers a 20 by 30 green PNG under a content
		// URI and returns it as the chooser's result.
		shadowOf(importing).clickMenuItem(1);
		Intent chooser = next(importing);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Bitmap pic = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888); pic.eraseColor(Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream(); pic.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://pictures/green");
		shadowOf(importing.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(importing).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri)); idle();
		close(importing);
		CanvasPage imported = (CanvasPage) open(next(importing));
		// The import gives a single layer, and its green reaches (100, 100), past the source's 20
		// by 30 pixels, so the picture is enlarged onto the layer, which then takes new strokes.
		assertEquals(1, paintView.mBitmap.size());
		assertEquals(Color.GREEN, pixel(0, 100, 100));
		stroke(imported.findViewById(R.id.paintview), 60, 300, 260, 300);
		assertTrue(isInk(0, 160, 300));
	}
}
