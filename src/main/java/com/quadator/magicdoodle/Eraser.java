package com.quadator.magicdoodle;

/**
 * Eraser settings: one of the six eraser shapes that paintView draws (GlobalParam.rubberstyle),
 * with its size, opacity and gap. OK turns the eraser on with them.
 */
public class Eraser extends Brush {
	@Override
	void init() {
		setContentView(R.layout.eraser);
		styles = new int[] {6, 7, 21, 30, 31, 45};
		icons = new int[] {R.drawable.eraser_1, R.drawable.eraser_2, R.drawable.eraser_3, R.drawable.eraser_4,
				R.drawable.eraser_5, R.drawable.eraser_6};
		style = GlobalParam.rubberstyle;
		sizemax = 41;
		alpha = GlobalParam.opacityrubber; size = GlobalParam.rubbersize; gap = paintView.repeatEraser;
	}

	/** The eraser has one size, opacity and gap for all its shapes: a shape pick keeps what the screen shows. */
	@Override
	void load() {}

	@Override
	void apply() {
		GlobalParam.rubberstyle = style; GlobalParam.rubbersize = (int) size; GlobalParam.opacityrubber = alpha;
		paintView.repeatEraser = gap; GlobalParam.isRubber = true;
		GlobalParam.mRubber.setAlpha(alpha); GlobalParam.mRubber.setStrokeWidth(size);
	}
}
