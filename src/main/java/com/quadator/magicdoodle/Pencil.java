package com.quadator.magicdoodle;

/**
 * Pencil settings: the sketch tools 61 to 66 with their size, opacity and gap, kept in tbl_brush
 * rows style - decalageNoPencil (45 to 50).
 */
public class Pencil extends Brush {
	static int decalageNoPencil = 16;

	@Override
	void init() {
		setContentView(R.layout.pencil);
		styles = new int[] {61, 62, 63, 64, 65, 66};
		icons = new int[] {R.drawable.ih_pencil, R.drawable.ihb_pencil, R.drawable.ib_pencil, R.drawable.icharcoal,
				R.drawable.iinkpen, R.drawable.iairbrush};
		style = paintView.pen_style > 60 ? paintView.pen_style : CanvasPage.sketchstyle;
	}
}
