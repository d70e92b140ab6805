/*
 * Opens each tool's settings screen from the canvas and picks an entry in its gallery strip or
 * list. It then adjusts the opacity, size and gap controls and checks what OK or back leaves in
 * paintView, GlobalParam, CanvasPage and the tbl_brush row of the chosen brush. pick clicks a
 * gallery child by position. row reads a brush row back as opacity, size and gap times ten
 * rounded, so a stored gap of 2.8 compares as 28. In the brush and pencil tests, back leaves
 * pen_style as OK last set it.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens of the tools: Brush, Pencil, Eraser and RandomBrush. */
public class ToolScreensTest extends AppTestBase {
	static void pick(Activity screen, int index) {((ViewGroup) screen.findViewById(R.id.gallery)).getChildAt(index).performClick(); idle();}

	static int[] row(Activity a, int id) {
		// The gap column is multiplied by 10 in SQL and rounded in Java, so float error in 2.8
		// still compares as 28.
		Cursor cs = a.openOrCreateDatabase(magicdoodle.brushtbl, 0, null).rawQuery("SELECT opacity, brushsize, gap * 10 FROM tbl_brush WHERE id = " + id, null);
		cs.moveToFirst(); return new int[] {cs.getInt(0), cs.getInt(1), Math.round(cs.getFloat(2))};
	}

	@Test
	public void brushScreenSetsTheBrushAndStoresItsSettings() throws Exception {
		ActivityController<CanvasPage> controller = canvasController();
		CanvasPage canvas = controller.get();
		// clr1 is set to blue before the brush button is pressed twice and the next started intent
		// is opened as Brush, which starts on No. 17 with the ihatch_9 image.
		GlobalParam.clr1 = 0xFF0000FF;
		click(canvas, R.id.pen_normal); click(canvas, R.id.pen_normal);
		Brush brush = (Brush) open(next(canvas));
		assertEquals("No. 17", text(brush, R.id.No_brush));
		assertEquals(R.drawable.ihatch_9, shadowOf(((ImageView) brush.findViewById(R.id.brushimg)).getDrawable()).getCreatedFromResId());
		// Gallery position 6 shows No. 9 with that row's opacity 65, size 15 and gap 2.9.
		pick(brush, 6);
		assertEquals("No. 9", text(brush, R.id.No_brush));
		assertEquals("65", text(brush, R.id.opacnumbertext1)); assertEquals("15", text(brush, R.id.sizenumbertext1));
		assertEquals("2.9", text(brush, R.id.gapnumbertext1));
		// opac+ raises 65 to 66 and gap- lowers 2.9 to 2.8. Size bar progress 19 shows 20, one
		// above the progress.
		click(brush, R.id.opacplus); click(brush, R.id.gapminus);
		((SeekBar) brush.findViewById(R.id.pensizebar)).setProgress(19);
		assertEquals("66", text(brush, R.id.opacnumbertext1)); assertEquals("20", text(brush, R.id.sizenumbertext1));
		assertEquals("2.8", text(brush, R.id.gapnumbertext1));
		// OK finishes the screen and applies pen_style 9, alpha 66, penSize 20 and repeat 2.8. It
		// also stores 66, 20 and 28 in row 6, the row of gallery position 6.
		click(brush, R.id.bt_ok);
		assertTrue(brush.isFinishing());
		assertEquals(9, paintView.pen_style); assertEquals(66, GlobalParam.alpha); assertEquals(20f, GlobalParam.penSize, 0.01f);
		assertEquals(2.8f, paintView.repeat, 0.01f);
		assertArrayEquals(new int[] {66, 20, 28}, row(canvas, 6));
		// After pause and resume the canvas shows the blue brush button, 40 in brushsize_text and
		// a blue preview pixel in img, compared with alpha forced opaque.
		controller.pause().resume(); idle();
		assertEquals(R.drawable.brush_button_blue, CanvasControlsTest.image(canvas, R.id.pen_normal));
		assertEquals("40", text(canvas, R.id.brushsize_text));
		assertEquals(Color.BLUE, paintView.img.getPixel(15, 15) | 0xFF000000);
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		// Scans row 200 from x 150 to the first pixel with nonzero alpha, then compares RGB only,
		// since the brush draws at opacity 66.
		int x = 150; while (Color.alpha(pixel(paintView.drawatlayer, x, 200)) == 0) x++;
		assertEquals(Color.BLUE & 0xFFFFFF, pixel(paintView.drawatlayer, x, 200) & 0xFFFFFF);
		click(canvas, R.id.pen_normal);
		Brush again = (Brush) open(next(canvas));
		// Moving to position 1 and back to 6 shows row 6's stored 66. A size change followed by
		// back leaves pen_style, penSize and row 6 as they were.
		pick(again, 1);
		pick(again, 6);
		assertEquals("66", text(again, R.id.opacnumbertext1));
		((SeekBar) again.findViewById(R.id.pensizebar)).setProgress(3);
		click(again, R.id.bt_back);
		assertEquals(9, paintView.pen_style); assertEquals(20f, GlobalParam.penSize, 0.01f);
		assertArrayEquals(new int[] {66, 20, 28}, row(canvas, 6));
	}

	@Test
	public void brushScreenOffersSmudgesColourAndPencil() throws Exception {
		CanvasPage canvas = canvas();
		click(canvas, R.id.pen_normal); click(canvas, R.id.pen_normal);
		Brush brush = (Brush) open(next(canvas));
		// Smudge opens the smudge bar, and smudge1 shows No. 0. Size progress 0 and OK set
		// pen_style, smudgesize and smudgestyle to 0, and a stroke then records 0 in history.
		click(brush, R.id.smudge_bt);
		assertEquals(View.VISIBLE, brush.findViewById(R.id.smudge_bar).getVisibility());
		click(brush, R.id.smudge1);
		assertEquals("No. 0", text(brush, R.id.No_brush));
		((SeekBar) brush.findViewById(R.id.pensizebar)).setProgress(0);
		click(brush, R.id.bt_ok);
		assertEquals(0, paintView.pen_style); assertEquals(0, GlobalParam.smudgesize); assertEquals(0, CanvasPage.smudgestyle);
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		assertEquals(0, (int) paintView.histpenstyle.lastElement());
		click(canvas, R.id.pen_normal);
		brush = (Brush) open(next(canvas));
		assertEquals("No. 0", text(brush, R.id.No_brush));
		// Before isPalette is set the colour button shows a ColorPickerDialog; with isPalette true
		// it starts colPalette, and the pencil button starts Pencil.
		click(brush, R.id.bt_col);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		GlobalParam.isPalette = true;
		click(brush, R.id.bt_col);
		assertEquals(colPalette.class.getName(), next(brush).getComponent().getClassName());
		click(brush, R.id.bt_pen);
		assertEquals(Pencil.class.getName(), next(brush).getComponent().getClassName());
	}

	@Test
	public void pencilScreenSetsTheSketchToolAndItsRow() throws Exception {
		CanvasPage canvas = canvas();
		click(canvas, R.id.sketch_pen);
		Pencil pencil = (Pencil) open(next(canvas));
		// Pencil opens on No. 63. Position 3 shows opacity 30 and size 20, and size+ with opac-
		// make them 21 and 29.
		assertEquals("No. 63", text(pencil, R.id.No_brush));
		pick(pencil, 3);
		assertEquals("30", text(pencil, R.id.opacnumbertext1)); assertEquals("20", text(pencil, R.id.sizenumbertext1));
		click(pencil, R.id.sizeplus); click(pencil, R.id.opacminus);
		click(pencil, R.id.bt_ok);
		// OK sets pen_style and sketchstyle to 64, penSize 21 and alpha 29, and stores 29, 21 and
		// gap 4.0, read as 40, in row 48.
		assertEquals(64, paintView.pen_style); assertEquals(64, CanvasPage.sketchstyle);
		assertEquals(21f, GlobalParam.penSize, 0.01f); assertEquals(29, GlobalParam.alpha);
		assertArrayEquals(new int[] {29, 21, 40}, row(canvas, 48));
		click(canvas, R.id.sketch_pen);
		pencil = (Pencil) open(next(canvas));
		// Picking position 0 and pressing back keeps pen_style at 64.
		pick(pencil, 0);
		click(pencil, R.id.bt_back);
		assertEquals(64, paintView.pen_style);
	}

	@Test
	public void eraserScreenTurnsTheEraserOnWithItsShape() throws Exception {
		CanvasPage canvas = canvas();
		View pv = canvas.findViewById(R.id.paintview);
		// A long stroke across y 200 gives the eraser something to remove.
		stroke(pv, 40, 200, 280, 200);
		click(canvas, R.id.rubberpen); click(canvas, R.id.rubberpen);
		Eraser eraser = (Eraser) open(next(canvas));
		assertEquals("橡皮擦", text(eraser, R.id.texttitre));
		// The first pass picks position 5, sets size progress 29 and backs out, leaving
		// rubberstyle 6. The second pass sets the size first and the shape after, shows 30, and OK
		// turns the rubber on with style 45 and size 30.
		pick(eraser, 5);
		((SeekBar) eraser.findViewById(R.id.pensizebar)).setProgress(29);
		click(eraser, R.id.bt_back);
		assertEquals(6, GlobalParam.rubberstyle);
		eraser = (Eraser) open(new android.content.Intent(canvas, Eraser.class));
		((SeekBar) eraser.findViewById(R.id.pensizebar)).setProgress(29);
		pick(eraser, 5);
		assertEquals("30", text(eraser, R.id.sizenumbertext1));
		click(eraser, R.id.bt_ok);
		assertTrue(GlobalParam.isRubber); assertEquals(45, GlobalParam.rubberstyle); assertEquals(30, GlobalParam.rubbersize);
		// A vertical erase through x 160 clears (160, 200) and (150, 200), while ink at x 100
		// stays. History records the style negated, -45.
		stroke(pv, 160, 150, 160, 250);
		assertFalse(isInk(paintView.drawatlayer, 160, 200));
		assertFalse(isInk(paintView.drawatlayer, 150, 200));
		assertTrue(isInk(paintView.drawatlayer, 100, 200));
		assertEquals(-45, (int) paintView.histpenstyle.lastElement());
	}

	@Test
	public void randomBrushListTakesAnAbstractBrush() throws Exception {
		CanvasPage canvas = canvas();
		click(canvas, R.id.pen_rand);
		RandomBrush random = (RandomBrush) open(next(canvas));
		ListView list = (ListView) random.findViewById(R.id.randlistvw);
		// The list holds 7 entries. The randclr box sets isSwitchClr, and the blind box toggles
		// isBlindMode on and off.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("飞溅", text(random, R.id.titre_tool));
		click(random, R.id.randclr_box); assertTrue(GlobalParam.isSwitchClr);
		click(random, R.id.blind_box); assertTrue(GlobalParam.isBlindMode);
		click(random, R.id.blind_box); assertFalse(GlobalParam.isBlindMode);
		// Item 3 sets pen_style and abstractstyle to 51 and finishes the screen; a stroke then
		// leaves ink near (160, 200) on the drawing layer.
		shadowOf(list).performItemClick(3);
		assertEquals(51, paintView.pen_style); assertEquals(51, CanvasPage.abstractstyle);
		assertTrue(random.isFinishing());
		stroke(canvas.findViewById(R.id.paintview), 60, 200, 260, 200);
		assertTrue(DrawingPageTest.inkAround(paintView.drawatlayer, 160, 200));
		click(canvas, R.id.pen_rand);
		random = (RandomBrush) open(next(canvas));
		click(random, R.id.bt_back);
		assertTrue(random.isFinishing());
		// Opened directly, the screen's pen button starts Brush, and pen_style then reads 17.
		random = (RandomBrush) open(new android.content.Intent(canvas, RandomBrush.class));
		click(random, R.id.bt_pen);
		assertEquals(Brush.class.getName(), next(random).getComponent().getClassName());
		assertEquals(17, paintView.pen_style);
	}
}
