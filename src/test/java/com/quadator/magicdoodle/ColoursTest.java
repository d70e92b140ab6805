/*
 * Drives the colour features through Robolectric: the wheel dialog, the palette activity, filling
 * the background and the eyedropper. After each step it checks the shared static state in
 * GlobalParam and paintView. Helpers walk a dialog's view tree to find the wheel, its labels and
 * its image buttons. pickBlue turns wheel coordinates scaled from GlobalParam.ScreenW into
 * touches. Static flags such as isPalette and setbg are set before the colour button is clicked,
 * because they decide whether the wheel or the palette screen opens and whether a pick fills the
 * background.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The colour wheel, the palette screen, the background colour and the eyedropper. */
public class ColoursTest extends AppTestBase {
	/**
	 * Collects v and all its descendants depth-first, each parent before its children, into the
	 * given list and returns that same list; a leaf view adds only itself.
	 */
	static List<View> views(View v, List<View> into) {
		into.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	static View wheel(Dialog d) {
		// Returns the first view in tree order whose simple class name matches, so the wheel is
		// found by name alone; returns null if the dialog has none.
		for (View v : views(d.getWindow().getDecorView(), new ArrayList<View>())) if (v.getClass().getSimpleName().equals("ColorPickerView")) return v;
		return null;
	}

	static String texts(Dialog d) {
		StringBuilder sb = new StringBuilder();
		// Each label's text is followed by '|', so an assertion like "R: 0|" matches a label that
		// ends there and not one where more digits follow.
		for (View v : views(d.getWindow().getDecorView(), new ArrayList<View>())) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		return sb.toString();
	}

	static ImageButton button(Dialog d, int n) {
		// n counts ImageButtons in tree order from zero. The post-decrement tests n before
		// lowering it, so n = 1 skips the first button and returns the second. Null comes back
		// when there are fewer than n + 1 buttons.
		for (View v : views(d.getWindow().getDecorView(), new ArrayList<View>())) if (v instanceof ImageButton && n-- == 0) return (ImageButton) v;
		return null;
	}

	/** Touches the blue of the ring, then presses and releases the centre of the wheel. */
	static void pickBlue(Dialog d, boolean commit) {
		View wheel = wheel(d);
		// The test treats (c, c) as the wheel's centre, scaled from a 320-wide screen: with
		// ScreenW 320, c is 116 and the ring touch lands at (70, 195.7).
		float c = GlobalParam.ScreenW * 116 / 320f;
		// The offset (-46, 79.7) is about 92 px from the centre, the same radius as the red touch
		// at (c + 92, c) used later, so both touches hit the ring at different angles.
		touch(wheel, MotionEvent.ACTION_DOWN, c - 46, c + 79.7f); touch(wheel, MotionEvent.ACTION_UP, c - 46, c + 79.7f);
		if (commit) {touch(wheel, MotionEvent.ACTION_DOWN, c, c); touch(wheel, MotionEvent.ACTION_UP, c, c);}
		idle();
	}

	@Test
	public void wheelPicksAndCommitsThePenColour() throws Exception {
		CanvasPage canvas = canvas();
		// Recorded before committing, so the later size check proves that exactly one recent
		// colour was added.
		int recent = GlobalParam.lastcolor.size();
		click(canvas, R.id.pen_normal);
		assertEquals(17, paintView.pen_style);
		click(canvas, R.id.color);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ColorPickerDialog);
		// Without the commit the dialog stays open and only its H, B and R labels update, as
		// checked next.
		pickBlue(d, false);
		assertTrue(texts(d), texts(d).contains("H: 240|") && texts(d).contains("B: 255|") && texts(d).contains("R: 0|"));
		pickBlue(d, true);
		assertFalse(d.isShowing());
		// OR-ing in 0xFF000000 forces the paint's alpha to full, so only the RGB part is compared
		// with Color.BLUE.
		assertEquals(Color.BLUE, GlobalParam.clr1); assertEquals(Color.BLUE, paintView.mPaint.getColor() | 0xFF000000);
		assertEquals(Color.BLUE, ((ShapeDrawable) ((ImageButton) canvas.findViewById(R.id.color)).getDrawable()).getPaint().getColor());
		assertEquals(Color.BLUE, (int) GlobalParam.lastcolor.lastElement()); assertEquals(recent + 1, GlobalParam.lastcolor.size());
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		assertTrue(DrawingPageTest.inkAround(paintView.drawatlayer, 160, 200));
		click(canvas, R.id.color);
		d = ShadowDialog.getLatestDialog();
		View wheel = wheel(d); float c = GlobalParam.ScreenW * 116 / 320f;
		// Touching the ring straight right of the centre picks red, as the recent-colour check
		// below expects.
		touch(wheel, MotionEvent.ACTION_DOWN, c + 92, c); touch(wheel, MotionEvent.ACTION_UP, c + 92, c);
		// The second image button stores the wheel colour in the recent colours and shows a toast
		// but leaves the dialog open. The first button, pressed after it, closes the dialog and
		// starts the palette screen.
		button(d, 1).performClick(); idle();
		assertTrue(d.isShowing());
		assertEquals(Color.RED, (int) GlobalParam.lastcolor.lastElement());
		assertEquals("保存到最近颜色", ShadowToast.getTextOfLatestToast());
		button(d, 0).performClick(); idle();
		assertFalse(d.isShowing());
		assertEquals(colPalette.class.getName(), next(canvas).getComponent().getClassName());
	}

	@Test
	public void paletteScreenChoosesPalettesAndGivesThePenASwatch() throws Exception {
		CanvasPage canvas = canvas();
		// With isPalette set, the colour button starts colPalette instead of showing the wheel.
		// The background radio button stays disabled because setbg is not set.
		GlobalParam.isPalette = true;
		click(canvas, R.id.color);
		colPalette palette = (colPalette) open(next(canvas));
		assertEquals("色标", ((TextView) palette.findViewById(R.id.palettename)).getText().toString());
		assertFalse(palette.findViewById(R.id.radionbackground).isEnabled());
		((RadioButton) palette.findViewById(R.id.radiotheme4)).setChecked(true);
		// Checking theme 4 renames the palette and, as the next two checks show, shows swatches up
		// to col60 and hides col61.
		assertEquals("油画", ((TextView) palette.findViewById(R.id.palettename)).getText().toString());
		assertEquals(View.VISIBLE, palette.findViewById(R.id.col60).getVisibility());
		assertEquals(View.INVISIBLE, palette.findViewById(R.id.col61).getVisibility());
		int swatch = ((ShapeDrawable) ((ImageView) palette.findViewById(R.id.col3)).getDrawable()).getPaint().getColor();
		assertEquals(-10535366, swatch);
		// Choosing a swatch finishes the screen and stores both the colour and the palette number.
		// The next stroke therefore records that colour, and reopening the screen restores theme
		// 4.
		click(palette, R.id.col3);
		assertTrue(palette.isFinishing());
		assertEquals(swatch, GlobalParam.clr1); assertEquals(4, GlobalParam.No_palette);
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		assertEquals(swatch, (int) paintView.histcol.lastElement());
		click(canvas, R.id.color);
		palette = (colPalette) open(next(canvas));
		assertTrue(((RadioButton) palette.findViewById(R.id.radiotheme4)).isChecked());
		// A long click sets the colour and opens a further colPalette that shows only the wheel
		// dialog; dismissing the dialog finishes that activity.
		palette.findViewById(R.id.col5).performLongClick(); idle();
		assertEquals(-7000009, GlobalParam.clr1);
		colPalette wheelOnly = (colPalette) open(next(palette));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ColorPickerDialog);
		d.dismiss(); idle();
		assertTrue(wheelOnly.isFinishing());
		palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		click(palette, R.id.bt_clrwheel);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		click(palette, R.id.imgcol1);
		assertTrue(palette.isFinishing());
		palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		// Menu item 6 followed by OK takes the oldest recent colour, index 0 of lastcolor, as the
		// pen colour.
		int oldest = GlobalParam.lastcolor.get(0);
		shadowOf(palette).clickMenuItem(6);
		click(palette, R.id.bt_ok);
		assertEquals(oldest, GlobalParam.clr1);
		// With no recent colours the menu still has six items, and item 2 reports in a toast that
		// its slot is empty.
		GlobalParam.lastcolor.clear();
		palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(palette);
		palette.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		shadowOf(palette).clickMenuItem(2);
		assertEquals("最近颜色2 是空的.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundModeFillsTheLayerAndRecordsIt() throws Exception {
		CanvasPage canvas = canvas();
		// setbg makes the palette open with the background radio button checked, and a swatch
		// click then fills the drawing layer.
		GlobalParam.setbg = true; GlobalParam.isPalette = true;
		colPalette palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		assertTrue(((RadioButton) palette.findViewById(R.id.radionbackground)).isChecked());
		click(palette, R.id.col8);
		// The fill is recorded as a history entry of style -1700, and setbg is cleared, so
		// background mode lasts for one pick.
		assertEquals(0xFFFF0000, pixel(paintView.drawatlayer, 50, 50)); assertEquals(0xFFFF0000, GlobalParam.clr_bg);
		assertEquals(-1700, (int) paintView.histpenstyle.lastElement());
		assertFalse(GlobalParam.setbg);
		GlobalParam.setbg = true;
		GlobalParam.clr1 = 0xFF00FF00;
		palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		// In background mode, OK fills the layer with the current clr1, which is green here.
		click(palette, R.id.bt_ok);
		assertEquals(0xFF00FF00, pixel(paintView.drawatlayer, 50, 50));
		GlobalParam.setbg = true;
		click(canvas, R.id.color);
		GlobalParam.isPalette = false; GlobalParam.setbg = true;
		click(canvas, R.id.color);
		// In wheel mode the commit fills the background and records blue in the colour history,
		// while clr1 keeps its green.
		pickBlue(ShadowDialog.getLatestDialog(), true);
		assertEquals(Color.BLUE, pixel(paintView.drawatlayer, 50, 50)); assertEquals(Color.BLUE, GlobalParam.clr_bg);
		assertEquals(0xFF00FF00, GlobalParam.clr1);
		assertEquals(Integer.valueOf(Color.BLUE), paintView.histcol.lastElement());
		stroke(canvas.findViewById(R.id.paintview), 60, 300, 260, 300);
		// The first undo removes the stroke but leaves the blue fill at (160, 300); the second
		// undoes the fill and brings back the green.
		press(canvas);
		assertEquals(Color.BLUE, pixel(paintView.drawatlayer, 160, 300));
		press(canvas);
		assertEquals(0xFF00FF00, pixel(paintView.drawatlayer, 50, 50));
		// No_img marks the current history position after the two undos, so entries counts the
		// entries still in force. The assertion expects the long press to add one entry on top of
		// those.
		int entries = paintView.No_img + 1;
		GlobalParam.setbg = true; GlobalParam.isPalette = true;
		palette = (colPalette) open(new android.content.Intent(canvas, colPalette.class));
		CanvasControlsTest.longPress(palette.findViewById(R.id.col8), 5, 5);
		assertEquals(entries + 1, paintView.histpenstyle.size());
		// The long press also started a wheel-only colPalette; opening it and dismissing its
		// dialog ends it.
		open(next(palette)); ShadowDialog.getLatestDialog().dismiss(); idle();
	}

	/**
	 * Undo is pressed through touch events on the cancel view, the way DrawingPageTest.press sends
	 * them.
	 */
	static void press(CanvasPage canvas) {DrawingPageTest.press(canvas.findViewById(R.id.cancel));}

	@Test
	public void eyedropperTakesTheColourUnderTheFinger() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview);
		// Fills the drawing layer with one known colour, so any point the eyedropper touches reads
		// that colour.
		paintView.mBitmap.get(paintView.drawatlayer).eraseColor(0xFF123456);
		GlobalParam.isPalette = true;
		click(canvas, R.id.color);
		colPalette palette = (colPalette) open(next(canvas));
		// Eyedropper mode finishes the palette and shows the eyedrop preview on the canvas page.
		click(palette, R.id.eyedrop_bt);
		assertTrue(palette.isFinishing());
		assertTrue(paintView.isEyedrop);
		assertEquals(View.VISIBLE, canvas.findViewById(R.id.eyedrop).getVisibility());
		// The preview takes the colour under the touch. Leaving the mode through the settings
		// button copies that colour into clr1 and hides the preview.
		touch(pv, MotionEvent.ACTION_DOWN, 150, 200); touch(pv, MotionEvent.ACTION_MOVE, 160, 210); touch(pv, MotionEvent.ACTION_UP, 160, 210); idle();
		assertEquals(0xFF123456, ((android.graphics.drawable.ColorDrawable) canvas.findViewById(R.id.eyedrop).getBackground()).getColor());
		click(canvas, R.id.setting_bt);
		assertFalse(paintView.isEyedrop);
		assertEquals(View.INVISIBLE, canvas.findViewById(R.id.eyedrop).getVisibility());
		assertEquals(0xFF123456, GlobalParam.clr1);
	}
}
