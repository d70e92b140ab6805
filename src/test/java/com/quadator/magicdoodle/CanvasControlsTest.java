/*
 * Drives CanvasPage through clicks, taps, long presses, pinches and menu items. It then checks the
 * shared static state, view visibility and texts, pixels on the layers, files in the app's files
 * folder and rows of tbl_brush. Each test starts from the reset state and a later-launch drawing
 * page built by AppTestBase.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The drawing page's controls: zoom, symmetry, recent tools, size drag, tool buttons, corners, bars, grids, fill, blog. */
public class CanvasControlsTest extends AppTestBase {
	static void longPress(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		// Moving the main looper clock on by a second lets the long-press timers fire before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(v, MotionEvent.ACTION_UP, x, y); idle();
	}

	/** A finger tap on the middle of a view, dispatched from the window as the screen gets it. */
	static void tap(CanvasPage c, View v) {
		int[] at = new int[2]; v.getLocationInWindow(at);
		View root = c.getWindow().getDecorView();
		// Sent through the window's root view in window coordinates, so the touch goes through the
		// view tree's hit-testing as a real tap would, unlike performClick.
		touch(root, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
		touch(root, MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f); idle();
	}

	static int shown(CanvasPage c, int id) {return c.findViewById(id).getVisibility();}

	static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0; pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = x0; pc[0].y = y0; pc[1].x = x1; pc[1].y = y1;
		long t = android.os.SystemClock.uptimeMillis();
		// Two pointers, ids 0 and 1, with precision 1 on both axes.
		return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void zoomPanelDoubleTapPinchAndMultitouchSetting() throws Exception {
		CanvasPage canvas = canvas();
		paintView pv = DrawingPageTest.paintview(canvas);
		click(canvas, R.id.zoom_bt);
		assertEquals(View.VISIBLE, shown(canvas, R.id.zoomlayout));
		((SeekBar) canvas.findViewById(R.id.zoombar)).setProgress(150);
		// The test expects bar progress 150 to read as 200%.
		assertEquals(2.0f, pv.orgW, 0.05f);
		assertEquals("200%", text(canvas, R.id.zoomtext));
		click(canvas, R.id.zoom_100pc_bt);
		assertEquals(1.0f, pv.orgW, 0.001f);
		assertEquals("100%", text(canvas, R.id.zoomtext));
		// Two taps 100 ms apart make a double tap, which zooms past 2x.
		for (int i = 0; i < 2; i++) {
			touch(pv, MotionEvent.ACTION_DOWN, 160, 200); touch(pv, MotionEvent.ACTION_UP, 160, 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(pv.orgW > 2f);
		click(canvas, R.id.zoom_ok_bt);
		assertEquals(View.INVISIBLE, shown(canvas, R.id.zoomlayout));
		assertFalse(pv.isZoom);
		click(canvas, R.id.zoom_bt); click(canvas, R.id.zoom_100pc_bt);
		click(canvas, R.id.activemulti_bt);
		// Enabling multi-touch asks first; yes writes activezoom.txt and relabels the button.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(GlobalParam.multitouch_setting);
		assertTrue(new File(canvas.getFilesDir(), "activezoom.txt").exists());
		assertEquals("禁用多点触控", text(canvas, R.id.activemulti_bt));
		touch(pv, MotionEvent.ACTION_DOWN, 110, 200);
		float[] spread = {100, 150, 200, 250};
		// One finger goes down, then two fingers around x = 160 spread from 100 to 250 px apart,
		// which pinches the view larger.
		for (float s : spread) pv.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 160 - s / 2, 200, 160 + s / 2, 200));
		assertTrue(pv.orgW > 1.1f);
		float zoomed = pv.orgW, scroll = paintView.scrollX;
		// Both fingers keep 250 px apart and move 10 px per step, so the view pans while the zoom
		// stays the same.
		for (int dx = 10; dx <= 40; dx += 10) pv.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 35 - dx, 190 - dx, 285 - dx, 190 - dx));
		touch(pv, MotionEvent.ACTION_UP, 245, 150); idle();
		assertEquals(zoomed, pv.orgW, 0.001f);
		assertNotEquals(scroll, paintView.scrollX, 0.5f);
		// Turning the setting off needs no answer and deletes the file.
		click(canvas, R.id.zoom_bt); click(canvas, R.id.activemulti_bt);
		assertFalse(GlobalParam.multitouch_setting);
		assertFalse(new File(canvas.getFilesDir(), "activezoom.txt").exists());
	}

	@Test
	public void symmetryMirrorsStrokesAndIsRefusedForAbstractBrushes() throws Exception {
		CanvasPage canvas = canvas();
		paintView pv = DrawingPageTest.paintview(canvas);
		click(canvas, R.id.symetry);
		assertEquals(View.VISIBLE, shown(canvas, R.id.symetrysetLout));
		click(canvas, R.id.backsym_bt);
		assertFalse(pv.isSymetric);
		assertEquals(View.INVISIBLE, shown(canvas, R.id.symetrysetLout));
		click(canvas, R.id.symetry);
		((RadioButton) canvas.findViewById(R.id.radioMidlCanv1)).setChecked(true);
		assertEquals(View.INVISIBLE, shown(canvas, R.id.symetrysetLout));
		int layer = paintView.drawatlayer, w = paintView.mBitmap.get(0).getWidth();
		stroke(pv, 40, 150, 100, 150);
		// The stroke around x = 70 is mirrored about the vertical centre, to x = w - 70.
		assertTrue(isInk(layer, 70, 150)); assertTrue(isInk(layer, w - 70, 150));
		assertEquals(1, (int) paintView.histsymtry.lastElement());
		// A second press of the symmetry button turns it off.
		click(canvas, R.id.symetry);
		assertFalse(pv.isSymetric);
		// An abstract style is refused with a toast, and symmetry stays off.
		paintView.pen_style = 50;
		click(canvas, R.id.symetry);
		assertFalse(pv.isSymetric);
		assertEquals("禁用对称工具", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recentColoursAndBrushesAreOfferedAndStored() throws Exception {
		CanvasPage canvas = canvas();
		paintView pv = DrawingPageTest.paintview(canvas);
		click(canvas, R.id.pen_normal);
		// A long press near the bottom-left corner opens the recent colours and brushes.
		longPress(pv, 20, 440);
		assertEquals(View.VISIBLE, shown(canvas, R.id.lastclr_lay));
		assertEquals(View.VISIBLE, shown(canvas, R.id.lasbrush_lay));
		assertEquals("颜色 1", text(canvas, R.id.lastcoltext));
		click(canvas, R.id.lastcol2);
		// Picking a recent colour makes it current and moves it to the end of the list.
		assertEquals(0xFF030303, GlobalParam.clr1);
		assertEquals(0xFF030303, (int) GlobalParam.lastcolor.lastElement());
		assertEquals(View.INVISIBLE, shown(canvas, R.id.lastclr_lay));
		click(canvas, R.id.lasttools_bt); click(canvas, R.id.nextcolpage_bt);
		assertEquals("颜色 2", text(canvas, R.id.lastcoltext));
		click(canvas, R.id.lastcol1);
		assertEquals(0xFF030303, GlobalParam.clr1);
		click(canvas, R.id.prevcolpage_bt);
		int colour = 0;
		for (int i = 1; i <= 14; i++) {
			// Slot i shows the i-th most recent colour. It is read before the tap because picking
			// moves it to the end, and the panel is reopened after each pick.
			colour = GlobalParam.lastcolor.get(GlobalParam.lastcolor.size() - i);
			tap(canvas, canvas.findViewById(canvas.getResources().getIdentifier("lastcol" + i, "id", canvas.getPackageName())));
			assertEquals("lastcol" + i, colour, GlobalParam.clr1);
			click(canvas, R.id.lasttools_bt);
		}
		canvas.findViewById(R.id.lastcol1).performLongClick(); idle();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		// Switching to the brush family with pen_normal recorded brush 17 as recent.
		assertEquals(Integer.valueOf(17), GlobalParam.lastbrush.lastElement());
		click(canvas, R.id.lasttools_bt); click(canvas, R.id.lastbrush2);
		// The second recent brush switches back to sketch 63, with its stored size 8.
		assertEquals(63, paintView.pen_style);
		assertEquals(8f, GlobalParam.penSize, 0.01f);
		assertEquals(Integer.valueOf(63), GlobalParam.lastbrush.lastElement());
		click(canvas, R.id.lasttools_bt); canvas.findViewById(R.id.lastbrush2).performLongClick(); idle();
		// A long press on a recent brush opens the Brush screen.
		assertEquals(Brush.class.getName(), next(canvas).getComponent().getClassName());
		// Back stores the recent lists. Clearing them in memory and launching again must reload 14
		// colours and the brushes [17, 63].
		canvas.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null); idle();
		GlobalParam.lastcolor.clear(); GlobalParam.lastbrush.clear();
		launch();
		assertEquals(colour, (int) GlobalParam.lastcolor.lastElement());
		assertEquals(14, GlobalParam.lastcolor.size());
		assertEquals(java.util.Arrays.asList(17, 63), GlobalParam.lastbrush);
		// The launch above started a drawing page again, and it is opened here.
		CanvasPage again = (CanvasPage) open(next(canvas));
		click(again, R.id.lasttools_bt); click(again, R.id.clearlastcol_bt);
		// Clearing the recent colours asks first.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(GlobalParam.lastcolor.isEmpty());
	}

	@Test
	public void sizeDragChangesAndStoresSizeAndOpacity() throws Exception {
		CanvasPage canvas = canvas();
		View reg = canvas.findViewById(R.id.regsize_bt);
		assertEquals(8f, GlobalParam.penSize, 0.01f); assertEquals(80, GlobalParam.alpha);
		touch(reg, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(View.VISIBLE, shown(canvas, R.id.brushprevu));
		// Dragging 80 px right moves the size from 8 to 18.
		touch(reg, MotionEvent.ACTION_MOVE, 90, 10);
		assertTrue(text(canvas, R.id.regtext).contains("大小: 18"));
		touch(reg, MotionEvent.ACTION_UP, 90, 10);
		// Dragging 40 px up moves the opacity from 80 to 100.
		touch(reg, MotionEvent.ACTION_DOWN, 10, 100); touch(reg, MotionEvent.ACTION_MOVE, 10, 60); touch(reg, MotionEvent.ACTION_UP, 10, 60); idle();
		assertEquals(18f, GlobalParam.penSize, 0.01f); assertEquals(100, GlobalParam.alpha);
		assertEquals(View.INVISIBLE, shown(canvas, R.id.brushprevu));
		assertEquals("18", text(canvas, R.id.pencilsize_text));
		// The current tool is sketch 63, whose row is 63 - decalageNoPencil (16) = 47.
		android.database.Cursor cs = canvas.openOrCreateDatabase(magicdoodle.brushtbl, 0, null)
				.rawQuery("SELECT opacity, brushsize FROM tbl_brush WHERE id = 47", null);
		cs.moveToFirst(); assertEquals(100, cs.getInt(0)); assertEquals(18, cs.getInt(1));
		// A press with no drag changes nothing and shows the hint toast.
		touch(reg, MotionEvent.ACTION_DOWN, 10, 10); touch(reg, MotionEvent.ACTION_UP, 10, 10); idle();
		assertEquals("点住按钮并拖动调节大小和透明度", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the drawable resource that the view's picture was created from.
	 */
	static int image(CanvasPage c, int id) {return shadowOf(((ImageView) c.findViewById(id)).getDrawable()).getCreatedFromResId();}

	@Test
	public void toolButtonsSwitchFamiliesAndOpenTheirSettings() throws Exception {
		CanvasPage canvas = canvas();
		// The sketch family is already current, so the first press opens its settings.
		click(canvas, R.id.sketch_pen);
		assertEquals(Pencil.class.getName(), next(canvas).getComponent().getClassName());
		click(canvas, R.id.pen_normal);
		assertEquals(17, paintView.pen_style);
		// The first press on the brush button switches to brush 17 with its stored opacity 35 and
		// size 30; a second press opens Brush.
		assertEquals(35, GlobalParam.alpha);
		assertEquals(R.drawable.brush_button_blue, image(canvas, R.id.pen_normal));
		assertEquals("30", text(canvas, R.id.brushsize_text));
		click(canvas, R.id.pen_normal);
		assertEquals(Brush.class.getName(), next(canvas).getComponent().getClassName());
		// The eraser behaves the same way: the first press turns it on, the second opens Eraser.
		click(canvas, R.id.rubberpen);
		assertTrue(GlobalParam.isRubber);
		assertEquals(R.drawable.eraser_sketching_blue, image(canvas, R.id.rubberpen));
		assertEquals("20", text(canvas, R.id.erasersize_text));
		click(canvas, R.id.rubberpen);
		assertEquals(Eraser.class.getName(), next(canvas).getComponent().getClassName());
		click(canvas, R.id.sketch_pen);
		assertFalse(GlobalParam.isRubber);
		assertEquals(63, paintView.pen_style);
		assertEquals(R.drawable.brush_button, image(canvas, R.id.pen_normal));
		assertEquals(R.drawable.pencil_button_blue, shadowOf(canvas.findViewById(R.id.sketch_pen).getBackground()).getCreatedFromResId());
		// The abstract button switches to 48 and opens its settings in one press.
		click(canvas, R.id.pen_rand);
		assertEquals(48, paintView.pen_style);
		assertEquals(RandomBrush.class.getName(), next(canvas).getComponent().getClassName());
		assertEquals(R.drawable.abstract_art_button_blue, image(canvas, R.id.pen_rand));
	}

	@Test
	public void cornerLongPressesToggleEraserAndZoom() throws Exception {
		CanvasPage canvas = canvas();
		paintView pv = DrawingPageTest.paintview(canvas);
		// A long press near the top-right corner toggles the eraser, and one near the bottom-right
		// toggles zoom mode.
		longPress(pv, 300, 20);
		assertTrue(GlobalParam.isRubber); assertEquals("橡皮擦", ShadowToast.getTextOfLatestToast());
		longPress(pv, 300, 20);
		assertFalse(GlobalParam.isRubber); assertEquals("画笔", ShadowToast.getTextOfLatestToast());
		longPress(pv, 300, 440);
		assertTrue(pv.isZoom); assertEquals("缩放和移动", ShadowToast.getTextOfLatestToast());
		longPress(pv, 300, 440);
		assertFalse(pv.isZoom);
	}

	@Test
	public void barsHideAndShow() throws Exception {
		CanvasPage canvas = canvas();
		// Hiding the sketch bar shows the button that brings it back.
		click(canvas, R.id.hidesketchbar_bt);
		assertEquals(View.INVISIBLE, shown(canvas, R.id.sketch_bar));
		assertEquals(View.VISIBLE, shown(canvas, R.id.showsketchbar_bt));
		click(canvas, R.id.showsketchbar_bt);
		assertEquals(View.VISIBLE, shown(canvas, R.id.sketch_bar));
		assertEquals(View.INVISIBLE, shown(canvas, R.id.showsketchbar_bt));
		// The settings button shows and hides the brush bar in turn.
		click(canvas, R.id.setting_bt);
		assertEquals(View.VISIBLE, shown(canvas, R.id.brushes_lay));
		click(canvas, R.id.setting_bt);
		assertEquals(View.INVISIBLE, shown(canvas, R.id.brushes_lay));
	}

	static boolean grid(CanvasPage c) {
		// The grid is drawn as a bitmap in layer1Img, so a missing drawable or bitmap means no
		// grid.
		android.graphics.drawable.Drawable d = ((ImageView) c.findViewById(R.id.layer1Img)).getDrawable();
		return d != null && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void gridMenuLaysAGridThatStaysOnReopening() throws Exception {
		CanvasPage canvas = canvas();
		// Menu item 12 lays a grid that a new drawing page still shows; item 14 removes it for
		// later pages too.
		shadowOf(canvas).clickMenuItem(12);
		assertTrue(grid(canvas));
		CanvasPage again = (CanvasPage) open(new Intent(canvas, CanvasPage.class));
		assertTrue(grid(again));
		shadowOf(again).clickMenuItem(14);
		assertFalse(grid(again));
		assertFalse(grid((CanvasPage) open(new Intent(canvas, CanvasPage.class))));
	}

	@Test
	public void fillToolFloodsTheTouchedArea() throws Exception {
		CanvasPage canvas = canvas();
		GlobalParam.clr1 = 0xFF00FF00;
		// Two presses on the brush button, the first to switch and the second to open Brush.
		click(canvas, R.id.pen_normal); click(canvas, R.id.pen_normal);
		Brush brush = (Brush) open(next(canvas));
		((android.view.ViewGroup) brush.findViewById(R.id.gallery)).getChildAt(0).performClick();
		// Gallery slot 0 is the fill tool, so OK sets pen_style to 1.
		click(brush, R.id.bt_ok);
		assertEquals(1, paintView.pen_style);
		// A long press floods the touched area, reaching both checked points.
		longPress(DrawingPageTest.paintview(canvas), 160, 300);
		assertEquals(0xFF00FF00, pixel(paintView.drawatlayer, 100, 200));
		assertEquals(0xFF00FF00, pixel(paintView.drawatlayer, 250, 400));
		// Filling an area already in the colour keeps it unchanged.
		longPress(DrawingPageTest.paintview(canvas), 160, 300);
		assertEquals(0xFF00FF00, pixel(paintView.drawatlayer, 100, 200));
		// After zooming right out, a press near the view's corner leaves the filled pixels as they
		// were.
		click(canvas, R.id.zoom_bt); ((SeekBar) canvas.findViewById(R.id.zoombar)).setProgress(0); click(canvas, R.id.zoom_ok_bt);
		longPress(DrawingPageTest.paintview(canvas), 5, 5);
		assertEquals(0xFF00FF00, pixel(paintView.drawatlayer, 100, 200));
	}

	@Test
	public void blogMenuOpensTheBlogInABrowser() throws Exception {
		CanvasPage canvas = canvas();
		// Menu item 17 opens the blog with a view intent.
		shadowOf(canvas).clickMenuItem(17);
		Intent web = next(canvas);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.drawing-blog.example/", web.getDataString());
	}
}
