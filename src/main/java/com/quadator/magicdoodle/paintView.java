/*
 * Implements a layered drawing view. Touch strokes become Path objects in bitmap coordinates, and
 * tool-specific stamp, dot, smudge, eraser or outline routines render them onto the current layer
 * bitmap through cvlayers. onDraw then composites all layers with their alpha, scroll offset and
 * zoom density. Each finished stroke is recorded as one entry across the parallel hist* vectors,
 * and PlayBack re-renders a single entry, including layer operations encoded as large negative
 * codes; undo, redo and updatemovie are built on it. Layer snapshots in mMap, with their source
 * layers in No_layer, serve cancel and the starting point of long undos. Most state is static and
 * shared with GlobalParam and CanvasPage, so the drawing helpers rely on dispath, orgW, the scroll
 * offsets and the shared paint being set up first, in the order the touch handlers and PlayBack
 * use.
 */
package com.quadator.magicdoodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Vector;

public class paintView extends View {
    /**
     * Canvas bound to the layer bitmap being drawn on, through which every drawing helper paints.
     * It must be bound again with setBitmap whenever drawatlayer changes or the layer's bitmap
     * object is replaced, as onDown, cancel and PlayBack do.
     */
    public Canvas cvlayers;
    /**
     * Stroke paint shared by every tool. Its colour, alpha, style, mask filter, shader and width
     * are changed by many helpers and by PlayBack, which is why undo and redo put colour and alpha
     * back afterwards.
     */
    public static Paint mPaint;
    /**
     * Layer bitmaps from bottom to top; index 0 is the background filled with clr_bg or white. Its
     * size is the canvas size used by symmetry, newcanvas and fill_col. CanvasPage.layeralp holds
     * one alpha per layer at the same index, so every add or remove here is mirrored there.
     */
    static Vector<Bitmap> mBitmap = new Vector<Bitmap>();
    /**
     * Layer snapshots used by cancel and by long undos. No_layer holds, at the same index, the
     * layer each snapshot was copied from, so the two vectors are always added to and removed from
     * together.
     */
    static Vector<Bitmap> mMap = new Vector<Bitmap>();
    static Vector<Integer> No_layer = new Vector<Integer>();
    /**
     * Index into mBitmap of the layer being drawn on. Most uses check it against mBitmap.size()
     * before reading.
     */
    static int drawatlayer = 0;
    /**
     * Index of the last live entry in the hist* vectors. Entries after it form the redo tail,
     * which removeundo drops when a new entry is recorded.
     */
    static int No_img = 0;
    /**
     * Density of the layer bitmaps as created. zoom sets each layer's density to dsy divided by
     * the zoom factor, which is how zoom is shown without a matrix.
     */
    static int dsy = 1;
    /**
     * Paint used only by onDraw, carrying each layer's alpha.
     */
    static Paint drawBitmap_pen = new Paint();
    /**
     * Current tool number. Many helpers test this field directly instead of their style argument,
     * so it must be set before brushmove runs.
     */
    public static int pen_style = 63;
    /**
     * View offset in screen pixels. A touch at screen x maps to bitmap x as (x + scrollX) / orgW,
     * and onDraw draws the layers at -scrollX.
     */
    static float scrollX = 0;
    static float scrollY = 0;
    /**
     * When set, a press or drag copies the colour of the touched pixel of the current layer
     * instead of drawing.
     */
    static boolean isEyedrop = false;
    /**
     * Coloured stamp image built by brushcol from a drawable. brushmove scales and rotates it into
     * brushhead, and splatteurrond and drawsmallBrush read it directly.
     */
    public static Bitmap img = null;

    /**
     * Path distance between marks for drawbrush and the small brushes, stored as the gap of brush
     * entries and restored from it by PlayBack. For replayed tools 48 and 49 a negative value
     * selects the single-blob branch, and for tool 54 it carries the stamp angle.
     */
    public static float repeat = 2.9f;
    /**
     * Path distance between eraser marks, stored as the gap of eraser entries.
     */
    public static float repeatEraser = 3;

    /**
     * Bitmap point, in layer pixels, that zoom places at the view centre. onDoubleTap sets it to
     * the tapped point and onSizeChanged to the canvas middle.
     */
    public float zoomX;
    public float zoomY;
    /**
     * Largest zoom factor. setInit raises it in 0.01 steps until dsy divides by it almost evenly.
     */
    static float ZOOMMAX = 16.04f;
    static float ZOOMMIN = 0.5f;

    /**
     * Layer transform mode: drags pan only the current layer, and onDraw draws the other layers
     * unscrolled at 0,0.
     */
    static boolean isLayerTransf = false;
    /**
     * While set, touches neither draw, scroll nor zoom.
     */
    static boolean isPlayAnimMode = false;

    /**
     * Parallel history: index k of each hist* vector describes entry k, with its path in bitmap
     * coordinates, colour, tool code, layer, size, gap, alpha and symmetry setting. removeundo
     * trims all eight by the length of histpenstyle, so each recorded entry has to add one element
     * to every vector.
     */
    static Vector<Path> histpath = new Vector<Path>();
    static Vector<Integer> histcol = new Vector<Integer>();
    static Vector<Integer> histpenstyle = new Vector<Integer>();
    static Vector<Integer> histNolayer = new Vector<Integer>();
    static Vector<Float> histpensize = new Vector<Float>();
    static Vector<Float> histgap = new Vector<Float>();
    static Vector<Integer> histalpha = new Vector<Integer>();
    static Vector<Integer> histsymtry = new Vector<Integer>();
    ////////////////////////////////////
    static int no_img = 0;
    public int SUMIMG = 4;
    private GestureDetector mGestures = null;
    /**
     * Zoom-and-pan mode. While set, strokes are not started, drags scroll the view and double taps
     * zoom in.
     */
    public boolean isZoom = false;
    /**
     * Current zoom factor, in screen pixels per bitmap pixel, by which every touch coordinate is
     * divided.
     */
    public float orgW = 1;
    public float oldorgW = 1;
    /**
     * Set by a corner long press so that the following ACTION_UP does not finish a stroke. A drag
     * that passes the move threshold clears it.
     */
    boolean islongpress = false;
    /////////////////////////////////////
    public boolean isSymetric = false;
    public int symetriSet = 0;
    /**
     * While set, touches only pick colours or act in zoom mode.
     */
    public boolean isBarvisible = false;
    /**
     * Counts move events since the finger went down. onDown resets it to 0 and PlayBack sets it to
     * 1. brushmove rebuilds brushhead when it is 1, and drawsmallBrush's tool 60 cycles its dot
     * size with it.
     */
    public int smudgeX = 0;
    /**
     * One-shot flag: when set, the next zoom keeps the current scroll instead of re-centring, and
     * zoom clears it.
     */
    public boolean isScroll = false;
    /**
     * View size that zoom centres on, set in onSizeChanged from the first layer or the view.
     */
    private int scrW = 1;
    private int scrH = 1;
    /**
     * Sub-tool for tool 52, chosen in all_random_down: 0 runs splatter_shapes, 1
     * splatter_shapes_flux, 2 randStrokRond. savehistoperatn records these as 48, 49 and 51.
     */
    private int rand_tool = 0;
    public boolean isdoubleclick = false;
    /**
     * Stroke start in bitmap coordinates, used for the gradient radius of tool 50.
     */
    private float beginX = 0;
    private float beginY = 0;
    /**
     * For tool 50, the largest distance so far between the path start and end, used as the radial
     * gradient radius at release. Entries store it as their size.
     */
    private float maxdis = 50;
    /**
     * Scaled and rotated copy of img that drawbrush and drawcharcoal stamp. It is set to null
     * after every stroke, so the next stroke rebuilds it.
     */
    private Bitmap brushhead = null;
    /**
     * Length of the current path already rendered. Each move re-measures the whole path, and each
     * helper draws only from dispath to the end before moving dispath past it, so earlier parts
     * are not marked twice.
     */
    float dispath = 0;
    /**
     * Touch mode: onScroll pans only in 2, and onDraw rotates the current layer in 3 and 4 during
     * a layer transform. ACTION_UP resets values below 3 to 2.
     */
    public int MODE = 2;
    /**
     * Offset added to stamp and dot positions. In layer transform mode zoom sets it to minus z
     * times the density remainder.
     */
    private float degalerzoom;
    private Paint smudgePen;

    /**
     * Rotation in degrees applied to the current layer by onDraw in MODE 3 and 4, around
     * layerturn_point, which holds the screen position of the last press in layer transform mode.
     */
    public float angle_layertransf = 0;
    public PointF layerturn_point;
    /**
     * Marks a replayed stroke. The random helpers then use the recorded size and angle instead of
     * drawing new random values, and some skip recording history.
     */
    public boolean isPlayback = false;

    /**
     * When set, splatteurrond scales its stamp without orgW, and brushmove does not copy the layer
     * density onto brushhead.
     */
    public boolean isUndo = false;

    /**
     * Asks PathMeasure.getMatrix for both position and tangent. The translation entries of the
     * matrix give the point on the path, and the rotation follows the path direction, which tool
     * 32 uses to turn its stamp.
     */
    final int flags = PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG;

    private float lastX, lastY;
    /**
     * mPath is the stroke in bitmap coordinates that is rendered and recorded. path2 is the same
     * stroke in screen coordinates, which onDraw shows as a live preview for the outline tools.
     * The _sym paths hold the mirrored versions of both.
     */
    private Path mPath, path2, mPath_sym, path_sym2;
    AnimationDrawable pbanimatn = new AnimationDrawable();
    int duration = 100;
    boolean isRunning = true;
    /**
     * Next history entry that updatemovie plays.
     */
    int Noframe = 0;
    public int No_rowtoEdit = 0;

    /**
     * Sets up the paths and layer placeholders through setInit1, then installs a GestureDetector
     * whose listener handles presses, drags, long presses and double taps. onTouchEvent passes
     * every event to the detector after its own move and lift handling. Setup exceptions are
     * swallowed by ignore.
     */
    public paintView(Context context, AttributeSet attr) {
        super(context, attr);

        try {
            setInit1();
            degalerzoom = 0;
            layerturn_point = new PointF();
            smudgePen = new Paint();
            smudgePen.setAntiAlias(true);
        } catch (Exception e) {
            ignore(e);
        }
        mGestures = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            // Starts a stroke. It binds cvlayers to the current layer, resets smudgeX and dispath,
            // and picks the paint style and blur for the tool before starting the paths. In
            // eyedrop mode it instead copies the touched pixel into the paint and into clr1.
            public boolean onDown(MotionEvent e) {

                if ((isBarvisible == false) || (isBarvisible == true && isEyedrop == true)) {
                    if (isPlayAnimMode == false) {
                        if (isLayerTransf == true) {
                            // Pivot for the layer rotation that onDraw applies.
                            layerturn_point.set(e.getX(), e.getY());
                        }
                        // Binding happens again at every press because cancel, undo or PlayBack
                        // may have replaced the layer's bitmap object since the last stroke.
                        if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                            cvlayers.setBitmap(mBitmap.get(drawatlayer));
                        }
                        smudgeX = 0;
                        if (!isEyedrop && !isLayerTransf) {
                            lastX = e.getX();
                            lastY = e.getY();

                            // With colour switching on, tools 48 to 59 get a random colour from
                            // setSwitchClr for each stroke.
                            if (GlobalParam.isSwitchClr == true) {
                                if (pen_style >= 48 && pen_style < 60) {
                                    setSwitchClr();
                                }
                            }

                            // Tool 52 chooses its sub-tool and a random colour once per stroke.
                            if (pen_style == 52) {
                                all_random_down();
                            }


                            dispath = 0;


                            // Outline tools draw a stroked path, and maxdis restarts at 0 for a
                            // new gradient radius. Other tools fill the circles and stamps they
                            // draw. By Java precedence, rand_tool >= 2 && pen_style == 52 forms
                            // one term of the test.
                            if ((pen_style == 4 || pen_style == 8 || pen_style == 50
                                    || pen_style == 51 || rand_tool >= 2
                                    && pen_style == 52) && isZoom == false && GlobalParam.isRubber == false) {
                                mPaint.setStyle(Paint.Style.STROKE);

                                beginX = (e.getX() + scrollX) / orgW;
                                beginY = (e.getY() + scrollY) / orgW;

                                maxdis = 0;
                            } else {
                                mPaint.setStyle(Paint.Style.FILL);
                            }

                            // Tool 8 strokes with a soft blur of radius 8. Every other tool clears
                            // the mask filter an earlier stroke may have left on the shared paint.
                            if (pen_style == 8) {
                                BlurMaskFilter blur = new BlurMaskFilter(8,
                                        BlurMaskFilter.Blur.NORMAL);
                                mPaint.setMaskFilter(blur);
                            } else
                                mPaint.setMaskFilter(null);

                            // In zoom mode a press only prepares panning, so no path is started.
                            if (isZoom == false) {
                                numericPenCatchDown(e); // pen down

                            }
                        } else if (!isZoom && isEyedrop && !isLayerTransf
                                && mBitmap != null
                                && (e.getX() + scrollX) / orgW < mBitmap.get(drawatlayer).getWidth()
                                && (e.getX() + scrollX) / orgW >= 0
                                && (scrollY + e.getY()) / orgW < mBitmap.get(
                                drawatlayer).getHeight()
                                && (scrollY + e.getY()) / orgW >= 0) {
                            // Eyedrop press. The range test keeps getPixel inside the layer, since
                            // it throws for coordinates outside the bitmap.
                            mPaint.setColor(mBitmap.get(drawatlayer).getPixel((int) ((e.getX() + scrollX) / orgW),
                                    (int) ((scrollY + e.getY()) / orgW)));
                            GlobalParam.clr1 = mPaint.getColor();
                        }
                    }

                }

                // Returning true claims the press, so the detector goes on to report scrolls, long
                // presses and double taps.
                return true;
            }

            // Pans in zoom or layer transform mode when MODE is 2. distanceX is the previous
            // position minus the current one, so adding it to scrollX moves the content with the
            // finger. The int cast drops the fractional part at each step.
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                if (isBarvisible == false
                        || (isBarvisible == true && isEyedrop)
                        || (isBarvisible == true && isZoom)) {
                    if ((isZoom || isLayerTransf) && !isPlayAnimMode) {
                        if (MODE == 2) {
                            scrollX = (int) (scrollX + distanceX);
                            scrollY = (int) (scrollY + distanceY);
                            invalidate();
                        }
                    }
                }
                return true;
            }

            // On tool 1 a long press flood-fills at the pressed bitmap point. Otherwise a press
            // within offset pixels of a screen corner runs a shortcut: top right toggles the
            // eraser, bottom right toggles zoom mode, top left steps back one snapshot, and bottom
            // left only shows a message. islongpress then stops the coming ACTION_UP from
            // finishing a stroke.
            public void onLongPress(MotionEvent e) {
                if (isPlayAnimMode == false) {
                    int offset = 100;
                    // The corner zone is larger on screens taller than 805 pixels.
                    if (GlobalParam.ScreenH > 805) {
                        offset = 150;
                    }
                    if (pen_style == 1) {
                        islongpress = false;
                        fill_col((int) ((e.getX() + scrollX) / orgW),
                                (int) ((e.getY() + scrollY) / orgW));
                    } else if (e.getX() > GlobalParam.ScreenW - offset
                            && e.getY() < offset) {
                        islongpress = true;
                        if (GlobalParam.isRubber) {
                            GlobalParam.isRubber = false;
                            Toast.makeText(getContext(), "\u753b\u7b14", Toast.LENGTH_SHORT).show();
                            // Leaving eraser mode recolours the stamp for tools above 4, because
                            // brushcol leaves stamp pixels uncoloured while isRubber is set.
                            if (pen_style > 4) {
                                brushcol(GlobalParam.clr1, pen_style);
                            }
                        } else {
                            GlobalParam.isRubber = true;
                            Toast.makeText(getContext(), "\u6a61\u76ae\u64e6", Toast.LENGTH_SHORT).show();
                        }
                    } else if (e.getX() > GlobalParam.ScreenW - offset
                            && e.getY() > GlobalParam.ScreenH - offset) {
                        islongpress = true;
                        // Toggles zoom mode; a message is shown only when it is switched on.
                        if (isZoom == false) {
                            isZoom = true;
                            Toast.makeText(getContext(), "\u7f29\u653e\u548c\u79fb\u52a8",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            isZoom = false;
                        }
                    } else if (e.getX() < offset && e.getY() < offset) {
                        islongpress = true;
                        // Steps back one snapshot. When no_img was 0 it becomes -1, and cancel
                        // then skips the restore because the index is out of range. The cancel
                        // button is disabled once no_img reaches 0.
                        // No_img steps back with it, as with the cancel button, so redo works.
                        if (no_img >= 0) {
                            No_img--;
                            no_img -= 1;
                            cancel(true);
                            Toast.makeText(getContext(), "\u590d\u539f",
                                    Toast.LENGTH_SHORT).show();
                            // After a step back there is a later snapshot to return to, so the
                            // redo button is enabled and shown at full opacity.
                            CanvasPage.bt_redo.setEnabled(true);
                            CanvasPage.bt_redo.setAlpha(255);
                            CanvasPage.bt_redo.setBackgroundResource
                                    (R.drawable.redo_button);
                            if (no_img == 0) {
                                CanvasPage.bt_cancel
                                        .setEnabled(false);
                                CanvasPage.bt_cancel
                                        .setAlpha(50);
                                CanvasPage.bt_cancel.
                                        setBackgroundResource
                                                (R.drawable.cancel_button_blue);
                            }
                        } else {
                            // Nothing is left to restore, so the cancel button stays disabled and
                            // dimmed.
                            CanvasPage.bt_cancel.setEnabled(false);
                            CanvasPage.bt_cancel.setAlpha(50);
                            CanvasPage.bt_cancel.setBackgroundResource
                                    (R.drawable.cancel_button_blue);
                        }
                    } else if (e.getX() < offset
                            && e.getY() > GlobalParam.ScreenH - offset) {
                        islongpress = true;
                        if (isZoom == false) {
                            Toast.makeText(getContext(),
                                    "\u6700\u540e\u5de5\u5177", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                super.onLongPress(e);
            }

            // In zoom mode, zooms in by 1.5 around the tapped point. zoomX and zoomY become that
            // bitmap point, so zoom centres it. For example, at orgW 1 with scrollX 0, a tap at
            // screen x 300 gives zoomX 300 and a target of 2.5, which regzoom may adjust before
            // zoom puts bitmap x 300 at the view centre.
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoom && orgW <= ZOOMMAX && !isPlayAnimMode) {
                    isdoubleclick = true;

                    zoomX = (int) ((scrollX + e.getX()) / orgW);
                    zoomY = (int) ((scrollY + e.getY()) / orgW);
                    if (orgW < ZOOMMAX) {
                        // Preset scroll for the new factor. Unless isScroll is set, zoom computes
                        // it again from zoomX with the factor that regzoom settles on.
                        scrollX = -(scrW / 2 - zoomX * (orgW + 1.5f));
                        scrollY = -(scrH / 2 - zoomY * (orgW + 1.5f));
                        regzoom(orgW + 1.5f);
                    }
                }
                return super.onDoubleTap(e);
            }
        });
    }

    /**
     * Sizes the canvas when the view gets its size. On the first call, when GlobalParam.curW or
     * curH is 0, a loaded image keeps its own size and the centring offsets are computed;
     * otherwise the canvas takes the view size. Later calls reuse curW and curH. Afterwards zoom
     * is centred on the canvas middle, and a canvas larger than scrW or scrH is zoomed out to fit.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = 0;
        int curH = 0;
        // With the placeholders from setInit1, get(0) is null on the first call, so curW and curH
        // fall back to the view's w and h.
        if (mBitmap.get(0) != null)
            curW = mBitmap.get(0).getWidth();
        if (mBitmap.get(0) != null)
            curH = mBitmap.get(0).getHeight();
        if (curW == 0)
            curW = w;
        if (curH == 0)
            curH = h;
        scrW = curW;
        scrH = curH;
        if (GlobalParam.curW == 0 || GlobalParam.curH == 0) {
            scrollX = 0;
            scrollY = 0;
            if (GlobalParam.loadImg) {
                GlobalParam.curW = mBitmap.firstElement().getWidth();
                GlobalParam.curH = mBitmap.firstElement().getHeight();
                scrollX = -(curW - GlobalParam.curW) / 2f;
                scrollY = -(curH - GlobalParam.curH) / 2f;
                setInit(GlobalParam.curW, GlobalParam.curH);
            } else
                setInit(curW, curH);
        } else {
            // The offset is half the difference between the measured size and the canvas size,
            // negative when the canvas is smaller. For example, 1080 against 800 gives -140, and
            // onDraw then draws the layer 140 pixels in.
            scrollX = -(curW - GlobalParam.curW) / 2f;
            scrollY = -(curH - GlobalParam.curH) / 2f;
            setInit(GlobalParam.curW, GlobalParam.curH);
        }
        // The zoom centre is the middle of the canvas, in layer pixels.
        zoomX = mBitmap.firstElement().getWidth() / 2;
        zoomY = mBitmap.firstElement().getHeight() / 2;
        // Fit: a canvas wider than scrW is zoomed by ScreenW over its width (1080 over 2160 gives
        // 0.5). A canvas taller than scrH is then zoomed by scrH over its height, which replaces
        // the first factor.
        if (mBitmap.get(0).getWidth() > scrW) {
            zoom((float) GlobalParam.ScreenW / mBitmap.get(0).getWidth());
        }
        if (mBitmap.get(0).getHeight() > scrH) {
            zoom((float) scrH / mBitmap.get(0).getHeight());
        }
    }

    /**
     * Composites every layer from bottom to top with its alpha from CanvasPage.layeralp. Zoom is
     * not applied here as a matrix; zoom changes each layer bitmap's density instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isLayerTransf) {
            for (int i = 0; i < mBitmap.size(); i++) {
                drawBitmap_pen.setAlpha(CanvasPage.layeralp.get(i));
                canvas.drawBitmap(mBitmap.get(i), -scrollX, -scrollY,
                        drawBitmap_pen);
            }
        } else {
            // In layer transform mode only the current layer is scrolled, and rotated in MODE 3
            // and 4, so a drag moves it against the other layers, which stay at 0,0.
            for (int i = 0; i < mBitmap.size(); i++) {
                drawBitmap_pen.setAlpha(CanvasPage.layeralp.get(i));
                if (i == drawatlayer) {
                    if (MODE == 3 || MODE == 4) {
                        canvas.save();
                        canvas.rotate(angle_layertransf, layerturn_point.x,
                                layerturn_point.y);
                        canvas.drawBitmap(mBitmap.get(i), -scrollX, -scrollY,
                                drawBitmap_pen);
                        canvas.restore();
                    } else {
                        canvas.drawBitmap(mBitmap.get(i), -scrollX, -scrollY,
                                drawBitmap_pen);
                    }
                } else {
                    canvas.drawBitmap(mBitmap.get(i), 0, 0, drawBitmap_pen);
                }
            }
        }

        // Live preview of the outline tools. path2 is in screen coordinates, so it is drawn
        // straight onto the view canvas; the stroke reaches the layer only at ACTION_UP.
        if (pen_style == 8 || pen_style == 4 || pen_style == 50) {
            if (isZoom == false && islongpress == false && !GlobalParam.isRubber
                    && !isLayerTransf) {
                canvas.drawPath(path2, mPaint);
                if (isSymetric) {
                    canvas.drawPath(path_sym2, mPaint);
                }
            }
        }

    }

    /**
     * Erases the current layer to transparent, shows it again with the current zoom, and stores a
     * snapshot of the empty layer through cancel_fonc so that later steps back can return to it.
     * isScroll is set when zoomed in so the view keeps its position.
     */
    public void clear() {
        if (mBitmap != null) {
            mBitmap.get(drawatlayer).eraseColor(0);
            if (orgW > 1) {
                isScroll = true;
            }
            zoom(orgW);
            if (GlobalParam.isBlindMode == false) invalidate();

            if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                cancel_fonc(mBitmap.get(drawatlayer), drawatlayer);
            }

        }
    }

    /**
     * Restores snapshot no_img into the layer recorded for it in No_layer, scaled to that layer's
     * size, since the first snapshot from setInit is half size. It then applies zoom again so the
     * new bitmap gets the zoom density, and binds cvlayers to the current layer. When no_img is
     * out of range, only that second part runs.
     */
    public void cancel(boolean isUndo) {
        if (no_img >= 0 && no_img < mMap.size()) {
            // set replaces the layer's bitmap object, which is why cvlayers has to be bound again
            // below.
            mBitmap.set(No_layer.get(no_img), Bitmap.createScaledBitmap(mMap
                            .get(no_img),
                    mBitmap.get(No_layer.get(no_img)).getWidth(), mBitmap.get(
                            No_layer.get(no_img)).getHeight(), true));
            if (mBitmap != null) {
                // isScroll keeps the current scroll when zoomed in, instead of re-centring.
                if (orgW > 1) {
                    isScroll = true;
                }
                zoom(orgW);
                cvlayers.setBitmap(mBitmap.get(drawatlayer));
                invalidate();

            }
        }
        if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
            if (mBitmap.get(drawatlayer) != null) {
                isScroll = true;
                zoom(orgW);
                cvlayers.setBitmap(mBitmap.get(drawatlayer));
                invalidate();
            }
        }
    }

    /**
     * Applies zoom factor z. Unless isScroll is set, the view is scrolled so bitmap point (zoomX,
     * zoomY) lands at the view centre, or, for z of 1, so the canvas is centred. Each layer's
     * density then becomes dsy / z, truncated to int. For example, dsy 480 and z 2 give density
     * 240 and scrollX = zoomX * 2 - scrW / 2.
     */
    public void zoom(float z) {
        if (z != 1 && !isScroll) {
            scrollX = -(scrW / 2 - zoomX * z);
            scrollY = -(scrH / 2 - zoomY * z);
        } else if (z == 1 && !isScroll) {
            // At zoom 1 the offset is half the size difference, positive when the canvas is larger
            // than the view.
            scrollX = (mBitmap.get(0).getWidth() - scrW) / 2f;
            scrollY = (mBitmap.get(0).getHeight() - scrH) / 2f;
        }
        if (mBitmap != null) {
            // The remainder is less than z, so the rounding up for a remainder above 5 can only
            // happen at factors above 5. For example, dsy 480 and z 2.6 give 184 with remainder
            // 1.6, so the density stays 184.
            float yushu = dsy % z;
            if (!isLayerTransf) {
                for (int i = 0; i < mBitmap.size(); i++) {
                    if (yushu > 5) {
                        mBitmap.get(i).setDensity((int) (dsy / z) + 1);
                    } else {
                        mBitmap.get(i).setDensity((int) (dsy / z));
                    }
                }
            } else {
                // In layer transform mode only the current layer changes density, and the
                // remainder becomes the stamp offset degalerzoom.
                if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                    mBitmap.get(drawatlayer).setDensity((int) (dsy / z));
                    degalerzoom = -z * yushu;
                }
            }
            invalidate();
            // orgW takes the new factor only now, so the scroll computed above used the old one
            // only through zoomX.
            orgW = z;

            // Clears the one-shot flag so the next zoom re-centres again.
            if (isScroll == true) {
                isScroll = false;
            }
        }
    }

    /**
     * Resets the document before a replay: layer 0 becomes white and layer 1 transparent, both at
     * alpha 255. A single-layer stack gets a second layer and a three-layer stack loses its third,
     * so sizes 1 to 3 end with two layers. Larger stacks keep their extra layers unchanged.
     */
    public void newcanvas() {
        mBitmap.get(0).eraseColor(Color.WHITE);
        CanvasPage.layeralp.set(0,255);
        if (mBitmap.size() == 1) {
            mBitmap.add(Bitmap.createBitmap(
                    mBitmap.get(0).getWidth(), mBitmap.get(0).getHeight(),
                    Bitmap.Config.ARGB_8888));
            CanvasPage.layeralp.add(255);
        } else if (mBitmap.size() >= 2) {
            mBitmap.get(1).eraseColor(Color.TRANSPARENT);
            CanvasPage.layeralp.set(1,255);
        }
        if (mBitmap.size() == 3) {
            mBitmap.remove(2);
            CanvasPage.layeralp.remove(2);
        }
    }

    /**
     * Handles moves and lifts itself, then passes every event, presses included, to the
     * GestureDetector, where onDown starts strokes. A move extends the stroke and renders the new
     * part; a lift ends it, draws the rest, records it and snapshots the layer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (isZoom == false && !isLayerTransf && !isPlayAnimMode) {
                    if ((isBarvisible == false) || (isBarvisible == true && isEyedrop)
                            || (isBarvisible == true && isZoom)) {
                        if (!isEyedrop) {
                            // A move under 4 pixels on both axes is skipped, and lastX and lastY
                            // stay put, so small moves add up until the threshold is crossed.
                            float dx = Math.abs(event.getX() - lastX);
                            float dy = Math.abs(event.getY() - lastY);
                            smudgeX++;
                            if (dx >= 4 || dy >= 4) {
                                islongpress = false;
                                int style;
                                // The eraser width is in screen pixels, so it is multiplied by the
                                // zoom.
                                if (GlobalParam.isRubber) {
                                    style = GlobalParam.rubberstyle;
                                    GlobalParam.mRubber.setStrokeWidth(GlobalParam.rubbersize * orgW);
                                } else
                                    style = pen_style;
                                if (pen_style != 50 && pen_style != 51 && !(rand_tool == 2 && pen_style == 52)) {
                                    // For tools 4 and 8 the width is for the screen-space preview,
                                    // so it is scaled by zoom through the density: with dsy 480,
                                    // zoom 2 (density 240) and penSize 5 it becomes 10. Tools 50,
                                    // 51 and random sub-tool 2 use a 1-pixel line scaled the same
                                    // way.
                                    if (pen_style != 4 && pen_style != 8) {
                                        mPaint.setStrokeWidth(GlobalParam.penSize * orgW);

                                    } else {
                                        mPaint.setStrokeWidth(dsy * GlobalParam.penSize / mBitmap.firstElement().getDensity());

                                    }
                                } else {
                                    mPaint.setStrokeWidth((float) (dsy * 1)
                                            / mBitmap.firstElement().getDensity());
                                }

                                // Midpoint smoothing: the previous touch becomes the curve's
                                // control point and the midpoint to the new touch becomes its end
                                // point. For example, lastX 100 and a new x of 120 give a control
                                // point at 100 and an end at 110.
                                numericPenCatchMove((event.getX() + lastX) / 2,
                                        (event.getY() + lastY) / 2);
                                // The new part is rendered at once. style is the eraser's style
                                // while isRubber is set.
                                brushmove(style, mPath);

                                lastX = event.getX();
                                lastY = event.getY();
                            }
                        } else {
                            islongpress = false;
                            // An eyedrop drag keeps sampling the pixel under the finger while it
                            // stays on the layer.
                            if (mBitmap != null
                                    && (event.getX() + scrollX) / orgW < mBitmap.get(drawatlayer).getWidth()
                                    && (event.getX() + scrollX) / orgW >= 0
                                    && (scrollY + event.getY()) / orgW < mBitmap.get(
                                    drawatlayer).getHeight()
                                    && (scrollY + event.getY()) / orgW >= 0) {
                                mPaint.setColor(mBitmap.get(drawatlayer).getPixel((int) ((scrollX + event.getX()) / orgW),
                                        (int) ((scrollY + event.getY()) / orgW)));
                            }
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                // A lift that did not belong to a drawn stroke finishes nothing. MODE values of 3
                // and above survive it for layer transforms.
                if (isEyedrop || isZoom || islongpress
                        || isLayerTransf || isBarvisible
                        || MODE != 2 || isPlayAnimMode) {
                    if (MODE < 3) {
                        this.MODE = 2;
                    }
                } else {
                    if (GlobalParam.isBlindMode == true) invalidate();
                    // Order matters: numericPenCatchUp draws the rest and records the entry,
                    // brushhead is cleared so the next stroke rebuilds its stamp, and only then is
                    // the finished layer snapshotted.
                    numericPenCatchUp(event);
                    brushhead = null;
                    if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                        cancel_fonc(mBitmap.get(drawatlayer), drawatlayer);
                    }
                }
                break;
            default:
                break;
        }

        return (mGestures != null) ? mGestures.onTouchEvent(event) : super
                .onTouchEvent(event);
    }

    /**
     * Prepares for the first layout. For a new drawing, two null placeholders stand for the
     * background and drawing layers until setInit creates bitmaps of the right size, and drawing
     * starts on layer 1. A loaded image draws on layer 0 until setInit moves to its top layer. It
     * also creates the four stroke paths.
     */
    public void setInit1() {
        if (GlobalParam.loadImg != true) {
            if (mBitmap.size() == 0) {
                mBitmap.add(null);
                mBitmap.add(null);
                drawatlayer = 1;
            }
        } else {
            drawatlayer = 0;
        }
        drawBitmap_pen.setAlpha(255);
        cvlayers = new Canvas();

        mPath = new Path();
        mPath_sym = new Path();
        path2 = new Path();
        path_sym2 = new Path();

    }

    /**
     * Renders the part of path p beyond dispath with tool style. Style 0 and below smudge. Tools
     * 7, 9 to 47, 62, 65, 66 and 6 while erasing prepare brushhead and go through drawbrush, and
     * 5, 6 and 60 use drawsmallBrush. 61 runs drawpencilH, 63 drawpencilB, 64 drawcharcoal, 48 and
     * 49 the splatter helpers, 50 only tracks the gradient radius, 51 randStrokRond, 52 the random
     * tool, 53 randpetitpoints and 54 splatteurrond. It is called on every move and once more at
     * the lift.
     */
    private void brushmove(int style, Path p) {
        if (style <= 0) {
            smudge(p);
        } else if (style == 5 || style == 6 && !GlobalParam.isRubber || style == 60) {
            mPaint.setStrokeWidth(GlobalParam.penSize);
            drawsmallBrush(p, false);

        } else if (style == 6 && GlobalParam.isRubber || style == 7
                || style >= 9 && style < 48 || style == 65 || style == 62 || style == 66)
        {
            // Tools 31, 39, 45, 46 and 47 rebuild the stamp on every call. Others rebuild it only
            // when brushhead is null or on the first move, and never while erasing.
            if ((pen_style == 31 || pen_style == 39 || pen_style == 45
                    || pen_style == 47 || pen_style == 46 || brushhead==null || smudgeX==1) && !GlobalParam.isRubber) {
                Matrix matrix = new Matrix();
                if (pen_style != 32) {
                    // Scale example: penSize 10 with a 60-pixel image gives 0.5, a 30-pixel stamp;
                    // with a 40-pixel image it gives 10 / 15, about a 27-pixel stamp.
                    if (img.getWidth() > 50) {
                        matrix.preScale(GlobalParam.penSize / 20f,
                                GlobalParam.penSize / 20f);
                    } else
                        matrix.preScale(GlobalParam.penSize / 15f,
                                GlobalParam.penSize / 15f);
                } else
                    matrix.preScale(GlobalParam.penSize / 15f,
                            GlobalParam.penSize / 15f);
                // Live strokes of tools 39, 45, 46 and 47 turn the stamp by a random angle on each
                // call, while replayed ones keep it unturned. Tool 31 tilts it by -25 degrees.
                if (!isPlayback
                        && (pen_style == 39 || pen_style == 47 || pen_style == 45
                        || pen_style == 46)
                        && !GlobalParam.isRubber) {
                    matrix.preRotate((float) (Math.random() * 360));
                } else if (pen_style == 31) {
                    matrix.preRotate(-25);
                }
                brushhead = Bitmap.createBitmap(img, 0, 0,
                        img.getWidth(), img.getHeight(), matrix, true);
                if (!isUndo) {
                    brushhead.setDensity(mBitmap.get(0).getDensity());
                }
                mPaint.setStrokeWidth(GlobalParam.penSize);
            }
            drawbrush(p);
        }
        if (style == 61) {
            drawpencilH(p);
        }
        if (style == 63) {
            drawpencilB(p);
        }
        // Tool 64 builds its stamp once per stroke, at the first move, rotated by smudgeX % 9 *
        // 20, which is 20 degrees when smudgeX is 1.
        if (style == 64) {
            mPaint.setStrokeWidth(GlobalParam.penSize);
            if (smudgeX == 1) {
                float scal;
                if (img.getWidth() > 50) {
                    scal = 20F;
                } else {
                    scal = 15F;
                }
                Matrix matrix = new Matrix();
                matrix.preScale(GlobalParam.penSize / scal,
                        GlobalParam.penSize / scal);
                matrix.preRotate(smudgeX % 9 * 20);
                brushhead = Bitmap.createBitmap(img, 0, 0,
                        img.getWidth(), img.getHeight(), matrix, true);
                brushhead.setDensity(mBitmap.get(0).getDensity());
            }
            drawcharcoal(p);
        } else if (style == 48) {
            splatter_shapes(p);
        } else if (style == 49) {
            splatter_shapes_flux(p);
        } else if (style == 50) {
            // Tool 50 draws nothing while moving. It measures the path start at distance 1 and the
            // path end, and keeps the largest distance as maxdis for the gradient drawn at the
            // lift.
            Matrix m = new Matrix();
            PathMeasure meas = new PathMeasure(p, false);
            float[] v = new float[9];
            meas.getMatrix(1, m, flags);
            m.getValues(v);
            beginX = v[Matrix.MTRANS_X];
            beginY = v[Matrix.MTRANS_Y];

            meas.getMatrix(meas.getLength(), m, flags);
            m.getValues(v);
            double d = Math.pow((v[Matrix.MTRANS_X] + scrollX) / orgW
                    - beginX, 2)
                    + Math.pow((v[Matrix.MTRANS_Y] + scrollY) / orgW
                    - beginY, 2);
            if (Math.sqrt(d) > maxdis) {
                maxdis = (float) Math.sqrt(d);

            }
            v = null;
        } else if (style == 51) {
            randStrokRond(p);
        }
        if (style == 52) {
            all_random_move(p);
        }
        if (style == 53) {
            randpetitpoints(p);
        }
        // Tool 54 recolours img with the current paint colour on each live call, before stamping.
        if (style == 54) {
            if (!isPlayback)
                brushcol(mPaint.getColor(), style);
            splatteurrond(p);
        }

    }

    /**
     * Creates or resizes the layers to curW by curH and takes the first snapshot. A loaded image
     * has each layer redrawn at its top-left into a new bitmap of that size, which crops or pads
     * with transparency, and the history counters follow the loaded entries. A new drawing gets
     * two fresh layers, each with alpha 255. Then the background is filled with clr_bg, cvlayers
     * is bound, a half-size snapshot goes into mMap, dsy is read and ZOOMMAX is adjusted.
     */
    public void setInit(int curW, int curH) {
        Canvas cv = new Canvas();

        if (GlobalParam.loadImg) {
            for (int i = 0; i < mBitmap.size(); i++) {
                Bitmap mmap = Bitmap.createBitmap(curW, curH,
                        Bitmap.Config.ARGB_8888);
                cv.setBitmap(mmap);
                cv.drawBitmap(mBitmap.get(i), 0, 0, null);
                mBitmap.set(i, Bitmap.createBitmap(mmap));

                if (mmap != null) {
                    mmap.recycle();
                }

            }
            drawatlayer = mBitmap.size() - 1;
            // No_img points at the last loaded entry, so new strokes are appended after it.
            No_img = histpath.size() - 1;
            No_rowtoEdit = histpath.size();
        } else {

            mBitmap.set(0, Bitmap.createBitmap(curW, curH,
                    Bitmap.Config.ARGB_8888));
            // Each created layer gets its alpha entry, keeping CanvasPage.layeralp aligned with
            // mBitmap.
            CanvasPage.layeralp.add(255);
            mBitmap.set(1, Bitmap.createBitmap(curW, curH,
                    Bitmap.Config.ARGB_8888));
            CanvasPage.layeralp.add(255);
            GlobalParam.No_Edit = -1;
            No_img = 0;
        }
        if (mBitmap.get(0) != null)
            try {
                if (!GlobalParam.loadImg) {
                    cv.setBitmap(mBitmap.get(0));
                    cv.drawColor(GlobalParam.clr_bg);

                }

                cvlayers.setBitmap(mBitmap.get(drawatlayer));
                // The first snapshot is half size; cancel scales it back up to the layer size when
                // restoring it.
                mMap.add(Bitmap.createScaledBitmap(mBitmap.get(drawatlayer),
                        (int) (mBitmap.get(drawatlayer).getWidth() * 0.5),
                        (int) (mBitmap.get(drawatlayer).getHeight() * 0.5),
                        true));
                No_layer.add(drawatlayer);
                // dsy is read before any zoom changes the layer's density.
                dsy = mBitmap.get(drawatlayer).getDensity();
                GlobalParam.loadImg = false;
                // ZOOMMAX rises in 0.01 steps while dsy % ZOOMMAX lies between 0.005 and 9.995,
                // the same near-even-division test that regzoom uses.
                while (dsy % ZOOMMAX >= 0.005 && dsy % ZOOMMAX <= 9.995) {
                    ZOOMMAX += 0.01f;
                }

            } catch (Exception e) {
                ignore(e);
            }

    }

    /**
     * Rotates every layer by 90 degrees after resetting zoom to 1, then sets the scroll for the
     * swapped dimensions. For example, 600 by 800 layers give scrollY = min(-100, 0) = -100 and
     * scrollX = max(100, 0) = 100.
     */
    public void rotation_screen() {

        zoom(1);
        int w = mBitmap.get(0).getWidth();
        int h = mBitmap.get(0).getHeight();
        Matrix m = new Matrix();
        m.preRotate(90);
        for (int i = 0; i < mBitmap.size(); i++) {
            mBitmap.set(i, Bitmap.createBitmap(mBitmap.get(i), 0, 0, w, h, m,
                    true));
        }
        scrollY = Math.min((w - h) / 2, 0);
        scrollX = Math.max((h - w) / 2, 0);
        invalidate();

    }

    /**
     * Starts a stroke. It clears all four paths and begins mPath at the bitmap point under the
     * finger, path2 at the screen point for the outline tools, and the mirrored paths when
     * isSymetric is set. Tools below 48 take their alpha from GlobalParam.alpha.
     */
    private void numericPenCatchDown(MotionEvent e) {
        mPath.reset();
        path2.reset();
        mPath_sym.reset();
        path_sym2.reset();
        mPath.moveTo((e.getX() + scrollX) / orgW, (e.getY() + scrollY) / orgW);
        if (pen_style == 50 || pen_style == 51 || pen_style == 4 || pen_style == 8
                || pen_style == 52 && rand_tool == 2) {
            path2.moveTo(e.getX(), e.getY());
        }
        if (pen_style < 48) {
            mPaint.setAlpha(GlobalParam.alpha);
        }
        if (isSymetric) {
            // onDown has just set lastX and lastY from this event, so the mirror starts at the
            // same point.
            SymPathMoveTo(lastX, lastY);
        }
    }

    /**
     * Extends the paths by one quadratic segment from the previous touch (the control point) to
     * the given midpoint, in bitmap coordinates for mPath and screen coordinates for path2. The
     * mirrored paths follow when isSymetric is set.
     */
    private void numericPenCatchMove(float e2getX, float e2getY) {
        mPath.quadTo((lastX + scrollX) / orgW, (lastY + scrollY) / orgW,
                (scrollX + e2getX) / orgW, (scrollY + e2getY) / orgW);
        // outline styles also draw the screen-space preview path
        boolean isOutline = pen_style == 50 || pen_style == 51 || pen_style == 4 || pen_style == 8
                || pen_style == 52 && rand_tool == 2;
        if (isOutline) {
            path2.quadTo(lastX, lastY, e2getX, e2getY);
        }
        if (isSymetric) {
            // Cases 1, 2 and 3 reflect the bitmap point across the vertical centre line, the
            // horizontal one, or both (w minus x, h minus y), and path_sym2 gets the same
            // reflection in screen units, w*orgW - x - 2*scrollX. Cases 4 to 6 reflect the raw
            // screen point, (w + scrollX - x) / orgW, which matches cases 1 to 3 at orgW 1 with no
            // scroll: for w 800 a touch at 100 gives 700 either way.
            int w = mBitmap.get(0).getWidth();
            int h = mBitmap.get(0).getHeight();
            switch (symetriSet) {
                case 1:
                    if (isOutline) {
                        path_sym2.quadTo(-lastX - scrollX * 2 + w * orgW, lastY,
                                w * orgW + (-e2getX - scrollX * 2), e2getY);
                    }
                    mPath_sym.quadTo((-lastX - scrollX) / orgW + w, (lastY + scrollY) / orgW,
                            w + (-e2getX - scrollX) / orgW, (scrollY + e2getY) / orgW);
                    break;
                case 2:
                    if (isOutline) {
                        path_sym2.quadTo(lastX, -lastY - scrollY * 2 + h * orgW,
                                e2getX, h * orgW + (-e2getY - scrollY * 2));
                    }
                    mPath_sym.quadTo((lastX + scrollX) / orgW, (-lastY - scrollY) / orgW + h,
                            (scrollX + e2getX) / orgW, h + (-e2getY - scrollY) / orgW);
                    break;
                case 3:
                    if (isOutline) {
                        path_sym2.quadTo(-lastX - scrollX * 2 + w * orgW,
                                -lastY - scrollY * 2 + h * orgW,
                                -e2getX - scrollX * 2 + w * orgW,
                                h * orgW + (-e2getY - scrollY * 2));
                    }
                    mPath_sym.quadTo((-lastX - scrollX) / orgW + w, (-lastY - scrollY) / orgW + h,
                            (-e2getX - scrollX) / orgW + w, h + (-e2getY - scrollY) / orgW);
                    break;
                case 4:
                    if (isOutline) {
                        path_sym2.quadTo(w - lastX, lastY, w - e2getX, e2getY);
                    }
                    mPath_sym.quadTo((w + (scrollX - lastX)) / orgW, (lastY + scrollY) / orgW,
                            (w + (scrollX - e2getX)) / orgW, (scrollY + e2getY) / orgW);
                    break;
                case 5:
                    if (isOutline) {
                        path_sym2.quadTo(lastX, h - lastY, e2getX, h - e2getY);
                    }
                    mPath_sym.quadTo((lastX + scrollX) / orgW, (h + (scrollY - lastY)) / orgW,
                            (scrollX + e2getX) / orgW, (h + (scrollY - e2getY)) / orgW);
                    break;
                case 6:
                    if (isOutline) {
                        path_sym2.quadTo(w - lastX, h - lastY, w - e2getX, h - e2getY);
                    }
                    mPath_sym.quadTo((w + (scrollX - lastX)) / orgW, (h + (scrollY - lastY)) / orgW,
                            (w + (scrollX - e2getX)) / orgW, (h + (scrollY - e2getY)) / orgW);
                    break;
                default:
                    break;
            }
        }
        // Requests a redraw so onDraw shows the extended preview path2 of the outline tools.
        if (!GlobalParam.isBlindMode && pen_style == 4 || pen_style == 8 || pen_style == 50 || pen_style == 51
                || pen_style == 52 && rand_tool == 2) {
            invalidate();
        }
    }

    /**
     * Ends a stroke. It closes the paths, draws what is left of the stroke (or the whole outline
     * path for tools 4 and 8), repeats that for the mirror, records the entry and clears the paths
     * for the next press.
     */
    private void numericPenCatchUp(MotionEvent event) {
        // The extra pixel keeps a tap without movement from leaving an empty path; such a path
        // still has a length of about 1.4, so the stamping helpers place at least one mark.
        mPath.lineTo((event.getX() + scrollX) / orgW + 1, (event.getY() + scrollY) / orgW + 1);
        if (pen_style == 50 || pen_style == 4 || pen_style == 8) {
            path2.lineTo(event.getX() + 1, event.getY() + 1);
        }
        // Tool 50 fills the whole path with a RadialGradient centred at the release point, with
        // radius maxdis, going from white at the centre to the paint colour and mirrored beyond
        // the radius. A drag that reached 80 pixels from its start gives rings 80 pixels wide.
        if (pen_style == 50 && maxdis > 0) {
            RadialGradient radGrad = new RadialGradient((event.getX() + scrollX) / orgW,
                    (event.getY() + scrollY) / orgW, maxdis, Color.WHITE,
                    mPaint.getColor(), Shader.TileMode.MIRROR);
            mPaint.setShader(radGrad);
            mPaint.setStyle(Paint.Style.FILL);
            cvlayers.drawPath(mPath, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
        }
        // Tools 4 and 8 go back to the bitmap-space penSize width, because moves set it for the
        // screen preview.
        if (pen_style == 8 || pen_style == 4) {
            mPaint.setStrokeWidth(GlobalParam.penSize);
        }
        if (pen_style == 50 || pen_style == 51 || rand_tool == 2 && pen_style == 52) {
            mPaint.setStrokeWidth(1);
        }
        // Tools 4 and 8 reach the layer in a single drawPath here, since moves only updated their
        // preview. The eraser always goes through brushmove.
        if (pen_style != 4 && pen_style != 8 || GlobalParam.isRubber) {
            int style = pen_style;
            if (GlobalParam.isRubber) {
                style = GlobalParam.rubberstyle;
            }
            brushmove(style, mPath);
        } else {
            cvlayers.drawPath(mPath, mPaint);
        }
        // The mirror ends at the reflection of the last touch point. The 0.5 offsets give the
        // closing segment some length.
        if (isSymetric) {
            boolean isOutline = pen_style == 51 || pen_style == 50 || pen_style == 4 || pen_style == 8
                    || pen_style == 52 && rand_tool == 2;
            int w = mBitmap.get(0).getWidth();
            int h = mBitmap.get(0).getHeight();
            switch (symetriSet) {
                case 1:
                    if (isOutline) {
                        path_sym2.lineTo(w * orgW + (-lastX - 2 * scrollX) + 0.5f, lastY + 0.5f);
                    }
                    mPath_sym.lineTo(w + (-lastX - scrollX) / orgW + 0.5f, (lastY + scrollY) / orgW + 0.5f);
                    break;
                case 2:
                    if (isOutline) {
                        path_sym2.lineTo(lastX, h * orgW + (-lastY - 2 * scrollY + 0.5f) + 0.5f);
                    }
                    mPath_sym.lineTo((lastX + scrollX) / orgW + 0.5f, h + (-lastY - scrollY) / orgW + 0.5f);
                    break;
                case 3:
                    if (isOutline) {
                        path_sym2.lineTo(w * orgW + (-lastX - 2 * scrollX) + 0.5f,
                                h * orgW + (-lastY - 2 * scrollY) + 0.5f);
                    }
                    mPath_sym.lineTo(w + (-lastX - scrollX) / orgW + 0.5f,
                            h + (-lastY - scrollY) / orgW + 0.5f);
                    break;
                case 4:
                    if (isOutline) {
                        path_sym2.lineTo(w - lastX, lastY);
                    }
                    mPath_sym.lineTo((w + (scrollX - lastX)) / orgW + 0.5f,
                            (lastY + scrollY) / orgW + 0.5f);
                    break;
                case 5:
                    if (isOutline) {
                        path_sym2.lineTo(lastX, h - lastY);
                    }
                    mPath_sym.lineTo((lastX + scrollX) / orgW + 0.5f,
                            (h + (scrollY - lastY)) / orgW + 0.5f);
                    break;
                case 6:
                    if (isOutline) {
                        path_sym2.lineTo(w - lastX + 0.5f, h - lastY + 0.5f);
                    }
                    mPath_sym.lineTo((w + (scrollX - lastX)) / orgW + 0.5f,
                            (h + (scrollY - lastY)) / orgW + 0.5f);
                    break;
                default:
                    break;
            }
            // The mirrored gradient is centred at the reflected release point, using the same
            // formulas as the paths.
            if (pen_style == 50 && maxdis > 0) {
                float gradX1 = 1;
                float gradY1 = 1;
                switch (symetriSet) {
                    case 1:
                        gradX1 = (-lastX - scrollX) / orgW + w;
                        gradY1 = (lastY + scrollY) / orgW;
                        break;
                    case 2:
                        gradX1 = (lastX + scrollX) / orgW;
                        gradY1 = (-lastY - scrollY) / orgW + h;
                        break;
                    case 3:
                        gradX1 = (-lastX - scrollX) / orgW + w;
                        gradY1 = (-lastY - scrollY) / orgW + h;
                        break;
                    case 4:
                        gradX1 = (w + (scrollX - lastX)) / orgW;
                        gradY1 = (lastY + scrollY) / orgW;
                        break;
                    case 5:
                        gradX1 = (lastX + scrollX) / orgW;
                        gradY1 = (h + (scrollY - lastY)) / orgW;
                        break;
                    case 6:
                        gradX1 = (w + (scrollX - lastX)) / orgW;
                        gradY1 = (h + (scrollY - lastY)) / orgW;
                        break;
                    default:
                        break;
                }
                RadialGradient radGrad = new RadialGradient(gradX1, gradY1, maxdis, Color.WHITE,
                        mPaint.getColor(), Shader.TileMode.MIRROR);
                mPaint.setShader(radGrad);
                mPaint.setStyle(Paint.Style.FILL);
                cvlayers.drawPath(mPath_sym, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
            }
            // Tool 51 and random sub-tool 2 draw their mirror as a plain stroke rather than
            // through randStrokRond.
            if (pen_style != 4 && pen_style != 8 && pen_style != 51 && (pen_style != 52 || rand_tool != 2)
                    || GlobalParam.isRubber) {
                int style = pen_style;
                if (GlobalParam.isRubber) {
                    style = GlobalParam.rubberstyle;
                }
                brushmove(style, mPath_sym);
            } else {
                cvlayers.drawPath(mPath_sym, mPaint);
            }
        }
        if (!GlobalParam.isBlindMode && pen_style == 4 || pen_style == 8 || pen_style == 50 || pen_style == 51
                || pen_style == 52 && rand_tool == 2) {
            invalidate();
        }
        // Stroke style and no shader are restored for the next stroke.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setShader(null);
        // Tools 54, 51 and random sub-tool 2 record one entry per mark inside splatteurrond and
        // randStrokRond, so no extra entry is saved here. Eraser strokes are saved in every case.
        if (pen_style != 54 && pen_style != 51 && (pen_style == 52 && rand_tool != 2 || pen_style != 52)
                || GlobalParam.isRubber) {
            savehistoperatn();
        }
        // For tools 4 and 8 the mirror is stored as a second entry by putting the mirrored path
        // into mPath, because PlayBack draws these tools with a plain drawPath that ignores the
        // symmetry setting.
        if (isSymetric && (pen_style == 4 || pen_style == 8)) {
            mPath.reset();
            mPath.set(mPath_sym);
            savehistoperatn();
        }
        mPath.reset();
        path2.reset();
        mPath_sym.reset();
        path_sym2.reset();
    }

    /**
     * Starts the mirrored paths at the reflection of screen point (X, Y), using the same per-case
     * formulas as numericPenCatchMove. A symetriSet outside 1 to 6 leaves them empty.
     */
    private void SymPathMoveTo(float X, float Y) {
        boolean isOutline = pen_style == 51 || pen_style == 50 || pen_style == 4 || pen_style == 8
                || pen_style == 52 && rand_tool == 2;
        switch (symetriSet) {
            case 1:
                if (isOutline) {
                    path_sym2.moveTo(mBitmap.get(0).getWidth() * orgW + (-X - 2 * scrollX), Y);
                }
                mPath_sym.moveTo(mBitmap.get(0).getWidth() + (-X - scrollX) / orgW, (scrollY + Y) / orgW);
                break;
            case 2:
                if (isOutline) {
                    path_sym2.moveTo(X, mBitmap.get(0).getHeight() * orgW + (-Y - 2 * scrollY));
                }
                mPath_sym.moveTo((scrollX + X) / orgW, (-Y - scrollY) / orgW + mBitmap.get(0).getHeight());
                break;
            case 3:
                if (isOutline) {
                    path_sym2.moveTo(-X - 2 * scrollX + mBitmap.get(0).getWidth() * orgW,
                            mBitmap.get(0).getHeight() * orgW + (-Y - 2 * scrollY));
                }
                mPath_sym.moveTo(mBitmap.get(0).getWidth() + (-X - scrollX) / orgW,
                        (-Y - scrollY) / orgW + mBitmap.get(0).getHeight());
                break;
            case 4:
                if (isOutline) {
                    path_sym2.moveTo(mBitmap.get(0).getWidth() - X, Y);
                }
                mPath_sym.moveTo((mBitmap.get(0).getWidth() + (scrollX - X)) / orgW, (scrollY + Y) / orgW);
                break;
            case 5:
                if (isOutline) {
                    path_sym2.moveTo(X, mBitmap.get(0).getHeight() - Y);
                }
                mPath_sym.moveTo((scrollX + X) / orgW, (mBitmap.get(0).getHeight() + (scrollY - Y)) / orgW);
                break;
            case 6:
                if (isOutline) {
                    path_sym2.moveTo(mBitmap.get(0).getWidth() - X, mBitmap.get(0).getHeight() - Y);
                }
                mPath_sym.moveTo((mBitmap.get(0).getWidth() + (scrollX - X)) / orgW,
                        (mBitmap.get(0).getHeight() + (scrollY - Y)) / orgW);
                break;
            default:
                break;
        }
    }

    /**
     * Smears the current layer along the path. Every 3 units from dispath it reads the layer pixel
     * under the point and paints that colour back with the pen's blend mode: style 0 as a circle
     * of radius smudgesize / 2, negative styles as a grid of crossing lines. Each sample's alpha
     * is the pixel's alpha minus 10 per earlier sample in this call, never below 20, so an opaque
     * pixel at the fifth sample gets 215.
     */
    private void smudge(Path p) {


        BlurMaskFilter blur = null;
        // Negative tools use a fixed inner blur of 5. Tool 0 blurs by smudgesize when that is
        // above 0; otherwise no blur is applied.
        if (pen_style < 0) {
            blur = new BlurMaskFilter(5, BlurMaskFilter.Blur.INNER);
        } else if (pen_style == 0 && GlobalParam.smudgesize > 0)
            blur = new BlurMaskFilter(GlobalParam.smudgesize,
                    BlurMaskFilter.Blur.NORMAL);
        smudgePen.setMaskFilter(blur);
        smudgePen.setStrokeWidth(Math.min(2, GlobalParam.smudgesize));
        // Tools -2 and 0 lighten, -3 darkens and -1 paints normally; other values clear the blend
        // mode.
        if (pen_style == -2 || pen_style == 0) {
            smudgePen.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.LIGHTEN));
        } else if (pen_style == -3) {
            smudgePen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        } else if (pen_style == -1) {
            smudgePen.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_OVER));
        } else {
            smudgePen.setXfermode(null);
        }

        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        int style = pen_style;
        int i = 0;
        float len = meas.getLength();
        float x, y;
        float v[] = new float[9];

        for (float d = dispath; d < len; d += 3) {
            meas.getMatrix(d, m, flags);
            m.getValues(v);
            // Points on or beyond the layer edge get a transparent colour and are skipped, which
            // also keeps getPixel inside the bitmap.
            if (v[Matrix.MTRANS_X] < mBitmap.get(drawatlayer).getWidth() && v[Matrix.MTRANS_X] > 0
                    && v[Matrix.MTRANS_Y] > 0
                    && v[Matrix.MTRANS_Y] < mBitmap.get(drawatlayer).getHeight()) {
                smudgePen.setColor(mBitmap.get(drawatlayer).getPixel((int) v[Matrix.MTRANS_X],
                        (int) v[Matrix.MTRANS_Y]));

            } else
                smudgePen.setColor(Color.TRANSPARENT);

            x = v[Matrix.MTRANS_X];
            y = v[Matrix.MTRANS_Y];
            if (smudgePen.getColor() != Color.TRANSPARENT) {
                smudgePen.setAlpha(Math.max(20,
                        smudgePen.getAlpha() - i * 10));
                if (style == 0)
                    cvlayers.drawCircle(x, y,
                            GlobalParam.smudgesize / 2,
                            smudgePen);
                else

                    for (int x1 = -(GlobalParam.smudgesize / 2); x1 <= (GlobalParam.smudgesize / 2); x1 += 5) {
                        // Grid example: with smudgesize 20, x1 runs -10, -5, 0, 5, 10, giving five
                        // vertical and five horizontal lines, each 28 units long.
                        cvlayers.drawLine(x1 + x, (GlobalParam.smudgesize / 2) + y + 4,
                                x1 + x, y - ((GlobalParam.smudgesize / 2) + 4),
                                smudgePen);
                        cvlayers.drawLine((GlobalParam.smudgesize / 2) + x + 4, x1 + y,
                                x - ((GlobalParam.smudgesize / 2) + 4), x1 + y,
                                smudgePen);
                    }

            }


            i++;
        }
        // dispath moves 1.5 units past the end, so the next move starts a little further along.
        dispath = len + 1.5f;
        if (GlobalParam.isBlindMode == false) invalidate();
    }


    /**
     * Scatters dots. Every 4 units it places a group of 15 points: the first on the path, the rest
     * offset by up to 30 pixels on each axis. Every fifth point (0, 5 and 10) is larger, with blur
     * 3 and a random radius up to its stroke width; the others use blur 1 and a radius under 2, at
     * least 0.1.
     */
    private void randpetitpoints(Path p) {

        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        float v[] = new float[9];
        int MAX_NUMB = 15;
        float mLen = meas.getLength();
        float x[] = null, y[] = null;
        for (float d = dispath; d < mLen; d += 4) {

            x = new float[MAX_NUMB];
            y = new float[MAX_NUMB];
            meas.getMatrix(d, m, flags);
            m.getValues(v);
            x[0] = v[Matrix.MTRANS_X];
            y[0] = v[Matrix.MTRANS_Y];

            for (int i = 1; i < MAX_NUMB; i++) {
                // Math.pow(-1, i % 3) is -1 when i % 3 is 1 and +1 otherwise, and x and y share
                // the sign, so each offset point lies up-left or down-right of the path point.
                x[i] = (float) (x[0] + Math.pow(-1, i % 3) * Math.random() * 30);
                y[i] = (float) (y[0] + Math.pow(-1, i % 3) * Math.random() * 30);
            }
            for (int j = 0; j < MAX_NUMB; j++) {
                if (j % 5 == 0) {
                    mPaint.setStrokeWidth((float) (Math.max(0.1f, 5 * Math
                            .random())));
                    BlurMaskFilter blur = new BlurMaskFilter(3,
                            BlurMaskFilter.Blur.NORMAL);
                    mPaint.setMaskFilter(blur);
                    cvlayers.drawCircle(x[j], y[j],
                            Math.max(
                                    (float) (mPaint.getStrokeWidth() * Math
                                            .random() * Math
                                            .random()), 0.1f),
                            mPaint);
                } else {
                    mPaint.setStrokeWidth((float) (Math.max(0.1f, 2 * Math
                            .random())));
                    BlurMaskFilter blur = new BlurMaskFilter(1,
                            BlurMaskFilter.Blur.NORMAL);
                    mPaint.setMaskFilter(blur);
                    cvlayers.drawCircle(x[j], y[j],
                            Math.max((float) (2 * Math.random()),
                                    0.1f), mPaint);
                }
            }

            if (GlobalParam.isBlindMode == false) invalidate();
            mPaint.setMaskFilter(null);
            x = null;
            y = null;
        }

        // The next group starts 4 units past the current end.
        dispath = mLen + 4;
    }

    /**
     * Draws one circle per call at the path point dispath, with a radius equal to the length added
     * since then and at least 3. PathMeasure pins a distance beyond the end to the end. For
     * example, a first move with length 25 draws a radius-25 circle at the start and sets dispath
     * to 35; a later length of 40 draws radius 5 at distance 35. When isPlayback is set the radius
     * is penSize instead.
     */
    public void randStrokRond(Path p) {
        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        float mLen = meas.getLength();
        float v[] = new float[9];
        meas.getMatrix(dispath, m, flags);
        m.getValues(v);
        float R = Math.max(mLen - dispath, 3);
        mPaint.setStrokeWidth(1);
        if (!isPlayback) {
            cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], R,
                    mPaint);
            // A live circle becomes its own history entry: removeundo drops the redo tail, the
            // size is the added length, and a 4-pixel path starts at the circle centre, which
            // PlayBack uses as the point.
            removeundo();
            histpensize.add(mLen - dispath);
            histpenstyle.add(51);
            histcol.add(mPaint.getColor());
            histNolayer.add(drawatlayer);
            histalpha.add(255);
            Path temp = new Path();
            temp.moveTo(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
            temp.lineTo(v[Matrix.MTRANS_X] + 4, v[Matrix.MTRANS_Y] + 4);
            histpath.add(new Path(temp));
            temp.reset();
            temp = null;
            histsymtry.add(0);
            histgap.add((float) 0);
            No_img = histpath.size() - 1;
        } else {
            cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                    GlobalParam.penSize, mPaint);
        }

        if (GlobalParam.isBlindMode == false) invalidate();

        dispath = mLen + 10;
    }

    /**
     * Pen sizes of 2 and below fall back to drawsmallBrush. Otherwise brushhead is stamped every 4
     * units, each copy scaled to between 90 and 100 percent when the stamp is wider than 5 pixels,
     * rotated by up to 180 degrees and centred on the point, with a mirrored copy when needed.
     * Nothing is drawn, and dispath is kept, while brushhead is null.
     */
    private void drawcharcoal(Path p) {
        if (GlobalParam.penSize <= 2) {
            drawsmallBrush(p, true);
        } else {
            Matrix m = new Matrix();
            PathMeasure meas = new PathMeasure(p, false);
            float mLen = meas.getLength();
            float v[] = new float[9];
            float degalageX = 0;
            float degalageY = 0;
            float distance = 4;
            Bitmap head2 = null;
            if (brushhead != null) {
                degalageX = brushhead.getWidth() / 2f + degalerzoom;
                degalageY = brushhead.getHeight() / 2f + degalerzoom;

                for (float d = dispath; d < mLen; d += distance) {
                    meas.getMatrix(d, m, flags);
                    m.getValues(v);
                    Matrix matrix = new Matrix();
                    if (brushhead.getWidth() > 5) {
                        matrix.preScale(
                                (float) Math.max(0.9f, Math.random()),
                                (float) Math.max(0.9f, Math.random()));
                    }
                    matrix.preRotate((float) Math.random() * 180);
                    head2 = Bitmap.createBitmap(brushhead, 0, 0,
                            brushhead.getWidth(), brushhead.getHeight(),
                            matrix, true);
                    cvlayers.drawBitmap(head2, v[Matrix.MTRANS_X]
                            - degalageX, v[Matrix.MTRANS_Y] - degalageY,
                            mPaint);
                    if (isSymetric) {
                        PointF pt = symetricbrush(v[Matrix.MTRANS_X],
                                v[Matrix.MTRANS_Y]);
                        cvlayers.drawBitmap(head2, pt.x - degalageX, pt.y
                                - degalageY, mPaint);
                    }
                }
                if (head2 != null)
                    head2.recycle();
                if (GlobalParam.isBlindMode == false) invalidate();
                // Above size 5 the next call starts 1.5 units past the end, leaving a small gap
                // between moves.
                if (GlobalParam.penSize > 5)
                    dispath = mLen + 1.5f;
                else
                    dispath = mLen;
                v = null;
            }
        }
    }

    /**
     * Pencil grain. Every 3 units it draws 10 dots of radius 1 (the smaller of FENOLD / 2 and half
     * the pen size) within penSize / 2 of the point. Sizes of 2 and below fall back to
     * drawsmallBrush unless erasing.
     */
    private void drawpencilB(Path p) {
        if (GlobalParam.penSize <= 2 && !GlobalParam.isRubber) {
            drawsmallBrush(p, true);
        } else {

            Matrix m = new Matrix();
            PathMeasure meas = new PathMeasure(p, false);
            float mLen = meas.getLength();
            float v[] = new float[9];
            int MAX_NUMB = 10;
            float CURSORWIDTH = (float) (GlobalParam.penSize);
            float dismax = CURSORWIDTH / 2;
            int FENOLD = 2;
            float distance = 3;
            int numb = MAX_NUMB;
            mPaint.setStrokeWidth(FENOLD);
            for (float d = dispath; d < mLen; d += distance) {
                meas.getMatrix(d, m, flags);
                m.getValues(v);
                // Math.pow(-1, i) and Math.pow(-1, i + 1) give x and y opposite signs, so even
                // dots fall right and up and odd ones left and down, lining the grain along one
                // diagonal. With penSize 8 the offsets stay under 4 pixels.
                for (int i = 0; i < numb; i++) {
                    float x = (float) (v[Matrix.MTRANS_X] + Math.pow(-1, i)
                            * Math.random() * dismax + degalerzoom);
                    float y = (float) (v[Matrix.MTRANS_Y] + Math.pow(-1, i + 1)
                            * Math.random() * dismax + degalerzoom);
                    cvlayers.drawCircle(x, y,
                            Math.min(FENOLD / 2, CURSORWIDTH / 2), mPaint);
                    if (isSymetric) {
                        PointF pt = symetricbrush(x, y);
                        cvlayers.drawCircle(pt.x, pt.y,
                                Math.min(FENOLD / 2, CURSORWIDTH / 2), mPaint);
                    }
                }

            }
            if (GlobalParam.isBlindMode == false) invalidate();

            if (GlobalParam.penSize > 5)
                dispath = mLen + 1.5f;
            else
                dispath = mLen;
            v = null;
        }
    }

    /**
     * Works like drawpencilB, but with 5 dots per sample and a blur of 2 on the paint, which stays
     * set until a later press or PlayBack replaces it.
     */
    private void drawpencilH(Path p) {
        if (GlobalParam.penSize <= 2 && !GlobalParam.isRubber) {
            drawsmallBrush(p, true);
        } else {

            Matrix m = new Matrix();
            PathMeasure meas = new PathMeasure(p, false);
            float mLen = meas.getLength();
            float v[] = new float[9];
            int MAX_NUMB = 5;
            float CURSORWIDTH = (float) (GlobalParam.penSize);
            float dismax = CURSORWIDTH / 2;
            int FENOLD = 2;
            float distance = 3;
            int numb = MAX_NUMB;
            mPaint.setStrokeWidth(FENOLD);
            BlurMaskFilter blur = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);
            mPaint.setMaskFilter(blur);
            for (float d = dispath; d < mLen; d += distance) {
                meas.getMatrix(d, m, flags);
                m.getValues(v);
                for (int i = 0; i < numb; i++) {
                    float x = (float) (v[Matrix.MTRANS_X] + Math.pow(-1, i)
                            * Math.random() * dismax + degalerzoom);
                    float y = (float) (v[Matrix.MTRANS_Y] + Math.pow(-1, i + 1)
                            * Math.random() * dismax + degalerzoom);
                    cvlayers.drawCircle(x, y,
                            Math.min(FENOLD / 2, CURSORWIDTH / 2), mPaint);
                    if (isSymetric) {
                        PointF pt = symetricbrush(x, y);
                        cvlayers.drawCircle(pt.x, pt.y,
                                Math.min(FENOLD / 2, CURSORWIDTH / 2), mPaint);
                    }
                }

            }
            if (GlobalParam.isBlindMode == false) invalidate();

            if (GlobalParam.penSize > 5)
                dispath = mLen + 1.5f;
            else
                dispath = mLen;
            v = null;
        }
    }

    /**
     * Main stamp walker. From dispath to the end it places brushhead centred on the path point
     * every repeat units, with mirrored copies. In eraser mode it instead marks each step with the
     * rubberstyle shape and advances by repeatEraser. Sizes of 2 and below, when not erasing, go
     * to drawsmallBrush.
     */
    private void drawbrush(Path p) {
        if (GlobalParam.penSize <= 2 && !GlobalParam.isRubber) {
            drawsmallBrush(p, true);
        } else {
            Matrix m = new Matrix();
            PathMeasure meas = new PathMeasure(p, false);
            float mLen = meas.getLength();
            float v[] = new float[9];
            float degalageX = 0;
            float degalageY = 0;
            if (brushhead != null) {
                degalageX = brushhead.getWidth() / 2f + degalerzoom;
                degalageY = brushhead.getHeight() / 2f + degalerzoom;
            }
            float d = dispath;
            while (d < mLen) {
                meas.getMatrix(d, m, flags);
                m.getValues(v);
                if (!GlobalParam.isRubber && brushhead != null) {

                    // Tool 32 draws with the path matrix itself, so the stamp turns with the path
                    // direction and is anchored at its corner instead of centred.
                    if (pen_style != 32) {
                        cvlayers.drawBitmap(brushhead, v[Matrix.MTRANS_X]
                                - degalageX, v[Matrix.MTRANS_Y] - degalageY,
                                mPaint);
                    } else {
                        cvlayers.drawBitmap(brushhead, m, mPaint);
                    }
                    if (isSymetric) {
                        PointF pt = symetricbrush(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
                        if (pen_style != 32) {
                            cvlayers.drawBitmap(brushhead, pt.x - degalageX, pt.y - degalageY, mPaint);
                        } else {
                            // setTranslate replaces the tangent matrix, so the mirrored stamp of
                            // tool 32 is placed without rotation.
                            m.setTranslate(pt.x - degalageX, pt.y - degalageY);
                            cvlayers.drawBitmap(brushhead, m, mPaint);
                        }
                    }
                    // During playback these tools rebuild the stamp at each step, sized from
                    // penSize (divided by 20 for images wider than 50 pixels, otherwise by 15).
                    if (isPlayback) {
                        if (pen_style == 39 || pen_style == 47 || pen_style == 45 || pen_style == 64 || pen_style == 46) {
                            Matrix matrix = new Matrix();
                            if (img.getWidth() > 50) {
                                matrix.preScale(GlobalParam.penSize / 20f, GlobalParam.penSize / 20f);
                            } else {
                                matrix.preScale(GlobalParam.penSize / 15f, GlobalParam.penSize / 15f);
                            }
                            if ((!isPlayback && (pen_style == 39 || pen_style == 47 || pen_style == 45
                                    || pen_style == 64 || pen_style == 46 || pen_style == 65))) {
                                matrix.preRotate((float) Math.random() * 360);
                            } else if (pen_style == 31) {
                                matrix.preRotate(-25F);
                            }
                            brushhead = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                        }
                    }
                    d += repeat;

                } else if (GlobalParam.isRubber) {
                    // The current point is copied first, because measuring the path end overwrites
                    // m and v. eraser_line and eraser_points compare that end with lastX and lastY
                    // to pick an orientation.
                    float X = v[Matrix.MTRANS_X];
                    float Y = v[Matrix.MTRANS_Y];
                    meas.getMatrix(mLen, m, flags);
                    m.getValues(v);
                    float stopX = v[Matrix.MTRANS_X];
                    float stopY = v[Matrix.MTRANS_Y];

                    // Eraser shapes: 6 a circle of radius rubbersize, 7 a thin bar, 45 a square of
                    // side rubbersize, 21 a row of dots, 30 a cross of dots, 31 a grid of lines.
                    switch (GlobalParam.rubberstyle) {
                        case 6:
                            cvlayers.drawCircle(X, Y, GlobalParam.rubbersize,
                                    GlobalParam.mRubber);
                            if (isSymetric) {
                                PointF pt = symetricbrush(X, Y);
                                cvlayers.drawCircle(pt.x, pt.y, GlobalParam.rubbersize, GlobalParam.mRubber);
                            }
                            break;
                        case 7:
                            eraser_line(X, Y, stopX, stopY);
                            if (isSymetric) {
                                PointF pt = symetricbrush(X, Y);
                                eraser_line(pt.x, pt.y, stopX, stopY);
                            }
                            break;
                        case 45:
                            cvlayers.drawRect(X - GlobalParam.rubbersize / 2, Y
                                            - GlobalParam.rubbersize / 2, X + GlobalParam.rubbersize / 2, Y
                                            + GlobalParam.rubbersize / 2,
                                    GlobalParam.mRubber);
                            if (isSymetric) {
                                PointF pt = symetricbrush(X, Y);
                                cvlayers.drawRect(pt.x - GlobalParam.rubbersize / 2,
                                        pt.y - GlobalParam.rubbersize / 2, pt.x
                                                + GlobalParam.rubbersize / 2, pt.y
                                                + GlobalParam.rubbersize / 2,
                                        GlobalParam.mRubber);
                            }
                            break;
                        case 21:
                            eraser_points(X, Y, stopX, stopY);
                            if (isSymetric) {
                                PointF pt = symetricbrush(X, Y);
                                eraser_points(pt.x, pt.y, stopX, stopY);
                            }
                            break;
                        case 30:
                            eraser_rond_point(X, Y);
                            if (isSymetric) {
                                PointF pt = symetricbrush(X, Y);
                                eraser_rond_point(pt.x, pt.y);
                            }
                            break;
                        case 31:
                            eraser_pts_rect(X, Y);
                            if (isSymetric) {
                                PointF pt = symetricbrush(X, Y);
                                eraser_pts_rect(pt.x, pt.y);
                            }
                            break;
                        default:
                            break;
                    }
                    d += repeatEraser;
                }

            }
            dispath = mLen + 1.5f;
            v = null;
            if (GlobalParam.isBlindMode == false) invalidate();
        }

    }

    /**
     * Mirrors a bitmap point for the stamp and dot tools. It converts the point to screen units as
     * orgW * X - scrollX and applies the same per-case formulas as numericPenCatchMove, so marks
     * land on the mirrored path. It uses the current layer's size and returns (10, 10) for a
     * symetriSet outside 1 to 6.
     */
    private PointF symetricbrush(float X, float Y) {
        float AX = 10, AY = 10;
        float xSym = orgW * X - scrollX;
        float ySym = orgW * Y - scrollY;
        PointF pt = new PointF(AX, AY);
        switch (symetriSet) {
            case 1:
                pt.x = (-xSym - scrollX) / orgW + mBitmap.get(drawatlayer).getWidth();
                pt.y = (ySym + scrollY) / orgW;
                break;
            case 2:
                pt.x = (xSym + scrollX) / orgW;
                pt.y = (-ySym - scrollY) / orgW + mBitmap.get(drawatlayer).getHeight();
                break;
            case 3:
                pt.x = (-xSym - scrollX) / orgW + mBitmap.get(drawatlayer).getWidth();
                pt.y = (-ySym - scrollY) / orgW + mBitmap.get(drawatlayer).getHeight();
                break;
            case 4:
                pt.x = (mBitmap.get(drawatlayer).getWidth() + (scrollX - xSym)) / orgW;
                pt.y = (ySym + scrollY) / orgW;
                break;
            case 5:
                pt.x = (xSym + scrollX) / orgW;
                pt.y = (mBitmap.get(drawatlayer).getHeight() + (scrollY - ySym)) / orgW;
                break;
            case 6:
                pt.x = (mBitmap.get(drawatlayer).getWidth() + (scrollX - xSym)) / orgW;
                pt.y = (mBitmap.get(drawatlayer).getHeight() + (scrollY - ySym)) / orgW;
                break;
            default:
                break;
        }

        return pt;
    }

    /**
     * Draws a bar 1 pixel thick across the main direction. When the horizontal distance from lastX
     * to stopX is at least the vertical one, the bar is vertical. With rubbersize 20 it spans Y -
     * 10 to Y + 10.
     */
    private void eraser_line(float X, float Y, float stopX, float stopY) {
        if (Math.abs(lastX - stopX) >= Math.abs(lastY - stopY)) {
            cvlayers.drawRect(X, Y - GlobalParam.rubbersize / 2, X + 1, Y
                    + GlobalParam.rubbersize / 2, GlobalParam.mRubber);
        } else {

            cvlayers.drawRect(X - GlobalParam.rubbersize / 2, Y, X
                            + GlobalParam.rubbersize / 2, Y + 1,
                    GlobalParam.mRubber);
        }
    }

    /**
     * Places radius-1 dots every 4 pixels across the main direction. With rubbersize 20 the
     * offsets are -10, -6, -2, 2 and 6, giving five dots.
     */
    private void eraser_points(float X, float Y, float stopX, float stopY) {
        for (int x = -(GlobalParam.rubbersize / 2); x < (GlobalParam.rubbersize / 2); x += 4) {

            if (Math.abs(lastX - stopX) >= Math.abs(lastY - stopY)) {
                cvlayers.drawCircle(X, x + Y, 1, GlobalParam.mRubber);
            } else {
                cvlayers.drawCircle(x + X, Y, 1, GlobalParam.mRubber);
            }
        }
    }

    /**
     * Draws a centre dot of radius rubbersize / 4 (at least 1) and four small dots at half the
     * rubber size away. With rubbersize 20 that is a radius-5 centre and radius-2 dots 10 pixels
     * up, down, left and right.
     */
    private void eraser_rond_point(float X, float Y) {
        cvlayers.drawCircle(X, Y, Math.max(GlobalParam.rubbersize / 4, 1),
                GlobalParam.mRubber);
        cvlayers.drawCircle(X - GlobalParam.rubbersize / 2, Y,
                Math.max(0.5f, GlobalParam.rubbersize / 8), GlobalParam.mRubber);
        cvlayers.drawCircle(GlobalParam.rubbersize / 2 + X, Y,
                Math.max(0.5f, GlobalParam.rubbersize / 8), GlobalParam.mRubber);
        cvlayers.drawCircle(X, Y - GlobalParam.rubbersize / 2,
                Math.max(0.5f, GlobalParam.rubbersize / 8), GlobalParam.mRubber);
        cvlayers.drawCircle(X, GlobalParam.rubbersize / 2 + Y,
                Math.max(0.5f, GlobalParam.rubbersize / 8), GlobalParam.mRubber);
    }

    /**
     * Draws a grid of lines every 5 pixels with a stroke of at most 2. With rubbersize 20 it draws
     * five vertical and five horizontal lines, each 28 long, centred on the point.
     */
    public void eraser_pts_rect(float X, float Y) {
        GlobalParam.mRubber.setStrokeWidth(Math.min(2, GlobalParam.rubbersize));
        for (int x = -GlobalParam.rubbersize / 2; x <= GlobalParam.rubbersize / 2; x += 5) {

            cvlayers.drawLine(x + X, (GlobalParam.rubbersize / 2) + Y + 4,
                    x + X, Y - ((GlobalParam.rubbersize / 2) + 4), GlobalParam.mRubber);
            cvlayers.drawLine((GlobalParam.rubbersize / 2) + X + 4, x + Y,
                    X - ((GlobalParam.rubbersize / 2) + 4), x + Y, GlobalParam.mRubber);
        }
    }

    /**
     * Loads the stamp drawable for style and builds img from it. Each non-transparent pixel takes
     * the RGB of color while keeping its own alpha, so soft edges survive; in eraser mode the
     * pixels are copied unchanged, and when the field pen_style is 7 the whole image is filled
     * with color instead. It returns false and leaves img as it was when style has no drawable.
     * Styles 20 and 66 share one drawable.
     */
    public boolean brushcol(int color, int style) {
        Bitmap map = null;
        boolean iss = false;
        switch (style) {

            case 5:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.smallrond_brush);
                break;
            case 6:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.round_brush);
                break;
            case 7:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.square_brush);
                break;
            case 9:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_1);
                break;
            case 10:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_2);
                break;
            case 23:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_15);
                break;
            case 39:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_31);
                break;
            case 19:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_11);
                break;
            case 34:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_26);
                break;
            case 31:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_23);
                break;
            case 32:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_24);
                break;
            case 33:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_25);
                break;
            case 24:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_16);
                break;
            case 26:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_18);
                break;
            case 17:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_9);
                break;
            case 42:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_33);
                break;
            case 35:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_27);
                break;
            case 11:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_3);

                break;
            case 25:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_17);
                break;
            case 18:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_10);

                break;
            case 14:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_6);

                break;
            case 40:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_31_antislash);
                break;
            case 16:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_8);

                break;
            case 28:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_20);

                break;
            case 13:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_5);

                break;
            case 27:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_19);

                break;
            case 20:
            case 66:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_12);

                break;
            case 29:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_21);
                break;
            case 36:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_28);

                break;
            case 12:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_4);

                break;
            case 21:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_13);

                break;
            case 38:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_30);

                break;
            case 37:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_29);
                break;
            case 41:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_32);
                break;
            case 15:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_7);
                break;
            case 22:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_14);
                break;
            case 30:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_22);
                break;
            case 43:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_34);
                break;
            case 44:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_35);
                break;
            case 45:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.solid_brush);
                break;
            case 46:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.eraser_11);
                break;
            case 47:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.eraser_12);
                break;
            case 54:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.splattur);
                break;
            case 62:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.pencil_2);
                break;
            case 64:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.hatch_36);
                break;
            case 65:
                map = BitmapFactory.decodeResource(getResources(),
                        R.drawable.crayon_conte_3);
                break;
            default:
                break;
        }
        // Recolouring works on an int array of picw * pich pixels read with getPixels and written
        // back with setPixels.
        if (map != null) {

            iss = true;
            int picw = map.getWidth();
            int pich = map.getHeight();
            int[] pix = new int[picw * pich];
            map.getPixels(pix, 0, picw, 0, 0, picw, pich);
            img = Bitmap.createBitmap(map.getWidth(), map.getHeight(),
                    Bitmap.Config.ARGB_8888);

            // The test is on the field pen_style, not on the style argument.
            if (pen_style != 7) {
                for (int i = 0; i < picw * pich; i++) {
                    if (pix[i] != Color.TRANSPARENT) {
                        if ((pix[i] != Color.TRANSPARENT && !GlobalParam.isRubber)) {

                            int a = Color.alpha(pix[i]);
                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);
                            int cols = Color.argb(a, r, g, b);
                            pix[i] = cols;
                        }
                    }
                }
                img.setPixels(pix, 0, picw, 0, 0, picw, pich);
            } else {
                img.eraseColor(color);
            }
            // The decoded resource is recycled; only img is kept.
            map.recycle();
            map = null;
            pix = null;
        }

        return iss;
    }

    /**
     * Drops the redo tail, meaning every entry after No_img, removing from the end so lower
     * indices stay valid. With 10 entries and No_img 6, entries 9, 8 and 7 are removed.
     */
    public void removeundo() {
        for (int i = histpenstyle.size() - 1; i > No_img; i--) {
            histcol.remove(i);
            histalpha.remove(i);
            histgap.remove(i);
            histpensize.remove(i);

            histpath.remove(i);
            histsymtry.remove(i);
            histNolayer.remove(i);
            histpenstyle.remove(i);
        }
    }

    /**
     * Records the stroke that has just finished as a new entry from the current tool settings and
     * mPath, after removeundo has dropped the redo tail. No_img then points at the new entry.
     */
    public void savehistoperatn() {
        removeundo();
        histNolayer.add(drawatlayer);
        mPaint.setAlpha(255);
        // Tools 48 to 59 under colour switching record the random colour actually used instead of
        // clr1.
        if (GlobalParam.isSwitchClr == true){
            if (pen_style >= 48 && pen_style < 60){
                histcol.add(mPaint.getColor());
            } else
                histcol.add(GlobalParam.clr1);
        } else
            histcol.add(GlobalParam.clr1);

        histalpha.add(GlobalParam.alpha);

        if (!GlobalParam.isRubber) {

            // Tool 52 is stored as the sub-tool that drew: rand_tool 0 as 48, 1 as 49, 2 as 51 and
            // 3 as 53, so PlayBack replays the tool that was used.
            if (pen_style != 52) {
                histpenstyle.add(pen_style);
            } else {
                if (rand_tool == 0) {
                    histpenstyle.add(48);
                } else if (rand_tool == 1) {
                    histpenstyle.add(49);
                } else if (rand_tool == 2) {
                    histpenstyle.add(51);
                } else if (rand_tool == 3) {
                    histpenstyle.add(53);
                }
            }
            // Tools 48, 49 and 52 store a gap of 1, which keeps the replay of 48 and 49 on the
            // walking branch rather than the single-blob one. Tool 54 stores no gap here, since
            // splatteurrond stores its angle itself.
            if (pen_style == 48 || pen_style == 49 || pen_style == 52
                    || pen_style == 54) {
                if (pen_style != 54) {
                    histgap.add((float) 1);
                }
            } else
                histgap.add(repeat);

            // The size is maxdis for tool 50 (the gradient radius), smudgesize below 4, and
            // penSize for the other tools.
            if (pen_style != 54 && pen_style != 50 && pen_style >= 4) {
                histpensize.add(GlobalParam.penSize);
            } else if (pen_style == 50) {
                histpensize.add(maxdis);

            } else if (pen_style < 4) {
                histpensize.add((float) GlobalParam.smudgesize);
            }
        } else {
            // An eraser is stored as the negated rubber style. PlayBack recognises values from -4
            // to -999 as an eraser and negates them back.
            histpenstyle.add(-GlobalParam.rubberstyle);
            histgap.add(repeatEraser);
            histpensize.add((float) GlobalParam.rubbersize);
        }
        // The path is copied because mPath is reset right after the entry is saved.
        histpath.add(new Path(mPath));
        if (isSymetric) {
            histsymtry.add(symetriSet);
        } else
            histsymtry.add(0);
        mPaint.setAlpha(GlobalParam.alpha);
        No_img = histpenstyle.size() - 1;

    }

    /**
     * Plays one entry per call. Starting with Noframe 0 resets the canvas through PlayBack(0).
     */
    public void updatemovie() {
        PlayBack(Noframe);
        Noframe += 1;

    }

    /**
     * Re-applies history entry i to the layers; for i of 0 the canvas is reset first. Codes -1100
     * to -2200 are layer operations that read their parameters from histNolayer, histalpha,
     * histpensize, histgap and histcol. Any other code restores the tool settings of the entry and
     * draws histpath through the matching helper. Paint and GlobalParam settings stay changed
     * afterwards, which is why undo and redo save and restore them.
     */
    public void PlayBack(int i) {
        if (i == 0) {
            newcanvas();

        }

        Canvas cv = new Canvas();
        int style = histpenstyle.get(i);
        drawatlayer = histNolayer.get(i);
        // -1100 inserts a transparent scrW by scrH layer above the recorded one, with alpha 255,
        // and moves to it.
        if (style == -1100) {
            mBitmap.add(drawatlayer + 1, Bitmap.createBitmap(scrW, scrH,
                    Bitmap.Config.ARGB_8888));
            CanvasPage.layeralp.add(drawatlayer + 1, 255);
            drawatlayer += 1;
        } else if (style == -1200) {
            // -1200 removes the recorded layer and its alpha, then moves down one layer, stopping
            // at 0.
            if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                mBitmap.remove(drawatlayer);
                CanvasPage.layeralp.remove(drawatlayer);
                drawatlayer = Math.max(0, drawatlayer - 1);
            }
        } else if (style == -1300) {
            // -1300 draws the layer below and the recorded layer, each with its alpha, into a new
            // bitmap that replaces the lower layer, then removes the recorded one. With
            // drawatlayer 2, layers 1 and 2 become layer 1.
            if (drawatlayer >= 1 && drawatlayer < mBitmap.size()) {
                Bitmap map = Bitmap.createBitmap(
                        mBitmap.get(0).getWidth(),
                        mBitmap.get(0).getHeight(), Bitmap.Config.ARGB_8888);
                cv.setBitmap(map);
                Paint pen = new Paint();
                for (int j = drawatlayer - 1; j <= drawatlayer; j++) {
                    pen.setAlpha(CanvasPage.layeralp.get(j));
                    cv.drawBitmap(mBitmap.get(j), 0, 0, pen);
                }
                cv.save(Canvas.ALL_SAVE_FLAG);
                cv.restore();
                mBitmap.set(drawatlayer - 1, Bitmap.createBitmap(map));
                if (map != null) {
                    map.recycle();
                }
                mBitmap.get(drawatlayer).recycle();
                mBitmap.remove(drawatlayer);
                CanvasPage.layeralp.remove(drawatlayer);
                drawatlayer -= 1;
            }
        } else if (style == -1400) {
            if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                // -1400 and -1500 pass the layer to layers.miroirrotation with scale (-1, 1) and
                // minus the width, or scale (1, -1) and minus the height.
                layers.miroirrotation(mBitmap.get(drawatlayer), -1, 1,
                        -mBitmap.get(drawatlayer).getWidth(), 0);
            }
        } else if (style == -1500) {
            if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                layers.miroirrotation(mBitmap.get(drawatlayer), 1, -1, 0,
                        -mBitmap.get(drawatlayer).getHeight());
            }
        } else if (style == -1600) {
            // -1600 redraws a copy of the layer into a new canvas-sized bitmap, offset by minus
            // the entry's size and gap, after giving the copy the entry's alpha value as its
            // density. A size of 30 and a gap of -10 place the copy at (-30, 10).
            Bitmap map = Bitmap.createBitmap(mBitmap.get(drawatlayer));
            map.setDensity(histalpha.get(i));
            mBitmap.set(drawatlayer, Bitmap.createBitmap(
                    mBitmap.get(0).getWidth(), mBitmap.get(0).getHeight(),
                    Bitmap.Config.ARGB_8888));
            cv.setBitmap(mBitmap.get(drawatlayer));
            cv.drawBitmap(map, -histpensize.get(i), -histgap.get(i), null);
            cv.save(Canvas.ALL_SAVE_FLAG);
            cv.restore();
            map.recycle();

        } else if (style == -1700) {
            // -1700 fills the layer with the recorded colour.
            mBitmap.get(drawatlayer).eraseColor(histcol.get(i));
        } else if (style == -1800) {
            // -1800 inserts a copy of the layer above it, with the same alpha, and moves to the
            // copy.
            mBitmap.add(drawatlayer + 1, Bitmap.createBitmap(mBitmap
                    .get(drawatlayer)));
            CanvasPage.layeralp.add(drawatlayer + 1, CanvasPage.layeralp.get(drawatlayer));

            drawatlayer += 1;
        } else if (style == -1900) {
            // -1900 swaps the bitmaps of layer histNolayer and of the layer whose index is stored
            // in histalpha, swaps their alphas and moves to the second one.
            Bitmap map = Bitmap.createBitmap(mBitmap.get(histNolayer.get(i)));
            mBitmap.set(histNolayer.get(i),
                    mBitmap.get(histalpha.get(i)));

            mBitmap.set(histalpha.get(i), Bitmap
                    .createBitmap(map));
            drawatlayer = histalpha.get(i);
            if (map != null) {
                map.recycle();
            }

            int alp = CanvasPage.layeralp.get(histNolayer.get(i));
            CanvasPage.layeralp.set(histNolayer.get(i), CanvasPage.layeralp.get(drawatlayer));
            CanvasPage.layeralp.set(drawatlayer, alp);
        } else if (style == -2000) {
            // -2000 sets the layer alpha to the recorded value, and -2100 clears the layer.
            CanvasPage.layeralp.set(drawatlayer, histalpha.get(i));
        } else if (style == -2100) {
            mBitmap.get(drawatlayer).eraseColor(Color.TRANSPARENT);
        } else if (style == -2200) {
            // nothing to replay for this entry
        } else {

            // Restores the tool recorded for this entry. -999 to -4 is an eraser with a negated
            // style, -3 to 3 is smudge, and anything else is a brush with its own size and gap.
            if (style < -3 && style > -1000) {
                GlobalParam.rubbersize = (int) ((float) histpensize.get(i));
                repeatEraser = histgap.get(i);
                style = -style;
                GlobalParam.rubberstyle = style;
                GlobalParam.isRubber = true;
            } else if (style >= -3 && style < 4) {
                GlobalParam.smudgesize = (int) ((float) histpensize.get(i));
                smudgePen.setStrokeWidth(histpensize.get(i));
                GlobalParam.isRubber = false;

            } else {
                GlobalParam.penSize = histpensize.get(i);
                mPaint.setStrokeWidth(GlobalParam.penSize);
                repeat = histgap.get(i);
                pen_style = style;
                GlobalParam.isRubber = false;
            }
            GlobalParam.alpha=histalpha.get(i);
            mPaint.setColor(histcol.get(i));
            mPaint.setAlpha(GlobalParam.alpha);
            // Outline tools stroke while drawing and fill when erasing; all other tools fill.
            if (style == 4 || style == 8 || style == 50 || style == 51) {
                if (GlobalParam.isRubber == false) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    maxdis = 0;
                } else {
                    mPaint.setStyle(Paint.Style.FILL);

                }
            } else {
                mPaint.setStyle(Paint.Style.FILL);
            }
            if (style == 8) {
                BlurMaskFilter blur = new BlurMaskFilter(8,
                        BlurMaskFilter.Blur.NORMAL);
                mPaint.setMaskFilter(blur);

            } else
                mPaint.setMaskFilter(null);
            // Tools 48 to 59 draw opaque with width 1, matching their live setting.
            if ((style < 60 && style >= 48) && !GlobalParam.isRubber) {
                mPaint.setAlpha(255);
                mPaint.setStrokeWidth(1);
            }
            // dispath 0 makes the helpers draw the recorded path from its start, and smudgeX 1
            // makes brushmove rebuild the stamp for this entry's size and colour.
            dispath = 0;
            smudgeX = 1;
            if (drawatlayer >= 0 && drawatlayer < mBitmap.size()) {
                cvlayers.setBitmap(mBitmap.get(drawatlayer));

            }

            if (!GlobalParam.isRubber) {
                pen_style = histpenstyle.get(i);
            }

            // A stored 0 turns symmetry off; any other value is the symetriSet to mirror with.
            if (histsymtry.get(i) == 0) {
                isSymetric = false;
            } else {
                isSymetric = true;
                symetriSet = histsymtry.get(i);
            }
            if (!GlobalParam.isRubber) {
                // The stamp is recoloured with the entry's colour before drawing.
                brushcol(histcol.get(i), style);
            }
            // Tools other than 4, 8 and 50, and all eraser entries, replay through brushmove. Tool
            // 50 with a radius refills its path with a gradient centred at the path end. Tools 4
            // and 8 are drawn with one drawPath.
            if (style != 4 && style != 8 && style != 50 || GlobalParam.isRubber) {
                brushmove(style, histpath.get(i));
            } else if (pen_style == 50 && histpensize.get(i) > 0) {
                PathMeasure meas = new PathMeasure(histpath.get(i), false);
                Matrix m = new Matrix();
                meas.getMatrix(meas.getLength(), m, flags);
                float v[] = new float[9];
                m.getValues(v);
                RadialGradient radGrad = new RadialGradient(
                        v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                        histpensize.get(i), Color.WHITE,
                        mPaint.getColor(), Shader.TileMode.MIRROR);
                mPaint.setShader(radGrad);
                mPaint.setAlpha(255);
                mPaint.setStrokeWidth(1);
                mPaint.setStyle(Paint.Style.FILL);
                cvlayers.drawPath(histpath.get(i), mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setShader(null);
                v = null;
            } else if (pen_style != 4 && pen_style != 8 || GlobalParam.isRubber) {
                if ((pen_style == 5 || pen_style == 60) && !GlobalParam.isRubber) {
                    drawsmallBrush(histpath.get(i), false);
                }
            } else {
                cvlayers.drawPath(histpath.get(i), mPaint);
            }


        }


    }

    /**
     * Rebuilds the canvas up to entry No_img. It saves the tool state and sets blind mode so the
     * helpers skip invalidate, then picks a base: with more than 10 entries the mMap snapshots are
     * copied back, otherwise newcanvas. It then replays the last no_img entries and restores the
     * tool state.
     */
    public void undo() {

        int color = GlobalParam.clr1;
        int alpha = GlobalParam.alpha;
        int penstyle = pen_style;
        int rubberstyle = GlobalParam.rubberstyle;
        boolean isEraser = GlobalParam.isRubber;
        float gap = repeat;
        float erasergap = repeatEraser;
        float pensize = GlobalParam.penSize;
        int rubbersize = GlobalParam.rubbersize;
        int symestyle = symetriSet;
        boolean isSymetry = isSymetric;
        GlobalParam.isBlindMode = true;
        // After more than 10 entries, replay starts from the stored mMap snapshots rather than a
        // blank canvas. Each snapshot goes back into the layer it was taken from.
        if (No_img > 10) {
            for (int i = 0; i < mMap.size(); i++) {
                mBitmap.set(No_layer.get(i), Bitmap.createBitmap(mMap.get(i)));
            }
        } else {
            newcanvas();
        }

        // With No_img 5 and no_img 2, entries 4 and 5 are replayed.
        for (int i = No_img - no_img + 1; i <= No_img; i++) {
            PlayBack(i);
        }
        GlobalParam.clr1 = color;
        GlobalParam.alpha = alpha;
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
        pen_style = penstyle;
        GlobalParam.penSize = pensize;
        GlobalParam.rubberstyle = rubberstyle;
        GlobalParam.isRubber = isEraser;
        repeat = gap;
        repeatEraser = erasergap;
        GlobalParam.penSize = pensize;
        GlobalParam.rubbersize = rubbersize;
        isSymetric = isSymetry;

        // The stamp is rebuilt for the saved tool, since replay left img coloured for the last
        // replayed entry.
        if (!GlobalParam.isRubber) {
            if (pen_style >= 5 && pen_style < 48 || pen_style >= 60 || pen_style == 54) {
                brushcol(color, penstyle);
            }
        }
        GlobalParam.isBlindMode = false;
        symetriSet = symestyle;
        GlobalParam.isBlindMode = false;

    }

    /**
     * Replays entry No_img on top of the current canvas, in blind mode, and restores the tool
     * state saved before it, as undo does.
     */
    public void redo() {

        int color = GlobalParam.clr1;
        int alpha = GlobalParam.alpha;
        int penstyle = pen_style;
        int rubberstyle = GlobalParam.rubberstyle;
        boolean isEraser = GlobalParam.isRubber;
        float gap = repeat;
        float erasergap = repeatEraser;
        float pensize = GlobalParam.penSize;
        int rubbersize = GlobalParam.rubbersize;
        boolean isSymetry = isSymetric;
        int symestyle = symetriSet;
        GlobalParam.isBlindMode = true;
        PlayBack(No_img);
        GlobalParam.clr1 = color;
        GlobalParam.alpha = alpha;
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
        pen_style = penstyle;
        GlobalParam.penSize = pensize;
        GlobalParam.rubberstyle = rubberstyle;
        GlobalParam.isRubber = isEraser;
        repeat = gap;
        repeatEraser = erasergap;
        GlobalParam.penSize = pensize;
        GlobalParam.rubbersize = rubbersize;
        isSymetric = isSymetry;
        symetriSet = symestyle;


        if (!GlobalParam.isRubber) {
            if (pen_style >= 5 && pen_style < 48 || pen_style >= 60 || pen_style == 54) {
                brushcol(color, penstyle);
            }
        }
        GlobalParam.isBlindMode = false;
    }

    /**
     * Places one copy of img at the path point dispath per call. Live, the size is max(0.1, 3
     * times two random numbers) and the rotation a random 0 to 360 degrees, and the mark becomes
     * its own entry with the size in histpensize, the angle in histgap and a 4-pixel path from the
     * mark's position. In playback penSize and repeat, which PlayBack restored from those, give
     * the same mark again.
     */
    private void splatteurrond(Path p) {
        float degalageX;
        float degalageY;
        Bitmap map = Bitmap
                .createBitmap(img, 0, 0, img.getWidth(), img.getHeight());
        if (map != null) {
            Matrix matrix = new Matrix();
            float size;
            if (!isPlayback) {
                // removeundo runs before this entry's size and angle are appended, so trimming
                // never cuts into the new entry.
                removeundo();
                float minus = 0.10f;
                float SIZEALEA = 3;
                size = (float) Math.max(minus, SIZEALEA * Math.random()
                        * Math.random());
                histpensize.add(size);
                float degalang = (float) (Math.random() * 360);
                matrix.preRotate(degalang);
                histgap.add(degalang);

            } else {
                size = GlobalParam.penSize;
                matrix.preRotate(repeat);
            }
            // Live marks are scaled by orgW times the size; with isUndo set only the size is used.
            if (!isUndo) {
                matrix.preScale(orgW * size,
                        orgW * size);
            } else {
                matrix.preScale(size,
                        size);
            }
            map = Bitmap.createBitmap(map, 0, 0, map.getWidth(),
                    map.getHeight(), matrix, true);
        }

        if (!isUndo) {
            degalageX = map.getWidth() / (2 * orgW);
            degalageY = map.getHeight() / (2 * orgW);
        } else {
            degalageX = map.getWidth() / 2f;
            degalageY = map.getHeight() / 2f;
        }


        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        float len = meas.getLength();
        float d = dispath;
        float v[] = new float[9];
        meas.getMatrix(d, m, flags);
        m.getValues(v);

        cvlayers.drawBitmap(map, v[Matrix.MTRANS_X] - degalageX,
                v[Matrix.MTRANS_Y] - degalageY, mPaint);

        if (!isPlayback) {
            histpenstyle.add(pen_style);
            histcol.add(mPaint.getColor());
            histNolayer.add(drawatlayer);
            histalpha.add(255);
            Path temp = new Path();
            temp.moveTo(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
            temp.lineTo(v[Matrix.MTRANS_X] + 4, v[Matrix.MTRANS_Y] + 4);
            histpath.add(new Path(temp));
            temp.reset();
            temp = null;
            histsymtry.add(0);
            No_img = histpath.size() - 1;
        }

        if (GlobalParam.isBlindMode == false) invalidate();

        if (map != null)
            map.recycle();
        dispath = len + 1.5f;
    }

    /**
     * Draws round dots every distance units: repeat for tools 5 and 6 and for small-size
     * fallbacks, 1.5 for tool 60, and 2 otherwise. Tool 5 uses radius penSize / 4, tool 6 half of
     * img width times penSize / 15, small fallbacks penSize / 2, each at least 0.5. Tool 60 varies
     * its radius with the move count.
     */
    private void drawsmallBrush(Path p, boolean isSmall) {
        float distance = 2;
        if (pen_style == 5 || pen_style == 6 || isSmall) {

            distance = repeat;
        } else if (pen_style == 60) {
            distance = 1.5f;
        }
        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        float mLen = meas.getLength();
        float v[] = new float[9];
        for (float d = dispath; d < mLen; d += distance) {

            meas.getMatrix(d, m, flags);
            m.getValues(v);
            if (pen_style == 60) {
                // Tool 60 takes its radius from smudgeX % 12, so the dot size cycles over twelve
                // moves. With penSize 10 and smudgeX 9 the radius is 0.9 * 10 / 2 = 4.5.
                switch (smudgeX % 12) {
                    case 0:
                    case 1:
                        mPaint.setStrokeWidth(Math.max(0.1f, (float) (0.7 * GlobalParam.penSize / 2)));
                        cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                                Math.max((float) (0.7 * GlobalParam.penSize / 2), 0.1f), mPaint);
                        break;
                    case 2:
                        mPaint.setStrokeWidth(Math.max(0.1f, (float) (0.8 * GlobalParam.penSize / 2)));
                        cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                                Math.max((float) (0.8 * GlobalParam.penSize / 2), 0.1f), mPaint);
                        break;
                    case 3:
                        mPaint.setStrokeWidth(Math.max(0.1f, (float) (0.7 * GlobalParam.penSize / 2)));
                        cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                                Math.max((float) (0.9 * GlobalParam.penSize / 2), 0.1f), mPaint);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        mPaint.setStrokeWidth(Math.max(0.1f, (float) (0.8 * GlobalParam.penSize / 2)));
                        cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                                Math.max(GlobalParam.penSize / 2, 0.1f), mPaint);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        mPaint.setStrokeWidth(Math.max(0.1f, (float) (1.1 * GlobalParam.penSize / 2)));
                        cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                                Math.max((float) (0.9 * GlobalParam.penSize / 2), 0.1f), mPaint);
                        break;
                    case 11:
                        mPaint.setStrokeWidth(Math.max(0.1f, (float) (0.8 * GlobalParam.penSize / 2)));
                        cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                                Math.max((float) (0.6 * GlobalParam.penSize / 2), 0.1f), mPaint);
                        break;
                }
            } else if (pen_style == 5 || pen_style == 6 || isSmall) {
                if(pen_style==5) {
                    cvlayers.drawCircle(v[Matrix.MTRANS_X]+ degalerzoom, v[Matrix.MTRANS_Y]+degalerzoom,
                            Math.max(0.5f, GlobalParam.penSize / 4), mPaint);
                    if (isSymetric) {
                        PointF pt = symetricbrush(v[Matrix.MTRANS_X]+ degalerzoom, v[Matrix.MTRANS_Y]+degalerzoom);
                        cvlayers.drawCircle(pt.x, pt.y, Math.max(0.5f, GlobalParam.penSize / 4),
                                mPaint);
                    }
                } else if(pen_style == 6){
                    // This matches the scale brushmove gives stamps from images of 50 pixels or
                    // less. A 30-pixel image at penSize 10 gives 20, so a radius of 10.
                    float brushsize = ((float) img.getWidth()* GlobalParam.penSize/15);
                    cvlayers.drawCircle(v[Matrix.MTRANS_X]+degalerzoom, v[Matrix.MTRANS_Y]+degalerzoom,
                            Math.max(0.5f, brushsize/2), mPaint);
                    if (isSymetric) {
                        PointF pt = symetricbrush(v[Matrix.MTRANS_X]+degalerzoom, v[Matrix.MTRANS_Y]+degalerzoom);
                        cvlayers.drawCircle(pt.x, pt.y,
                                Math.max(0.5f, brushsize/2), mPaint);
                    }
                } if(isSmall){
                    cvlayers.drawCircle(v[Matrix.MTRANS_X]+degalerzoom, v[Matrix.MTRANS_Y]+degalerzoom,
                            Math.max(0.5f, GlobalParam.penSize / 2), mPaint);
                    if (isSymetric) {
                        PointF pt = symetricbrush(v[Matrix.MTRANS_X] + degalerzoom, v[Matrix.MTRANS_Y]+degalerzoom);
                        cvlayers.drawCircle(pt.x, pt.y,
                                Math.max(0.5f, GlobalParam.penSize / 2), mPaint);
                    }
                }
            }

        }
        v = null;
        if (GlobalParam.penSize > 5)
            dispath = mLen + 1.5f;
        else
            dispath = mLen;
        if (GlobalParam.isBlindMode == false) invalidate();
    }

    /**
     * Walks the path in steps of 1.5 units. At each step it draws a centre dot of radius 0.8 and
     * two satellite dots offset by the same random dx and dy in opposite directions, with radius r
     * below 1.5 and r / 2. In playback with a negative repeat it instead draws one circle of
     * radius penSize at the path start, which replays a recorded blob.
     */
    private void splatter_shapes(Path p) {

        float TRDDRAWCIRCLE = 20;
        int MAXCIRCLE = 35;
        int MAXDIS = 15;
        float MAXR = 1.5f;
        float advance = 1.5f;
        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        int i = 0;
        float len = meas.getLength();
        float d = dispath;
        float v[] = new float[9];
        float radius = 1;
        if (isPlayback && repeat < 0) {
            meas.getMatrix(0, m, flags);
            m.getValues(v);
            float size = GlobalParam.penSize;
            cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                    size, mPaint);
        } else
            while (d < len) {
                meas.getMatrix(d, m, flags);
                m.getValues(v);
                // At the first sample of a live call that added 20 units or less, a blob of random
                // radius up to 35 is drawn. Blobs of 5 or more are recorded as their own entry
                // with gap -1, which sends their replay to the single-circle branch above.
                if (len - dispath <= TRDDRAWCIRCLE && i == 0 && !isPlayback) {
                    float size = (float) (MAXCIRCLE * Math.random() * Math.random());
                    cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                            size, mPaint);
                    if (!isPlayback && size >= 5) {
                        removeundo();
                        histpenstyle.add(48);
                        histgap.add(-1F);
                        histNolayer.add(drawatlayer);
                        histcol.add(mPaint.getColor());
                        histalpha.add(255);
                        histpensize.add(size);

                        Path temp = new Path();
                        temp.moveTo(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
                        // The 5-pixel path starts at the blob centre, which is the point the
                        // replay draws from.
                        temp.lineTo(v[Matrix.MTRANS_X] + 5,
                                v[Matrix.MTRANS_Y] + 5);
                        histpath.add(new Path(temp));
                        temp.reset();
                        temp = null;
                        histsymtry.add(0);
                        No_img = histpenstyle.size() - 1;
                    }
                }
                cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], 0.8f,
                        mPaint);
                radius = (float) Math.random() * MAXR;

                float distanceX = (float) Math.random() * MAXDIS;
                float distanceY = (float) Math.random() * MAXDIS;

                cvlayers.drawCircle(v[Matrix.MTRANS_X] - distanceX, v[Matrix.MTRANS_Y]
                        - distanceY, radius, mPaint);
                cvlayers.drawCircle(v[Matrix.MTRANS_X] + distanceX, v[Matrix.MTRANS_Y]
                        + distanceY, radius / 2, mPaint);
                d += advance;
                i++;
            }
        if (radius > 5) {
            dispath = len + advance;
        } else
            dispath = len;
        if (GlobalParam.isBlindMode == false) invalidate();
    }

    /**
     * Same walk as splatter_shapes, but the blob has a blur of 8. The blob test has no isPlayback
     * check, so a replayed stroke with a non-negative gap also draws new random blobs, though it
     * records none.
     */
    private void splatter_shapes_flux(Path p) {
        float TRDDRAWCIRCLE = 20;
        int MAXCIRCLE = 35;
        int MAXDIS = 15;
        float MAXR = 1.5f;
        float advance = 1.5f;
        Matrix m = new Matrix();
        PathMeasure meas = new PathMeasure(p, false);
        int i = 0;
        float len = meas.getLength();
        float d = dispath;
        float v[] = new float[9];
        float radius = 1;
        if (isPlayback && repeat < 0) {
            meas.getMatrix(0, m, flags);
            m.getValues(v);
            BlurMaskFilter blur = new BlurMaskFilter(8,
                    BlurMaskFilter.Blur.NORMAL);
            mPaint.setMaskFilter(blur);
            float size = GlobalParam.penSize;
            cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                    size, mPaint);
            mPaint.setMaskFilter(null);
        } else
            while (d < len) {
                meas.getMatrix(d, m, flags);
                m.getValues(v);
                if (len - d <= TRDDRAWCIRCLE && i == 0) {

                    float size = (float) (MAXCIRCLE * Math.random() * Math.random());
                    BlurMaskFilter blur = new BlurMaskFilter(8,
                            BlurMaskFilter.Blur.NORMAL);
                    mPaint.setMaskFilter(blur);
                    cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                            size, mPaint);

                    mPaint.setMaskFilter(null);

                    if (!isPlayback && size >= 5) {
                        removeundo();
                        histpenstyle.add(49);
                        histgap.add(-1F);
                        histNolayer.add(drawatlayer);
                        histcol.add(mPaint.getColor());
                        histalpha.add(255);
                        histpensize.add(size);
                        Path temp = new Path();
                        temp.moveTo(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
                        temp.lineTo(v[Matrix.MTRANS_X] + 4,
                                v[Matrix.MTRANS_Y] + 4);
                        histpath.add(new Path(temp));
                        temp.reset();
                        temp = null;
                        histsymtry.add(0);
                        No_img = histpenstyle.size() - 1;
                    }
                }
                cvlayers.drawCircle(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], 0.8f,
                        mPaint);
                radius = (float) Math.random() * MAXR;

                float distanceX = (float) Math.random() * MAXDIS;
                float distanceY = (float) Math.random() * MAXDIS;

                cvlayers.drawCircle(v[Matrix.MTRANS_X] - distanceX, v[Matrix.MTRANS_Y]
                        - distanceY, radius, mPaint);
                cvlayers.drawCircle(v[Matrix.MTRANS_X] + distanceX, v[Matrix.MTRANS_Y]
                        + distanceY, radius / 2, mPaint);
                d += advance;
                i++;
            }

        if (radius > 5) {
            dispath = len + advance;
        } else
            dispath = len;
        if (GlobalParam.isBlindMode == false) invalidate();
    }


    private void all_random_down() {
        // Math.random() * 3 truncated gives 0, 1 or 2.
        rand_tool = (int) (Math.random() * 3);
        setSwitchClr();
    }

    /**
     * Runs the chosen sub-tool on p. Sub-tools 0 and 1 also draw the mirrored path when isSymetric
     * is set; sub-tool 2 draws no mirror here.
     */
    private void all_random_move(Path p) {

        switch (rand_tool) {
            case 0:
                splatter_shapes(p);
                if (isSymetric) {
                    splatter_shapes(mPath_sym);
                }
                break;
            case 1:
                splatter_shapes_flux(p);
                if (isSymetric) {
                    splatter_shapes_flux(mPath_sym);
                }
                break;
            case 2:
                randStrokRond(p);

                break;
            case 3:
                randpetitpoints(p);
                if (isSymetric) {
                    randpetitpoints(p);
                }
                break;
        }

    }

    /**
     * Sets the paint to a colour picked at random from a fixed table of packed ARGB ints.
     */
    private void setSwitchClr() {
        int[] clrs = {-197380, -2105377, -5131855, -7895161, -16579837, -8996, -24930, -65536, -1703936,
                -3407872, -10838, -18064, -32256, -886016, -2527744, -4170, -7297, -14592, -1855232,
                -4221696, -123, -170, -256, -1184512, -2697728, -1572959, -2556059, -4260096, -6500096,
                -8015360, -2949194, -5767312, -10289408, -11480832, -13003776, -1573148, -4063558,
                -8716692, -12535999, -12350142, -2818053, -7077898, -16711702, -14170682, -14649992,
                -1312001, -4788737, -14170682, -14649992, -14726324, -1970689, -8210689, -11974402,
                -12368973, -14343064, -726785, -2510337, -8257281, -11206490, -13369242, -598785,
                -1596929, -4325121, -8060750, -10944392, -8965, -24844, -65311, -3080008, -7274368,
                -14879, -31296, -65413, -3407773, -6094769};
        // Math.random() is below 1, so the truncated index stays in range.
        mPaint.setColor(clrs[(int) (Math.random() * clrs.length)]);
    }

    /**
     * Adjusts requested factor z so that dsy divides by it almost evenly, then applies it through
     * zoom. Because zoom truncates dsy / z to an int density, an even division keeps the drawn
     * scale close to z. For example, dsy 480 and z 2.5 leave a remainder of 0, so 2.5 is used
     * unchanged.
     */
    public float regzoom(float z) {
        float threshold_zoom = 0.2f;
        if (z > 10) {
            threshold_zoom = 0.005f;
        }
        // z moves in 0.01 steps, up when it is above orgW and down otherwise, while the remainder
        // lies between the threshold and 10 minus it. The threshold is 0.2, or 0.005 above zoom
        // 10.
        while ((dsy % z) >= threshold_zoom
                && (dsy % z) <= 10 - threshold_zoom && z >= ZOOMMIN
                && z <= ZOOMMAX) {

            if (z > orgW) {
                z += 0.01f;
            } else
                z -= 0.01f;
            if (z > ZOOMMAX || z < 0.5f) {
                break;
            }
        }

        // The applied factor is clamped to between 0.5 and ZOOMMAX; the returned value is not
        // clamped.
        zoom(Math.min(ZOOMMAX, Math.max(z, 0.5f)));

        return z;
    }


    /**
     * Adds the deltas to the scroll offset and redraws. Positive values move the content left or
     * up, because layers are drawn at minus the offset.
     */
    public void scrollMulti(float disx, float disy) {
        scrollX += disx;
        scrollY += disy;
        invalidate();
    }

    /**
     * Flood-fills from a bitmap point on a grid with 3-pixel spacing. A popped point inside the
     * 3-pixel margin that still has the start colour paints a radius-2 circle through cvlayers,
     * which is bound to the current layer, and pushes its neighbours that match. Painting changes
     * its colour, so it is not expanded again, which is what lets the stack empty.
     */
    private void fill_col(int X, int Y) {
        Point[] stack = new Point[mBitmap.get(0).getHeight()
                * mBitmap.get(0).getWidth() / 2];
        Point[] visited = new Point[mBitmap.get(0).getHeight()
                * mBitmap.get(0).getWidth() / 2];
        Point ptcent = new Point();
        ptcent.set(X, Y);
        stack[0] = ptcent;
        int stacksize = 1;
        // A press outside the layer fills nothing.
        if (X < 0 || Y < 0 || X >= mBitmap.get(drawatlayer).getWidth() || Y >= mBitmap.get(drawatlayer).getHeight()) return;
        int fondcol = mBitmap.get(drawatlayer).getPixel(X, Y);
        // An area that already has the fill colour is left as it is.
        if (fondcol == (mPaint.getColor() | 0xFF000000)) return;
        // Opaque filling makes painted pixels exactly the colour that the early return compares
        // against.
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        int w = 3;
        int visitedsum = 0;
        Point[] neighbours = new Point[4];
        while (stacksize > 0) {
            stacksize--;
            ptcent = stack[stacksize];
            visited[visitedsum] = ptcent;

            visitedsum++;

            if (ptcent.x < mBitmap.get(drawatlayer).getWidth() - w && ptcent.x > w
                    && ptcent.y > w
                    && ptcent.y < mBitmap.get(drawatlayer).getHeight() - w
                    && mBitmap.get(drawatlayer).getPixel(ptcent.x, ptcent.y) == fondcol) {

                neighbours[0] = new Point(ptcent.x - w, ptcent.y);
                neighbours[1] = new Point(ptcent.x, ptcent.y - w);
                neighbours[2] = new Point(ptcent.x + w, ptcent.y);
                neighbours[3] = new Point(ptcent.x, ptcent.y + w);
                for (int i = 0; i < 4; i++) {
                    if (mBitmap.get(drawatlayer).getPixel(neighbours[i].x,
                            neighbours[i].y) == fondcol) {
                        stack[stacksize] = neighbours[i];
                        stacksize++;
                    }

                }

                cvlayers.drawCircle(ptcent.x, ptcent.y, w - 1, mPaint);
            }

        }
        // Every popped point, including ones that failed the colour test, gets a radius-3 circle,
        // which covers the gaps between grid points and reaches the region's edge.
        for (int c = 0; c < visitedsum; c++) {
            cvlayers.drawCircle(visited[c].x, visited[c].y, w, mPaint);

        }
        invalidate();
        stack = null;
        visited = null;
        neighbours = null;
        // The stroke alpha is restored after the opaque fill.
        mPaint.setAlpha(GlobalParam.alpha);

    }


    /**
     * Returns a new bitmap of the current layer scaled by z / orgW, so z 2 at orgW 1 doubles it.
     * It returns null when orgW is not positive, when the scale is zero, or when creating the
     * bitmap throws.
     */
    public Bitmap scaleImg(float z) {
        Matrix matrix = new Matrix();
        if (orgW > 0 && mBitmap != null) {
            try {
                float scaleHeight = z / orgW;
                float scaleWidth = z / orgW;
                if (scaleWidth != 0 && scaleHeight != 0) {
                    matrix.postScale(scaleWidth, scaleHeight);
                    return Bitmap.createBitmap(mBitmap.get(drawatlayer), 0, 0,
                            mBitmap.get(drawatlayer).getWidth(), mBitmap.get(
                                    drawatlayer).getHeight(), matrix, false);
                }
            } catch (Exception e) {
                ignore(e);
            }
        }
        return null;
    }


    public float dis2points(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Swallows an exception. Calling toString changes no state.
     */
    public static void ignore(Exception e) {
        e.toString();
    }

    /**
     * Stores a snapshot of layer bitmap mmap after an edit. Snapshots after no_img (the redo tail)
     * are dropped first, then the oldest one when four or more remain, then a full-size copy is
     * appended with its layer index. For example, four snapshots with no_img 3 lose the first,
     * gain the new one and end with no_img 3 again.
     */
    static void cancel_fonc(Bitmap mmap, int layer) {
        if (no_img < mMap.size() - 1) {
            for (int i = mMap.size() - 1; i > no_img; i--) {
                mMap.get(i).recycle();
                mMap.remove(i);
                No_layer.remove(i);
            }
        }
        if (mMap.size() >= 4) {
            mMap.get(0).recycle();

            mMap.remove(0);
            No_layer.remove(0);
        }

        // The copy gets density dsy, the unzoomed value, rather than the zoom density the layer
        // carries.
        Bitmap map = Bitmap.createBitmap(mmap);
        map.setDensity(dsy);
        mMap.add(Bitmap.createBitmap(map));
        No_layer.add(layer);

        if (map != null)
            map.recycle();
        no_img = mMap.size() - 1;


    }

}
