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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(v, MotionEvent.ACTION_UP, x, y); idle();
	}

	static String text(CanvasPage c, int id) {return ((TextView) c.findViewById(id)).getText().toString();}

	static int shown(CanvasPage c, int id) {return c.findViewById(id).getVisibility();}

	static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0; pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pc[0].x = x0; pc[0].y = y0; pc[1].x = x1; pc[1].y = y1;
		long t = android.os.SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void zoomPanelDoubleTapPinchAndMultitouchSetting() throws Exception {
		CanvasPage canvas = canvas();
		paintView pv = DrawingPageTest.paintview(canvas);
		click(canvas, R.id.zoom_bt);
		assertEquals(View.VISIBLE, shown(canvas, R.id.zoomlayout));
		((SeekBar) canvas.findViewById(R.id.zoombar)).setProgress(150);
		assertEquals(2.0f, pv.orgW, 0.05f);
		assertEquals("200%", text(canvas, R.id.zoomtext));
		click(canvas, R.id.zoom_100pc_bt);
		assertEquals(1.0f, pv.orgW, 0.001f);
		assertEquals("100%", text(canvas, R.id.zoomtext));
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
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(GlobalParam.multitouch_setting);
		assertTrue(new File(canvas.getFilesDir(), "activezoom.txt").exists());
		assertEquals("禁用多点触控", text(canvas, R.id.activemulti_bt));
		touch(pv, MotionEvent.ACTION_DOWN, 110, 200);
		float[] spread = {100, 150, 200, 250};
		for (float s : spread) pv.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 160 - s / 2, 200, 160 + s / 2, 200));
		assertTrue(pv.orgW > 1.1f);
		float zoomed = pv.orgW, scroll = paintView.scrollX;
		for (int dx = 10; dx <= 40; dx += 10) pv.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 35 - dx, 190 - dx, 285 - dx, 190 - dx));
		touch(pv, MotionEvent.ACTION_UP, 245, 150); idle();
		assertEquals(zoomed, pv.orgW, 0.001f);
		assertNotEquals(scroll, paintView.scrollX, 0.5f);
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
		assertTrue(isInk(layer, 70, 150)); assertTrue(isInk(layer, w - 70, 150));
		assertEquals(1, (int) paintView.histsymtry.lastElement());
		click(canvas, R.id.symetry);
		assertFalse(pv.isSymetric);
		paintView.pen_style = 50;
		click(canvas, R.id.symetry);
		assertFalse(pv.isSymetric);
		assertEquals("禁用对称工具", ShadowToast.getTextOfLatestToast());
	}
}
