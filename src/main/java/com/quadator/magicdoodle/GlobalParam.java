package com.quadator.magicdoodle;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Vector;

/**
 * App-wide state shared by every screen as static fields.
 */
public class GlobalParam {
	static int ScreenW = 0, ScreenH = 0;
	/** Canvas size; 0 lets the drawing view take its own size. */
	static int curW = 0, curH = 0;
	static int clr1 = Color.BLACK, clr_bg = Color.WHITE;
	static int alpha = 255;
	static float penSize = 5;
	static boolean isRubber = false;
	static int rubberstyle = 6, rubbersize = 20, opacityrubber = 255;
	static Paint mRubber = new Paint();
	static int smudgesize = 10;
	static Vector<Integer> lastcolor = new Vector<Integer>();
	static Vector<Integer> lastbrush = new Vector<Integer>();
	static int No_palette = 0;
	static boolean isPalette = false, setbg = false, isSwitchClr = false, isBlindMode = false;
	static boolean multitouch_setting = false, loadImg = false;
	/** Marker positions of the colour wheel's two bars; -1000 means not placed yet. */
	static float satpos = -1000, valuepos = -1000;
	/** Row id of the stored drawing being edited; -1 for none. */
	static Integer No_Edit = -1;
}
