/*
 * Launches the start activity magicdoodle and checks its first-run setup. This covers the screen
 * width, colour and brush defaults in GlobalParam, the seeded brush database, the drawings table
 * and marker files in the files dir. It also checks the multitouch question, whose answer sets
 * GlobalParam.multitouch_setting and decides whether activezoom.txt is written. After either
 * answer it starts quick start and then the canvas. A second launch in the same test starts only
 * the canvas, keeps an edited brush row and turns multitouch back on. Other tests cover a mounted
 * storage card and the how-to-use screen.
 */
package com.quadator.magicdoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class StartTest extends AppTestBase {
	@Test
	public void firstLaunchSetsUpAndAsksForMultitouch() throws Exception {
		magicdoodle start = launch();
		assertEquals(320, GlobalParam.ScreenW);
		assertEquals(14, GlobalParam.lastcolor.size());
		assertEquals(Integer.valueOf(63), GlobalParam.lastbrush.get(0));
		SQLiteDatabase db = start.openOrCreateDatabase(magicdoodle.brushtbl, 0, null);
		// The brush table is seeded with 50 rows; row 47 has opacity 80 and size 8, and
		// LastToolsTable exists but is empty.
		assertEquals(50, db.rawQuery("SELECT id FROM tbl_brush", null).getCount());
		Cursor cs = db.rawQuery("SELECT opacity, brushsize FROM tbl_brush WHERE id = 47", null);
		cs.moveToFirst(); assertEquals(80, cs.getInt(0)); assertEquals(8, cs.getInt(1));
		assertEquals(0, db.rawQuery("SELECT id FROM LastToolsTable", null).getCount());
		// The query only proves tbl_pic_layers exists: rawQuery on a missing table throws.
		start.openOrCreateDatabase(MyDrawings.DATABASE_NAME, 0, null).rawQuery("SELECT id FROM tbl_pic_layers", null).close();
		assertTrue(new File(start.getFilesDir(), "premierlance.txt").exists());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(GlobalParam.multitouch_setting);
		assertTrue(new File(start.getFilesDir(), "activezoom.txt").exists());
		assertEquals(Ilovedle.class.getName(), next(start).getComponent().getClassName());
		assertEquals(CanvasPage.class.getName(), next(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void firstLaunchWithAStorageCardKeepsTheDrawingsItCannotCopy() throws Exception {
		// An old drawings database with one BLOB row is placed in the app's database dir.
		// MyDrawings paths are pointed at external storage and the card is marked mounted. After
		// launch the file exists at both the card path and the internal path.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(MyDrawings.DATABASE_NAME, 0, null);
		old.execSQL("CREATE TABLE tbl_pic_layers (id INTEGER PRIMARY KEY AUTOINCREMENT, mBitmap BLOB)");
		old.execSQL("INSERT INTO tbl_pic_layers (mBitmap) VALUES (x'010203')"); old.close();
		MyDrawings.DATABASE_PATH = Environment.getExternalStorageDirectory() + "/magicdoodle";
		MyDrawings.DATABASE_FILENAME = MyDrawings.DATABASE_PATH + "/" + MyDrawings.DATABASE_NAME;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		assertTrue(new File(MyDrawings.DATABASE_FILENAME).exists());
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(MyDrawings.DATABASE_NAME).exists());
	}

	@Test
	public void cancellingTheDialogLeavesMultitouchOff() throws Exception {
		magicdoodle start = launch();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(GlobalParam.multitouch_setting);
		assertFalse(new File(start.getFilesDir(), "activezoom.txt").exists());
		assertEquals(Ilovedle.class.getName(), next(start).getComponent().getClassName());
		assertEquals(CanvasPage.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void laterLaunchGoesStraightToTheCanvasAndKeepsBrushes() throws Exception {
		magicdoodle first = launch();
		// The first launch is answered and both its started intents consumed. Brush row 2 is
		// edited to opacity 33 and multitouch cleared by hand, so the second launch's effects can
		// be seen.
		answer(AlertDialog.BUTTON_POSITIVE); next(first); next(first);
		SQLiteDatabase db = first.openOrCreateDatabase(magicdoodle.brushtbl, 0, null);
		db.execSQL("UPDATE tbl_brush SET opacity = 33 WHERE id = 2"); db.close();
		GlobalParam.multitouch_setting = false;
		magicdoodle again = launch();
		// The second launch sets multitouch again, starts the canvas and nothing more, and leaves
		// row 2 at 33.
		assertTrue(GlobalParam.multitouch_setting);
		assertEquals(CanvasPage.class.getName(), next(again).getComponent().getClassName());
		assertNull(next(again));
		Cursor cs = again.openOrCreateDatabase(magicdoodle.brushtbl, 0, null).rawQuery("SELECT opacity FROM tbl_brush WHERE id = 2", null);
		cs.moveToFirst(); assertEquals(33, cs.getInt(0));
	}

	@Test
	public void versionInfoOpensHowToUseAndItsQuickStart() throws Exception {
		CanvasPage canvas = canvas();
		// Menu item 20 opens howtouse, whose v8 text begins with the 2.8.1 notes. Its quick-start
		// button starts Ilovedle and finishes the screen.
		shadowOf(canvas).clickMenuItem(20);
		howtouse info = (howtouse) open(next(canvas));
		assertTrue(((TextView) info.findViewById(R.id.v8)).getText().toString().startsWith("2.8.1版本新增功能"));
		click(info, R.id.quickstart_bt);
		assertEquals(Ilovedle.class.getName(), next(info).getComponent().getClassName());
		assertTrue(info.isFinishing());
	}
}
