/*
 * Lists saved drawings from a SQLite database, kept under external storage when it is mounted and
 * in the app's own storage otherwise. It shows nine thumbnails per page, newest first, and opens a
 * larger preview with previous and next arrows. From the preview the user can edit or replay a
 * drawing, delete it together with its layer and trace files, or export it as a PNG and optionally
 * share it. All handlers share one cursor, the page number and the preview index pos, and each
 * maps pos to a cursor row as getCount() - pos - 1. A static flag chooses between the layered
 * table and an older single-image table, and editing fills static lists in paintView and
 * CanvasPage before the canvas activity starts and this one closes its database and finishes.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;

public class MyDrawings extends Activity {
    public static String DATABASE_NAME = "magicddl.db"; // 数据库名称
    public static String TABLE_PICTURE_NAME = "tbl_pic_layers"; // 定义表名
    public static String OLDTABLE_PICTURE_NAME = "tbl_pic"; // 定义表名
    /**
     * Computed once when the class loads, so the storage root stays fixed for the process. The
     * database file, the export folder and the MDVideo trace files used below all live under it
     * when external storage is mounted.
     */
    public static String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/magicdoodle"; // 定义路径
    static String DATABASE_FILENAME = DATABASE_PATH + "/" + DATABASE_NAME; // 定义路径+数据库名称
    static String SAVEPATHFILE = DATABASE_PATH + "/Video";
    /**
     * Static, so it outlives this activity instance. The options menu flips it and starts a fresh
     * MyDrawings, whose onCreate reads it to pick the title, the table and the column list.
     */
    static boolean isOldTable =false;

    /**
     * Holds the rows of the current table in the order the query returns them. Display index 0 is
     * the last row, so row = getCount() - pos - 1; with 12 rows, pos 0 is row 11 and pos 11 is row
     * 0.
     */
    private Cursor cursor; // 行索引
    /**
     * Resource ids of the thumbnail views img1..img9, in slot order; the thumbnail click handler
     * searches this array to learn which slot was tapped.
     */
    private int[] imgIdxml;
    /**
     * Acts as a mode flag for the name dialog: null means export only, and any non-null value
     * means export and then share. After a share export it holds the written path, or null if
     * export failed.
     */
    private String filename = null;
    private SQLiteDatabase db = null; // 定义类级变量为私有数据库引用

    /**
     * The imgv array below is sized from this value at field initialisation, and onCreate looks up
     * one view per slot, so the layout needs img1 through img9.
     */
    int SUMPIC = 9; // 每页显示的图片数目

    /**
     * 1-based page number. Slot n on page p shows display index (p - 1) * SUMPIC + n; for example
     * page 2, slot 3 is display index 12.
     */
    int page = 1; // 页数
    int idImg = 1;
    /**
     * Display index of the picture in the preview, where 0 is the newest row; the arrow, edit,
     * delete and export handlers all work from it.
     */
    int pos = 0; // 当前预览图的序号

    // 展示图片
    ImageView[] imgv = new ImageView[SUMPIC];

    /**
     * Base name of the stroke trace files, read from the layer4 column of the previewed row. It is
     * set to "" when the column is empty or cannot be read, and edit and delete compare against ""
     * before touching trace files.
     */
    private String tracetablename=null;
    /**
     * Created on the UI thread, so runnables posted to it from the movie button's worker thread
     * run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Columns of the layered table. These names are only passed to db.query when external storage
     * is not mounted; the mounted path uses SELECT *, so every column is returned there.
     */
    private String[] colname_pictbl = new String[]{"mBitmap", "layer1", "layer2", "layer3", "layer4", "id", "lysSum", "opac1","opac2","opac3"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixing the orientation keeps a rotation from recreating the activity, which would rerun
        // this setup and reopen the database.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.mypaintings);

        // init ImagView idx
        imgIdxml = new int[SUMPIC];

        for (int i = 0; i < SUMPIC; i++) {
            // Resolves the thumbnail ids by name, img1 to img9, so the slot order follows the
            // numbers in the layout ids.
            int ImgId = getResources().getIdentifier("img" + String.valueOf(i + 1), "id",
                    "com.quadator.magicdoodle");
            imgIdxml[i] = ImgId;
            imgv[i] = (ImageView) findViewById(imgIdxml[i]);
        }

        final TextView sumpictext = (TextView) findViewById(R.id.sumpictext);
        final LinearLayout imgtbl = (LinearLayout) findViewById(R.id.tableimg);// showimg
        TextView titretext = (TextView) findViewById(R.id.titretext);
        if(MyDrawings.isOldTable){
            titretext.setText("我以前的图画");
        }
        else{
            titretext.setText("我的图画");
        }
        final ImageButton previous_bt = (ImageButton) findViewById(R.id.previous_bt);
        final ImageButton next_bt = (ImageButton) findViewById(R.id.next_bt);

        // ReadorCreatbd opens the database, runs the query and fills the first page. It returns
        // true only when at least one row exists, so the grid, preview, paging, edit, delete,
        // export and share handlers are registered only when there is something to show.
        if (ReadorCreatbd(imgv)) {
            // 初始化imageview的事件监听代码
            for (int i = 0; i < SUMPIC; i++) {
                imgv[i].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        int number = 0; //
                        // Finds the slot whose id matches the tapped view. Because every listener
                        // is attached to one of these nine views, the loop stops with number
                        // between 0 and SUMPIC - 1.
                        for (number = 0; number < SUMPIC; number++) {
                            if (imgIdxml[number] == v.getId()) {
                                break;
                            }
                        }

                        LinearLayout previewlayout = (LinearLayout) findViewById(R.id.previewlayout);
                        previewlayout.setVisibility(View.VISIBLE);

                        ImageView g = (ImageView) findViewById(R.id.gallery);

                        ImageView left_bt = (ImageView) findViewById(R.id.left_bt);
                        ImageView right_bt = (ImageView) findViewById(R.id.right_bt);

                        // The left arrow is hidden on the newest picture (display index 0), and
                        // the right arrow is hidden on the oldest one (display index getCount() -
                        // 1).
                        if (((page - 1) * SUMPIC + number) == 0) {
                            left_bt.setVisibility(View.INVISIBLE);
                        } else {
                            left_bt.setVisibility(View.VISIBLE);
                        }
                        if (((page - 1) * SUMPIC + number) == (cursor.getCount() - 1)) {
                            right_bt.setVisibility(View.INVISIBLE);
                        } else {
                            right_bt.setVisibility(View.VISIBLE);
                        }

                        // Same mapping as row = getCount() - pos - 1, written out before pos is
                        // set. Example: 20 rows, page 2, slot 3 gives pos 12 and row 20 - 3 - 1 -
                        // 9 = 7.
                        cursor.moveToPosition(cursor.getCount() - number - 1 - (page - 1) * SUMPIC);
                        // Decoded with inSampleSize 2, which halves each dimension, then scaled to
                        // fit. A non-square image becomes ScreenW/1.5 by ScreenH/1.5, and a square
                        // one becomes ScreenW/1.5 on both sides; with ScreenW 720 that side is
                        // 480.
                        Bitmap bitmapselected = readImgFromdb(cursor, "mBitmap", 2);

                        if (bitmapselected.getHeight() != bitmapselected.getWidth()) {
                            g.setImageBitmap(Bitmap.createScaledBitmap(bitmapselected,
                                    (int) (GlobalParam.ScreenW / 1.5F), (int) (GlobalParam.ScreenH / 1.5F), true));
                        } else {
                            g.setImageBitmap(Bitmap.createScaledBitmap(bitmapselected,
                                    (int) (GlobalParam.ScreenW / 1.5F), (int) (GlobalParam.ScreenW / 1.5F), true));
                        }
                        bitmapselected.recycle(); // 释放源图片占用的内存

                        // Switches from the grid to the preview: the grid and count label are
                        // hidden, and the bottom and second top bars are shown.
                        imgtbl.setVisibility(View.INVISIBLE); // hide images
                        sumpictext.setVisibility(View.INVISIBLE);
                        RelativeLayout barbottom = (RelativeLayout) findViewById(R.id.barbottom);
                        barbottom.setVisibility(View.VISIBLE); // show bar
                        RelativeLayout topbar2 = (RelativeLayout) findViewById(R.id.topbar2);
                        topbar2.setVisibility(View.VISIBLE);

                        // pos is set only after the cursor has been positioned for this slot. The
                        // arrow handlers then step from this value.
                        pos = (page - 1) * SUMPIC + number;
                        TextView nopictext = (TextView) findViewById(R.id.nopictext);
                        nopictext.setText("\u9365\u5267\u5896" + String.valueOf(pos + 1));
                        try {
                            // Reads the trace name from the same row. The movie button appears
                            // only when a name exists, and any failure while reading the column
                            // hides the button and clears the name to "".
                            tracetablename = cursor.getString(cursor.getColumnIndex("layer4"));
                            if (tracetablename != " " && tracetablename != null && tracetablename !=""&& tracetablename.length()!=0) {
                                ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.VISIBLE);
                            } else {
                                ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.INVISIBLE);
                                tracetablename="";
                            }
                        } catch (Exception e){
                            ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.INVISIBLE);
                            tracetablename="";
                        }
                    }
                });
            } // end for init

            // Reached only when the query found rows, so the zero branch applies only in the
            // fallback case handled at the bottom of onCreate.
            if (cursor.getCount() == 0) {
                sumpictext.setText("没有图画");
            } else {
                sumpictext.setText(String.valueOf(cursor.getCount()) + " 个图画");
            }

            // -----------预览图  ----------------------------
            ImageView g = (ImageView) findViewById(R.id.gallery);
            // Tapping the preview shows the index label and both bars again, without changing pos
            // or the image.
            g.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextView nopictext = (TextView) findViewById(R.id.nopictext);
                    nopictext.setText("\u9365\u5267\u5896" + String.valueOf(pos + 1));

                    RelativeLayout barbottom = (RelativeLayout) findViewById(R.id.barbottom);
                    barbottom.setVisibility(View.VISIBLE);
                    RelativeLayout topbar2 = (RelativeLayout) findViewById(R.id.topbar2);
                    topbar2.setVisibility(View.VISIBLE);
                }
            });

            // -----------左箭头 --------------------
            final ImageView left_bt = (ImageView) findViewById(R.id.left_bt);
            final ImageView right_bt = (ImageView) findViewById(R.id.right_bt);
            // With a single picture there is nothing to step to in either direction, so both
            // arrows start hidden.
            if (cursor.getCount() == 1) {
                left_bt.setVisibility(View.INVISIBLE);
                right_bt.setVisibility(View.INVISIBLE);
            }

            left_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Left moves toward newer pictures, with pos clamped at 0. Showing the right
                    // arrow again is always correct after stepping left, because a picture now
                    // exists on that side.
                    if (pos > 0)
                        pos = pos - 1;
                    if (pos == 0) {
                        left_bt.setVisibility(View.INVISIBLE);
                    }
                    right_bt.setVisibility(View.VISIBLE);

                    TextView nopictext = (TextView) findViewById(R.id.nopictext);
                    nopictext.setText("\u9365\u5267\u5896" + String.valueOf(pos + 1));

                    ImageView g = (ImageView) findViewById(R.id.gallery);
                    // Maps pos back to a cursor row. With 5 rows and pos 1, the cursor moves to
                    // row 3.
                    cursor.moveToPosition(cursor.getCount() - pos - 1);
                    Bitmap bitmap = readImgFromdb(cursor, "mBitmap",2);
                    if (bitmap.getHeight() != bitmap.getWidth()) {
                        g.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (GlobalParam.ScreenW / 1.5F),
                                (int) (GlobalParam.ScreenH / 1.5F), true));
                    } else {
                        g.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (GlobalParam.ScreenW / 1.5F),
                                (int) (GlobalParam.ScreenW / 1.5F), true));
                    }
                    bitmap.recycle();

                    try {
                        tracetablename = cursor.getString(cursor.getColumnIndex("layer4"));
                        if (tracetablename != " " && tracetablename != null && tracetablename !="" && tracetablename.length()!=0) {
                            ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.INVISIBLE);
                            tracetablename="";
                        }
                    } catch (Exception e){
                        ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.INVISIBLE);
                        tracetablename="";
                    }
                }
            });

            // ---------- 右箭头 ----------------------
            right_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Right moves toward older pictures, with pos clamped at getCount() - 1. The
                    // right arrow hides when pos reaches the oldest picture.
                    if (pos < (cursor.getCount() - 1))
                        pos = pos + 1;
                    if (pos == (cursor.getCount() - 1)) {
                        right_bt.setVisibility(View.INVISIBLE);
                    }
                    left_bt.setVisibility(View.VISIBLE);

                    TextView nopictext = (TextView) findViewById(R.id.nopictext);
                    nopictext.setText("\u9365\u5267\u5896" + String.valueOf(pos + 1));

                    ImageView g = (ImageView) findViewById(R.id.gallery);
                    // The row is recomputed from the new pos, and the trace name is refreshed
                    // below, so the movie, edit and delete actions follow the picture now shown.
                    cursor.moveToPosition(cursor.getCount() - pos - 1);
                    Bitmap bitmap = readImgFromdb(cursor, "mBitmap", 2);

                    if (bitmap.getHeight() != bitmap.getWidth()) {
                        g.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (GlobalParam.ScreenW / 1.5F),
                                (int) (GlobalParam.ScreenH / 1.5F), true));
                    } else {
                        g.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (GlobalParam.ScreenW / 1.5F),
                                (int) (GlobalParam.ScreenW / 1.5F), true));
                    }
                    bitmap.recycle();

                    try {
                        tracetablename = cursor.getString(cursor.getColumnIndex("layer4"));
                        if (tracetablename != " " && tracetablename != null && tracetablename !=""&& tracetablename.length()!=0) {
                            ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.INVISIBLE);
                            tracetablename="";
                        }
                    } catch (Exception e){
                        ((ImageButton) findViewById(R.id.movie_bt)).setVisibility(View.INVISIBLE);
                        tracetablename="";
                    }
                }
            });

            // -----返回按钮---------
            Button back_bt = (Button) findViewById(R.id.back_bt);
            // Leaves the preview and returns to the grid. pos and page are kept, so the grid still
            // shows the page it showed before.
            back_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LinearLayout previewlayout = (LinearLayout) findViewById(R.id.previewlayout);
                    previewlayout.setVisibility(View.INVISIBLE);// preview off
                    RelativeLayout barbottom = (RelativeLayout) findViewById(R.id.barbottom);
                    barbottom.setVisibility(View.INVISIBLE);// preview bar off
                    imgtbl.setVisibility(View.VISIBLE); // show images
                    RelativeLayout topbar2 = (RelativeLayout) findViewById(R.id.topbar2);
                    topbar2.setVisibility(View.INVISIBLE);
                    sumpictext.setVisibility(View.VISIBLE);

                }
            });

            // -------- ------动画按钮---------
            ImageButton movie_bt = (ImageButton) findViewById(R.id.movie_bt);
            movie_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The progress dialog cannot be cancelled by the user and stays up until
                    // editPainting has run on the UI thread, where it is dismissed.
                    final ProgressDialog pd = ProgressDialog.show(MyDrawings.this, "载入", "请稍后...", true, false);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                synchronized (this) {
                                }
                            } catch (Exception e) {
                            }
                            // The post returns to the UI thread before the shared cursor and the
                            // static canvas lists are touched. isPlayAnimMode is set first so the
                            // canvas opens in replay mode.
                            handler.post(new Runnable() {
                                public void run() {
                                    paintView.isPlayAnimMode = true;
                                    editPainting(); pd.dismiss();
                                }
                            });
                        }
                    }).start();
                }
            });

            // ---------- 上一页 ----------------------
            if (page == 1) {
                // The first page has no previous page.
                previous_bt.setVisibility(View.INVISIBLE);
            }
            previous_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // page never drops below 1. setImgview then redraws the nine slots starting
                    // from the new page's first row.
                    if (page > 1)
                        page--;

                    if (page == 1) {
                        previous_bt.setVisibility(View.INVISIBLE);
                    } else {
                        previous_bt.setVisibility(View.VISIBLE);
                    }
                    next_bt.setVisibility(View.VISIBLE);
                    setImgview(imgv);
                }
            });

            // ---------- 下一页 ----------------------
            if (cursor.getCount() <= SUMPIC) {
                // When every picture fits on one page, both paging buttons stay hidden.
                next_bt.setVisibility(View.INVISIBLE);
                previous_bt.setVisibility(View.INVISIBLE);
            } else {
                next_bt.setVisibility(View.VISIBLE);
            }
            next_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    page++;
                    int lastpage;
                    // lastpage is getCount() / SUMPIC rounded up: 18 rows give 2 pages and 20 rows
                    // give 3. The next button hides on reaching lastpage, so this handler cannot
                    // move past it.
                    if (cursor.getCount() % SUMPIC == 0)
                        lastpage = cursor.getCount() / SUMPIC;
                    else
                        lastpage = (int) (cursor.getCount() / SUMPIC) + 1;
                    if (page == lastpage) {
                        next_bt.setVisibility(View.INVISIBLE);
                    } else {
                        next_bt.setVisibility(View.VISIBLE);
                    }

                    previous_bt.setVisibility(View.VISIBLE);
                    setImgview(imgv);
                }
            });

            // ------------编辑--------------------
            Button edit_bt = (Button) findViewById(R.id.edit_bt);
            edit_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clears replay mode, so the canvas opens the drawing for normal editing.
                    paintView.isPlayAnimMode=false;
                    editPainting();
                }
            });

            // ------------删除--------------------
            Button delete_bt = (Button) findViewById(R.id.delete_bt);
            delete_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyDrawings.this);
                    builder.setMessage("删除图画？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The row delete runs inside a transaction, so if the layered branch
                            // returns early the transaction rolls back and the row stays.
                            db.beginTransaction();
                            try {
                                // Uses the same display-to-row mapping as the preview, so the
                                // deleted row is the one currently shown.
                                int position = cursor.getCount() - pos - 1;
                                cursor.moveToPosition(position);

                                if (!isOldTable) {
                                    // lysSum gives how many of the layer1.. columns hold file
                                    // paths. Each path is deleted from storage before the row
                                    // itself is removed.
                                    Integer lysSum = cursor.getInt(cursor.getColumnIndex("lysSum"));
                                    for (int i = 0; i < lysSum.intValue(); i++) {
                                        String layerName = cursor.getString(cursor.getColumnIndex("layer" + String.valueOf(i + 1)));
                                        try {
                                            File file = new File(layerName);
                                            // If any layer file that is still there cannot be
                                            // removed, this returns before setTransactionSuccessful.
                                            // endTransaction in finally then rolls back, and the row
                                            // stays in the table.
                                            if (!file.delete() && file.exists()) return;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Removes the two trace files, name.txt and nameP.txt, from
                                    // the MDVideo folder. The folder is chosen by the same storage
                                    // test that readfiletraces uses, so both find the same files;
                                    // a missing file is simply skipped.
                                    if (tracetablename != "") {
                                        String pathfilename;
                                        String pathfilename2;
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            pathfilename = MyDrawings.DATABASE_PATH + "/MDVideo" + "/" + tracetablename + ".txt";
                                            pathfilename2 = MyDrawings.DATABASE_PATH + "/MDVideo" + "/" + tracetablename + "P.txt";
                                        } else {
                                            File f = getFilesDir();
                                            pathfilename = f.getAbsolutePath() + "/" + "/MDVideo" + "/" + tracetablename + ".txt";
                                            pathfilename2 = f.getAbsolutePath() + "/" + "/MDVideo" + "/" + tracetablename + "P.txt";
                                        }
                                        File  file = new File(pathfilename);
                                        if (file.exists())
                                            file.delete();
                                        file = new File(pathfilename2);
                                        if (file.exists())
                                            file.delete();
                                    }
                                }

                                // The id is read before the cursor is closed and replaced by the
                                // requery below.
                                Integer id = cursor.getInt(cursor.getColumnIndex("id"));

                                if (!isOldTable) {
                                    db.delete(TABLE_PICTURE_NAME, "id=?", new String[]{id.toString()});
                                    // Marks the transaction to commit when endTransaction runs in
                                    // finally. The requery that follows replaces the shared
                                    // cursor, so the new count, the grid and the paging all
                                    // reflect the delete.
                                    db.setTransactionSuccessful();

                                    //刷新View(重新查询)
                                    cursor.close();
                                    queryPicTable(colname_pictbl);
                                } else {
                                    db.delete(OLDTABLE_PICTURE_NAME, "id=?", new String[]{id.toString()});
                                    db.setTransactionSuccessful();

                                    //刷新View(重新查询)
                                    cursor.close();
                                    // The old table is requeried with only mBitmap and id, the
                                    // columns used for that table.
                                    queryPicTable(new String[]{"mBitmap", "id"});
                                }

                                // Returns to the grid after the delete. setImgview redraws the
                                // current page from the new cursor, and any slots left over are
                                // hidden.
                                LinearLayout previewlayout = (LinearLayout) findViewById(R.id.previewlayout);
                                previewlayout.setVisibility(View.INVISIBLE);// preview off
                                RelativeLayout barbottom = (RelativeLayout) findViewById(R.id.barbottom);
                                barbottom.setVisibility(View.INVISIBLE);// preview bar off
                                RelativeLayout topbar2 = (RelativeLayout) findViewById(R.id.topbar2);
                                topbar2.setVisibility(View.INVISIBLE);
                                RelativeLayout topbar = (RelativeLayout) findViewById(R.id.topbar);
                                topbar.setVisibility(View.VISIBLE);
                                sumpictext.setVisibility(View.VISIBLE);
                                imgtbl.setVisibility(View.VISIBLE); // show images
                                sumpictext.setText(String.valueOf(cursor.getCount()) + " 图画");
                                setImgview(imgv);

                            } catch (SQLiteConstraintException e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // ------------输出图片到相册--------------------
            Button export_bt = (Button) findViewById(R.id.export_bt);
            export_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A null filename tells the OK button to export only.
                    filename=null;
                    inputnameLayout();
                }
            });

            // ------------分享--------------------
            Button share_bt = (Button) findViewById(R.id.share_bt);
            share_bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any non-null value makes the OK button export and then share. The value
                    // itself is replaced by the exported path before share reads it.
                    filename="分享";
                    inputnameLayout();
                }
            });

        } else {
            sumpictext.setText("没有图画");
            next_bt.setVisibility(View.INVISIBLE);
            previous_bt.setVisibility(View.INVISIBLE);
        }
        // These two buttons are set up even when there are no pictures, because they only act on
        // the name dialog.
        Button inputnameOK_bt = (Button) findViewById(R.id.inputnameOK_bt);
        inputnameOK_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout inputnameLayout = (LinearLayout) findViewById(R.id.inputname_layout);
                inputnameLayout.setVisibility(View.INVISIBLE);
                if (filename == null){exportImg();}
                else{
                    // exportImg returns the written path, or null on failure. share does nothing
                    // when the path is null.
                    filename = exportImg();
                    share();
                }

            }
        });
        Button inputnameCancel_bt = (Button) findViewById(R.id.inputnameCancel_bt);
        inputnameCancel_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout inputnameLayout = (LinearLayout) findViewById(R.id.inputname_layout);
                inputnameLayout.setVisibility(View.INVISIBLE);
                // Cancelling clears the mode, so the next OK press is export only unless the share
                // button sets it again.
                filename = null;
            }
        });

    }// end of onCreate
    private void share() {
        if (filename != null ) {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_SUBJECT, "我的魔法涂鸦作品");
            it.putExtra(Intent.EXTRA_TEXT, "上传我的魔法涂鸦作品至Android (www.drawing-app.example).");
            it.setType("image/*");
            Uri uri =Uri.parse("file://" + filename);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(it, "分享"));
        }
    }
    /**
     * Uses the current time in milliseconds as the hint. exportImg takes the hint as the file name
     * when the user leaves the field empty.
     */
    private void inputnameLayout() {
        try {
            String picname=String.valueOf(System.currentTimeMillis());
            EditText inputnameEdit = (EditText)findViewById(R.id.picnameEdittext);
            inputnameEdit.setHint(picname);
            LinearLayout inputnameLayout = (LinearLayout) findViewById(R.id.inputname_layout);
            inputnameLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the file name from the field, or from the hint when the field is empty, and adds
     * .png; for example, an empty field with hint 12345 gives 12345.png. The file goes to
     * MagicDoodleGallery under DATABASE_PATH, or to the app files directory when storage is not
     * mounted, and the directory is created if missing. The previewed row's full-size image is
     * written as PNG at quality 100, and the path is returned, or null on any exception.
     */
    private String exportImg() {
        String paintname;
        EditText inputnameEdit = (EditText)findViewById(R.id.picnameEdittext);
        String picname=String.valueOf(inputnameEdit.getText());
        String dirpath;
        if (picname.equals("")) {
            picname = String.valueOf(inputnameEdit.getHint()) + ".png";
        } else {
            picname += ".png";
        }
         final String PATH = "/MagicDoodleGallery";

         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
         {
             dirpath = MyDrawings.DATABASE_PATH + PATH;
             paintname = dirpath + "/" + picname;
         }else{
             File   f   =getFilesDir();
             dirpath =   f.getAbsolutePath();
             paintname = dirpath + "/" + picname;
         }

        File dir = new File(dirpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream fout;
        try {
            fout = new FileOutputStream(paintname);
            // Uses the same mapping as the preview, so the exported picture is the one on screen.
            int position = cursor.getCount() - pos - 1;

            ActivityManager.MemoryInfo minf = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(minf);
            // Low memory only raises a warning; the export still goes ahead.
            if (minf.lowMemory) {
                Toast.makeText(MyDrawings.this, "注意！内存不足，请保存图画。", Toast.LENGTH_LONG).show();
            }

            if (position >= 0 && position <= cursor.getCount()) {
                cursor.moveToPosition(position);
                // isScale 1 decodes at full resolution, unlike the reduced previews and
                // thumbnails.
                Bitmap bmp = readImgFromdb(cursor, "mBitmap", 1);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
            }
            fout.flush();
            fout.close();
            Toast.makeText(MyDrawings.this, "保存到相册: " + paintname, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            paintname=null;
        }
        return paintname;
    }

    /**
     * Opens the database by absolute path on external storage when it is mounted, otherwise as a
     * private app database. It then queries the table chosen by isOldTable and fills the first
     * page. The result is true only when rows exist and the thumbnails were set.
     */
    public boolean ReadorCreatbd(ImageView[] imgv) {

        boolean issucessful = false;

        // 创建数据库，如果在执行应用程序时不存在，则可以创建和使用数据库。
        try {
            // 获取存储器状态
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // 外部存储可读写
                db = SQLiteDatabase.openOrCreateDatabase(DATABASE_FILENAME, null);
            } else {
                // 外部存储不可用，使用内部存储
                db = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            }
            // Returns false when no database handle is obtained or opening throws, so no query
            // runs without one.
            if (db == null)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // ------------open old pictures-----------
        if (isOldTable) {
            // The old table is queried with just the image and the id, the only columns this
            // activity reads from it.
            String[] collname = new String[]{"mBitmap", "id"};
            if (queryPicTable(collname))
                issucessful = setImgview(imgv);
        } else {
            // ------------查询图画表并显示-----------
            if (queryPicTable(colname_pictbl))
                issucessful = setImgview(imgv);
        }
        return issucessful;
    }

    /**
     * When storage is mounted this runs SELECT * on the chosen table; otherwise it runs db.query
     * with the given columns. Neither sets an ORDER BY. The shared cursor is replaced, so callers
     * close the old one first, and the result is whether any row came back.
     */
    private boolean queryPicTable(String[] colnames) {
        String query;
        try {
            // 获取存储器状态
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // 外部存储可读写
                query = null;
                if (isOldTable) {
                    query = "SELECT * FROM " + OLDTABLE_PICTURE_NAME + ";";
                } else {
                    query = "SELECT * FROM " + TABLE_PICTURE_NAME + ";";
                }
                cursor = db.rawQuery(query, null);
            } else {
                if (isOldTable) {
                    cursor = db.query(OLDTABLE_PICTURE_NAME, colnames, null, null, null, null, null);
                } else {
                    cursor = db.query(TABLE_PICTURE_NAME, colnames, null, null, null, null, null);
                }

            }
            return (cursor.getCount() != 0);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts at row getCount() - (page - 1) * SUMPIC - 1 and walks backward with moveToPrevious,
     * filling slots until the cursor passes the first row or all nine are filled. The unused slots
     * are then hidden. Example: 20 rows on page 3 start at row 1, fill slots 0 and 1 with rows 1
     * and 0, and hide slots 2 to 8.
     */
    private boolean setImgview(ImageView[] imgv) {
        try {
            int i = 1;
            int count = cursor.getCount();
            try {
                int position = count - (page - 1) * SUMPIC - 1;
                // With no rows the position is -1 and the cursor is not moved. A freshly queried
                // cursor sits before the first row, so the loop fills nothing and every slot is
                // hidden.
                if (position >= 0 && position <= cursor.getCount()) {
                    cursor.moveToPosition(position);
                }
                // i counts filled slots starting from 1, so after the loop i - 1 slots hold images
                // and hiding starts at index i - 1.
                while (!(cursor.isBeforeFirst()) && i <= SUMPIC) {
                    imgv[i - 1].setVisibility(View.VISIBLE);
                    imgv[i - 1].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // inSampleSize 5 decodes the thumbnails at one fifth of each dimension.
                    imgv[i - 1].setImageBitmap(readImgFromdb(cursor, "mBitmap", 5));
                    i++;
                    cursor.moveToPrevious();
                }
                // 隐藏本页多余的图片位
                for (int j = i - 1; j < SUMPIC; j++) {
                    imgv[j].setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * When isScale is above 1 it is used as the BitmapFactory inSampleSize; for example, 2 turns
     * 800x600 into 400x300. Otherwise the blob is decoded at full size, and an empty blob gives
     * null. Any exception is printed and null is returned.
     */
    public Bitmap readImgFromdb(Cursor c, String field, int isScale) {
        Bitmap bitmap = null;
        try {
            // 读取二进制图像数据
            byte[] bb = c.getBlob(c.getColumnIndex(field));
            // ------解码成位图---
            if (isScale > 1) {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // 按 inSampleSize 缩小解码
                option.inSampleSize = isScale;
                bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length, option);
            } else {
                bitmap = ((bb.length != 0)) ? BitmapFactory.decodeByteArray(bb, 0, bb.length) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu item ids are handled in onOptionsItemSelected: 2 opens a new canvas, 1 imports a
        // picture, and 3 switches tables. The title of item 3 names the table the user would
        // switch to.
        menu.add(0, 2, 0, "新画布");
        menu.add(0, 1, 0, "导入图片");
        if(!isOldTable){
            menu.add(0, 3, 0, "以前的图画");}
        else{
            menu.add(0, 3, 0, "新图画");}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                imp_pic();
                break;
            case 2:
                // Resets the shared editing state for a blank canvas. -1 marks that no saved row
                // is being edited, since editPainting otherwise stores a row id here.
                GlobalParam.No_Edit = -1;
                GlobalParam.clr_bg = Color.WHITE;
                GlobalParam.loadImg = false;
                Intent newdrawPage = new Intent(getApplicationContext(), CanvasSize.class);
                startActivity(newdrawPage);
                // The cursor and database are closed before finish, because no later handler of
                // this instance uses them.
                if (cursor != null) cursor.close();
                imgIdxml = null;
                // 关闭数据库,释放所占用的资源
                if (db != null) db.close();
                imgv = null;
                finish();
                break;
            case 3:
                if(!isOldTable){
                    try {
                        // Makes sure the old table exists before switching to it, so the new
                        // instance's query has a table to read. If the table already exists the
                        // statement throws, and the exception is printed and ignored.
                        db.execSQL("CREATE TABLE tbl_pic (id INTEGER PRIMARY KEY AUTOINCREMENT , " +
                                "mBitmap BLOB, layer1 BLOB, " +
                                "layer2 BLOB, layer3 BLOB, layer4 BLOB);");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isOldTable=true;
                }
                else
                {
                    isOldTable=false;
                }
                // Starts a new instance so that onCreate runs again with the flipped flag, then
                // ends this one.
                startActivity(new Intent(MyDrawings.this, MyDrawings.class));
                finish();

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Opens a picker for any image type using request code 1; the result arrives in
     * onActivityResult.
     */
    private void imp_pic() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; any successful result is treated as an imported image. The
        // image is scaled to the full screen size and added as a new layer at opacity 255. The
        // canvas size is reset, CanvasPage is started, and the database and cursor are closed
        // before this activity finishes.
        if (resultCode == RESULT_OK) {
            Uri currImageURI = data.getData();
            // 试图加载图片素材
            ContentResolver cr = this.getContentResolver();
            try {
                GlobalParam.loadImg = true;
                paintView.mBitmap.add(Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(cr.openInputStream(currImageURI)), GlobalParam.ScreenW,
                        GlobalParam.ScreenH, true));
                CanvasPage.layeralp.add(255);
                if (paintView.mBitmap != null) {
                    GlobalParam.curW = 0;
                    GlobalParam.curH = 0;
                    Intent newdrawPage = new Intent(getApplicationContext(), CanvasPage.class);
                    startActivity(newdrawPage);
                    if (cursor != null) cursor.close();
                    // 关闭数据库,释放所占用的资源
                    if (db != null) db.close();
                    imgIdxml = null;
                    imgv = null;
                    finish();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats the argument as a file path rather than a name in the app's files directory. The
     * delete result is ignored, and the method always returns true.
     */
    @Override
    public boolean deleteFile(String filename) {
        File file = new File(filename);
        file.delete();
        return true;
    }

    /**
     * Looks up MediaStore images whose title equals name and returns the DATA path of the first
     * match.
     */
    public String getRealPathFromURI(String name) {
        Uri mMedia = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor c = managedQuery(mMedia, proj, MediaStore.Images.Media.TITLE + "=?", new String[]{name}, null);

        int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        c.moveToFirst();
        return c.getString(column_index);
    }
    // 读取动画轨迹：属性文件每7行一组，路径文件为x,y坐标对，以-1分隔各笔
    public void readfiletraces() {
        // Clears the previous animation data first, so the lists below hold only this drawing's
        // traces.
        CanvasPage.clearanim(); //清空原来数据
        String pathfilename;
        String pathfilename2;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {  pathfilename = MyDrawings.DATABASE_PATH + "/MDVideo" +"/" +tracetablename + ".txt";
           pathfilename2 = MyDrawings.DATABASE_PATH + "/MDVideo" +"/" +tracetablename + "P.txt";

        }else{
            File f = getFilesDir();  //取应用内部存储的文件
            pathfilename =  f.getAbsolutePath()+ "/" + "/MDVideo" +"/" +tracetablename + ".txt";
            pathfilename2 =  f.getAbsolutePath()+ "/" + "/MDVideo" +"/" +tracetablename + "P.txt";
        }
        BufferedReader buffer;
        String str;
        int num = 0;
        FileReader reader;
        try {//读文件 中属性值
            // The P file is read first. Line k goes to the list picked by k % 7, in the order pen
            // style, gap, pen size, alpha, colour, symmetry and layer number, so each group of
            // seven lines describes one stroke.
            reader = new FileReader(pathfilename2);
            buffer = new BufferedReader(reader);
            while (true) {
                if ((str = buffer.readLine()) == null) break;
                if (str.equals("null")) str = "没有"; // saveanim writes an empty slot as "null"
                switch (num % 7) {
                    case 0:
                        if (str.equals("没有")) paintView.histpenstyle.add(null);
                        else paintView.histpenstyle.add(Integer.valueOf(str));
                        break;
                    case 1:
                        if (str.equals("没有")) paintView.histgap.add(null);
                        else paintView.histgap.add(Float.valueOf(str));
                        break;
                    case 2:
                        if (str.equals("没有")) paintView.histpensize.add(null);
                        else paintView.histpensize.add(Float.valueOf(str));
                        break;
                    case 3:
                        if (str.equals("没有")) paintView.histalpha.add(null);
                        else paintView.histalpha.add(Integer.valueOf(str));
                        break;
                    case 4:
                        if (str.equals("没有")) paintView.histcol.add(null);
                        else paintView.histcol.add(Integer.valueOf(str));
                        break;
                    case 5:
                        if (str.equals("没有")) paintView.histsymtry.add(null);
                        else paintView.histsymtry.add(Integer.valueOf(str));
                        break;
                    case 6:
                        if (str.equals("没有")) paintView.histNolayer.add(null);
                        else paintView.histNolayer.add(Integer.valueOf(str));
                        break;
                    default:
                        break;
                }
                num++;
            }
            buffer.close();
            reader.close();

            reader = new FileReader(pathfilename);
            buffer = new BufferedReader(reader);
            num = 0;
            float x = 0, y = 0;
            Path path = new Path();
            while (true) {
                if ((str = buffer.readLine()) == null) break;
                // The path file alternates x and y lines. An x of -1 closes the current stroke: a
                // copy of it is added to histpath, the path is reset, and num returns to 0 so the
                // next point starts with moveTo.
                if (num % 2 == 0) { //new path
                    x = Float.valueOf(str);
                    if (x == -1) {
                        paintView.histpath.add(new Path(path));
                        path.reset();
                        num = 0;
                    } else num++;
                } else if (num % 2 == 1) {
                    y = Float.valueOf(str);
                    if (num == 1) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                    num++;
                }
            }
            buffer.close();
            reader.close();
        } catch (Exception e) {
            // Any parse or read error stops loading, and the entries already added stay in the
            // lists.
            e.printStackTrace();
        }
    }

    //打开图画进行编辑
    public void editPainting() {
        // Loads the trace files when a trace name is set, moves to the previewed row, and stores
        // its id in No_Edit so the canvas knows which row it is editing.
        int position;
        if (tracetablename != "") {
            readfiletraces();
        }
         position = cursor.getCount() - pos - 1;
    if (position >=0 && position <= cursor.getCount()){
        cursor.moveToPosition(position);
        GlobalParam.No_Edit = cursor.getInt(cursor.getColumnIndex("id"));
        GlobalParam.loadImg = true;
         if(!isOldTable){
            Integer lysSum = cursor.getInt(cursor.getColumnIndex("lysSum"));
            boolean isempty=true;
            // Each layer file that still exists is decoded and copied to a mutable ARGB_8888
            // bitmap, with its opacity taken from the matching opac column. Files that are missing
            // or fail to decode are skipped.
            for (int i = 0; i < lysSum; i++) {
                String layerName = cursor.getString(cursor.getColumnIndex("layer" + String.valueOf(i + 1)));
                try {
                    File file = new File(layerName);
                    if (file.exists()) {
                        paintView.mBitmap.add(BitmapFactory.decodeFile(layerName).copy(Bitmap.Config.ARGB_8888, true));
                        Integer opac = cursor.getInt(cursor.getColumnIndex("opac" + String.valueOf(i + 1)));
                        CanvasPage.layeralp.add(opac);
                        isempty =false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When no layer file could be loaded, the stored composite image becomes a single
            // layer at full opacity 255.
            if(isempty)  {
                paintView.mBitmap.add(Bitmap.createBitmap(readImgFromdb(cursor, "mBitmap", 1)));
                CanvasPage.layeralp.add(255);
            }
        }else{
             //old ways
             paintView.mBitmap.add(Bitmap.createBitmap(readImgFromdb(cursor, "mBitmap", 1)));
             CanvasPage.layeralp.add(255);
         }
        // Resetting the size fields, as the import path also does.
        GlobalParam.curW = 0;
        GlobalParam.curH = 0;
    }

        // Starts the canvas, then closes the cursor and database and finishes. The activity ends
        // here, so no handler of this instance runs against the closed cursor.
        if (paintView.mBitmap != null) {
            GlobalParam.isRubber = false;
            Intent newdrawPage = new Intent(getApplicationContext(), CanvasPage.class);
            startActivity(newdrawPage);
            cursor.close();
            imgIdxml = null;
            // 关闭数据库,释放所占用的资源
            db.close();
            imgv = null;
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clears the view arrays and finishes; super.onKeyDown still runs for the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            imgv = null;
            imgIdxml = null;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 当程序被销毁时需要关闭数据库
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cursor and database if they are still set. This covers exits such as the
        // back key, which finish without closing them.
        if (cursor != null) cursor.close();
        imgIdxml = null;
        // 关闭数据库,释放所占用的资源
        if (db != null) db.close();
        imgv = null;
    }
}
