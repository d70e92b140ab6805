/*
 * Edits one tool's opacity, size and gap and hands them to the drawing page through static fields
 * of paintView, GlobalParam and CanvasPage. onCreate first calls init, which subclasses override
 * to set the layout, the styles and icons arrays and the starting style. It then builds the
 * gallery and the three bars, and ends with choose(style). choose reads stored values through load
 * and pushes them into the bars, whose listeners write back into alpha, size and gap as the user
 * moves them. Only OK calls apply, which copies those fields into the shared state and updates the
 * tool's tbl_brush row.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Brush settings: one of the brushes 4 to 47, the fill tool (1) or a smudge (0 to -3), with its
 * opacity, size and gap. OK hands them to the drawing page and stores a brush's settings in its
 * tbl_brush row; Back changes nothing. Pencil and Eraser reuse this screen for their own tools.
 */
public class Brush extends Activity implements ColorPickerDialog.OnColorChangedListener {
	/** The tools offered in the gallery, and their pictures at the same index. */
	int[] styles, icons;
	/**
	 * The size bar spans sizemin to sizemax, and progress p means size p + sizemin. For a brush,
	 * sizemin 1 and sizemax 31 give a bar of max 30, where progress 4 is size 5.
	 */
	int style, alpha = GlobalParam.alpha, sizemin = 1, sizemax = 31;
	/**
	 * Both start from the drawing page's current values. The gap bar covers 1.0 to 30.0 in steps
	 * of 0.1, since its max is 290 and 1 + 290 / 10 = 30.
	 */
	float size = GlobalParam.penSize, gap = paintView.repeat;
	/**
	 * The bindbar listener tells the bars apart by comparing against these fields, so they are
	 * assigned from bindbar's return before choose first moves any bar.
	 */
	private SeekBar opacitybar, pensizebar, repetebar;

	/**
	 * The paint takes the picked colour at once, without going through OK.
	 */
	public void colorChanged(int color) {paintView.mPaint.setColor(color);}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must run before the gallery loop, because it sets the content view, styles, icons and
		// the starting style that the rest of onCreate uses.
		init();
		LinearLayout gallery = (LinearLayout) findViewById(R.id.gallery);
		// Builds one picture per tool, with the picture taken from icons at the same index; a tap
		// picks that tool.
		for (int i = 0; i < styles.length; i++) {
			ImageView img = new ImageView(this); img.setImageResource(icons[i]); img.setPadding(4, 4, 4, 4);
			// The loop index changes, so each listener captures its own final copy of the style.
			final int choice = styles[i];
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {choose(choice);}});
			gallery.addView(img);
		}
		// Each bar also gets a minus and a plus button that step it by one.
		opacitybar = bindbar(R.id.opacitybar, R.id.opacminus, R.id.opacplus);
		pensizebar = bindbar(R.id.pensizebar, R.id.sizeminus, R.id.sizeplus);
		repetebar = bindbar(R.id.repetebar, R.id.gapminus, R.id.gapplus);
		// OK applies the settings and then closes the screen. Back only closes, so the shared
		// state and the database stay as they were.
		findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {apply(); finish();}});
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {finish();}});
		// Runs last because it sets the max and progress of the bars, which must exist by then.
		choose(style);
	}

	/** The brush screen's own layout, tools, smudge bar and buttons. */
	void init() {
		setContentView(R.layout.brush);
		// Slot 0 is the fill tool (1), and slots 1 to 44 hold brushes 4 to 47 (i + 3). That gives
		// 45 entries, matching the 45 pictures in icons.
		styles = new int[45]; styles[0] = 1;
		for (int i = 1; i < styles.length; i++) styles[i] = i + 3;
		icons = new int[] {R.drawable.fill_button_2, R.drawable.flat_fill, R.drawable.ismallrond_brush, R.drawable.iround_brush,
				R.drawable.isquare_brush, R.drawable.iair_brush, R.drawable.ihatch_1, R.drawable.ihatch_2, R.drawable.ihatch_3,
				R.drawable.ihatch_4, R.drawable.ihatch_5, R.drawable.ihatch_6, R.drawable.ihatch_7, R.drawable.ihatch_8,
				R.drawable.ihatch_9, R.drawable.ihatch_10, R.drawable.ihatch_11, R.drawable.ihatch_12, R.drawable.ihatch_13,
				R.drawable.ihatch_14, R.drawable.ihatch_15, R.drawable.ihatch_16, R.drawable.ihatch_17, R.drawable.ihatch_18,
				R.drawable.ihatch_19, R.drawable.ihatch_20, R.drawable.ihatch_21, R.drawable.ihatch_22, R.drawable.ihatch_23,
				R.drawable.ihatch_24, R.drawable.ihatch_25, R.drawable.ihatch_26, R.drawable.ihatch_27, R.drawable.ihatch_28,
				R.drawable.ihatch_29, R.drawable.ihatch_30, R.drawable.ihatch_31, R.drawable.ihatch_31_antislash,
				R.drawable.ihatch_32, R.drawable.ihatch_33, R.drawable.ihatch_34, R.drawable.ihatch_35, R.drawable.isolid_brush,
				R.drawable.ieraser_11, R.drawable.ieraser_12};
		style = paintView.pen_style;
		// Styles above 47, and styles 2 and 3, have no place in this gallery, so the screen opens
		// on the last brush stored in CanvasPage.penstyle instead. Smudges (0 to -3), the fill
		// tool and brushes 4 to 47 are kept.
		if (style > 47 || style == 2 || style == 3) style = CanvasPage.penstyle;
		final int[] smudges = {R.id.smudge1, R.id.smudge_blend, R.id.lightsmudge, R.id.darksmudge};
		for (int i = 0; i < smudges.length; i++) {
			// The four smudge buttons give choices 0, -1, -2 and -3, in the order smudge1, blend,
			// light, dark.
			final int choice = -i;
			findViewById(smudges[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {choose(choice);}});
		}
		findViewById(R.id.smudge_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {View bar = findViewById(R.id.smudge_bar);
			bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);}});
		findViewById(R.id.bt_col).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the palette setting on, the palette screen opens; otherwise a colour picker
				// opens on the current colour.
				if (GlobalParam.isPalette) startActivity(new Intent(Brush.this, colPalette.class));
				else new ColorPickerDialog(Brush.this, Brush.this, GlobalParam.clr1).show();}});
		findViewById(R.id.bt_pen).setOnClickListener(new View.OnClickListener() {
			// Swaps to the Pencil screen and closes this one without applying anything.
			public void onClick(View v) {startActivity(new Intent(Brush.this, Pencil.class)); finish();}});
	}

	/** tbl_brush row of a brush (4 to 47) or a sketch tool (above 60); 0 for tools without one. */
	int brushrow(int style) {
		// Sketch tools map through decalageNoPencil (16), so 61 gives row 45 and 66 gives row 50.
		if (style > 60) return style - Pencil.decalageNoPencil;
		// Brush 17, for example, is row 14. The fill tool and the smudges return 0, which load and
		// apply treat as having no row.
		return (style >= 4 && style <= 47) ? style - 3 : 0;
	}

	private SeekBar bindbar(int barid, int minusid, int plusid) {
		final SeekBar bar = (SeekBar) findViewById(barid);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Opacity progress 0 to 254 becomes alpha 1 to 255. Size is progress plus sizemin,
				// and gap is 1 plus a tenth of the progress.
				if (bar == opacitybar) alpha = progress + 1;
				else if (bar == pensizebar) size = progress + sizemin;
				else gap = 1 + progress / 10f;
				shownumbers();
			}});
		findViewById(minusid).setOnClickListener(new View.OnClickListener() {
			// SeekBar clamps the step to 0..max and reports the change through onProgressChanged
			// like a drag.
			public void onClick(View v) {bar.incrementProgressBy(-1);}});
		findViewById(plusid).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {bar.incrementProgressBy(1);}});
		return bar;
	}

	/** Takes a tool from the gallery or the smudge bar, with its stored settings. */
	void choose(int choice) {
		style = choice;
		load();
		// Stops at the last index when the style isn't in the gallery. Smudges show the smudge
		// picture instead of an entry from icons.
		int i = 0; while (i < styles.length - 1 && styles[i] != style) i++;
		((ImageView) findViewById(R.id.brushimg)).setImageResource(style <= 0 ? R.drawable.smudge_button : icons[i]);
		((TextView) findViewById(R.id.No_brush)).setText("No. " + style);
		// setMax and setProgress fire onProgressChanged, which would overwrite the fields with
		// values cut to whole bar steps. The loaded values are kept here and restored afterwards,
		// so a stored size of 8.6 stays 8.6 even though the bar shows step 7.
		float keepsize = size, keepgap = gap; int keepalpha = alpha;
		sizemin = style <= 0 ? 0 : 1;
		pensizebar.setMax(sizemax - sizemin); opacitybar.setMax(254); repetebar.setMax(290);
		// For example, alpha 80 gives progress 79, size 8 on a brush gives 7, and gap 2.5 gives
		// (2.5 - 1) * 10 = 15.
		opacitybar.setProgress(keepalpha - 1); pensizebar.setProgress((int) keepsize - sizemin); repetebar.setProgress((int) ((keepgap - 1) * 10));
		alpha = keepalpha; size = keepsize; gap = keepgap;
		shownumbers();
	}

	void shownumbers() {
		((TextView) findViewById(R.id.opacnumbertext1)).setText(String.valueOf(alpha));
		((TextView) findViewById(R.id.sizenumbertext1)).setText(String.valueOf((int) size));
		((TextView) findViewById(R.id.gapnumbertext1)).setText(String.format("%.1f", gap));
	}

	/** Reads the chosen tool's settings: its tbl_brush row, or the smudge size. */
	void load() {
		// Smudges share one size from GlobalParam; their alpha and gap stay as they were.
		if (style <= 0) size = GlobalParam.smudgesize;
		if (brushrow(style) == 0) return;
		SQLiteDatabase db = openOrCreateDatabase(magicdoodle.brushtbl, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		Cursor cs = db.query("tbl_brush", new String[] {"opacity", "brushsize", "gap"}, "id=?",
				new String[] {String.valueOf(brushrow(style))}, null, null, null);
		// If no row has that id, the fields keep their previous values.
		if (cs.moveToFirst()) {alpha = cs.getInt(0); size = cs.getFloat(1); gap = cs.getFloat(2);}
		cs.close(); db.close();
	}

	/** OK: the drawing page takes the tool and its settings, and a brush's row keeps them. */
	void apply() {
		GlobalParam.isRubber = false;
		paintView.pen_style = style;
		// A smudge stores only its size and style; alpha, gap and the database are left alone. The
		// fill tool has no row and skips both branches, so it changes only pen_style.
		if (style <= 0) {GlobalParam.smudgesize = (int) size; CanvasPage.smudgestyle = style;}
		else if (brushrow(style) > 0) {
			GlobalParam.alpha = alpha; GlobalParam.penSize = size; paintView.repeat = gap;
			// Remembers the last tool of each family, sketch or brush, for the drawing page.
			if (style > 60) CanvasPage.sketchstyle = style; else CanvasPage.penstyle = style;
			ContentValues values = new ContentValues();
			values.put("opacity", alpha); values.put("brushsize", size);
			// For styles 4 and 8 the stored gap is not written, although paintView.repeat still
			// takes the screen's gap.
			if (style != 4 && style != 8) values.put("gap", gap);
			SQLiteDatabase db = openOrCreateDatabase(magicdoodle.brushtbl, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// An update, not an insert: if the row is missing, nothing is stored.
			db.update("tbl_brush", values, "id=?", new String[] {String.valueOf(brushrow(style))});
			db.close();
		}
		// Resets the paint from the shared values, so for a smudge or the fill tool it keeps the
		// previous brush's opacity and width.
		paintView.mPaint.setColor(GlobalParam.clr1); paintView.mPaint.setAlpha(GlobalParam.alpha);
		paintView.mPaint.setStrokeWidth(GlobalParam.penSize);
	}
}
