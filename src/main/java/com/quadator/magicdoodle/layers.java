/*
 * Manages up to three layer bitmaps in paintView.mBitmap. Their opacities sit in
 * CanvasPage.layeralp, a parallel list that every insert, remove and swap keeps aligned by index.
 * Each button first calls savelayerop to record the operation for paintView's history, then
 * changes the lists in place and sets paintView.drawatlayer to the layer that results. Last, it
 * calls showlayers to redraw the thumbnails and enable only the buttons the new layer count
 * permits. The fill button opens a colour choice with GlobalParam.setbg raised, import draws a
 * picked picture onto the current layer, and the transform button hands control back to the
 * drawing view.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Layers screen: the layers of paintView.mBitmap (at most three, bottom first) with their
 * opacities in CanvasPage.layeralp. Each operation is recorded as one history entry with the
 * style and arguments that paintView.PlayBack replays.
 */
public class layers extends Activity implements ColorPickerDialog.OnColorChangedListener {
	/**
	 * Add and copy are disabled once this many layers exist.
	 */
	static final int LAYERSMAX = 3;
	/**
	 * Thumbnail and label slots share their index with the layers, bottom first.
	 */
	private ImageView[] imgv = new ImageView[LAYERSMAX];
	private TextView[] layertext = new TextView[LAYERSMAX];
	/**
	 * Shows the opacity of the current layer.
	 */
	private SeekBar seebar;

	public void colorChanged(int color) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.layers);
		int[] imgid = {R.id.imgv1, R.id.imgv2, R.id.imgv3}, textid = {R.id.layertext1, R.id.layertext2, R.id.layertext3};
		for (int i = 0; i < LAYERSMAX; i++) {
			imgv[i] = (ImageView) findViewById(imgid[i]); layertext[i] = (TextView) findViewById(textid[i]);
			final int layer = i;
			imgv[i].setOnClickListener(new View.OnClickListener() {
				// Tapping a thumbnail makes that layer the one drawn on.
				public void onClick(View v) {paintView.drawatlayer = layer; showlayers();}});
		}
		findViewById(R.id.add_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Records the entry first, while drawatlayer is still the layer acted on; the
				// other buttons keep the same order.
				int cur = paintView.drawatlayer; savelayerop(-1100, null);
				// A new ARGB_8888 bitmap starts fully transparent, with the size and density of
				// layer 0.
				Bitmap map = Bitmap.createBitmap(paintView.mBitmap.get(0).getWidth(), paintView.mBitmap.get(0).getHeight(), Bitmap.Config.ARGB_8888);
				map.setDensity(paintView.mBitmap.get(0).getDensity());
				// Goes directly above the current layer at full opacity. From layers [0, 1] with 0
				// current, the new layer becomes 1 and the old 1 moves to 2.
				paintView.mBitmap.add(cur + 1, map); CanvasPage.layeralp.add(cur + 1, 255);
				paintView.drawatlayer = cur + 1; showlayers();}});
		findViewById(R.id.copylayer_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cur = paintView.drawatlayer; savelayerop(-1800, null);
				// A mutable copy of the current layer, with the same opacity, goes directly above
				// it and becomes current.
				paintView.mBitmap.add(cur + 1, paintView.mBitmap.get(cur).copy(Bitmap.Config.ARGB_8888, true));
				CanvasPage.layeralp.add(cur + 1, CanvasPage.layeralp.get(cur));
				paintView.drawatlayer = cur + 1; showlayers();}});
		findViewById(R.id.delete_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cur = paintView.drawatlayer; savelayerop(-1200, null);
				paintView.mBitmap.remove(cur); CanvasPage.layeralp.remove(cur);
				// The layer below becomes current. Deleting the bottom layer keeps index 0, which
				// now points at what was layer 1.
				paintView.drawatlayer = Math.max(0, cur - 1); showlayers();}});
		findViewById(R.id.merge_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int cur = paintView.drawatlayer; savelayerop(-1300, null);
				// Needs a layer below; showlayers enables this button only when cur >= 1.
				Bitmap below = paintView.mBitmap.get(cur - 1);
				Bitmap map = Bitmap.createBitmap(below.getWidth(), below.getHeight(), Bitmap.Config.ARGB_8888);
				map.setDensity(below.getDensity());
				Canvas cv = new Canvas(map); Paint pen = new Paint();
				// Draws the lower layer first, then the current one, each at its own opacity, onto
				// a fresh transparent bitmap, so the current layer ends on top.
				for (int j = cur - 1; j <= cur; j++) {pen.setAlpha(CanvasPage.layeralp.get(j)); cv.drawBitmap(paintView.mBitmap.get(j), 0, 0, pen);}
				// The merged bitmap replaces the lower layer and keeps that layer's opacity entry,
				// while the current layer and its opacity are removed.
				paintView.mBitmap.set(cur - 1, map); paintView.mBitmap.remove(cur); CanvasPage.layeralp.remove(cur);
				paintView.drawatlayer = cur - 1; showlayers();}});
		findViewById(R.id.miroirturnX_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savelayerop(-1400, null); Bitmap map = paintView.mBitmap.get(paintView.drawatlayer);
				// Flips x, then draws at -width so the picture lands back on the bitmap. With
				// width 320, a pixel at x = 10 is drawn at -310 and flipped to 310.
				miroirrotation(map, -1, 1, -map.getWidth(), 0); showlayers();}});
		findViewById(R.id.miroirturnY_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savelayerop(-1500, null); Bitmap map = paintView.mBitmap.get(paintView.drawatlayer);
				// The same flip along y, drawn at -height.
				miroirrotation(map, 1, -1, 0, -map.getHeight()); showlayers();}});
		// In zero-based indices, the four arrows move 0 to 1, 1 to 0, 1 to 2 and 2 to 1.
		int[] arrows = {R.id.right1_bt, R.id.left2_bt, R.id.right2_bt, R.id.left3_bt};
		for (int i = 0; i < arrows.length; i++) {
			// right1 moves layer 1 up to 2, left2 moves layer 2 down to 1, and so on.
			final int from = (i + 1) / 2, to = i % 2 == 0 ? from + 1 : from - 1;
			findViewById(arrows[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// drawatlayer is set to from before recording, so the entry's layer is from
					// and its alpha slot holds to.
					paintView.drawatlayer = from; savelayerop(-1900, to);
					Bitmap map = paintView.mBitmap.get(from); paintView.mBitmap.set(from, paintView.mBitmap.get(to)); paintView.mBitmap.set(to, map);
					int alp = CanvasPage.layeralp.get(from); CanvasPage.layeralp.set(from, CanvasPage.layeralp.get(to)); CanvasPage.layeralp.set(to, alp);
					// After the swap of bitmaps and opacities, the moved layer stays current at
					// its new index.
					paintView.drawatlayer = to; showlayers();}});
		}
		seebar = (SeekBar) findViewById(R.id.seebar);
		seebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			// Stores the opacity only when the finger lifts, giving one history entry per drag
			// rather than one per step.
			public void onStopTrackingTouch(SeekBar seekBar) {
				CanvasPage.layeralp.set(paintView.drawatlayer, seekBar.getProgress());
				savelayerop(-2000, seekBar.getProgress());}});
		findViewById(R.id.fill_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Raised before either colour choice opens. A cancelled picker lowers it, and
				// onResume lowers it again whenever this screen returns.
				GlobalParam.setbg = true;
				if (GlobalParam.isPalette) startActivity(new Intent(layers.this, colPalette.class));
				else { ColorPickerDialog clrdialog = new ColorPickerDialog(layers.this, layers.this, GlobalParam.clr_bg);
					clrdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {GlobalParam.setbg = false;}});
					clrdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// However the picker closes, the thumbnails are redrawn.
						public void onDismiss(DialogInterface dialog) {showlayers();}});
					clrdialog.show(); }}});
		findViewById(R.id.import_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 1);}});
		findViewById(R.id.trainsition_bt).setOnClickListener(new View.OnClickListener() {
			// Lets the drawing view move the layer, and lowers its minimum zoom to 0.05 before
			// returning to it.
			public void onClick(View v) {paintView.isLayerTransf = true; paintView.ZOOMMIN = 0.05f; finish();}});
		// OK and Back both just close, because every operation has already changed the layers in
		// place.
		View.OnClickListener back = new View.OnClickListener() {
			public void onClick(View v) {finish();}};
		findViewById(R.id.ok_bt).setOnClickListener(back);
		findViewById(R.id.backatlayers_bt).setOnClickListener(back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalParam.setbg = false;
		showlayers();
	}

	/** An imported picture is drawn over the current layer, stretched to its size. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the layer untouched.
		if (resultCode != RESULT_OK) return;
		try {
			Bitmap pic = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			Bitmap map = paintView.mBitmap.get(paintView.drawatlayer);
			// Recorded only after decoding succeeds and the layer is found, so an exception while
			// opening the stream adds no history entry.
			savelayerop(-2200, null);
			// A null source rectangle takes the whole picture, stretched to the whole layer
			// without keeping its aspect ratio.
			new Canvas(map).drawBitmap(pic, null, new Rect(0, 0, map.getWidth(), map.getHeight()), null);
			showlayers();
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Records a layer operation as one history entry on the current layer, after dropping the redo
	 * entries above No_img. arg goes in the alpha slot (an opacity, or the other layer of a swap).
	 */
	static void savelayerop(int style, Integer arg) {
		// Drops the redo entries, indices above No_img, from all eight parallel lists, working
		// from the end so the lower indices stay valid. With size 10 and No_img 6, entries 9, 8
		// and 7 go.
		for (int i = paintView.histpenstyle.size() - 1; i > paintView.No_img; i--) {
			paintView.histcol.remove(i); paintView.histalpha.remove(i); paintView.histgap.remove(i); paintView.histpensize.remove(i);
			paintView.histpath.remove(i); paintView.histsymtry.remove(i); paintView.histNolayer.remove(i); paintView.histpenstyle.remove(i);
		}
		paintView.histpenstyle.add(style); paintView.histNolayer.add(paintView.drawatlayer);
		// Every list grows by one so all stay aligned. Only the style, the layer and arg are
		// filled; the other slots are null.
		paintView.histcol.add(null); paintView.histalpha.add(arg); paintView.histgap.add(null);
		paintView.histpensize.add(null); paintView.histpath.add(null); paintView.histsymtry.add(null);
		// The new entry becomes the current point in the history.
		paintView.No_img = paintView.histpenstyle.size() - 1;
	}

	/** Mirrors the bitmap in place: scaled by (sx, sy), then drawn at (dx, dy). */
	static void miroirrotation(Bitmap map, float sx, float sy, float dx, float dy) {
		// The canvas draws into map itself, so the old pixels are read from a copy. map is cleared
		// to transparent before the mirrored copy goes in.
		Bitmap copy = map.copy(Bitmap.Config.ARGB_8888, false);
		copy.setDensity(map.getDensity());
		map.eraseColor(0);
		Canvas cv = new Canvas(map); cv.scale(sx, sy); cv.drawBitmap(copy, dx, dy, null);
		copy.recycle();
	}

	/** Thumbnails, the current layer marked, and the operations that the layer count allows. */
	private void showlayers() {
		int sum = paintView.mBitmap.size(), cur = paintView.drawatlayer;
		for (int i = 0; i < LAYERSMAX; i++) {
			// INVISIBLE rather than GONE keeps the three slots in place when fewer layers exist.
			int show = i < sum ? View.VISIBLE : View.INVISIBLE;
			imgv[i].setVisibility(show); layertext[i].setVisibility(show);
			if (i >= sum) continue;
			Bitmap map = paintView.mBitmap.get(i);
			// The thumbnail is a quarter of the screen wide, with its height in the layer's ratio.
			// ScreenW 480 and a 480 by 800 layer give 120 by 200.
			Bitmap thumb = Bitmap.createScaledBitmap(map, GlobalParam.ScreenW / 4, GlobalParam.ScreenW / 4 * map.getHeight() / map.getWidth(), true);
			thumb.setDensity(paintView.dsy); imgv[i].setImageBitmap(thumb);
			layertext[i].setText("图层 " + (i + 1));
			// The current layer's label is highlighted; the others get a transparent background.
			layertext[i].setBackgroundColor(i == cur ? 0xff8ceef9 : 0);
		}
		// Each arrow appears only when both layers it swaps exist.
		findViewById(R.id.right1_bt).setVisibility(sum > 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.left2_bt).setVisibility(sum > 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.right2_bt).setVisibility(sum > 2 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.left3_bt).setVisibility(sum > 2 ? View.VISIBLE : View.INVISIBLE);
		// Add and copy need room under the cap, delete needs more than one layer, and merge needs
		// a layer below the current one.
		allow(R.id.add_bt, sum < LAYERSMAX); allow(R.id.copylayer_bt, sum < LAYERSMAX);
		allow(R.id.delete_bt, sum > 1); allow(R.id.merge_bt, cur >= 1);
		// Setting the progress here records nothing, because the bar stores only in
		// onStopTrackingTouch.
		seebar.setProgress(CanvasPage.layeralp.get(cur));
	}

	private void allow(int id, boolean ok) {
		// A disabled button is dimmed to alpha 50 of 255.
		ImageView bt = (ImageView) findViewById(id); bt.setEnabled(ok); bt.setAlpha(ok ? 255 : 50);
	}
}
