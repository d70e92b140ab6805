/*
 * Sets up the app's Robolectric tests, which run with native graphics so bitmaps hold real pixels.
 * Before each test, resetStatics puts the static fields of GlobalParam, paintView, CanvasPage and
 * MyDrawings back to fixed values, so one test's changes don't carry into the next. The launch
 * helpers start the launcher and build the drawing page from the intent it starts. open and close
 * keep each controller in a map so a screen can later be paused, stopped and destroyed. The
 * remaining helpers send touches, click views, answer dialogs and read pixels.
 */
package com.quadator.magicdoodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Shared steps of the app's tests: fresh static state, the launch, touches and dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	@Before
	public void resetStatics() {
		// Controllers left over from the previous test are dropped.
		controllers.clear();
		// clr_bg -1 is 0xFFFFFFFF, opaque white.
		GlobalParam.curW = 0; GlobalParam.curH = 0; GlobalParam.clr1 = 0xFF000000; GlobalParam.clr_bg = -1;
		GlobalParam.alpha = 255; GlobalParam.penSize = 5; GlobalParam.isRubber = false; GlobalParam.rubberstyle = 6;
		GlobalParam.rubbersize = 20; GlobalParam.opacityrubber = 255; GlobalParam.smudgesize = 10;
		GlobalParam.lastcolor.clear(); GlobalParam.lastbrush.clear(); GlobalParam.No_palette = 0; GlobalParam.isPalette = false;
		GlobalParam.setbg = false; GlobalParam.isSwitchClr = false; GlobalParam.isBlindMode = false;
		GlobalParam.multitouch_setting = false; GlobalParam.loadImg = false; GlobalParam.satpos = -1000;
		GlobalParam.valuepos = -1000; GlobalParam.No_Edit = -1;
		paintView.mBitmap.clear(); paintView.mMap.clear(); paintView.No_layer.clear(); paintView.drawatlayer = 0;
		// Tests rely on these starting tools: sketch 63 current, last brush 17, last abstract 48,
		// and smudge -1.
		paintView.no_img = 0; paintView.pen_style = 63; paintView.scrollX = 0; paintView.scrollY = 0;
		paintView.isEyedrop = false; paintView.img = null; paintView.repeat = 2.9f; paintView.repeatEraser = 3;
		paintView.ZOOMMAX = 16.04f; paintView.ZOOMMIN = 0.5f; paintView.isLayerTransf = false; paintView.isPlayAnimMode = false;
		CanvasPage.clearanim(); CanvasPage.layeralp.clear(); CanvasPage.gridmodel = 0; CanvasPage.penstyle = 17;
		CanvasPage.abstractstyle = 48; CanvasPage.sketchstyle = 63; CanvasPage.smudgestyle = -1; MyDrawings.isOldTable = false;
	}

	/** Starts the launcher activity and waits out its one-second delay, until it moves on or asks. */
	static magicdoodle launch() throws Exception {
		// setup runs the launcher through create, start and resume.
		magicdoodle start = Robolectric.buildActivity(magicdoodle.class).setup().get();
		int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
		// Polls at most 200 times, 50 ms apart (about ten seconds), and stops once the launcher
		// finishes or a new dialog is shown.
		for (int i = 0; i < 200 && !start.isFinishing() && org.robolectric.shadows.ShadowDialog.getShownDialogs().size() == shown; i++) {Thread.sleep(50); idle();}
		return start;
	}

	/** A later launch, which goes straight to the drawing page. */
	static CanvasPage canvas() throws Exception {return canvasController().get();}

	static org.robolectric.android.controller.ActivityController<CanvasPage> canvasController() throws Exception {
		// The file marks the app as launched before, which sends the launcher down the
		// later-launch path.
		new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "premierlance.txt").createNewFile();
		// The drawing page is built from the intent the launcher started.
		org.robolectric.android.controller.ActivityController<CanvasPage> c = Robolectric.buildActivity(CanvasPage.class, next(launch())).setup();
		controllers.put(c.get(), c); idle();
		return c;
	}

	/**
	 * Maps each open activity to its controller so close can drive its lifecycle.
	 */
	static java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers = new java.util.HashMap<>();

	static Activity open(Intent intent) throws Exception {
		// Throws ClassCastException if the class named in the intent is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c); idle();
		return c.get();
	}

	/** Ends a finished screen as Android would: pause, stop and destroy. */
	static void close(Activity a) {controllers.remove(a).pause().stop().destroy(); idle();}

	/**
	 * Each call takes the next started intent off Robolectric's queue, so a second call returns
	 * the one after it.
	 */
	static Intent next(Activity a) {return shadowOf(a).getNextStartedActivity();}

	/**
	 * Runs the tasks already posted to the main looper.
	 */
	static void idle() {shadowOf(Looper.getMainLooper()).idle();}

	/** Lets a background thread that posts back to the main thread (the save dialogs) finish. */
	static void settle() throws Exception {Thread.sleep(300); idle();}

	static String text(Activity a, int id) {return ((android.widget.TextView) a.findViewById(id)).getText().toString();}

	static void click(Activity a, int id) {a.findViewById(id).performClick(); idle();}

	static AlertDialog dialog() {return (AlertDialog) ShadowAlertDialog.getLatestDialog();}

	static void answer(int which) {dialog().getButton(which).performClick(); idle();}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event in the view's own coordinates, recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0); v.dispatchTouchEvent(e); e.recycle();
	}

	/** A finger stroke from (x1, y1) to (x2, y2) in ten moves. */
	static void stroke(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		// From (40, 150) to (100, 150), the moves fall at x = 46, 52 and so on up to 100.
		for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(v, MotionEvent.ACTION_UP, x2, y2); idle();
	}

	static int pixel(int layer, int x, int y) {return paintView.mBitmap.get(layer).getPixel(x, y);}

	/** Whether any pixel within 4 px of (x, y) on the layer is painted (the eraser's soft edge leaves a faint trace). */
	static boolean isInk(int layer, int x, int y) {
		// Checks a 9 by 9 square, counting a pixel as ink when its alpha is above 24 of 255.
		for (int dx = -4; dx <= 4; dx++) for (int dy = -4; dy <= 4; dy++) if (Color.alpha(pixel(layer, x + dx, y + dy)) > 24) return true;
		return false;
	}
}
