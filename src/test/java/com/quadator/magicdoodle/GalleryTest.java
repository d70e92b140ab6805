package com.quadator.magicdoodle;

/** Saving, the gallery of drawings and the canvas size screen. */
public class GalleryTest extends AppTestBase {
	/** Lets the replay thread run until the drawing has been played back. */
	static void waitForReplay(CanvasPage canvas) throws Exception {
		paintView pv = DrawingPageTest.paintview(canvas);
		for (int i = 0; i < 200 && pv.isRunning; i++) {Thread.sleep(20); idle();}
		org.junit.Assert.assertFalse(pv.isRunning);
	}
}
