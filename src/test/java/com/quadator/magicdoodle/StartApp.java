/*
 * Launches whatever activity the package manager resolves for the app's MAIN/LAUNCHER intent,
 * under Robolectric with native graphics. It accepts the dialog that activity shows, then builds
 * the two activities it started, writing a PNG of each window under target/screens. shot idles the
 * main looper first, so pending work runs before the decor view is drawn into a bitmap of the
 * view's own size.
 */
package com.quadator.magicdoodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as its launcher would, in Robolectric, and writes a screenshot of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.quadator.magicdoodle");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Activity first = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		shot(first, "start");
		// Waits 1.5 s of real time and runs pending main-looper tasks before the latest dialog is
		// read. Its positive button starts two activities, read back in start order: quick start
		// first, then the canvas.
		Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent quickstart = shadowOf(first).getNextStartedActivity(), canvas = shadowOf(first).getNextStartedActivity();
		shot(Robolectric.buildActivity(CanvasPage.class, canvas).setup().get(), "canvas");
		shot(Robolectric.buildActivity(Ilovedle.class, quickstart).setup().get(), "quickstart");
	}

	static void shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// mkdirs creates target/screens on the first shot; later calls find it already there.
		File f = new File("target/screens/" + name + ".png"); f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {b.compress(Bitmap.CompressFormat.PNG, 100, out);}
		System.out.println("screen: " + f.getAbsolutePath());
	}
}
