/*
 * Exercises the drawing view through touch strokes and checks pixels of the current layer. It also
 * checks paintView's parallel history vectors, which gain one entry per recorded action and whose
 * last index is No_img. The tests cover the listed pen styles, the rubber, undo and redo by button
 * and by long press, and clearing the layer.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;

public class DrawingPageTest extends AppTestBase {
	@Test
	public void strokesOfEachToolChangeTheLayerAndTheHistory() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview);
		// The colour is set on both GlobalParam and the paint, so the first stroke draws red with
		// the default style.
		GlobalParam.clr1 = 0xFFFF0000; paintView.mPaint.setColor(GlobalParam.clr1);
		int layer = paintView.drawatlayer;
		stroke(pv, 60, 100, 260, 100);
		assertEquals(63, paintView.pen_style);
		assertTrue(isInk(layer, 160, 100));
		// Scans right from x 150 to the first non-transparent pixel; the mask drops alpha, so only
		// the RGB part must be red.
		int x = 150; while (Color.alpha(pixel(layer, x, 100)) == 0) x++;
		assertEquals(Color.RED & 0xFFFFFF, pixel(layer, x, 100) & 0xFFFFFF);
		assertEquals(1, paintView.histpenstyle.size());
		assertEquals(2, paintView.mMap.size());
		int[] styles = {9, 4, 8, 48, 49, 50, 51, 52, 53, 54};
		int y = 140;
		// Strokes step 30 px down, from y 140 to 410, so each style's ink is checked apart from
		// the others around its own midpoint.
		for (int style : styles) {
			paintView.pen_style = style; paintview(canvas).brushcol(GlobalParam.clr1, style);
			stroke(pv, 60, y, 260, y + 10);
			assertTrue("style " + style, inkAround(layer, 160, y + 5));
			y += 30;
		}
		int entries = paintView.histpenstyle.size();
		// Styles 0 down to -3 each add exactly one history entry.
		for (int style = 0; style >= -3; style--) {
			paintView.pen_style = style;
			stroke(pv, 100, 95, 100, 180);
		}
		assertEquals(entries + 4, paintView.histpenstyle.size());
		GlobalParam.isRubber = true;
		stroke(pv, 150, 60, 150, 400);
		assertFalse(isInk(layer, 150, 100));
		assertEquals(-6, (int) paintView.histpenstyle.lastElement());
		// Every history vector must grow in step with histpenstyle, and No_img must point at the
		// last entry.
		for (java.util.Vector<?> v : new java.util.Vector<?>[] {paintView.histpath, paintView.histcol, paintView.histNolayer,
				paintView.histpensize, paintView.histgap, paintView.histalpha, paintView.histsymtry})
			assertEquals(paintView.histpenstyle.size(), v.size());
		assertEquals(paintView.histpenstyle.size() - 1, paintView.No_img);
	}

	@Test
	public void undoAndRedoStepThroughTheSnapshots() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview), cancel = canvas.findViewById(R.id.cancel), redo = canvas.findViewById(R.id.redo);
		int layer = paintView.drawatlayer;
		assertFalse(cancel.isEnabled()); assertFalse(redo.isEnabled());
		stroke(pv, 60, 100, 260, 100);
		stroke(pv, 60, 200, 260, 200);
		assertTrue(cancel.isEnabled());
		// Undo drops only the second stroke; redo restores it and is disabled again at the end of
		// the history.
		press(cancel);
		assertTrue(isInk(layer, 160, 100)); assertFalse(isInk(layer, 160, 200));
		assertTrue(redo.isEnabled());
		press(redo);
		assertTrue(isInk(layer, 160, 200));
		assertFalse(redo.isEnabled());
		// A long press on the canvas undoes, just like the cancel button.
		CanvasControlsTest.longPress(pv, 20, 20);
		assertFalse(isInk(layer, 160, 200)); assertTrue(isInk(layer, 160, 100));
		press(redo);
		assertTrue(isInk(layer, 160, 200));
		CanvasControlsTest.longPress(pv, 20, 20);
		press(cancel);
		assertFalse(isInk(layer, 160, 100));
		assertFalse(cancel.isEnabled());
		// Zooming adds no history entry, so undo stays disabled, yet redo still restores the first
		// stroke.
		click(canvas, R.id.zoom_bt); touch(pv, android.view.MotionEvent.ACTION_DOWN, 160, 300); click(canvas, R.id.zoom_ok_bt);
		press(cancel);
		assertFalse(cancel.isEnabled());
		press(redo);
		assertTrue(isInk(layer, 160, 100));
	}

	@Test
	public void clearEmptiesTheLayerAndCanBeUndone() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview);
		int layer = paintView.drawatlayer;
		stroke(pv, 60, 100, 260, 100);
		click(canvas, R.id.clear_bt);
		assertFalse(isInk(layer, 160, 100));
		assertEquals(-2100, (int) paintView.histpenstyle.lastElement());
		assertEquals(paintView.histpenstyle.size() - 1, paintView.No_img);
		press(canvas.findViewById(R.id.cancel));
		assertTrue(isInk(layer, 160, 100));
	}

	/**
	 * Sends a down and then an up touch at (5, 5), then idles so that posted work runs.
	 */
	static void press(View button) {
		touch(button, android.view.MotionEvent.ACTION_DOWN, 5, 5); touch(button, android.view.MotionEvent.ACTION_UP, 5, 5); idle();
	}

	static paintView paintview(CanvasPage canvas) {return (paintView) canvas.findViewById(R.id.paintview);}

	static boolean inkAround(int layer, int x, int y) {
		// Samples every second pixel in a 25 by 25 square around (x, y), 169 points in all, and
		// stops at the first inked one, so a stroke that misses the exact point still passes.
		for (int dx = -12; dx <= 12; dx += 2) for (int dy = -12; dy <= 12; dy += 2) if (isInk(layer, x + dx, y + dy)) return true;
		return false;
	}
}
