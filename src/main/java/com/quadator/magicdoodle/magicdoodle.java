/*
 * Prepares the app's storage and global settings at launch, then hands off to the drawing screen.
 * onCreate opens the picture database (on external storage when it is mounted, moving any pictures
 * from the internal copy there) and then an internal database whose brush table is filled with 50
 * default rows when it is empty or marked with the -4 gap value. It then loads the last-used
 * colours and brushes, the screen size and the multitouch flag into GlobalParam. After a
 * one-second wait on a worker thread, the main-thread handler opens CanvasPage, or on first launch
 * shows the multitouch dialog and writes a marker file so the dialog is not shown again.
 * ImageAdapter feeds a Gallery an endless, repeating strip of eight drawables.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;


public class magicdoodle extends Activity {

	/**
	 * Name of the internal database that holds both tbl_brush and LastToolsTable; readlasttool
	 * opens the same name.
	 */
	static String brushtbl = "magicdoodledb";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		// 创建数据库:有内存卡时放在内存卡上,否则放在应用目录
		SQLiteDatabase db = null;
		try {
			// With external storage mounted, the picture database lives at
			// MyDrawings.DATABASE_FILENAME, and its directory is created first because opening the
			// file does not create missing parents.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(MyDrawings.DATABASE_PATH);
				if (!dir.exists())
					dir.mkdir();
				db = SQLiteDatabase.openOrCreateDatabase(new File(MyDrawings.DATABASE_FILENAME), null);
			} else {
				db = openOrCreateDatabase(MyDrawings.DATABASE_NAME,
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
				db.setLocale(Locale.getDefault());
				db.setLockingEnabled(true);
				db.setVersion(1);
			}
		} catch (Exception e) {	e.printStackTrace(); }
		// 创建图层表
		try {     
			// CREATE TABLE throws when the table already exists, so the catch skips copydatabase;
			// pictures are therefore moved from the internal database only on the run that first
			// creates the external table.
			db.execSQL("CREATE TABLE tbl_pic_layers"
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT "
					+ ", lysSum INTEGER" // 总层数
					+ ", mBitmap BLOB" // 缩略图
					+ ", layer1 STRING" // 第一层
					+ ", layer2 STRING" // 第二层
					+ ", layer3 STRING" // 第三层
					+ ", layer4 STRING" // 第四层
					+ ", opac1 INTEGER" // 第一层不透明度
					+ ", opac2 INTEGER" // 第二层不透明度
					+ ", opac3 INTEGER" // 第三层不透明度
					+ ", opac4 INTEGER" // 第四层不透明度
					+ ");");
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				copydatabase(db);
		} catch (Exception e) {	e.printStackTrace(); }
		finally {if (db!=null) db.close();}
	
		// 创建画笔表:得到画笔参数
		try {
			// db is reused here for the brush database; the picture database was closed in the
			// finally block above.
			db = openOrCreateDatabase(magicdoodle.brushtbl, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		} catch (Exception e) {	e.printStackTrace();}
	
		try
		{ db.execSQL("CREATE TABLE tbl_brush (id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", opacity INTEGER" // 不透明度
					+ ", brushsize INTEGER" // 笔刷尺寸
					+ ", gap FLOAT);");
		} catch (Exception e) {	e.printStackTrace(); }
	
		final String BRUSH_TABLE= "tbl_brush";
		String[] colnames_brush = new String[] { "brushsize", "opacity", "id", "gap" };
		Cursor cs = db.query(BRUSH_TABLE, colnames_brush, null, null, null, null, null);
		// An empty tbl_brush means first run, so the 50 default rows are written before any read.
		if (cs.getCount() == 0)
		{cs.close();this.setBrushValueInit(db, BRUSH_TABLE);}
			else
		{
			cs.moveToFirst();
			// Only the first row returned is checked; setBrushValueInit writes gap -5 in that row,
			// so a -4 here marks data from the older layout that must be replaced.
			int gp = cs.getInt(cs.getColumnIndex("gap"));
			if(gp == -4)
			{
				//brush data already stored in the old format: rebuild the table
				cs.close();
				// Dropping and recreating the table also resets AUTOINCREMENT ids, so the refilled
				// rows again carry the ids that follow from insertion order.
				db.execSQL("DROP TABLE " + BRUSH_TABLE + ";");
				db.execSQL("CREATE TABLE tbl_brush (id INTEGER PRIMARY KEY AUTOINCREMENT"
						+ ", opacity INTEGER" // 不透明度
						+ ", brushsize INTEGER" // 笔刷尺寸
						+ ", gap FLOAT);");
				this.setBrushValueInit(db, BRUSH_TABLE);
			}//end if,input data
			else cs.close();
		}//end if,cursor.count
		db.close();
	
		// 读上次退出时的各项设置
		readlasttool();
	
	//保存屏幕分辨率到GlobalParam	
		DisplayMetrics dm = new DisplayMetrics();
		// Screen size must be stored before the handler runs setcvSize, which reads ScreenH and
		// ScreenW.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalParam.ScreenH = dm.heightPixels;
		GlobalParam.ScreenW = dm.widthPixels;
	
	/* 标记文件存在即表示已启用多点触控 */
	File file = getFilesDir();
	// activezoom.txt is written only when the user enables multitouch in activemultidig, so its
	// presence carries that choice across launches.
	File lacefile = new File(file, "activezoom.txt");
	try
	{
	  if(lacefile.exists()){
		  GlobalParam.multitouch_setting = true;	 
	   }else{
		   GlobalParam.multitouch_setting = false;
	  }
	}catch (Exception e) {
		  e.printStackTrace();
	  }

	//新线程延时一秒后进入画板或弹出多点触控提示
	new Thread(new Runnable(){
			public void run(){
				// wait() may only be called while holding the object's monitor, hence the
				// synchronized block; it simply pauses this worker thread for about one second.
				synchronized(this){
					try {
						wait(1000);}
					catch (Exception e){}
				}
				// handler was created with the activity on the main thread, so this runnable runs
				// on the UI thread, where starting activities and showing dialogs is allowed.
				handler.post(new Runnable() { 
					public void run() { 
					       /* 背景色 */
					GlobalParam.clr_bg = -1;
					GlobalParam.loadImg = false;
				    // 设置画布的大小
					setcvSize();
					
					File file = getFilesDir();
					// premierlance.txt marks that the first-launch dialog has already been shown;
					// the marker is created right after the dialog appears, not after the user
					// answers.
					File lacefile = new File(file, "premierlance.txt");
					try
					{
					  if(lacefile.exists()){
						   //文件存在,打开画板
						   Intent newdrawPage = new Intent(getApplicationContext(),CanvasPage.class);
						   startActivity(newdrawPage);
						   finish();
					  }
					  else{
						//首次启动,先提示开启多点触控
						activemultidig();
						//标记已启动过
						try
						{
						lacefile.createNewFile();
						} catch (Exception e){e.printStackTrace();}
					  }
					}catch (Exception e) {
						  e.printStackTrace();
					  }
	
				    }//end run		
				});//end Handler
			}//end run
		}).start();
	}//end start
	
	/* 保存图片到数据库 */
	public void saveImgdb( Bitmap icon , SQLiteDatabase db){
		// A null bitmap inserts nothing. Otherwise a row is inserted with only mBitmap set as PNG
		// bytes, so the layer and opacity columns of tbl_pic_layers stay null.
		if(icon != null)
		{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, os);
		ContentValues values = new ContentValues();
		values.put("mBitmap", os.toByteArray()); 
		try{ 
			db.insert(MyDrawings.TABLE_PICTURE_NAME ,null, values);
			} catch (Exception e) { e.printStackTrace();}
		}
	}
	
	/**
	 * Called with the newly created external database; reads every picture from the internal
	 * database of the same name, writes each copy into db, then drops the internal table and
	 * deletes the internal database file.
	 */
	private void copydatabase(SQLiteDatabase db){
		//得到原数据库
		SQLiteDatabase db_res = openOrCreateDatabase(MyDrawings.DATABASE_NAME,
				SQLiteDatabase.CREATE_IF_NECESSARY, null);
		String[] colnames = new String[]{"mBitmap","id"};
		try{ //获得原数据库中的所有图片
			Cursor cs_rsc = db_res.query(MyDrawings.TABLE_PICTURE_NAME, colnames, null, null, null, null, null);
			//循环读每张图片，放到新的数据库
			cs_rsc.moveToFirst();
			while (!cs_rsc.isAfterLast()){
				// readImgFromdb returns null for a row it cannot decode; that null goes to
				// Bitmap.createBitmap and the exception ends the loop in the catch below.
				saveImgdb(Bitmap.createBitmap(readImgFromdb(cs_rsc, "mBitmap")),db); // 复制到新数据库
				cs_rsc.moveToNext();}
			cs_rsc.close();
			db_res.execSQL("DROP TABLE "+ MyDrawings.TABLE_PICTURE_NAME + ";");
		} catch (Exception e) { e.printStackTrace(); return;}
		db_res.close(); deleteDatabase(MyDrawings.DATABASE_NAME);
	}
	
	/* 读出图片 */
	public Bitmap readImgFromdb(Cursor c,String field){
		Bitmap bitmap = null;
		try{
			// A null blob makes bb.length throw, which is caught, so the method returns null; an
			// undecodable blob also gives null from decodeByteArray.
			byte[] bb = c.getBlob(c.getColumnIndex(field));
			bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return bitmap;
	}
	
	//进度条设置
	public void progressSetting(String title){
		// Shows an indeterminate, non-cancelable progress dialog whose title is the argument.
		ProgressDialog.show(this,
				title, "请稍后...", true, false);
		new Thread(new Runnable(){
			public void run(){
				try {
					synchronized(this){}
				} catch (Exception e){}
				handler.post(new Runnable() { 
					public void run() { 
				    }
				});
			}
		}).start();
	}

	/* 写入画笔默认设置参数,按画笔序号 i 逐条插入 */
	private void setBrushValueInit(SQLiteDatabase db, final String BRUSH_TABLE) 
	{
		try {
	        // Each loop pass inserts one row, so 50 rows are written in index order and, on a
	        // fresh table, row i gets id i+1.
	        int PENSUM = 50;
			ContentValues values = new ContentValues();
			for (int i = 0; i < PENSUM; i++)
			{
				// For i = 0 the switch below sees -1, matches no case, and these values stand; the
				// first row therefore carries gap -5, unlike the -4 that onCreate treats as the
				// old layout.
				if(i==0)
				{
					values.put("opacity", 80);
					values.put("brushsize", 25);
					values.put("gap", -5);
				}
				
			// The cases are offset by one, so case k fills row i = k+1; for example i = 3 gives
			// case 2, which stores opacity 73, brush size 27 and gap 4.3. Every value from 0 to 48
			// has a case, so no row after the first is inserted without values.
			switch (i-1)
			{
			case 0: 
					values.put("opacity", 58);
					values.put("brushsize", 21);
					values.put("gap", 2.10f);
					break;
				case 1:
					values.put("opacity", 107);
					values.put("brushsize", 17);
					values.put("gap", 4.3f);
					break;
				case 2:
					values.put("opacity", 73);
					values.put("brushsize", 27);
					values.put("gap", 4.3f);
					break;
				case 3:
					values.put("opacity", 73);
					values.put("brushsize", 30);
					values.put("gap", 6.0f);
					break;
				case 5:
					values.put("opacity", 100);
					values.put("brushsize", 20);
					values.put("gap", 9.2f);
					break;
				case 6:
					values.put("opacity", 58);
					values.put("brushsize", 30);
					values.put("gap", 15);
					break;
				case 8:
					values.put("opacity", 51);
					values.put("brushsize", 20);
					values.put("gap", 3.6f);
					break;
				case 10:
					values.put("opacity", 36);
					values.put("brushsize", 30);
					values.put("gap", 17.1f);
					break;
				case 11:
					values.put("opacity", 73);
					values.put("brushsize", 16);
					values.put("gap", 8.6f);
					break;	
				case 4: 
				case 7: 
				case 9: 
				case 28:
					values.put("opacity", 65); 
					values.put("brushsize", 15); 
					values.put("gap", 2.90f); 
					break;
				case 12:
					values.put("opacity", 35);
					values.put("brushsize", 15);
					values.put("gap", 2.9f);
					break;
				case 13:
					values.put("opacity", 66);
					values.put("brushsize", 25);
					values.put("gap", 3.6f);
					break;
				case 14:
					values.put("opacity", 73);
					values.put("brushsize", 20);
					values.put("gap", 3.60f);
					break;
				case 15:
					values.put("opacity", 36);
					values.put("brushsize", 30);
					values.put("gap", 5.00f);
					break;
				case 16:
					values.put("opacity", 66);
					values.put("brushsize", 24);
					values.put("gap", 3.60f);
					break;
				case 17:
					values.put("opacity", 55);
					values.put("brushsize", 20);
					values.put("gap", 26.00f);
					break;
				case 18:
				case 20: 
				case 21:
					values.put("opacity", 125);
					values.put("brushsize", 15);
					values.put("gap", 25.00f);
					break;
				case 19:
					values.put("opacity", 73);
					values.put("brushsize", 24);
					values.put("gap", 3.60f);
					break;
				case 22:
				case 25:
					values.put("opacity", 125);
					values.put("brushsize", 15);
					values.put("gap", 25.00f);
					break;
				case 23:
					values.put("opacity", 51);
					values.put("brushsize", 22);
					values.put("gap", 6.40f);
					break;
				case 24:	
					values.put("opacity", 36);
					values.put("brushsize", 30);
					values.put("gap", 8.60f);
					break;
				case 26:
					values.put("opacity", 44);
					values.put("brushsize", 21.0f);
					values.put("gap", 26.00f);
					break;
				case 27:
					values.put("opacity", 65);
					values.put("brushsize", 15);
					values.put("gap", 1.00f);
					break;	
				case 29:
					values.put("opacity", 100);
					values.put("brushsize", 30);
					values.put("gap", 25.00f);
					break;	
				case 30:
					values.put("opacity", 44);
					values.put("brushsize", 31);
					values.put("gap", 26.00f);
					break;	
				case 31:
					values.put("opacity", 65);
					values.put("brushsize", 8);
					values.put("gap", 2.90f);
					break;
				case 32:
				case 33:
					values.put("opacity", 65);
					values.put("brushsize", 30);
					values.put("gap", 2.90f);
					break;
				case 34:
					values.put("opacity", 44);
					values.put("brushsize", 21.0f);
					values.put("gap", 26.00f);
					break;	
				case 35:
					values.put("opacity", 120);
					values.put("brushsize", 12.7f);
					values.put("gap", 1.50f);
					break;
				case 36:
					values.put("opacity", 120);
					values.put("brushsize", 26);
					values.put("gap", 2.0f);
					break;
				case 37:
				case 38:
					values.put("opacity", 30);
					values.put("brushsize", 26);
					values.put("gap", 3.00f);
					break;	
				case 39:
					values.put("opacity", 110);
					values.put("brushsize", 26);
					values.put("gap", 1.5f);
					break;	
				case 40:
					values.put("opacity", 44);
					values.put("brushsize", 24.0f);
					values.put("gap", 26.00f);
					break;	
				case 41:
					values.put("opacity", 44);
					values.put("brushsize", 30);
					values.put("gap", 25.00f);
					break;
				case 42:
					values.put("opacity", 80);
					values.put("brushsize", 30);
					values.put("gap", 12.0f);
					break;
				case 43:	
					values.put("opacity", 80);
					values.put("brushsize", 8);
					values.put("gap", 2.0f);
					break;
				case 44:
				case 45:
					values.put("opacity", 80);
					values.put("brushsize", 8);
					values.put("gap", 3.0f);
					break;
				case 46:
					values.put("opacity", 30);
					values.put("brushsize", 20);
					values.put("gap", 4.0f);
					break;
				case 47:
					values.put("opacity", 160);
					values.put("brushsize", 3);
					values.put("gap", 2.0f);
					break;
				case 48:
					values.put("opacity", 20);
					values.put("brushsize", 30);
					values.put("gap", 8.0f);
					break;
				}//end switch
				
				try {
					db.insert(BRUSH_TABLE, null, values);
					// The values are cleared only after a successful insert; if insert throws, the
					// next pass overwrites the same three keys anyway.
					values.clear();
				} catch (Exception e) {
					e.printStackTrace(); }
			}// end for
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
	
	/**
	 * Only tall, narrow screens get a fixed canvas: 854x480 gives curW = 480 and curH = 724, while
	 * 800x480 fails the height test and sets both to 0.
	 */
	private void setcvSize() {
		/* 根据屏幕分辨率的不同来设置画布尺寸 */
		if(GlobalParam.ScreenH>805 && GlobalParam.ScreenW<500)
		{/* 窄长屏幕 */
			GlobalParam.curW = Math.min(GlobalParam.ScreenW,480);
			GlobalParam.curH = 724;
		}else{
			GlobalParam.curW = 0;
			GlobalParam.curH = 0;
			}
	}
	
    // 激活多点触控提示框
	private void activemultidig() {
		// The same globals are reset here as in the delayed handler before a dialog button opens
		// CanvasPage.
		GlobalParam.No_Edit = -1;
		/* 背景色 */
		GlobalParam.clr_bg = -1;
		GlobalParam.loadImg = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("激活多点触控及缩放");
			builder.setMessage("激活多点触控的参数：\n" +
			" - android 2.0及以上\n" + 
			"- 电容屏\n" + 
			"否则多点触控不起作用. 请检查你的操作系统和屏幕.\n" + 
			"不管怎样缩放功能仍然可用.\n" + 
			"\n" + 
			" -汉化：☆ user1234 ☆");
		builder.setPositiveButton("启用", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				// Setting the flag affects only this session; creating activezoom.txt below is
				// what makes onCreate restore it on the next launch.
				GlobalParam.multitouch_setting = true;	
				//记录已启用多点触控
				File file = getFilesDir();
				File newfile = new File(file, "activezoom.txt");
				try
				{
				newfile.createNewFile();
				Intent newdrawPage = new Intent(getApplicationContext(),CanvasPage.class);
				startActivity(newdrawPage);
			    // Ilovedle is started after CanvasPage, so it opens on top of the canvas; the
			    // negative button follows the same order.
			    startActivity(new Intent(magicdoodle.this, Ilovedle.class));
				finish();
				} catch (Exception e){e.printStackTrace();}
				// Whichever button is pressed, finish() removes this launch screen from the back
				// stack once the new activities are started.
				dialog.cancel(); dialog.dismiss();
				}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
      			  // No marker file is written on cancel, so multitouch stays off on later launches
      			  // until the user enables it.
      			  GlobalParam.multitouch_setting = false;
                  Intent i2 =	new Intent( getApplicationContext(), CanvasPage.class);
		          startActivity(i2);
				    startActivity(new Intent(magicdoodle.this, Ilovedle.class));
				    finish();
					dialog.cancel();
		            dialog.dismiss(); 
				}
        });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void readlasttool() {

		String[] colnames_brush = new String[] { "LastCols",
				"LastBrushes", "id" };

		try { // 读出画笔设置
			SQLiteDatabase db = openOrCreateDatabase(magicdoodle.brushtbl, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			try {
				// CREATE TABLE fails once the table exists and the error is only logged, so this
				// call is what creates the table on first use.
				db.execSQL("CREATE TABLE LastToolsTable"
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT "
						+ ", LastCols INTEGER" 
						+ ", LastBrushes INTEGER"
						+ ");");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Cursor cs = db.query("LastToolsTable", colnames_brush, null, null,
					null, null, null);
			GlobalParam.lastbrush.clear();
			GlobalParam.lastcolor.clear();
			if (cs.getCount() > 0) {
				cs.moveToFirst();
				for (int i = 0; i < cs.getCount(); i++) {
					int col = cs.getInt(cs.getColumnIndex("LastCols"));
					
					// A colour of -1 and a brush of 0 count as empty slots and are skipped; a row
					// with LastCols = -1 and LastBrushes = 5 adds only brush 5.
					if (col != -1) GlobalParam.lastcolor.add(col);

					int penstyle = cs.getInt(cs
							.getColumnIndex("LastBrushes"));
					if (penstyle != 0)
						GlobalParam.lastbrush.add(penstyle);
					cs.moveToNext();
				}
			}
			
			// 如果首次运行，给缺省值
			if (cs.getCount() == 0 || GlobalParam.lastcolor.size() == 0) {
				int[] colselect = new int[] {	0xFFFF8200, 0xFFFFC700, 0xFFFFFF00, 0xFFBEFF00, 0xFF62FF00, 
						   0xFF7AFE6C, 0xFF00FFEA, 0xFF27C5C6, 0xFF4948FE, 0xFF8200FF,
						   0xFFBE00FF, 0xFFFF00E1, 0xFF030303, 0xFFFF0000 };
				// Copies the first lastbrushsum*2 entries of the 14-colour palette into the
				// recent-colour list.
				for (int i = 0; i < CanvasPage.lastbrushsum*2; i++) {
					GlobalParam.lastcolor.add(colselect[i]);
				}
				colselect = null;
				GlobalParam.lastbrush.add(63);
				}
			
			cs.close();
			db.close(); 
		} catch (Exception e) {	e.printStackTrace();	} 
	}

	/**
	 * Created with the activity, so it is bound to the main thread's looper and the runnables
	 * posted from worker threads run on the UI thread.
	 */
	private Handler handler = new Handler(); 


	//画廊图片适配器
    public class ImageAdapter extends BaseAdapter
	{
		//插入图片
		private Integer[] mImageIds = new Integer[]
		{
				R.drawable.img1,
				R.drawable.img2,
				R.drawable.img3,
				R.drawable.img4,
				R.drawable.img5,
				R.drawable.img6,
				R.drawable.img7,
				R.drawable.img8,
		};
		private Context mContext;
		int mGalleryItemBackground;

		/**
		 * 初始化
		 * @param c
		 */

		public ImageAdapter(Context c)
		{
			mContext = c;

			// Uses the enclosing activity's obtainStyledAttributes; index 0 of the Gallery
			// styleable gives the item background resource, with 0 if none is set, and recycle
			// frees the array.
			TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		}

		/**
		 * 返回总共图片的数目
		 */
		public int getCount()
		{
			// A very large count, together with the modulo in getView, lets the Gallery scroll
			// through the eight drawables as if endless.
			return Integer.MAX_VALUE;

		}

		/**
		 * 返回相对应的一个
		 */
		public Object getItem(int position)
		{
			return position;

		}

		/**
		 * 返回一个ID
		 */
		public long getItemId(int position)
		{
			return position;

		}

		/**
		 * 重写方法
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new ImageView is built for every position and convertView is not reused.
			ImageView i = new ImageView(mContext);

			i.setImageResource(mImageIds[position % mImageIds.length]);

			i.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// The item size follows screen height and is capped at twice the base: height 480
			// gives scale 1.5 and a 120x180 item, while height 800 gives 2.5, capped to 2, so
			// 160x240.
			float scale = Math.min(GlobalParam.ScreenH / 320f, 2);
			i.setLayoutParams(new Gallery.LayoutParams((int) (80f * scale), (int) (120f * scale)));
			
			i.setBackgroundResource(mGalleryItemBackground);
			
			return i;
		}

		//根据偏移计算缩放比例
		public float getScale(boolean focused, int offset)
		{
			/* Formula: 1 / (2 ^ offset) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));

		}

	}

}
