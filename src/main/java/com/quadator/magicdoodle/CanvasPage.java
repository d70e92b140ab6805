/*
 * Runs the drawing screen. onCreate binds every toolbar button, seek bar and recent-tool slot to
 * static state shared through paintView and GlobalParam. Canvas touches go through multiEvent,
 * which manages the panels and, for two fingers, hands off to detectGesturesMode for pinch zoom,
 * panning or layer rotation. Tool changes follow one pattern: savebrush remembers the outgoing
 * style for its family, saveoropenbrushsetting stores or loads size, opacity and gap in tbl_brush,
 * and setsizechiffer and setbgselected refresh the labels and icons. Strokes, clears and layer
 * transforms are kept in parallel history lists on paintView, which must always grow together.
 * Saving composites the layers into one PNG row, writes each layer as a PNG file and appends the
 * history to trace text files through saveanim, while isSave decides whether leaving the screen
 * first asks to save.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements the colour picker callback, so a ColorPickerDialog created with this activity as
 * listener reports the picked colour through colorChanged.
 */
public class CanvasPage extends Activity implements ColorPickerDialog.OnColorChangedListener {

	public Button bt_zoom;
	private paintView paintview;
	private ImageButton prevcolpage_bt;
	private RelativeLayout sketchbar;
	private SeekBar zoomseek;
	/**
	 * Selects the grid image drawn over layer1Img: 0 for none, and 1 to 3 for compo_grid,
	 * rectangle_grid or square_grid, set from the grid menu. Being static, it outlives the
	 * activity, and onCreate redraws the overlay from it.
	 */
	static int gridmodel = 0;
	public static ImageButton bt_cancel;
	public static ImageButton bt_redo;
	static ImageButton bt_color;
	static Button zoom_100pc_bt;
	static ImageView bt_setting,eyedropImg;
	/**
	 * Last style chosen in each tool family, restored when that family's button is pressed again.
	 * savebrush fills them using the ranges 4 to 47 for brushes, 48 to 59 for abstract, 60 and
	 * above for sketch, and 0 or below for smudge.
	 */
	static int penstyle=17; static int abstractstyle=48; static int sketchstyle=63; static int smudgestyle=-1;
	static LinearLayout zoomlayout;
	static TextView pensize_text,brushsize_text,erasersize_text;
	/**
	 * pd is shown by every save path and dismissed from a Runnable posted to handler, which runs
	 * on the UI thread that created the handler.
	 */
	private ProgressDialog pd = null;private Handler handler = new Handler();
	/**
	 * Paths of the layer PNG files, indexed by layer. saveImgInCard writes the bitmaps to them,
	 * and saveImgdb stores them in the layer1, layer2... columns, so both must work with the same
	 * layer count.
	 */
	private String [] filename = new String[4];
	final static String TRACES = "/MDVideo";
	final private String DIRLAYERS = "/MagicDoole_Layers";
	/**
	 * lastcolpage is the page of recent colours on show, kept between 1 and 4 by the arrow
	 * buttons. firstsketch and lastartpen bound the abstract styles, which the symmetry and size
	 * checks treat as above 47 and below 60.
	 */
	private int lastcolpage = 1, firstsketch = 60, lastartpen = 47; 
	/**
	 * Only the first lastbrushsum*2 (14) entries of lastclr and the first lastbrushsum (7) entries
	 * of lastbrush are bound to views in onCreate and read afterwards.
	 */
	ImageView[] lastclr = new ImageView[lastcolsum];
	ImageView[] lastbrush = new ImageView[lastcolsum * 2];
	/**
	 * Previous touch point, shared by the size-regulation drag and the two-finger gestures. Both
	 * reset it on every event, so each move is measured from the one before.
	 */
	PointF startpt = new PointF();
	/**
	 * oldDis is the finger spacing when a two-finger gesture starts, and newDis the spacing at the
	 * previous move. detectGesturesMode compares the current spacing with both before it zooms.
	 */
	private float oldDis = 1f, newDis = 1f;

	/**
	 * Counts two-finger moves since the last ACTION_DOWN. The first one (counter 0) records the
	 * gesture's start values.
	 */
	private int counter=0;

	/**
	 * Opacity of each layer, in the same order as paintView.mBitmap. saveImgdb reads one entry per
	 * layer, both to composite and to fill opac1, opac2 and so on.
	 */
	static Vector<Integer> layeralp = new Vector<Integer>();
	static SeekBar layertransfbar;
	/**
	 * True when the zoom bar was opened by a button or a long press. While it is false, lifting
	 * the fingers in multitouch mode ends zoom mode again.
	 */
	private boolean iszoombaropen = false;
	/**
	 * Zoom factor at the start of the current pinch. New zooms are computed from it plus the
	 * change in finger spacing, not stepped from the previous move.
	 */
	private float zoomsize = 1f;
	/**
	 * Marks unsaved work. It is set by touching the canvas or opening layers, and cleared by
	 * saveacopy and by playback. The back key and the gallery button ask to save only while it is
	 * true.
	 */
	private boolean isSave = false;
	/**
	 * regstartx and regstarty hold the press point on the size button, to tell a tap from a drag,
	 * and during two-finger moves the start of the second pointer. regstartx0 and regstarty0 hold
	 * the first pointer's start for the rotation angle.
	 */
	private float regstartx=0,regstarty=0,regstartx0=0,regstarty0=0;
	/**
	 * Seven recent-brush slots and twice as many recent-colour slots per page. lastcolsum (56)
	 * only sizes the arrays above.
	 */
	static public int lastbrushsum=7, lastcolsum = lastbrushsum * 8;

	/**
	 * The picked colour goes to the shared paint only. GlobalParam.clr1 and the colour button are
	 * updated from the paint later, in colorpickerback.
	 */
	public void colorChanged(int color) {paintView.mPaint.setColor(color);}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.draw);

		pensize_text = (TextView) findViewById(R.id.pencilsize_text);
		brushsize_text = (TextView) findViewById(R.id.brushsize_text);
		erasersize_text = (TextView) findViewById(R.id.erasersize_text);bt_color=(ImageButton) findViewById(R.id.color);
		sketchbar = (RelativeLayout) findViewById(R.id.sketch_bar);eyedropImg = (ImageView) findViewById(R.id.eyedrop);
		zoomlayout = (LinearLayout) findViewById(R.id.zoomlayout);
		// Create sub-folder
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			// The layers folder is made only when external storage is mounted. Otherwise
			// saveImgInCard writes the PNGs into the app's files directory instead.
			File dir = new File(MyDrawings.DATABASE_PATH+DIRLAYERS);
			if (!dir.exists()) {dir.mkdirs();}
		}
		// Paint, Rubber Obj
		paintView.mPaint = new Paint(); paintView.mPaint.setAntiAlias(true); paintView.mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// The shared paint takes its size, colour and opacity from GlobalParam. Round caps and
		// joins give the strokes rounded ends and corners.
		paintView.mPaint.setStrokeWidth(GlobalParam.penSize); paintView.mPaint.setColor(GlobalParam.clr1);
		paintView.mPaint.setAlpha(GlobalParam.alpha); paintView.mPaint.setStyle(Paint.Style.FILL); paintView.mPaint.setFilterBitmap(true);
		paintView.mPaint.setStrokeCap(Paint.Cap.ROUND); paintView.mPaint.setStrokeJoin(Paint.Join.ROUND);
		// The eraser paint removes pixels with the CLEAR mode, and the blur of radius 8 softens
		// its edge.
		GlobalParam.mRubber.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		BlurMaskFilter blur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		GlobalParam.mRubber.setMaskFilter(blur);
		GlobalParam.mRubber.setFlags(Paint.ANTI_ALIAS_FLAG);

		//---------Cancel------------------
		bt_cancel = (ImageButton) findViewById(R.id.cancel); bt_cancel.setEnabled(false);bt_cancel.setAlpha(50);
		// Undo and redo start disabled and dimmed to alpha 50. Pressing on the canvas enables
		// undo, and an undo press enables redo.
		bt_redo = (ImageButton) findViewById(R.id.redo); bt_redo.setEnabled(false);bt_redo.setAlpha(50);
		//---------Cancel------------------
		bt_cancel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					bt_cancel.setBackgroundResource(R.drawable.cancel_button_blue);
					// Undo moves both history counters back one step while a snapshot is left before
					// no_img. The button disables itself once no_img reaches 0.
					if (paintView.no_img>0){
						// Both history counters move back together before paintview.cancel(true)
						// runs, and reaching 0 disables undo. Redo is enabled after every press,
						// even when there was nothing to undo.
						paintView.No_img--;paintView.no_img--;paintview.cancel(true);bt_cancel.setAlpha(255);if (paintView.no_img==0) bt_cancel.setEnabled(false);
					} else bt_cancel.setEnabled(false);
					bt_redo.setEnabled(true);bt_redo.setAlpha(255);bt_redo.setBackgroundResource(R.drawable.redo_button);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) bt_cancel.setBackgroundResource(R.drawable.cancel_button);
				// Returning false leaves the event to the button's own touch handling as well.
				return false;
			}
		});
		bt_redo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					bt_redo.setBackgroundResource(R.drawable.redo_button_blue);
					// Redo steps forward while No_img is below the last history index. With 5
					// entries and No_img at 3, it moves to 4 and then disables itself, since 4 is
					// size-1. Undo is re-enabled after any redo press.
					if (paintView.No_img<paintView.histpenstyle.size()-1){
						paintView.No_img++;paintView.no_img++;paintview.cancel(false);if (paintView.No_img==paintView.histpenstyle.size()-1) bt_redo.setEnabled(false);
					}else bt_redo.setEnabled(false); bt_cancel.setEnabled(true);bt_cancel.setAlpha(255);bt_cancel.setBackgroundResource(R.drawable.cancel_button);
				} if (event.getAction() == MotionEvent.ACTION_UP) bt_redo.setBackgroundResource(R.drawable.redo_button);
				return false;
			}
		});
		//---------ClearImg------------------
		ImageButton bt_clear = (ImageButton) findViewById (R.id.clear_bt);
		bt_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing wipes the canvas through paintview.clear() and then records itself in
				// the history, so saveanim writes it out along with the strokes.
				paintview.clear();bt_cancel.setEnabled(true);bt_cancel.setAlpha(255);bt_cancel.setBackgroundResource(R.drawable.cancel_button);
				toolbar_invs(); bt_setting.setVisibility(View.VISIBLE); paintview.removeundo(); 
				// A clear entry uses style -2100 on the current layer, with colour 0 and no alpha,
				// gap, size or path. Every history list gets one entry, because saveanim reads the
				// same index from all of them.
				paintView.histpenstyle.add(-2100);	paintView.histNolayer.add(paintView.drawatlayer);
				paintView.histcol.add(0); paintView.histalpha.add(null);paintView.histgap.add(null);
				paintView.histpensize.add(null); paintView.histpath.add(null); 
				// The symmetry setting is recorded with the entry, or 0 when symmetry is off.
				if (paintview.isSymetric) paintView.histsymtry.add(paintview.symetriSet); else paintView.histsymtry.add(0);
				// No_img points at the new entry, so undo starts from the clear.
				paintView.No_img=paintView.histpenstyle.size()-1; 
			}
		});
		//---------Zoom------------------
		zoomseek = (SeekBar) findViewById(R.id.zoombar);zoomseek.setMax((int) paintView.ZOOMMAX*100); zoomseek.setProgress(50);
		// The bar's maximum is ZOOMMAX cast to int, times 100. Progress 50 is set as the starting
		// position.
		zoomseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{ public void onStopTrackingTouch(SeekBar seekBar) {} public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
			// Progress maps to zoom as (progress + ZOOMMIN*100)/100. With ZOOMMIN at 0.5, progress
			// 50 gives 1.0 and progress 150 gives 2.0.
			float z = ( progress+paintView.ZOOMMIN*100 )/100f;
			if (z<=paintView.ZOOMMAX){
				// z is nudged in steps of 0.01 until paintView.dsy divided by z leaves a remainder
				// below 0.2 or above 9.8. It moves up when zooming past the current orgW and down
				// otherwise, and the upward search stops once ZOOMMAX is passed. With dsy at 160,
				// z of 2.03 leaves 1.66 and is moved on, while z of 2.0 leaves 0 and is kept.
				if (z>paintview.orgW){ while (paintView.dsy%z >=0.2 && paintView.dsy%z <=9.8 &&z<=paintView.ZOOMMAX) z +=0.01f; } 
				else
					while (paintView.dsy%z >=0.2 && paintView.dsy%z <=9.8 &&z<=paintView.ZOOMMAX) z -=0.01f;
				((TextView) findViewById(R.id.zoomtext)).setText(String.valueOf((int)(z*100))+"%");
				((TextView) findViewById(R.id.multizoomtext)).setText(String.valueOf((int) (z*100))+"%");
				// isScroll is cleared here, while the pinch and layer-transform paths set it to
				// true before calling zoom.
				paintview.isScroll=false;paintview.zoom(z);
			} 
		} });
		//---------Setting------------------  
		bt_setting = (ImageView) findViewById(R.id.setting_bt);
		bt_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The settings button also works as a back button. It first leaves eyedrop mode,
				// then closes any open bar, and only otherwise opens the brushes panel with the
				// size button.
				if (paintView.isEyedrop) colorpickerback();
				else if (paintview.isBarvisible) closebar();
				else {
					RelativeLayout brushlayout = (RelativeLayout) findViewById(R.id.brushes_lay);	paintview.isBarvisible = true;
					brushlayout.setVisibility(View.VISIBLE); brushlayout.bringToFront();
					((ImageView) findViewById(R.id.regsize_bt)).setVisibility(View.VISIBLE);
					bt_setting.setVisibility(View.INVISIBLE);
				}}});
		//-------------Zoom OK, exit params------------------
		bt_zoom = (Button) findViewById(R.id.zoom_ok_bt);
		bt_zoom.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
			// Confirming a layer transform first records a -1600 history entry. The entry holds
			// the layer's density in histalpha and the scroll offsets in histgap and histpensize,
			// so saveanim writes them out.
			if (paintView.isLayerTransf) {
				paintview.removeundo(); paintView.histpenstyle.add(-1600);	paintView.histNolayer.add(paintView.drawatlayer);
				paintView.histcol.add(null);paintView.histalpha.add(paintView.mBitmap.get(paintView.drawatlayer).getDensity());
				paintView.histgap.add(paintView.scrollY);paintView.histpensize.add(paintView.scrollX);
				paintView.histpath.add(null);paintView.histsymtry.add(null);
				paintView.No_img=paintView.histpenstyle.size()-1;
				//-----Shift layer paint back (to put at 1st place)-----	
				Bitmap map = Bitmap.createBitmap(paintView.mBitmap.get(paintView.drawatlayer)); paintView.mBitmap.set(paintView.drawatlayer,Bitmap.createBitmap(paintView.mBitmap.get(0).getWidth(),paintView.mBitmap.get(0).getHeight(),Bitmap.Config.ARGB_8888));
				// The layer is copied, replaced by a blank bitmap the size of the first layer, and
				// the copy is drawn at (-scrollX, -scrollY), which bakes the offset into the
				// pixels. For example, scrollX of 30 moves the content 30 px left. The copy is
				// then recycled.
				Canvas cv = new Canvas(paintView.mBitmap.get(paintView.drawatlayer)); cv.drawBitmap(map, -paintView.scrollX, -paintView.scrollY, null); cv.save(Canvas.ALL_SAVE_FLAG); cv.restore(); if (map!=null) { map.recycle();} 
				// The new bitmap takes paintView.dsy as its density.
				paintView.mBitmap.get(paintView.drawatlayer).setDensity(paintView.dsy);
				paintView.isLayerTransf=false;
				// ZOOMMIN returns to 0.5 and both bars reset. zoomseek at 50 and layertransfbar at
				// 95 each mean 100%.
				paintView.ZOOMMIN=0.5f;zoomseek.setProgress(50);layertransfbar.setProgress(95);
				// MODE 2 is the value the transform toggle on activemulti_bt expects, and the
				// rotation angle restarts at 0.
				paintview.zoom(1.0f); paintview.angle_layertransf=0; paintview.MODE=2;
				((SeekBar) findViewById(R.id.layertransitnbar)).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.zoomtext)).setText("100%");((TextView) findViewById(R.id.multizoomtext)).setText("100%");
				((Button) findViewById(R.id.zoom_100pc_bt)).setText("100%");bt_setting.setVisibility(View.VISIBLE);
				paintView.cancel_fonc(paintView.mBitmap.get(paintView.drawatlayer),paintView.drawatlayer);	}
			// Whether or not a transform was confirmed, the zoom bar hides and zoom mode ends.
			LinearLayout zoomlayout = (LinearLayout) findViewById(R.id.zoomlayout);
			zoomlayout.setVisibility(View.INVISIBLE);bt_setting.setVisibility(View.VISIBLE);
			paintview.isZoom = false;
		}	});
		//-----------------------Zoom 100%--------
		zoom_100pc_bt = (Button) findViewById(R.id.zoom_100pc_bt);
		zoom_100pc_bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
			// Outside a layer transform this resets the zoom to 100%. During a transform it acts
			// as cancel, leaving transform mode without baking the offset or adding history.
			if (!paintView.isLayerTransf){
				paintview.zoom(1.0f); ((TextView) findViewById(R.id.zoomtext)).setText("100%");((TextView) findViewById(R.id.multizoomtext)).setText("100%");	
				zoomseek.setProgress(50);} else { 
					((LinearLayout) findViewById(R.id.zoomlayout)).setVisibility(View.INVISIBLE);
					bt_setting.setVisibility(View.VISIBLE);paintview.isZoom = false;paintView.isLayerTransf=false;
					paintView.ZOOMMIN=0.5f;zoomseek.setProgress(50);layertransfbar.setProgress(95);
					paintview.zoom(1.0f);paintview.angle_layertransf=0; paintview.MODE=2;
					((Button) findViewById(R.id.zoom_100pc_bt)).setText("100%");bt_setting.setVisibility(View.VISIBLE);
				}	}	});
		//-----------------------Active Multitouch--------
		Button activemulti_bt = (Button) findViewById(R.id.activemulti_bt);
		activemulti_bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
			// Outside a transform this toggles multitouch zoom. The choice persists as the file
			// activezoom.txt in the app's files directory: enabling through activemultidig creates
			// it, and disabling deletes it.
			if (!paintView.isLayerTransf) {
				if (!GlobalParam.multitouch_setting)  activemultidig();
				else {
					GlobalParam.multitouch_setting = false;
					File newfile = new File(getFilesDir(),"activezoom.txt");
					try { if (newfile.exists()) newfile.delete();
					} catch (Exception e) {e.printStackTrace(); }
					((Button) findViewById(R.id.activemulti_bt)).setText("启用多点触控");LinearLayout zoomlayout=(LinearLayout) findViewById(R.id.zoomlayout);zoomlayout.setVisibility(View.INVISIBLE);
					bt_setting.setVisibility(View.VISIBLE); paintview.isZoom = false;		
				}			
			} else {
				// During a transform this toggles between MODE 2 and MODE 3. In MODE 3, two-finger
				// moves accumulate a rotation angle, and leaving MODE 3 applies that angle to the
				// layer.
				if (paintview.MODE==2) { paintview.MODE=3;	((Button) findViewById(R.id.activemulti_bt)).setText("移动");
				} else { ((Button) findViewById(R.id.activemulti_bt)).setText("打开");
					int density = paintView.mBitmap.get(paintView.drawatlayer).getDensity();
					// The pivot is converted from screen to bitmap coordinates as (point +
					// scroll)/orgW. For example, point (200, 300) with scroll (100, 0) and orgW 2
					// gives (150, 150).
					Matrix m= new Matrix(); m.preRotate(paintview.angle_layertransf,(paintview.layerturn_point.x+paintView.scrollX)/paintview.orgW  ,  (paintview.layerturn_point.y+paintView.scrollY)/paintview.orgW );
					// The rotated layer is drawn into a new bitmap of the same size and density,
					// so content turned past its edges is cut off.
					Bitmap map = paintView.mBitmap.get(paintView.drawatlayer), turned = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
					turned.setDensity(density); new Canvas(turned).drawBitmap(map, m, null); paintView.mBitmap.set(paintView.drawatlayer, turned);
					paintView.mBitmap.get(paintView.drawatlayer).setDensity(density);paintview.MODE=2;					
				} paintview.angle_layertransf=0; 
			}	}});
		//-----------------------Paint--------		
		paintview = (paintView) findViewById(R.id.paintview);
		// Canvas touches are wrapped for pointer-indexed access and handled by multiEvent.
		// Returning false lets the view still receive the event in its own onTouchEvent.
		paintview.setOnTouchListener(new View.OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent event) {
				WrapMotionEvent wpevent = WrapMotionEvent.wrap(event); multiEvent(wpevent);
				return false;
			}  });	
		//-----------------------Style Paint--------		
		ImageButton pencil_bt = (ImageButton) findViewById(R.id.sketch_pen);
		pencil_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// savebrush(3) stores the current style in its family slot, skipping the sketch
				// slot so the sketch style chosen below is not overwritten.
				savebrush(3);
				// From another family or the eraser, the first press switches to the remembered
				// sketch style and loads its saved settings. A press while already sketching opens
				// the Pencil settings screen.
				if (paintView.pen_style < 60 || GlobalParam.isRubber) {	GlobalParam.isRubber = false;
					// Only styles 62, 64, 65 and 66 call brushcol here; 61 and 63 go straight to
					// the paint.
					paintView.pen_style = sketchstyle;	if (paintView.pen_style==62||paintView.pen_style==64||paintView.pen_style==65||paintView.pen_style==66) paintview.brushcol(GlobalParam.clr1,paintView.pen_style);
					// Settings are loaded from tbl_brush into GlobalParam first, so the paint
					// below picks up the stored opacity and size.
					saveoropenbrushsetting(false);paintView.mPaint.setColor(GlobalParam.clr1);paintView.mPaint.setAlpha(GlobalParam.alpha);
					paintView.mPaint.setStrokeWidth(GlobalParam.penSize);setsizechiffer();
					// The style enters the recent-brush list. savelastbrush leaves the list alone
					// if the style is already the newest entry.
					savelastbrush();
				} else startActivity(new Intent(CanvasPage.this, Pencil.class)); // Set Pencil	
				toolbar_invs();
				setbgselected();bt_setting.setVisibility(View.VISIBLE);
			} 	});
		ImageButton pen_norm = (ImageButton) findViewById(R.id.pen_normal);
		pen_norm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A press switches to the remembered brush when the current style is above 47, is
				// 1, or the eraser is on. Otherwise it opens the Brush settings screen.
				if (paintView.pen_style > lastartpen || paintView.pen_style==1 || GlobalParam.isRubber) {
					savebrush(1);GlobalParam.isRubber = false;paintView.pen_style = penstyle;paintview.brushcol(GlobalParam.clr1,paintView.pen_style);
					//-------Set Brush-----
					saveoropenbrushsetting(false);paintView.mPaint.setColor(GlobalParam.clr1);paintView.mPaint.setAlpha(GlobalParam.alpha);
					paintView.mPaint.setStrokeWidth(GlobalParam.penSize);setsizechiffer();
					savelastbrush();	
				} else {if (paintView.pen_style<=2 && paintView.pen_style!=1){ savebrush(-1);paintView.pen_style=smudgestyle;}
				// Before that screen opens, a style of 2 or below other than 1 is stored by
				// savebrush(-1) and replaced by smudgestyle.
				startActivity(new Intent(getApplicationContext(),Brush.class));}
				toolbar_invs();
				setbgselected();	bt_setting.setVisibility(View.VISIBLE);
			}  });
		final ImageButton rubberpen = (ImageButton) findViewById(R.id.rubberpen);
		rubberpen.setOnClickListener(new View.OnClickListener() {
			// savebrush(0) excludes no family, so the current style goes to whichever family slot
			// it belongs to. The first press turns the eraser on, and a press while erasing opens
			// the Eraser settings screen.
			public void onClick(View v) {savebrush(0);
				if (!GlobalParam.isRubber) {
					GlobalParam.isRubber = true;
					setsizechiffer();
				} else startActivity(new Intent(getApplicationContext(),Eraser.class));
				toolbar_invs();setbgselected();	bt_setting.setVisibility(View.VISIBLE);	
			} });
		final ImageButton syme_bt = (ImageButton) findViewById(R.id.symetry);
		syme_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Symmetry can be turned on only for styles up to 47 or from 60. For an abstract
				// style, the press turns symmetry off and shows a toast instead.
				if (!paintview.isSymetric && (paintView.pen_style <= lastartpen || paintView.pen_style>=firstsketch)) { 
					toolbar_invs();
					syme_bt.setImageResource(R.drawable.symetry_button_blue);paintview.isSymetric=true;
					LinearLayout symetryLout=(LinearLayout) findViewById(R.id.symetrysetLout);
					symetryLout.setVisibility(View.VISIBLE);	symetryLout.bringToFront();
					bt_setting.setVisibility(View.VISIBLE);
					final RadioGroup group1 = (RadioGroup) findViewById(R.id.radiogroup1);
					// Each radio button sets symetriSet to a value from 1 to 6, and picking one
					// closes the panel. The listener is attached again each time symmetry is
					// turned on.
					group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId==R.id.radioMidlCanv1)  paintview.symetriSet=1;
							else if (checkedId==R.id.radioMidlCanv2)  paintview.symetriSet=2;
							else if (checkedId==R.id.radioMidlCanv3)  paintview.symetriSet=3;
							else if (checkedId==R.id.radioMidlScr1)  paintview.symetriSet=4;
							else if (checkedId==R.id.radioMidlScr2)  paintview.symetriSet=5;
							else if (checkedId==R.id.radioMidlScr3)  paintview.symetriSet=6;
							LinearLayout symetryLout=(LinearLayout) findViewById(R.id.symetrysetLout);
							symetryLout.setVisibility(View.INVISIBLE);
						}  });
				} else { paintview.isSymetric=false;syme_bt.setImageResource(R.drawable.symetry_button);
				((LinearLayout) findViewById(R.id.symetrysetLout)).setVisibility(View.INVISIBLE);
				toolbar_invs(); if (paintView.pen_style > lastartpen && paintView.pen_style<firstsketch) Toast.makeText(CanvasPage.this, "禁用对称工具", Toast.LENGTH_SHORT).show();
				bt_setting.setVisibility(View.VISIBLE);	}	}} );	
		Button symback_bt = (Button) findViewById(R.id.backsym_bt);
		symback_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioGroup group1 = (RadioGroup) findViewById(R.id.radiogroup1);
				// Leaving the panel with no radio checked, or with symetriSet outside 1 to 6,
				// turns symmetry off again.
				if (group1.getCheckedRadioButtonId()==-1 || paintview.symetriSet>6 || paintview.symetriSet<1) {syme_bt.setImageResource(R.drawable.symetry_button);paintview.isSymetric=false;
				} ((LinearLayout) findViewById(R.id.symetrysetLout)).setVisibility(View.INVISIBLE);	
			}  });
		ImageButton bt_rand = (ImageButton) findViewById(R.id.pen_rand);
		bt_rand.setOnClickListener(new View.OnClickListener() {
			// The abstract tool turns off the eraser and symmetry, switches to the remembered
			// abstract style and opens RandomBrush.
			public void onClick(View v) {GlobalParam.isRubber = false;paintview.isSymetric=false;
			savebrush(2);paintView.pen_style = abstractstyle; startActivity(new Intent(getApplicationContext(), RandomBrush.class));
			toolbar_invs(); setbgselected();bt_setting.setVisibility(View.VISIBLE);
			} }); 
		//-----------------------Color Bar------------------------------------
			//----------------Set the last color used---------------------------
		bt_color.setImageDrawable(setDrawbleLastcol(GlobalParam.clr1,(int) (GlobalParam.ScreenW * 28 / 480f),255,true));
		bt_color.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isPalette chooses between the palette screen and the colour wheel dialog.
				if (GlobalParam.isPalette) startActivity(new Intent(getApplicationContext(),colPalette.class));	// Start Palette Color
				else new ColorPickerDialog(CanvasPage.this, CanvasPage.this, GlobalParam.clr1).show(); // Start Color Picker
				toolbar_invs();bt_setting.setVisibility(View.VISIBLE);	}});
		ImageView hidebar_bt= (ImageView) findViewById(R.id.hidesketchbar_bt);
		hidebar_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				sketchbar.setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.showsketchbar_bt)).setVisibility(View.VISIBLE);
			}  }); 
		ImageView showbar_bt= (ImageView) findViewById(R.id.showsketchbar_bt);
		showbar_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				sketchbar.setVisibility(View.VISIBLE);
				v.setVisibility(View.INVISIBLE);
			}  }); 
		//----------------------Layers button-------------------------------
		ImageButton bt_layers = (ImageButton) findViewById(R.id.layers_bt);
		bt_layers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opening layers marks the drawing unsaved and hides the zoom controls.
				startActivity(new Intent(getApplicationContext(),layers.class));	// Start Layers
				toolbar_invs();bt_setting.setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.activemulti_bt)).setVisibility(View.INVISIBLE);zoomseek.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.zoomtext)).setText("100%");isSave=true;		
			} });
		// Buttom Bar Zoom
		ImageButton zoom_bt = (ImageButton) findViewById(R.id.zoom_bt);
		zoom_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The zoom bar labels depend on the mode. During a transform, the 100% button
				// becomes cancel and activemulti_bt toggles rotation; otherwise activemulti_bt
				// shows the multitouch state.
				if (paintView.isLayerTransf) {((Button) findViewById(R.id.zoom_100pc_bt)).setText("取消"); ((Button) findViewById(R.id.activemulti_bt)).setText("打开");}
				else { if (GlobalParam.multitouch_setting) ((Button) findViewById(R.id.activemulti_bt)).setText("禁用多点触控");
				else ((Button) findViewById(R.id.activemulti_bt)).setText("启用多点触控"); }
				activeZoom(true); iszoombaropen = true;
			}  });
		// Buttom Bar Last Used Color & Brush
		ImageButton lastool_bt = (ImageButton) findViewById(R.id.lasttools_bt); 
		lastool_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				Toast.makeText(CanvasPage.this, "最近工具", Toast.LENGTH_SHORT).show();
				setlasttoolvisb(true);bt_setting.setVisibility(View.VISIBLE);sketchbar.setVisibility(View.INVISIBLE);
			}  }); 
		prevcolpage_bt = (ImageButton) findViewById(R.id.prevcolpage_bt);
		prevcolpage_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Pages stay within 1 to 4. setlasttoolvisb(false) redraws only the colour slots.
				if (lastcolpage>1) lastcolpage -=1;	setlasttoolvisb(false);
			}  });   
		ImageView nextcolpage_bt = (ImageView) findViewById(R.id.nextcolpage_bt);
		nextcolpage_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (lastcolpage<4) lastcolpage +=1;	setlasttoolvisb(false);
			}  });    
		for(int i=0;i<lastbrushsum*2;i++) { 
			// Slots are looked up by the resource names lastcol1 to lastcol14.
			lastclr[i] = (ImageView) findViewById(getResources().getIdentifier("lastcol"+String.valueOf(i+1),"id",  "com.quadator.magicdoodle"));
			lastclr[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The slot index is found by matching the clicked view's id against the bound
					// views.
					int i=0; while (i<lastbrushsum*2 && v.getId() != lastclr[i].getId() ) {i++;}// Find btt No_
					// The newest colours sit at the end of lastcolor, so slot i on page p maps to
					// size - 14*(p-1) - i - 1. With 20 colours, page 1 slot 0 is index 19 and page
					// 2 slot 0 is index 5. Slots beyond the list give a negative position and are
					// ignored.
					int pos=GlobalParam.lastcolor.size()-lastbrushsum*2*(lastcolpage-1)-i-1 ;
					if (pos>=0 && pos < GlobalParam.lastcolor.size()) {
						GlobalParam.clr1 = GlobalParam.lastcolor.get(pos);paintView.mPaint.setColor(GlobalParam.clr1);
						// The colour button shows a circle of clr1 whose diameter is 28/480 of the
						// screen width, e.g. 42 px on a screen 720 px wide.
						bt_color.setImageDrawable(setDrawbleLastcol(GlobalParam.clr1,(int) (GlobalParam.ScreenW * 28 / 480f),255,true));	
						// Set Brush
						paintView.mPaint.setAlpha(GlobalParam.alpha);
						paintview.brushcol(GlobalParam.clr1,paintView.pen_style);
						// The chosen colour moves to the end of the list, becoming the newest
						// entry.
						GlobalParam.lastcolor.remove(pos);GlobalParam.lastcolor.add(GlobalParam.clr1);	// Set lastcolor
						paintview.isBarvisible = false; closebar();
						if ((((ImageView) findViewById(R.id.hidesketchbar_bt)).getVisibility())==View.INVISIBLE) sketchbar.setVisibility(View.VISIBLE);
					}} });
			lastclr[i].setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int i=0;while (i<lastbrushsum*2 && v.getId() != lastclr[i].getId() ) {i++;}// Find btt No
					int pos=GlobalParam.lastcolor.size()-lastbrushsum*2*(lastcolpage-1)-i-1 ;
					if (pos>=0 && pos < GlobalParam.lastcolor.size()) {
						GlobalParam.clr1 = GlobalParam.lastcolor.get(pos); paintView.mPaint.setColor(GlobalParam.clr1);
						paintview.isBarvisible = false;
						// A long press opens the colour picker on this colour, with satpos and
						// valuepos set to -1000 before the dialog is created.
						closebar(); GlobalParam.satpos=-1000; GlobalParam.valuepos=-1000; new ColorPickerDialog(CanvasPage.this, CanvasPage.this, GlobalParam.clr1).show(); // Start Color Picker 
						if ((((ImageView) findViewById(R.id.hidesketchbar_bt)).getVisibility())==View.INVISIBLE) sketchbar.setVisibility(View.VISIBLE);
					} return false;
				}} );
		}
		final Button clearlastcol_bt = (Button) findViewById(R.id.clearlastcol_bt);
		clearlastcol_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CanvasPage.this);
				builder.setMessage("清除全部最近的颜色?");
				builder.setPositiveButton("清除", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int whichButton) {
						// After confirmation, all recent colours are removed and the page is
						// redrawn.
						GlobalParam.lastcolor.clear(); setlasttoolvisb(false);
						dialog.cancel();dialog.dismiss();
					}});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();}});
				AlertDialog alert = builder.create();alert.show();}});
		// Last used brushes
		for(int i=0;i<lastbrushsum;i++){
			// Slots are looked up by the resource names lastbrush1 to lastbrush7.
			lastbrush[i] = (ImageView) findViewById(getResources().getIdentifier("lastbrush"+String.valueOf(i+1),"id","com.quadator.magicdoodle"));
			lastbrush[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {int i=0; while (i<lastbrushsum && v.getId() != lastbrush[i].getId() ) { i++;}// Find btt No
				// The slot must hold a brush. Slot 0 is the newest, at index size-1.
				if (i>=0 && i<GlobalParam.lastbrush.size()){
					// The outgoing brush's settings are saved first, for styles 4 to 47 and above
					// 60.
					if ((paintView.pen_style >= 4 && paintView.pen_style<=lastartpen) || paintView.pen_style>60) saveoropenbrushsetting(true); // Savebrush settings of current brush
					int style = GlobalParam.lastbrush.get(GlobalParam.lastbrush.size() - i-1);
					// The outgoing style is remembered in its family slot before the clicked style
					// takes over.
					if (paintView.pen_style >= 4 && paintView.pen_style<=lastartpen) penstyle=paintView.pen_style; else if (paintView.pen_style>60) sketchstyle=paintView.pen_style; paintView.pen_style = style; // Set lastbrush's pen_style
					// The clicked style's stored size, opacity and gap are then loaded, again only
					// for styles 4 to 47 and above 60.
					if ((style >= 4 && style<=lastartpen) || style>60 ) saveoropenbrushsetting(false); // openSetting of clicked brush
					paintview.brushcol(GlobalParam.clr1,paintView.pen_style); // Brush
					setsizechiffer();
					paintView.mPaint.setColor(GlobalParam.clr1);paintView.mPaint.setAlpha(GlobalParam.alpha);paintView.mPaint.setStrokeWidth(GlobalParam.penSize);
					// The chosen style moves to the end of lastbrush as the newest entry.
					paintview.isBarvisible=false; GlobalParam.lastbrush.remove (GlobalParam.lastbrush.size()-i-1);GlobalParam.lastbrush.add(paintView.pen_style); // Reset last brush	
					closebar(); GlobalParam.isRubber=false;
					if ((((ImageView) findViewById(R.id.hidesketchbar_bt)).getVisibility())==View.INVISIBLE) sketchbar.setVisibility(View.VISIBLE);
					setbgselected();
				}} 	});
			lastbrush[i].setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {GlobalParam.isRubber=false;	int i=0; while (i<lastbrushsum && v.getId() != lastbrush[i].getId()) {i++;}  // Find btt No
				// A long press switches to that style without loading its settings and opens its
				// settings screen: Pencil above 60, Brush otherwise.
				if (i>=0 && i<GlobalParam.lastbrush.size()) {paintView.pen_style = GlobalParam.lastbrush.get(GlobalParam.lastbrush.size()-i-1);
				if (paintView.pen_style>60) startActivity(new Intent(CanvasPage.this, Pencil.class)); else startActivity(new Intent(CanvasPage.this, Brush.class));
				paintview.isBarvisible=false; closebar();
				if ((((ImageView) findViewById(R.id.hidesketchbar_bt)).getVisibility())==View.INVISIBLE) sketchbar.setVisibility(View.VISIBLE); } return false;
			}} );
		}
		//---------Regulate Size------------------			
		ImageButton reg_bt = (ImageButton) findViewById(R.id.regsize_bt);
		// Dragging on the size button adjusts the current tool: vertical movement changes opacity
		// and horizontal movement changes size. It works for brushes and sketch styles except 1,
		// or whenever the eraser is on.
		reg_bt.setOnTouchListener(new ImageButton.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((paintView.pen_style <= lastartpen || paintView.pen_style>=firstsketch) && (paintView.pen_style !=1) || GlobalParam.isRubber ) {				
					final ImageView prevubrush = (ImageView) findViewById(R.id.brushprevu);
					TextView regtext= (TextView) findViewById(R.id.regtext);
					ImageButton reg_bt= (ImageButton) findViewById(R.id.regsize_bt);
					RelativeLayout brushlayout = (RelativeLayout) findViewById(R.id.brushes_lay); String regstr = null;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						brushlayout.setVisibility(View.INVISIBLE); reg_bt.setVisibility(View.INVISIBLE);
						prevubrush.setVisibility(View.VISIBLE); 
						if (GlobalParam.clr1==-197380) prevubrush.setBackgroundColor(0xff878787); else prevubrush.setBackgroundColor(0xfffcfcfc);  
						regtext.setVisibility(View.VISIBLE);regtext.bringToFront();
						// Both startpt and regstartx/regstarty take the press point. startpt then
						// follows each event, so changes are incremental, while regstart stays put
						// for the tap test on release.
						startpt.set(event.getX(), event.getY()); regstartx=event.getX();regstarty=event.getY();
					}	if (event.getAction()==MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
						// When movement is mostly vertical, alpha changes by half the upward
						// distance, clamped to 1 to 255. For example, 20 px up adds 10.
						if ( Math.abs(event.getY() - startpt.y)>=Math.abs(event.getX() - startpt.x) )
						{ GlobalParam.alpha = Math.max(1,  Math.min(255, (int)(GlobalParam.alpha +(startpt.y-event.getY())/2f)) ) ;} 
						// regstr holds the help text on press and a blank line once the finger
						// moves.
						if (event.getAction() == MotionEvent.ACTION_MOVE) regstr="\n";
						if (!GlobalParam.isRubber ){	if (paintView.pen_style>2) {
							float pensize=GlobalParam.penSize;
							if (event.getAction() == MotionEvent.ACTION_DOWN) regstr="\n 手指左右拖动调整画笔大小\n 手指上下拖动调整画笔的透明度";
							// Styles 4, 5, 8, 61 and 63 preview as a plain circle in the paint
							// colour.
							if (paintView.pen_style == 4 || paintView.pen_style == 5||paintView.pen_style == 8 || paintView.pen_style == 61 || paintView.pen_style == 63) {
								prevubrush.setAlpha(255);
								// When movement is mostly horizontal, size changes by an eighth of
								// it, clamped to 1 to 31; e.g. 40 px to the right adds 5. An exact
								// diagonal changes both size and alpha.
								if ( Math.abs(event.getY() - startpt.y)<=Math.abs(event.getX() - startpt.x) )
								{GlobalParam.penSize= Math.max(1,  Math.min(31, (GlobalParam.penSize +(event.getX() -startpt.x)/8f) )) ; }
								if (paintView.pen_style == 5) {
									// Style 5 shows half the stored size, at least 1, in both
									// preview and text. Preview diameters are scaled by the zoom
									// orgW.
									prevubrush.setImageDrawable(setDrawbleLastcol(GlobalParam.clr1, (int)(Math.max(1, GlobalParam.penSize/2f)*paintview.orgW),GlobalParam.alpha,true));
									regtext.setText("\n   大小: "+String.valueOf(Math.max(1,(int) (GlobalParam.penSize/2)))+" 透明度: "+String.valueOf( GlobalParam.alpha)+"   "+ regstr);
								} else {	
									prevubrush.setImageDrawable(setDrawbleLastcol(GlobalParam.clr1, (int) Math.max(1, GlobalParam.penSize*paintview.orgW),GlobalParam.alpha,true));
									regtext.setText("\n   大小: "+String.valueOf((int) GlobalParam.penSize)+" 透明度: "+String.valueOf(GlobalParam.alpha)+"   "+ regstr);	}
							} else { float p; if (paintView.img.getWidth()>50) p=20; else p=15;
							// Other styles preview their brush image scaled by penSize/p, where p
							// is 20 for images wider than 50 px and 15 otherwise. The shown size
							// is penSize/p times the image width, so size 10 on a 60 px image
							// reads 30.
							if ( Math.abs(event.getY() - startpt.y)<=Math.abs(event.getX() - startpt.x) )
							{GlobalParam.penSize= Math.max(1,  Math.min(31, (GlobalParam.penSize +(event.getX() -startpt.x)/8f) )) ; }
							// The preview image is rebuilt only above size 2.
							if (GlobalParam.penSize>2) {
								Matrix matrix = new Matrix(); matrix.preScale(GlobalParam.penSize/p, GlobalParam.penSize/p);
								Bitmap map = Bitmap.createBitmap(paintView.img, 0, 0,paintView.img.getWidth(), paintView.img.getHeight(),matrix, true); map.setDensity(paintView.mBitmap.get(0).getDensity());
								prevubrush.setImageBitmap(map);prevubrush.setAlpha(GlobalParam.alpha);
							}
							regtext.setText("\n   大小: "+String.valueOf((int)(GlobalParam.penSize/p*paintView.img.getWidth()))+" 透明度: "+String.valueOf( GlobalParam.alpha)+"   "+ regstr);
							}
							// Except for styles 4 and 8, repeat follows the relative size change,
							// (new - old)/max(new, old), and is kept at 1 or more. Going from size
							// 10 to 12 adds about 0.17.
							if (paintView.pen_style != 4 && paintView.pen_style != 8) paintView.repeat= Math.max(1,paintView.repeat+(GlobalParam.penSize-pensize)/Math.max(GlobalParam.penSize, pensize));
							} else { if (paintView.pen_style<=0 || paintView.pen_style == 2)  {	if (event.getAction() == MotionEvent.ACTION_DOWN) regstr="\n\n 拖动手指左右调整涂抹条的大小\n";
								// Smudge styles (2, and 0 or below) adjust smudgesize by a sixth
								// of the horizontal movement, within 0 to 31.
								prevubrush.setAlpha(255);
								if ( Math.abs(event.getY() - startpt.y)<=Math.abs(event.getX() - startpt.x) )
								{GlobalParam.smudgesize= (int) Math.max(0,  Math.min(31, (GlobalParam.smudgesize +(event.getX() -startpt.x)/6f) )) ; }
								prevubrush.setImageDrawable(setDrawbleLastcol(0xffff0000,(int) Math.max(1, GlobalParam.smudgesize*2*paintview.orgW), 255,true));
								regtext.setText( "\n\n   涂抹条大小: "+String.valueOf((GlobalParam.smudgesize)) +"   "+regstr);
								}	}
							} else {   if (event.getAction() == MotionEvent.ACTION_DOWN) regstr="\n\n 拖动手指左右调整橡皮擦的大小\n";
							// For the eraser, rubbersize changes by a sixth of the horizontal
							// movement, within 1 to 41.
							float rubbersize=GlobalParam.rubbersize;
							prevubrush.setAlpha(255);
							if ( Math.abs(event.getY() - startpt.y)<=Math.abs(event.getX() - startpt.x) )
							{GlobalParam.rubbersize=(int) Math.max(1,  Math.min(41, (GlobalParam.rubbersize +(event.getX() -startpt.x)/6f) )) ; 
							// repeatEraser follows the eraser's relative size change, the same way
							// repeat does for brushes.
							paintView.repeatEraser=Math.max(1,  paintView.repeatEraser+ (GlobalParam.rubbersize-rubbersize)/Math.max(GlobalParam.rubbersize, rubbersize)  ) ;
							}	prevubrush.setImageDrawable(setDrawbleLastcol(0xff888888,(int) Math.max(1, GlobalParam.rubbersize*2*paintview.orgW), 255,true));
							regtext.setText("\n   橡皮擦大小: "+String.valueOf(GlobalParam.rubbersize) +"   "+regstr);
							}	startpt.set(event.getX(), event.getY());
					}	if (event.getAction() == MotionEvent.ACTION_UP) { 
						// On release the brushes panel returns unless the recent-tools panel is
						// open, and the paint takes the new values. saveoropenbrushsetting(true)
						// then stores them in tbl_brush for the current style.
						if (((LinearLayout) findViewById(R.id.lastclr_lay)).getVisibility()==View.INVISIBLE) { 
							brushlayout.setVisibility(View.VISIBLE); brushlayout.bringToFront();}reg_bt.setVisibility(View.VISIBLE);
						prevubrush.setVisibility(View.INVISIBLE); prevubrush.setImageBitmap(null);
						regtext.setVisibility(View.INVISIBLE);	paintView.mPaint.setAlpha(GlobalParam.alpha);paintView.mPaint.setStrokeWidth(GlobalParam.penSize);
						closebar();bt_setting.setVisibility(View.VISIBLE);
						saveoropenbrushsetting(true);setsizechiffer();	
						// A release at exactly the press point counts as a tap and shows the usage
						// hint.
						if (event.getX()==regstartx && event.getY()==regstarty) Toast.makeText(CanvasPage.this, "点住按钮并拖动调节大小和透明度", Toast.LENGTH_LONG).show();
					}}
				return false; 
			} 	});       		
		//----------------Layer Transform-----------------------             		
		layertransfbar = (SeekBar) findViewById(R.id.layertransitnbar);layertransfbar.setProgress(95);
		layertransfbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{ public void onStopTrackingTouch(SeekBar seekBar) {} 
		public void onStartTrackingTouch(SeekBar seekBar) { bt_setting.setVisibility(View.INVISIBLE);}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
			// The layer-transform scale is (progress + 5)/100, so 95 is 100% and 45 is 50%.
			float z = (progress+5)/100f;
			((TextView) findViewById(R.id.zoomtext)).setText(String.valueOf((int)(z*100))+"%");
			((TextView) findViewById(R.id.multizoomtext)).setText(String.valueOf((int) (z*100))+"%");
			paintview.isScroll=true; paintview.zoom(z);
		} });
		//----------------Animation--------------------------
		ImageView slow_bt= (ImageView) findViewById(R.id.slow_bt); 
		slow_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// duration is the pause in milliseconds between playback frames in startAnim; 300,
				// 100 and 0 match the highlights in setanimbarbg. Playback starts only if it is
				// not already running.
				paintview.duration=300;setanimbarbg();
				((LinearLayout) findViewById(R.id.animtn_layout)).setVisibility(View.INVISIBLE);
				if (!paintview.isRunning) startAnim();
			}  }); 
		ImageView medium_bt= (ImageView) findViewById(R.id.medium_bt);
		medium_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paintview.duration=100;setanimbarbg();
				((LinearLayout) findViewById(R.id.animtn_layout)).setVisibility(View.INVISIBLE);
				if (!paintview.isRunning) startAnim();
			}  }); 
		ImageView fast_bt= (ImageView) findViewById(R.id.fast_bt); 
		fast_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paintview.duration=0;setanimbarbg();
				((LinearLayout) findViewById(R.id.animtn_layout)).setVisibility(View.INVISIBLE);
				if (!paintview.isRunning) startAnim();
			}  }); 
		ImageView gallery_bt= (ImageView) findViewById(R.id.backtogallery_bt);
		gallery_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				savepaintingbackgallery();paintView.isPlayAnimMode=false;
			}  }); 
		//---------------------------------------------------

		if (gridmodel >0) {
			// The grid chosen before recreation is redrawn.
			ImageView layerImg1 = (ImageView) findViewById(R.id.layer1Img);Bitmap map=null;
			switch (gridmodel) {
			case 1: map = BitmapFactory.decodeResource(getResources(), R.drawable.compo_grid); break;
			case 2: map = BitmapFactory.decodeResource(getResources(), R.drawable.rectangle_grid);  break;
			case 3: map = BitmapFactory.decodeResource(getResources(), R.drawable.square_grid); break;
			}
			// The grid is scaled to 85% of the screen in each direction and drawn at alpha 80.
			layerImg1.setImageBitmap(Bitmap.createScaledBitmap(map, (int)(GlobalParam.ScreenW*0.85f), (int)(GlobalParam.ScreenH*0.85f), false));
			if (map!=null) { map.recycle();} 
			layerImg1.setAlpha(80);	} 		
		//-------------------------------Init Params---------- 
		paintView.mPaint.setStrokeWidth(GlobalParam.penSize);GlobalParam.mRubber.setColor(GlobalParam.clr_bg);GlobalParam.mRubber.setAlpha(GlobalParam.opacityrubber); GlobalParam.mRubber.setStrokeWidth(GlobalParam.rubbersize);
		// Styles above 4 rebuild their brush with the current colour. The saved settings for the
		// current style are then loaded, and the labels and icons refreshed.
		if (paintView.pen_style > 4 ) {paintview.brushcol(paintView.mPaint.getColor() ,paintView.pen_style);} // Load brush
		saveoropenbrushsetting(false); setsizechiffer(); setbgselected(); 
		if (GlobalParam.multitouch_setting)  ((Button) findViewById(R.id.activemulti_bt)).setText("禁用多点触控");else ((Button) findViewById(R.id.activemulti_bt)).setText("启用多点触控");
		// When opened in playback mode, the tools are hidden and playback starts at once.
		if (paintView.isPlayAnimMode) {	toolbar_invs(); sketchbar.setVisibility(View.INVISIBLE);bt_setting.setVisibility(View.INVISIBLE);setanimbarbg();startAnim();isSave = false; }
	}

	// Back from a settings, colour or layers screen: the canvas takes the chosen tool and layers.
	@Override
	protected void onResume() {super.onResume();
		// Styles above 4 rebuild their brush with the paint colour, and invalidate redraws the
		// canvas.
		if (paintView.pen_style > 4 ) paintview.brushcol(paintView.mPaint.getColor() ,paintView.pen_style);
		setsizechiffer(); setbgselected(); paintview.invalidate();
	}
	// Create Menu ................................................................................................    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is built only outside playback mode. The ids added here are among the cases
		// handled in onOptionsItemSelected.
		if (paintView.isPlayAnimMode==false) {
			menu.add(0, 5, 0, "保存副本").setIcon(R.drawable.save_button);
			menu.add(0, 1, 0, "新画布").setIcon(R.drawable.new_canvas);
			menu.add(0, 18,0, "播放").setIcon(R.drawable.playback_button);
			menu.add(0, 21, 0, "我的相册").setIcon(R.drawable.my_gallery_button);
			menu.add(0, 17, 0, "博客").setIcon(R.drawable.magicdoodle);
			menu.add(0, 20, 0, "版本信息").setIcon(R.drawable.infos_button);
			SubMenu gridmenu = menu.addSubMenu("网格").setIcon(R.drawable.grid_button); 
			gridmenu.add(0, 11, 0, "合成网格"); gridmenu.add(0, 12, 0, "矩形网格");gridmenu.add(0, 13, 0, "方形网格");
			gridmenu.add(0, 14, 0, "删除网格");
		} return true;
	}
	// Actions add to Menu ............................................................................................................
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ImageView layerImg1 = (ImageView) findViewById(R.id.layer1Img);Bitmap map;
		switch (item.getItemId()) {	
		// A new canvas first asks whether to save; see setAlertDiagSave.
		case 1: paintView.isPlayAnimMode=false;setAlertDiagSave(); break;
		// Eyedrop mode shows a swatch of the paint colour inside a black rounded border.
		// multiEvent refreshes it on each touch, and the settings button leaves the mode.
		case 2: paintView.isEyedrop = true; {
			ImageView eyedropImg = (ImageView) findViewById(R.id.eyedrop);eyedropImg.setBackgroundColor(paintView.mPaint.getColor()); 
			float[] outerRadii = new float[] {4f,4f,4f,4f,4f,4f,4f,4f}; RectF insetRectangle = new RectF(2,2,2,2); float[] innerRadii = new float[] {4f,4f,4f,4f,4f,4f,4f,4f};
			ShapeDrawable eyedropcols = new ShapeDrawable(new RoundRectShape(outerRadii,insetRectangle, innerRadii));
			eyedropcols.setIntrinsicWidth(30); eyedropcols.setIntrinsicHeight(30); eyedropcols.getPaint().setColor(0xff000000);
			eyedropImg.setImageDrawable(eyedropcols); eyedropImg.setVisibility(View.VISIBLE); toolbar_invs(); }
		break;
		case 21: savepaintingbackgallery();	break;
		case 3: paintview.rotation_screen();
		case 5: saveacopy();break;
		case 8: activeZoom(true); iszoombaropen = true;	break;
		// Each grid image is scaled to 85% of the screen and the decoded original recycled.
		// gridmodel is recorded so that onCreate can restore the grid.
		case 11: map = BitmapFactory.decodeResource(getResources(), R.drawable.compo_grid); 
		layerImg1.setImageBitmap(Bitmap.createScaledBitmap(map, (int)(GlobalParam.ScreenW*0.85f), (int)(GlobalParam.ScreenH*0.85f), false));
		map.recycle(); gridmodel = 1;
		layerImg1.setAlpha(80); break;
		case 12: map = BitmapFactory.decodeResource(getResources(), R.drawable.rectangle_grid);  layerImg1.setImageBitmap(Bitmap.createScaledBitmap(map, (int)(GlobalParam.ScreenW*0.85f), (int)(GlobalParam.ScreenH*0.85f), false));
		map.recycle(); gridmodel = 2;		layerImg1.setAlpha(80); break;
		case 13: map = BitmapFactory.decodeResource(getResources(), R.drawable.square_grid);  layerImg1.setImageBitmap(Bitmap.createScaledBitmap(map, (int)(GlobalParam.ScreenW*0.85f), (int)(GlobalParam.ScreenH*0.85f), false));
		map.recycle(); gridmodel = 3;  layerImg1.setAlpha(80); break;
		// Removing the grid also sets gridmodel to 0, so recreation draws none.
		case 14: layerImg1.setImageBitmap(null);gridmodel = 0; break;
		case 15: startActivity(new Intent(getApplicationContext(),layers.class)); break;
		case 16: if (paintView.pen_style > 3 && paintView.pen_style<48) penstyle=paintView.pen_style; startActivity(new Intent(getApplicationContext(),RandomBrush.class));
		break; case 17: String url = "http://www.drawing-blog.example/";
		Uri uri = Uri.parse(url); Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i); break;
		// Playback first saves over the edited row when isSave is set, then clears paintView.mMap,
		// resets no_img and starts the animation. The worker thread only posts this work back to
		// the UI thread through handler.
		case 18: pd = ProgressDialog.show(CanvasPage.this,"还原图画和视频","请稍后... 可能需要几分钟", true,false); new Thread(new Runnable() {
			public void run() { 
				try {synchronized(this){}} catch (Exception e) {}
				handler.post(new Runnable() {public void run() {
					closebar();	toolbar_invs();sketchbar.setVisibility(View.INVISIBLE);bt_setting.setVisibility(View.INVISIBLE); setanimbarbg(); 
					if (isSave){saveImgdb(false);} pd.cancel(); pd.dismiss();	// Save Img, Drawings
					isSave = false; paintView.mMap.clear();paintView.no_img=0;    startAnim();
				} });}}).start();
		;break;
		case 20: startActivity(new Intent(this, howtouse.class));break;
		}return super.onOptionsItemSelected(item);	
	}
	//-----------Save a copy.................................
	private void saveacopy() { 
		// saveImgdb(true) inserts a new row with new layer files and a new trace, and leaves any
		// edited row untouched.
		isSave = false;pd = ProgressDialog.show(CanvasPage.this,"还原图画和视频","请稍后... 可能需要几分钟", true,false); new Thread(new Runnable() {
			public void run() { 
				try {synchronized(this){}} catch (Exception e) {}
				handler.post(new Runnable() {public void run() { saveImgdb(true); pd.cancel(); pd.dismiss();	// Save Img, Drawings
				} });}}).start();
	}
	//............................................................Write each layer to a PNG file
	public void saveImgInCard(boolean isInitfilename) {
		// Each layer is written as a PNG at quality 100. With isInitfilename, names are built from
		// the current time and the 1-based layer number, such as "<millis>_2.png" for the second
		// layer; otherwise the stored names are reused. An exception ends the loop, leaving later
		// layers unwritten.
		try {for(int i=0;i<paintView.mBitmap.size();i++) {
			if (isInitfilename) {
				if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) // Avoid the case externalStor is unavailable
					filename[i] = MyDrawings.DATABASE_PATH+DIRLAYERS+"/"+System.currentTimeMillis()+"_"+String.valueOf(i+1)+".png"; 
				else {File f = getFilesDir(); filename[i] = f.getAbsolutePath()+"/"+System.currentTimeMillis()+"_"+String.valueOf(i+1)+".png"; }
			}	FileOutputStream fout = new FileOutputStream(filename[i]);paintView.mBitmap.get(i).compress(Bitmap.CompressFormat.PNG, 100, fout); fout.flush(); fout.close();} 
		} catch (Exception e) {	e.printStackTrace();}		
	}
	//............................................................
	public void saveImgdb(boolean isSaveCopy) {
		// Composites the layers, stores the result in the picture table, writes the layer PNGs and
		// the trace files, then shows a toast.
		SQLiteDatabase db;
		// The picture database is opened on external storage when mounted, and otherwise as the
		// app's private database.
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED))
		{ db = SQLiteDatabase.openOrCreateDatabase(MyDrawings.DATABASE_FILENAME, null); 
		} else db = openOrCreateDatabase(MyDrawings.DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);	
		if (db != null){
			// The zoom is set to 1 before compositing, and zoom is called with orgW once saving
			// ends.
			paintview.zoom(1f);
			Bitmap map = Bitmap.createBitmap(paintView.mBitmap.get(0).getWidth(),paintView.mBitmap.get(0).getHeight(),Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(map);	Paint pen = new Paint();
			// Layers are drawn bottom to top from index 0, each with its own alpha from layeralp,
			// into one bitmap the size of the first layer.
			int i=0;while (i<paintView.mBitmap.size()) { pen.setAlpha(layeralp.get(i));	cv.drawBitmap(paintView.mBitmap.get(i),0,0, pen); i++;}
			cv.save(Canvas.ALL_SAVE_FLAG);	cv.restore();
			//------------Get table & val frm db to backup save
			ByteArrayOutputStream os = new ByteArrayOutputStream(); map.compress(Bitmap.CompressFormat.PNG, 100, os); map.recycle();
			// The composite is already in os as PNG bytes for the mBitmap column. A new row is
			// inserted for a copy or when No_Edit is negative, as after a new canvas; otherwise
			// the row with id No_Edit is updated.
			if (isSaveCopy || GlobalParam.No_Edit<0) { 
				String tracetable=saveanim(db,null,isSaveCopy);ContentValues values = new ContentValues();
				values.put("lysSum",paintView.mBitmap.size());  
				saveImgInCard(true);
				// Each layer gets opacN and layerN columns, with N counting from 1. layer4 is then
				// set to the trace name whenever saveanim returns one.
				for (i=0;i<paintView.mBitmap.size(); i++){ values.put("opac"+String.valueOf(i+1),layeralp.get(i));values.put("layer"+String.valueOf(i+1), filename[i]);}
				if (tracetable != null ){ values.put("layer4", tracetable);} // Save trace file name
				values.put("mBitmap",os.toByteArray());
				try {db.insert(MyDrawings.TABLE_PICTURE_NAME, null, values); Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {e.printStackTrace(); } db.close();
			} else { // Normal save, 
				// Updating an existing row reads its old layer paths and trace name, deletes the
				// old layer files and writes the layers again under new names.
				ContentValues values = new ContentValues(); values.put("mBitmap",os.toByteArray());	// get back the table set before
				String [] colname = {"mBitmap","layer1","layer2","layer3","layer4","id","lysSum","opac1","opac2","opac3"};
				Cursor cs=db.query(MyDrawings.TABLE_PICTURE_NAME,colname,"id=?", new String [] {GlobalParam.No_Edit.toString()},null,null, null); 	
				cs.moveToFirst(); String tracesname = cs.getString(cs.getColumnIndex("layer4"));int layersum=Integer.valueOf(cs.getInt(cs.getColumnIndex("lysSum")));
				for (i=0;i<layersum; i++){ filename[i] = cs.getString(cs.getColumnIndex("layer"+String.valueOf(i+1)));
				try {  File file = new File(filename[i]);	if (file.exists()) {file.delete();	} 
				} catch (Exception e) { e.printStackTrace(); }} cs.close();saveImgInCard(true);values.put("lysSum",paintView.mBitmap.size());  
				for (i=0;i<paintView.mBitmap.size(); i++){ values.put("opac"+String.valueOf(i+1),layeralp.get(i));values.put("layer"+String.valueOf(i+1), filename[i]);}	
				// With no stored trace name a new trace is started; otherwise saveanim appends to
				// the stored one. Any exception falls back to starting a new trace.
				try { if (tracesname==null || tracesname.length()==0 || tracesname ==" ") { tracesname=saveanim(db,null,isSaveCopy);
				} else tracesname=saveanim(db,tracesname,isSaveCopy ); // tạo new hay hợp nhất cũ		
				} catch (Exception e) { tracesname=saveanim(db,null,isSaveCopy); e.printStackTrace(); }
				if (tracesname != null ){ values.put("layer4", tracesname);}// Save trace file name
				db.update(MyDrawings.TABLE_PICTURE_NAME, values, "id=?", new String [] {GlobalParam.No_Edit.toString()}); db.close();
				Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
			}	paintview.zoom(paintview.orgW);
		} 
	}
	/**
	 * Hides the brushes panel and size button, and clears the bar-visible and long-press flags.
	 * The recent-tools panels are left to closebar.
	 */
	private void toolbar_invs(){	RelativeLayout brushlayout = (RelativeLayout) findViewById(R.id.brushes_lay); 	
	brushlayout.setVisibility(View.INVISIBLE); ((ImageView) findViewById(R.id.regsize_bt)).setVisibility(View.INVISIBLE);
	paintview.isBarvisible = false;
	paintview.islongpress = false;
	}
	/**
	 * Ends eyedrop mode, rebuilding styles above 4 with the picked colour. The paint colour then
	 * becomes clr1 and the colour button is redrawn, which is also how a colour from colorChanged
	 * reaches clr1.
	 */
	private void colorpickerback(){	if (paintView.isEyedrop) {	if (paintView.pen_style > 4 ) paintview.brushcol(paintView.mPaint.getColor() ,paintView.pen_style); paintView.isEyedrop = false;
	} ImageView eyedropImg = (ImageView) findViewById(R.id.eyedrop); eyedropImg.setVisibility(View.INVISIBLE);
	GlobalParam.clr1 = paintView.mPaint.getColor(); bt_color.setImageDrawable(setDrawbleLastcol(GlobalParam.clr1,(int) (GlobalParam.ScreenW * 28 / 480f),255,true));
	}
	//------------Low memory alert---------------		
	private void lowMemoryDiag() {
		// Offers to save the drawing as a new copy and then close the screen. multiEvent opens
		// this dialog when the system reports low memory.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("内存级别较低，请保存图画并清理内存！")
		.setPositiveButton("保存并退出", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				pd = ProgressDialog.show(CanvasPage.this,"还原图画和视频","请稍后... 可能需要几分钟", true,false); new Thread(new Runnable() {
					public void run() {try {synchronized(this){}} catch (Exception e) {}
					handler.post(new Runnable() {public void run() { saveImgdb(true); pd.dismiss(); finish();
					} });}}).start();
				dialog.cancel();
				dialog.dismiss();
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();}});
		AlertDialog alert = builder.create();alert.show();
	}
	//-----Ask to save before starting a new canvas---------------	
	private void setAlertDiagSave() {
		// Runs before a new canvas. Saving overwrites the edited row through saveImgdb(false).
		// Both save and no clear the history and playback flags, set No_Edit to -1 so the next
		// save inserts a new row, reset clr_bg and open CanvasSize.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("保存 (覆盖) 图画和视频？        ")
		.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				pd = ProgressDialog.show(CanvasPage.this,"还原图画和视频","请稍后... 可能需要几分钟", true,false); new Thread(new Runnable() {
					public void run() { 
						try {synchronized(this){}} catch (Exception e) {}
						handler.post(new Runnable() {public void run() {
							saveImgdb(false);pd.dismiss();// Save Img, Drawings
							clearanim();paintview.isRunning=false;paintview.isPlayback=false;GlobalParam.isBlindMode=false;paintview.isUndo=false; GlobalParam.loadImg = false; GlobalParam.No_Edit = -1; GlobalParam.clr_bg = -1;
							pd.cancel(); pd.dismiss(); finish();startActivity(new Intent(CanvasPage.this, CanvasSize.class));
						} });}}).start();
				dialog.cancel();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { dialog.cancel(); dialog.dismiss();
			clearanim();paintview.isRunning=false;paintview.isPlayback=false;GlobalParam.isBlindMode=false;paintview.isUndo=false; GlobalParam.loadImg = false; GlobalParam.No_Edit = -1; GlobalParam.clr_bg = -1;
			finish();startActivity(new Intent(CanvasPage.this, CanvasSize.class));
			}});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();}});
		AlertDialog alert = builder.create();alert.show();
	}
	//-------Get brusho or pencil or airbrush others to save to array Last used tools-----------
	private void savelastbrush() {
		// Only brush styles 4 to 47 and sketch styles 61 to 66 enter the list, and not while
		// erasing. Nothing changes when the style is already the newest entry.
		if (((paintView.pen_style>=4 && paintView.pen_style<=47)||(paintView.pen_style>60&& paintView.pen_style<=66)) && !GlobalParam.isRubber) {
			if (GlobalParam.lastbrush.size()>=1){
				if (paintView.pen_style!=GlobalParam.lastbrush.get(GlobalParam.lastbrush.size()-1)) {
					int i=0;
					// Remove an earlier entry of this brush
					while (i<GlobalParam.lastbrush.size()){
						if (GlobalParam.lastbrush.get(i) == paintView.pen_style ) {GlobalParam.lastbrush.remove(i);break;} else i++;}	
					// If no earlier copy was found and the list has more than lastbrushsum+1 (8)
					// entries, the oldest goes. Nine entries without a match drop to 8 and the
					// append makes 9 again, so the list stays at most 9 long.
					if (i==GlobalParam.lastbrush.size() && GlobalParam.lastbrush.size()>lastbrushsum+1) GlobalParam.lastbrush.remove(0);
					//Add to lastbrush
					GlobalParam.lastbrush.add(paintView.pen_style);			
				}} else   GlobalParam.lastbrush.add(paintView.pen_style);		
	}}
	/**
	 * Stores the current style in its family's slot unless painttool names that family: 1 for
	 * brushes, 2 for abstract, 3 for sketch, -1 for smudge. 0 excludes none, and styles 1 to 3 fit
	 * no family.
	 */
	private void savebrush(final int painttool) {
		if (paintView.pen_style >=4 && paintView.pen_style<48 && painttool !=1) penstyle=paintView.pen_style;   // Set lastbrush's pen_style
		if (paintView.pen_style >= 48 && paintView.pen_style<60 && painttool !=2) abstractstyle=paintView.pen_style;   // Set lastbrush's pen_style
		if (paintView.pen_style >= 60 && painttool !=3) sketchstyle=paintView.pen_style;   // Set lastbrush's pen_style
		if (paintView.pen_style<=0 && painttool !=-1) smudgestyle=paintView.pen_style;   // Set lastbrush's pen_style
	}
	//---------------
	private void setbgselected() {	ImageButton pen_norm = (ImageButton) findViewById(R.id.pen_normal);ImageButton eraser = (ImageButton) findViewById(R.id.rubberpen);
	ImageButton abstract_tool = (ImageButton) findViewById(R.id.pen_rand); ImageButton sketch = (ImageButton) findViewById(R.id.sketch_pen);
	if (GlobalParam.isPalette) bt_color.setBackgroundResource(R.drawable.color_choice_button);else bt_color.setBackgroundResource(R.drawable.color_wheel_button);
	if (!GlobalParam.isRubber){	if (paintView.pen_style >= 4 && paintView.pen_style<48){ // 
		pen_norm.setImageResource(R.drawable.brush_button_blue); eraser.setImageResource(R.drawable.eraser_sketching);abstract_tool.setImageResource(R.drawable.abstract_art_button);sketch.setBackgroundResource(R.drawable.pencil_button);
	} else if (paintView.pen_style >= 48 && paintView.pen_style<60 ) {
		pen_norm.setImageResource(R.drawable.brush_button);eraser.setImageResource(R.drawable.eraser_sketching);abstract_tool.setImageResource(R.drawable.abstract_art_button_blue);sketch.setBackgroundResource(R.drawable.pencil_button);
	} else if (paintView.pen_style==1){ // 
		pen_norm.setImageResource(R.drawable.brush_button); eraser.setImageResource(R.drawable.eraser_sketching);abstract_tool.setImageResource(R.drawable.abstract_art_button);sketch.setBackgroundResource(R.drawable.pencil_button);
	} else if (paintView.pen_style > 0 && paintView.pen_style != 2  ) {
		if (paintView.pen_style >= 60)   {
			pen_norm.setImageResource(R.drawable.brush_button);eraser.setImageResource(R.drawable.eraser_sketching);abstract_tool.setImageResource(R.drawable.abstract_art_button);sketch.setBackgroundResource(R.drawable.pencil_button_blue);
		}
	} else { 
		pen_norm.setImageResource(R.drawable.brush_button_blue);eraser.setImageResource(R.drawable.eraser_sketching);abstract_tool.setImageResource(R.drawable.abstract_art_button);sketch.setBackgroundResource(R.drawable.pencil_button);
	}
	} else { // 
		pen_norm.setImageResource(R.drawable.brush_button);eraser.setImageResource(R.drawable.eraser_sketching_blue);abstract_tool.setImageResource(R.drawable.abstract_art_button);sketch.setBackgroundResource(R.drawable.pencil_button);
	}
	//set img bgselect hightlight of toolbar
	}
	//-------------End set bg selected-----------
	private void activeZoom(boolean isopenbar) {
		// With multitouch on and isopenbar false, only the floating percentage shows; otherwise
		// the zoom bar opens and the settings button hides. Either way zoom mode starts, and
		// during a layer transform the scale bar replaces the zoom bar.
		if (GlobalParam.multitouch_setting && !isopenbar){
			TextView multizoom =(TextView) findViewById(R.id.multizoomtext);
			multizoom.setVisibility(View.VISIBLE);multizoom.bringToFront();
		}
		else if (!GlobalParam.multitouch_setting || isopenbar) {
			zoomlayout.setVisibility(View.VISIBLE);((Button) findViewById(R.id.activemulti_bt)).setVisibility(View.VISIBLE);bt_setting.setVisibility(View.INVISIBLE);
		} paintview.isZoom = true;
		((TextView) findViewById(R.id.zoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%");
		((TextView) findViewById(R.id.multizoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%");
		((SeekBar) findViewById(R.id.zoombar)).setProgress((int)(paintview.orgW*100-50));toolbar_invs();
		if (!paintView.isLayerTransf) {((SeekBar) findViewById(R.id.layertransitnbar)).setVisibility(View.INVISIBLE); zoomseek.setVisibility(View.VISIBLE);
		} else {((SeekBar) findViewById(R.id.layertransitnbar)).setVisibility(View.VISIBLE); zoomseek.setVisibility(View.INVISIBLE);}
	}
	// ........................................................................MultiEvent
	private void multiEvent(WrapMotionEvent event){
		// Handles every canvas touch before the view draws it. In eyedrop mode, each touch
		// refreshes the swatch with the paint colour, and reopens the zoom bar if zoom mode is on
		// without multitouch.
		if (!paintView.isPlayAnimMode) { if (paintView.isEyedrop == true) { // Eyedrop
			final ImageView eyedropImg = (ImageView) findViewById(R.id.eyedrop);eyedropImg.setBackgroundColor(paintView.mPaint.getColor()); 
			float[] outerRadii = new float[] {4f,4f,4f,4f,4f,4f,4f,4f}; RectF insetRectangle = new RectF(2,2,2,2); float[] innerRadii = new float[] {4f,4f,4f,4f,4f,4f,4f,4f};
			ShapeDrawable eyedropcols = new ShapeDrawable(new RoundRectShape(outerRadii,insetRectangle, innerRadii));
			eyedropcols.setIntrinsicWidth(30); eyedropcols.setIntrinsicHeight(30); eyedropcols.getPaint().setColor(0xff000000);
			eyedropImg.setImageDrawable(eyedropcols); eyedropImg.setVisibility(View.VISIBLE);	
			if (!paintView.isLayerTransf) bt_setting.setVisibility(View.VISIBLE);
			if (paintview.isZoom && !GlobalParam.multitouch_setting){ activeZoom(true); iszoombaropen = true;	}
		} } switch (event.getAction()){
		case MotionEvent.ACTION_DOWN: 
			// A press outside playback and eyedrop mode enables undo, marks the work unsaved and
			// closes open bars.
			if (!paintView.isPlayAnimMode && !paintView.isEyedrop) {
				bt_cancel.setEnabled(true);bt_cancel.setBackgroundResource(R.drawable.cancel_button); 
				setbgselected();	if (paintview.isBarvisible) startpt.set(event.getX(), event.getY());// For change the size in the doodle,
				isSave = true;	closebar();if (!paintView.isLayerTransf) bt_setting.setVisibility(View.VISIBLE);} 
			// counter resets, so the next two-finger move starts a new gesture.
			counter=0;break;
		case MotionEvent.ACTION_UP:
			// On release outside playback, the sketch bar returns unless the user hid it. In every
			// mode, the release ends with a check of system memory, which opens lowMemoryDiag when
			// memory is low.
			if(!paintView.isPlayAnimMode) {
				if (((ImageView) findViewById(R.id.showsketchbar_bt)).getVisibility()==View.INVISIBLE)  sketchbar.setVisibility(View.VISIBLE);
				// The corner is 100 px, or 150 when ScreenH exceeds 805. With ScreenH at 800, a
				// long press ending at x < 100 and y > 700 opens the recent tools.
				int offset = 100; if (GlobalParam.ScreenH>805) offset = 150;									
				// A long press in zoom mode opens the zoom bar, with labels for the current mode.
				if (!paintView.isEyedrop && paintview.isZoom){if (paintview.islongpress){ if (paintView.isLayerTransf) { ((Button) findViewById(R.id.zoom_100pc_bt)).setText("取消"); ((Button) findViewById(R.id.activemulti_bt)).setText("打开");iszoombaropen = true;} else {
					if (GlobalParam.multitouch_setting) ((Button) findViewById(R.id.activemulti_bt)).setText("禁用多点触控") ;else ((Button) findViewById(R.id.activemulti_bt)).setText("启用多点触控");
				} activeZoom(true); iszoombaropen = true;}
				// After a double tap, the bar and labels are synced to the new orgW: progress is
				// orgW*100 - 50, so 150% gives 100.
				if (paintview.isdoubleclick) {((SeekBar) findViewById(R.id.zoombar)).setProgress((int)(paintview.orgW*100-50)); ((TextView) findViewById(R.id.zoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%");
				((TextView) findViewById(R.id.multizoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%"); paintview.isdoubleclick=false;} }
				if (!paintView.isEyedrop && event.getX()<offset && !paintview.isZoom && event.getY()>GlobalParam.ScreenH-offset && paintview.islongpress) setlasttoolvisb(true);	
				// In multitouch mode without the bar open, lifting the fingers ends zoom mode and
				// pulls a zoom above ZOOMMAX back to ZOOMMAX.
				if (GlobalParam.multitouch_setting && !iszoombaropen) { paintview.isZoom = false;  ((TextView) findViewById(R.id.multizoomtext)).setVisibility(View.INVISIBLE);if (paintview.orgW>paintView.ZOOMMAX) { paintview.isScroll = true; paintview.zoom(paintView.ZOOMMAX);
				}}
			} else { if (paintview.isRunning && paintView.isPlayAnimMode) { LinearLayout animbar = (LinearLayout) findViewById(R.id.animtn_layout);
			// In playback, a release while running shows or hides the speed bar.
			if (animbar.getVisibility()==View.VISIBLE) animbar.setVisibility(View.INVISIBLE);else animbar.setVisibility(View.VISIBLE); 
			}}	ActivityManager.MemoryInfo minf = new ActivityManager.MemoryInfo();((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(minf);if (minf.lowMemory) lowMemoryDiag();  
			break;  
		case MotionEvent.ACTION_MOVE:
			// Two-finger moves act only with multitouch enabled. Any move near the top, within 1.5
			// times the sketch bar's height, hides that bar.
			if(!paintView.isPlayAnimMode) {
				if (event.getPointerCount()>1 && GlobalParam.multitouch_setting){  
					// The first such move sets the zoom centre at the fingers' midpoint, and
					// records the start spacing, the current zoom and both pointers' start
					// positions.
					if (counter==0) {midPoint(event);  oldDis = spacing(event);newDis= oldDis;zoomsize=paintview.orgW;
					startpt.set(event.getX(0), event.getY(0));activeZoom(false);	iszoombaropen = false; regstartx0=event.getX(0);regstarty0=event.getY(0);regstartx=event.getX(1);regstarty=event.getY(1);}			
					counter++; detectGesturesMode(event);	
				} if (event.getY()<sketchbar.getHeight()*1.5f) sketchbar.setVisibility(View.INVISIBLE);
			}break;}}
	// .................................. Scroll & Scale .......................................................
	private float detectGesturesMode(WrapMotionEvent event) {
		// Returns the current finger spacing. Outside MODE 3, a spacing change of more than 10 px
		// since the last move and 30 px since the start zooms (MODE 0). Otherwise, moving the
		// first finger more than 4 px on both axes pans (MODE 1), adding the finger's travel to
		// the scroll, so moving 10 px left raises scrollX by 10.
		float dis = spacing(event);		        // These values are used for zoom  
		if (paintview.MODE!=3) {

			if (oldDis != 0 &&( Math.abs(dis-newDis)>10f && Math.abs(dis-oldDis)>30f)){
				paintview.MODE = 0;float pas=500;
				if (paintView.isLayerTransf) pas=2000;
				// The first estimate divides the spacing change by 140, and results of 2 or less
				// are recomputed with the finer divisor pas (500, or 2000 during a transform).
				// From zoom 1, fingers 100 px further apart give 1.71, which is redone as 1.2.
				float zm =  zoomsize + (dis - oldDis) / 140;
				if (zm<=2f) zm =  zoomsize + (dis - oldDis) / pas;
				// Snap zoom in these ranges to fixed values
				if (zm>=12f && zm<13f) zm = 12.09f; else if (zm>=13f && zm<14f) zm = 13.38f; else if (zm>=14f && zm<15f) zm = 14.11f; else if (zm>=15f && zm<15.9f) zm = 15.04f;
				// Results outside ZOOMMIN to ZOOMMAX are clamped to the nearer limit.
				if (zm<=paintView.ZOOMMAX && zm>=paintView.ZOOMMIN) { paintview.isScroll = true;paintview.zoom(zm);		
				} else if (zm<paintView.ZOOMMIN) {paintview.isScroll=true;paintview.zoom(paintView.ZOOMMIN); 
				} else  {paintview.isScroll=true; if (zm>paintView.ZOOMMAX) paintview.zoom(paintView.ZOOMMAX);}
				((TextView) findViewById(R.id.multizoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%");
				((SeekBar) findViewById(R.id.zoombar)).setProgress((int)(paintview.orgW*100-50));((TextView) findViewById(R.id.zoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%");		
			} else if ((Math.abs(startpt.x - event.getX(0)) > 4f && Math.abs(startpt.y - event.getY(0)) > 4f  ))
			{paintview.MODE = 1; paintView.scrollX += (startpt.x - event.getX(0));paintView.scrollY += (startpt.y - event.getY(0));paintview.invalidate();}
		} else {  ((TextView) findViewById(R.id.multizoomtext)).setText(String.valueOf((int)(paintview.orgW*100))+"%"+"\n\n"+String.valueOf(angle(event,1)) +",  "+String.valueOf(angle(event,0)));
		// In MODE 3, half of pointer 0's angle from its start point is added on every move. The
		// pivot is the midpoint of the two pointers' start positions.
		paintview.angle_layertransf+= angle(event,0)/2f;paintview.layerturn_point.set( (regstartx0+regstartx)/2, (regstarty0+regstarty)/2); 
		// newDis and startpt follow every move, so the thresholds above compare with the previous
		// event.
		paintview.invalidate(); }newDis=dis; startpt.set(event.getX(0), event.getY(0)); return dis;	
	}
	/**
	 * Gives the direction in degrees from a pointer's start point to its current position, from
	 * atan, so between -90 and 90; moving 10 px right and 10 px down gives 45. With no horizontal
	 * movement it returns 0.
	 */
	private float angle(WrapMotionEvent e,int pId) {float a =0,x,y;if (pId==0) {x=regstartx0;y=regstarty0;} else {x=regstartx;y=regstarty;}
	if (Math.abs(e.getX(pId)-x)!=0) a = (float) (( 180 * Math.atan(  (e.getY(pId)-y)/(e.getX(pId)-x) ) ) /Math.PI);
	else if (e.getX(pId)>=x) return 0; else return 180; return a;}
	/**
	 * Straight-line distance between the first two pointers; offsets of 3 and 4 px give 5.
	 */
	private float spacing(WrapMotionEvent event) { float x = event.getX(0) - event.getX(1); float y = event.getY(0) - event.getY(1); return (float)Math.sqrt(x * x + y * y); }
	/**
	 * Stores the fingers' midpoint in canvas coordinates as (scroll + screen midpoint)/orgW.
	 * Fingers at x 100 and 300, with scrollX 50 and orgW 2, give zoomX 125.
	 */
	private void midPoint(WrapMotionEvent event) { float x = event.getX(0) + event.getX(1); float y = event.getY(0) + event.getY(1); paintview.zoomX = (int)((paintView.scrollX+x/2)/paintview.orgW);paintview.zoomY = (int)((paintView.scrollY+y/2)/paintview.orgW);}
	/**
	 * Asks before enabling multitouch zoom. Enable creates activezoom.txt and closes the zoom bar;
	 * disable deletes the file; either updates the button label.
	 */
	private void activemultidig() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("激活多点触控及缩放");
		builder.setMessage("激活多点触控的参数：\n - android 2.0及以上\n- 电容屏\n否则多点触控不起作用. 请检查你的操作系统和屏幕.\n\n -汉化：☆ translator01 ☆")
		.setPositiveButton("启用", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				GlobalParam.multitouch_setting = true;
				File newfile = new File(getFilesDir(),"activezoom.txt");
				try {newfile.createNewFile();	} catch (Exception e) {	e.printStackTrace(); }
				((Button) findViewById(R.id.activemulti_bt)).setText("禁用多点触控");LinearLayout zoomlayout=(LinearLayout) findViewById(R.id.zoomlayout);zoomlayout.setVisibility(View.INVISIBLE);
				bt_setting.setVisibility(View.VISIBLE);paintview.isZoom = false;dialog.cancel();dialog.dismiss();
			}
		});
		builder.setNegativeButton("禁用", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GlobalParam.multitouch_setting = false; File newfile = new File(getFilesDir(),"activezoom.txt");
				try { if (newfile.exists()) newfile.delete();
				} catch (Exception e) {e.printStackTrace(); }
				((Button) findViewById(R.id.activemulti_bt)).setText("启用多点触控");
				dialog.cancel();dialog.dismiss();}});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();
			}});
		AlertDialog alert = builder.create();alert.show();
	}
	//
	private ShapeDrawable setDrawbleLastcol(int col, int size,int opacity,boolean isRegsize) {
		// Builds a full circle (arc 0 to 360) of the given colour, diameter and opacity. With
		// isRegsize, style 8 gets a blur of 16 and the eraser a blur of 8, matching how those
		// tools draw.
		ShapeDrawable eyedropcols = new ShapeDrawable(new ArcShape(0f,360f));
		eyedropcols.setIntrinsicWidth(size); eyedropcols.setIntrinsicHeight(size); eyedropcols.getPaint().setColor(col);
		eyedropcols.getPaint().setAlpha(opacity);
		if (isRegsize) if (paintView.pen_style == 8 || GlobalParam.isRubber) 
		{ BlurMaskFilter blur ; if (!GlobalParam.isRubber) blur = new BlurMaskFilter(16, BlurMaskFilter.Blur.NORMAL);
		else blur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL) ; eyedropcols.getPaint().setMaskFilter(blur);}
		return eyedropcols;
	}  private ShapeDrawable setDrawbleLastbrush() {
		// Placeholder tile for an empty recent slot: a 45 px translucent dark rounded square.
		float[] outerCol = new float[] {4f,4f,4f,4f,4f,4f,4f,4f};
		RectF insetCol = new RectF(2,2,2,2); float[] innerCol = new float[] {4f,4f,4f,4f,4f,4f,4f,4f};
		ShapeDrawable eyedropcols = new ShapeDrawable(new RoundRectShape(outerCol,insetCol, innerCol));
		eyedropcols.setIntrinsicWidth(45); eyedropcols.setIntrinsicHeight(45);
		eyedropcols.getPaint().setColor(0x88111111);
		return eyedropcols;
	}private void setlasttoolvisb(boolean isfreshbrush) {
		// Fills the 14 colour slots of the current page, newest first, and gives slots past the
		// list the placeholder. The arrows hide on the first and last page, and the label shows
		// the page number.
		int i=0; while (i< lastbrushsum *2){
			int pos = GlobalParam.lastcolor.size()-(lastcolpage-1)*2*lastbrushsum-i-1;
			if (pos<GlobalParam.lastcolor.size() && pos>=0 ){ 
				lastclr[i].setImageDrawable(setDrawbleLastcol(GlobalParam.lastcolor.get(pos),25,255,false));
			}else lastclr[i].setImageDrawable(setDrawbleLastbrush());i++;	
		}	if (lastcolpage==4) ((ImageView) findViewById(R.id.nextcolpage_bt)).setVisibility(View.INVISIBLE);else ((ImageView) findViewById(R.id.nextcolpage_bt)).setVisibility(View.VISIBLE);
		// The previous-page arrow is hidden on page 1, and the next-page arrow, just above, is
		// hidden on page 4.
		if (lastcolpage==1) prevcolpage_bt.setVisibility(View.INVISIBLE);else prevcolpage_bt.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lastcoltext)).setText("颜色 " +String.valueOf(lastcolpage ));
		//-----------------------------
		if (isfreshbrush){
			// With isfreshbrush, brush icons load newest first and the remaining slots get
			// placeholders, then both recent panels open.
			int j=0;j=0;while(j<GlobalParam.lastbrush.size()){getlastpenimg(GlobalParam.lastbrush.get(GlobalParam.lastbrush.size()-j-1),j);j++;//load images to click bt
			}for (i=GlobalParam.lastbrush.size(); i<lastbrushsum; i++) lastbrush[i].setImageDrawable(setDrawbleLastbrush());
			//Open bar show bar
			LinearLayout lastclr_lay= (LinearLayout) findViewById(R.id.lastclr_lay);
			LinearLayout lastbrush_lay= (LinearLayout) findViewById(R.id.lasbrush_lay);
			lastclr_lay.setVisibility(android.view.View.VISIBLE);lastbrush_lay.setVisibility(android.view.View.VISIBLE);toolbar_invs();
			paintview.isBarvisible = true;
			((ImageView) findViewById(R.id.regsize_bt)).setVisibility(View.VISIBLE); }
		
	}private void savepaintingbackgallery() {
		// Leaves for the gallery. When the work is unsaved, it asks first and can overwrite the
		// row; every path ends by opening MyDrawings, clearing the history and playback flags,
		// setting No_Edit to -1 and finishing.
		paintView.isPlayAnimMode=false;
		if (isSave) {											
			AlertDialog.Builder buildergallery = new AlertDialog.Builder(this);buildergallery.setMessage("保存 (覆盖) 图画和视频？           ")
			.setPositiveButton("保存", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int whichButton) {
					pd = ProgressDialog.show(CanvasPage.this,"还原图画和视频","请稍后... 可能需要几分钟", true,false); new Thread(new Runnable() {
						public void run() { 
							try {synchronized(this){}} catch (Exception e) {}
							handler.post(new Runnable() {public void run() {
								saveImgdb(false); startActivity(new Intent(CanvasPage.this, MyDrawings.class));	
								clearanim();paintview.isRunning=false;paintview.isPlayback=false;GlobalParam.isBlindMode=false;paintview.isUndo=false; GlobalParam.loadImg = false; GlobalParam.No_Edit = -1;
								pd.cancel(); pd.dismiss(); finish();
							} });}}).start();
					dialog.cancel();
					dialog.dismiss();	
				}	});  
			buildergallery.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel(); dialog.dismiss();
					clearanim();paintview.isRunning=false;paintview.isPlayback=false;GlobalParam.isBlindMode=false;paintview.isUndo=false; GlobalParam.loadImg = false; GlobalParam.No_Edit = -1;
					startActivity(new Intent(CanvasPage.this, MyDrawings.class)); finish();	
				}});  
			buildergallery.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();}});
			AlertDialog alertgallery = buildergallery.create();alertgallery.show();
			} else {  pd = ProgressDialog.show(this,"打开媒体库","请稍后...", true,false); new Thread(new Runnable() {
				public void run() { try {synchronized(this){}} catch (Exception e) {}
				handler.post(new Runnable() {public void run() { startActivity(new Intent(CanvasPage.this, MyDrawings.class));	
				clearanim();paintview.isRunning=false;paintview.isPlayback=false;GlobalParam.isBlindMode=false;paintview.isUndo=false; GlobalParam.loadImg = false; GlobalParam.No_Edit = -1;
				pd.dismiss();pd.cancel();
				finish();
				} });}}).start();
			}
		//..........................................................................................GALLERY		
	}
	//.....................Get images of the last used brushes
	private void  getlastpenimg(final int style, final int No) { 	Bitmap map =null;
	// Maps a style to its icon resource. Styles without a case, such as the abstract range, leave
	// the slot unchanged.
	switch (style){
	case 4: map = BitmapFactory.decodeResource(getResources(), R.drawable.flat_fill); break;
	case 5: map = BitmapFactory.decodeResource(getResources(), R.drawable.ismallrond_brush); break;
	case 6: map = BitmapFactory.decodeResource(getResources(), R.drawable.iround_brush); break;
	case 7: map = BitmapFactory.decodeResource(getResources(), R.drawable.isquare_brush); break;
	case 8: map = BitmapFactory.decodeResource(getResources(), R.drawable.iair_brush); break;
	case 9: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_1); break;
	case 10: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_2); break;
	case 11: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_3); break;
	case 12: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_4); break;
	case 13: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_5); break;
	case 14: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_6); break;
	case 15: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_7); break;
	case 16: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_8); break;
	case 17: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_9); break;
	case 18: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_10); break;
	case 19: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_11); break;
	case 20: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_12); break;
	case 21: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_13); break;
	case 22: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_14); break;
	case 23: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_15); break;
	case 24: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_16); break;
	case 25: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_17); break;
	case 26: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_18); break;
	case 27: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_19); break;
	case 28: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_20); break;
	case 29: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_21); break;
	case 30: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_22); break;
	case 31: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_23); break;
	case 32: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_24); break;
	case 33: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_25); break;
	case 34: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_26); break;
	case 35: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_27); break;
	case 36: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_28); break;
	case 37: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_29); break;
	case 38: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_30); break;
	case 39: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_31); break;
	case 40: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_31_antislash); break;
	case 41: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_32); break;
	case 42: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_33); break;
	case 43: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_34); break;
	case 44: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihatch_35); break;
	case 45: map = BitmapFactory.decodeResource(getResources(), R.drawable.isolid_brush); break;
	case 46: map = BitmapFactory.decodeResource(getResources(), R.drawable.ieraser_11); break;
	case 47: map = BitmapFactory.decodeResource(getResources(), R.drawable.ieraser_12); break;
	case 61: map = BitmapFactory.decodeResource(getResources(), R.drawable.ih_pencil); break;
	case 62: map = BitmapFactory.decodeResource(getResources(), R.drawable.ihb_pencil); break;
	case 63: map = BitmapFactory.decodeResource(getResources(), R.drawable.ib_pencil); break;
	case 64: map = BitmapFactory.decodeResource(getResources(), R.drawable.icharcoal); break;
	case 65: map = BitmapFactory.decodeResource(getResources(), R.drawable.iinkpen); break;
	case 66: map = BitmapFactory.decodeResource(getResources(), R.drawable.iairbrush); break;
	}if (map!= null && No >=0 && No <lastbrushsum ) {
		// The icon is scaled to 40×40, and the decoded original is recycled.
		lastbrush[No].setImageBitmap(null);lastbrush[No].setImageBitmap(Bitmap.createScaledBitmap(map, 40, 40,true));
		map.recycle(); } 
	}
	//................ From toolbar
	private void closebar(){toolbar_invs();
	((LinearLayout) findViewById(R.id.lastclr_lay)).setVisibility(android.view.View.INVISIBLE);
	((LinearLayout) findViewById(R.id.lasbrush_lay)).setVisibility(android.view.View.INVISIBLE); ((ImageView) findViewById(R.id.regsize_bt)).setVisibility(View.INVISIBLE);
	// clear bitmaps buff
	int j=0; while (j<lastbrushsum) { lastbrush[j].setImageBitmap(null);j++;}
	// Closing the bars also drops the slot images, and the next setlasttoolvisb call rebuilds
	// them. The sketch bar returns unless the user hid it or playback is on.
	j=0;while (j<lastbrushsum*2) { lastclr[j].setImageDrawable(null);j++;}
	//
	if ((((ImageView) findViewById(R.id.showsketchbar_bt)).getVisibility())==View.INVISIBLE && !paintView.isPlayAnimMode) sketchbar.setVisibility(View.VISIBLE);
	} //...................................................	Save last colors and brushes
	/**
	 * Rebuilds LastToolsTable from scratch by dropping and recreating it, then writes one row per
	 * index.
	 */
	private void savelasttool() {
		try {SQLiteDatabase db = openOrCreateDatabase("magicdoodledb", SQLiteDatabase.CREATE_IF_NECESSARY, null); db.execSQL("DROP TABLE LastToolsTable;");
		db.execSQL("CREATE TABLE LastToolsTable (id INTEGER PRIMARY KEY AUTOINCREMENT , LastCols INTEGER, LastBrushes INTEGER);");
		ContentValues values = new ContentValues();	
		try {	int i=0;
		// Rows run to the larger of the colour count and lastbrushsum. Missing colours are stored
		// as -1 and missing brushes as 0.
		while (i<Math.max(GlobalParam.lastcolor.size(), lastbrushsum)) { 
			if (i<GlobalParam.lastcolor.size()) values.put("LastCols", GlobalParam.lastcolor.get(i)); else values.put("LastCols", -1);
			// When more than lastbrushsum brushes are held, the oldest is skipped and the rest are
			// shifted down one row.
			if (GlobalParam.lastbrush.size()>lastbrushsum ){
				if ( i<GlobalParam.lastbrush.size()-1) values.put("LastBrushes", GlobalParam.lastbrush.get(i+1));else values.put("LastBrushes",0);}
			else { if (i<GlobalParam.lastbrush.size()) values.put("LastBrushes", GlobalParam.lastbrush.get(i));else values.put("LastBrushes",0);	}
			db.insert("LastToolsTable", null, values); values.clear();i++;
		} } catch (Exception e) {	e.printStackTrace();}
		db.close();
		} catch (Exception e ) { e.printStackTrace();}
	}	
	//.................... Save or load the current brush settings
	private void saveoropenbrushsetting(boolean isSave){
		// Get table & val frm db to backup save
		String BRUSH_TABLE = "tbl_brush";String [] colnames_brush = {"brushsize","opacity","gap","id"};SQLiteDatabase db=null;Integer brushId;
		// The row id comes from the style: pen_style - 3 for brushes, so style 4 is id 1, and
		// pen_style - Pencil.decalageNoPencil above 60.
		brushId = paintView.pen_style-3;
		if (paintView.pen_style>60) brushId = paintView.pen_style-Pencil.decalageNoPencil;
		try {
			db = openOrCreateDatabase("magicdoodledb", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		} catch (Exception e) { e.printStackTrace();} 
		// Nothing is read or written when tbl_brush is empty. Any exception is printed and the
		// settings stay as they were.
		try { // readdata from settings	
			Cursor cs = db.query(BRUSH_TABLE, colnames_brush,null , null,null, null, null);
			if (cs.getCount()>0) {
				// Saving updates alpha, size and gap on the row with that id. Styles 4 and 8 keep
				// their stored gap.
				if (isSave) { ContentValues values = new ContentValues();
				values.put("opacity",GlobalParam.alpha);values.put("brushsize",(float) (GlobalParam.penSize));
				if (paintView.pen_style != 4 && paintView.pen_style != 8) { values.put("gap", paintView.repeat); }
				db.update(BRUSH_TABLE, values, "id=?", new String [] {brushId.toString()});values.clear();
				} else {	cs.moveToPosition(brushId - 1);
				// Loading reads the cursor at position id - 1, so it needs rows ordered by id from
				// 1 with no gaps.
				GlobalParam.alpha=cs.getInt(cs.getColumnIndex("opacity"));GlobalParam.penSize=cs.getFloat(cs.getColumnIndex("brushsize"));
				paintView.repeat=cs.getFloat(cs.getColumnIndex("gap"));
				}	} cs.close();
		} catch (Exception e) {	e.printStackTrace(); }db.close();
	}
	//-------------------Highlight the selected playback speed.............................................
	private void setanimbarbg() {
		((ImageView) findViewById(R.id.slow_bt)).setBackgroundColor(0x00000000); ((ImageView) findViewById(R.id.medium_bt)).setBackgroundColor(0x00000000); ((ImageView) findViewById(R.id.fast_bt)).setBackgroundColor(0x00000000);
		// Only durations 0, 100 and 300 have a highlighted button; all three are cleared first.
		switch (paintview.duration) {
		case 0: ((ImageView) findViewById(R.id.fast_bt)).setBackgroundColor(0xff8ceef9); break;
		case 100: ((ImageView) findViewById(R.id.medium_bt)).setBackgroundColor(0xff8ceef9); break;
		case 300: ((ImageView) findViewById(R.id.slow_bt)).setBackgroundColor(0xff8ceef9); break;
		} 	}	
	//....................... Play back the drawing history
	private void startAnim() {
		// Sets the playback flags, resets the zoom to 1 and restarts at frame 0. A background
		// thread then calls updatemovie, sleeps for duration and posts a redraw until isRunning
		// turns false.
		paintview.isPlayback=true;GlobalParam.isBlindMode=true;paintview.isUndo=true;paintview.isRunning = true;if (!paintView.isPlayAnimMode) paintview.zoom(1.0f);paintview.Noframe = 0;paintview.zoom(1f);
		paintView.isPlayAnimMode=true;((ImageView) findViewById(R.id.backtogallery_bt)).setVisibility(View.INVISIBLE);
		Thread mAnim = new Thread(new Runnable(){
			public void run() {while (paintview.isRunning){	
				try {
					paintview.updatemovie();
					try {Thread.sleep((int)(paintview.duration));} catch(Exception e){ e.printStackTrace();}
				} catch (Exception e) {e.printStackTrace();}
				handler.post(new Runnable() {
					public void run() {paintview.invalidate();
					// Playback ends once Noframe reaches No_img + 1. It clears the flags, and
					// shows the gallery button and speed bar again.
					if (paintview.Noframe >= (int)(paintView.No_img+1)) {
						paintview.isRunning=false;paintview.isPlayback=false;GlobalParam.isBlindMode=false;paintview.isUndo=false;//play ok
						((ImageView) findViewById(R.id.backtogallery_bt)).setVisibility(View.VISIBLE);	
						//---------------------------
						((LinearLayout) findViewById(R.id.animtn_layout)).setVisibility(View.VISIBLE);	

					}	}});}}});mAnim.start();if (!paintview.isRunning) mAnim.stop(); 
	}	//.............. Clear & Clear img Details Animation...................................
	/**
	 * Empties all history lists together and resets No_img. Being static, it can be called from
	 * code that holds no activity instance.
	 */
	static void clearanim() {
		paintView.histpenstyle.clear();	paintView.histNolayer.clear();paintView.histcol.clear();paintView.histalpha.clear();paintView.histgap.clear();
		paintView.histpensize.clear(); paintView.histpath.clear();	paintView.histsymtry.clear();
		paintView.No_img=0;
	}
	//------......................Name for a new trace file--------
	private String creattracetable(SQLiteDatabase db) {
		// The trace name is "MD" followed by the milliseconds since boot.
		String pathtablename = "MD";
		pathtablename = pathtablename +String.valueOf( SystemClock.uptimeMillis()) ;	
		return pathtablename;
	}
	private String saveanim(SQLiteDatabase db, String tablename, boolean isSaveCopy){
		// A copy or a missing name starts a new trace. The trace has two files: name.txt for the
		// path points and nameP.txt for the stroke settings.
		if (tablename==null || isSaveCopy) tablename=creattracetable(db); // Creat name for the table
		String pathfilename=null,pathfilename2=null;
		try {  String path;			
			if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) // Avoid the case externalStor is unavailable
			{pathfilename=MyDrawings.DATABASE_PATH+TRACES+"/"+tablename+".txt";pathfilename2=MyDrawings.DATABASE_PATH+TRACES+"/"+tablename+"P.txt"; path=MyDrawings.DATABASE_PATH+TRACES;
			} else { File f =getFilesDir() ;		
			pathfilename=f.getAbsolutePath() +"/"+TRACES+"/"+tablename+".txt";pathfilename2=f.getAbsolutePath() +"/"+TRACES+"/"+tablename+"P.txt"; path=f.getAbsolutePath() +"/"+TRACES;
			} File file = new File( path ); if (!file.exists()) {file.mkdirs();	}
		} catch (Exception e) {	e.printStackTrace();}          	
		//-----------------------Write stroke settings and path points to the trace files---------------------
		// Both writers open in append mode, so reusing a name extends existing files rather
		// than replacing them. They are closed however the writing ends.
		try (FileWriter writer = new FileWriter(pathfilename,true); FileWriter writer2 = new FileWriter(pathfilename2, true)) {
			// A copy writes from entry 0; otherwise writing starts at paintview.No_rowtoEdit.
			float pts[] = new float[9];int i=0;if (!isSaveCopy) i= paintview.No_rowtoEdit;
			// Entries 0..No_img are written, inclusive, as far as the history goes (an empty page has
			// none). Entries past No_img, which are undone but redoable, are not saved.
			if (tablename != null ){ while (i <= paintView.No_img && i < paintView.histpenstyle.size()){ //Write stroke settings and points
				// Seven lines per entry go to the settings file: style, gap, size, alpha, colour,
				// symmetry and layer.
				writer2.write(String.valueOf(paintView.histpenstyle.get(i)));writer2.write("\n");//pen-style
				writer2.write(String.valueOf(paintView.histgap.get(i)));writer2.write("\n");
				writer2.write(String.valueOf(paintView.histpensize.get(i)));writer2.write("\n");
				writer2.write(String.valueOf(paintView.histalpha.get(i)));writer2.write("\n");
				writer2.write(String.valueOf(paintView.histcol.get(i)));writer2.write("\n");//col strok		
				writer2.write(String.valueOf(paintView.histsymtry.get(i)));writer2.write("\n");
				writer2.write(String.valueOf(paintView.histNolayer.get(i)));writer2.write("\n");
				Matrix m= new Matrix();
				// Points are sampled every 4 px along the path, taking x and y from the
				// translation entries 2 and 5 of the position matrix.
				final PathMeasure meas = new PathMeasure(paintView.histpath.get(i), false);final float length = meas.getLength();float distance = 0.0f;
				while( distance < length )
				{ //Actually get the X,Y in this place
					meas.getMatrix(distance, m, PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);m.getValues(pts);
					writer.write( String.valueOf(pts[2])); writer.write("\n"); writer.write( String.valueOf(pts[5])); writer.write("\n"); // x y
					distance += 4.0f; 
				}
				// When the length is not a multiple of 4, the end point is added. A length of 10
				// gives points at 0, 4, 8 and 10, and -1.0 then closes the stroke.
				if (length%4f !=0) 
				{meas.getMatrix(length, m, PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);m.getValues(pts);
				writer.write( String.valueOf(pts[2])); writer.write("\n"); writer.write( String.valueOf(pts[5])); writer.write("\n"); // x y
				}	writer.write(String.valueOf((float)(-1)));writer.write("\n");// end of stroke
				i++; } }
		} catch( IOException e ) { e.printStackTrace(); }
		return tablename;
	}
	//........................ Show the current tool size
	private void setsizechiffer() {if (!GlobalParam.isRubber) {
	// Shows the size of the current tool with the same formulas as the size drag: raw size for 61,
	// 63, 4 and 8, half size (at least 1) for 5, image-scaled size for the other brush and sketch
	// styles, smudgesize for smudge styles, and rubbersize when erasing.
	if (paintView.pen_style == 61 || paintView.pen_style == 63) pensize_text.setText(String.valueOf((int)(GlobalParam.penSize))); // set SizePencil
	else if (paintView.pen_style == 62 || paintView.pen_style == 64 || paintView.pen_style == 65 || paintView.pen_style==66) {if (paintView.img !=null) {float scale = 20f; if (paintView.img.getWidth() <50) scale = 15f; pensize_text.setText(String.valueOf((int)(GlobalParam.penSize/scale*paintView.img.getWidth())));}
	}  else if (paintView.pen_style <48 && paintView.pen_style>2){  if (paintView.pen_style == 4 || paintView.pen_style == 8) brushsize_text.setText(" "+String.valueOf((int)(GlobalParam.penSize))+" ");else if (paintView.pen_style == 5) brushsize_text.setText(" "+String.valueOf((int)(Math.max(GlobalParam.penSize/2f, 1) ))+" ");
	else {if (paintView.img !=null) {float scale = 15f;	if (paintView.img.getWidth() >50) scale = 20f; brushsize_text.setText(String.valueOf((int)(GlobalParam.penSize/scale*paintView.img.getWidth() )));
	} } } else if (paintView.pen_style <= 2 && paintView.pen_style!=1) {
		brushsize_text.setText( String.valueOf((GlobalParam.smudgesize)));
	}} else erasersize_text.setText(String.valueOf(GlobalParam.rubbersize));	
	}  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always saves the recent tools first. It asks to save only when the work is unsaved;
		// otherwise it clears the history and finishes.
		boolean z1;if (keyCode == KeyEvent.KEYCODE_BACK) {
			savelasttool();	paintView.isPlayAnimMode=false;	
			if (isSave) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("保存 (覆盖) 图画和视频？           ");
				builder.setPositiveButton("保存", new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog, int whichButton) 
					{
						pd = ProgressDialog.show(CanvasPage.this,"还原图画和视频","请稍后... 可能需要几分钟", true,false); new Thread(new Runnable() {
							public void run() { 
								try {synchronized(this){}} catch (Exception e) {}
								handler.post(new Runnable() {public void run() {
									saveImgdb(false);pd.cancel();pd.dismiss();clearanim();finish();
								} });}}).start();
						dialog.cancel();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();clearanim();finish();}});
				builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {dialog.cancel();dialog.dismiss();
					}});
				AlertDialog alert = builder.create();alert.show();
			} else {clearanim();finish();}//finish cond
			// Back is consumed here, and other keys go to the default handling.
			z1 = true;} else 	z1 = super.onKeyDown(keyCode, event);
	return z1;}
	@Override
	protected void onDestroy() {super.onDestroy(); 
	// The static layers, opacities and history counters are emptied, so the next canvas starts
	// without this drawing's data.
	paintView.mBitmap.clear();layeralp.clear();paintView.mMap.clear(); paintView.No_layer.clear(); paintView.no_img =0 ; paintView.No_img =0;paintview=null;MyDrawings.isOldTable = false;} 
}
