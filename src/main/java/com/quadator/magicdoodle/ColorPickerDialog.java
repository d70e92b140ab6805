/*
 * Shows a modal colour picker made of a hue ring, a centre swatch and two horizontal bars, one
 * running from black to the current colour and one from the current colour to white, with HSV and
 * RGB readouts underneath. Touching the ring picks a hue from the touch angle, and touching a bar
 * blends between that bar's two end colours. A press that starts and ends on the swatch commits
 * the colour. Committing calls the listener, updates the recent-colour list and the pen through
 * savelastcol, and then either fills the current layer as the background with an undo entry (when
 * GlobalParam.setbg is set) or repaints the colour button. The drawing and the touch code share
 * static GlobalParam fields, the satpos/valuepos marker positions among them, so the markers keep
 * their place from one dialog to the next.
 */
package com.quadator.magicdoodle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The dialog only stores the listener and the initial colour; onCreate builds all views, and the
 * inner view reaches back into the outer text fields and colpicker.
 */
public class ColorPickerDialog extends AlertDialog {

    /**
     * Receives the committed ARGB colour once the user releases on the centre swatch.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Called directly from the view's ACTION_UP handler when a colour is committed.
     */
    private final OnColorChangedListener mListener;
    /**
     * Seeds the swatch paint, both bar gradients, the hsv array and the first RGB readout.
     */
    private final int mInitialColor;

    /**
     * Draws and hit-tests in a coordinate system whose origin is the ring centre (CENTER_X,
     * CENTER_Y), so every x/y below is relative to that centre.
     */
    private class ColorPickerView extends View {
        /**
         * Only the touch handler's angle-to-unit conversion uses this; the hue marker in onDraw
         * uses Math.PI.
         */
        private static final float PI = 3.1415925F;
        private Paint mShadePaint, mTintPaint;
        private final Paint mPaint;
        /**
         * Its colour is the candidate colour. It is public because savelastcol and the commit code
         * read it through colpicker.
         */
        public final Paint mCenterPaint;
        /**
         * Hue stops for the ring; the first and last entries are equal, so the sweep closes
         * without a seam.
         */
        private final int[] mColors;
        /**
         * Slot 0 is replaced with the current colour in onDraw, so the lower bar runs from that
         * colour to white.
         */
        private final int[] mTintColors;
        /**
         * Slot 1 is replaced with the current colour in onDraw, so the upper bar runs from black
         * to that colour.
         */
        private final int[] mShadeColors;

        /**
         * Mirrors mCenterPaint's colour as hue in degrees plus saturation and value in 0..1; it is
         * refreshed with colorToHSV after every change and drives the hue marker and the readouts.
         */
        public float[] hsv=new float[3];
        /**
         * Sizes are scaled from a 320-unit reference width; at ScreenW 640 the centre lands at 232
         * and CENTER_RADIUS at 87.
         */
        private final int CENTER_X = (int) (GlobalParam.ScreenW*116.0/320.0);
        private final int CENTER_Y = (int) (GlobalParam.ScreenW*116.0/320.0);
        private final int CENTER_RADIUS= (int) ( (43.5)*GlobalParam.ScreenW/320.0);
        private Paint positnPaint;
        /**
         * When false, the next onDraw keeps the existing bar gradients, so dragging along a bar
         * does not turn the bar's end colour into the colour just picked from it.
         */
        private boolean mRedrawHSV;
        /**
         * True when the gesture began inside the swatch; such a gesture only toggles the halo and
         * never picks a colour.
         */
        private boolean mTrackingCenter;
        /**
         * Whether the finger is currently inside the swatch during a centre gesture; it sets the
         * halo's alpha.
         */
        private boolean mHighlightCenter;
        /**
         * Holds the tiled checkerboard shader that drawtransparentbg creates.
         */
        private Shader mBG;

        /**
         * Builds the paints from the starting colour, fills in the shared marker positions if they
         * are unset, and seeds hsv.
         */
        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            mColors = new int[] {
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                    0xFFFFFF00, 0xFFFF0000};
            // Centred at 0,0 because onDraw translates the canvas to the ring centre first; the
            // null positions spread the stops evenly around the circle.
            Shader s = new SweepGradient(0, 0, mColors, null);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Style.STROKE);
            // Ring thickness is 48 units of the 320-unit reference width.
            mPaint.setStrokeWidth( 48*GlobalParam.ScreenW/320.0f );

            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);


            // y_hs is the lower edge of the upper bar. Screens narrower than 320 move the bars up;
            // for example ScreenW 240 gives CENTER_Y 87 and an offset of 60 - 20, so y_hs is 127,
            // while wider screens add nothing.
            y_hs = CENTER_Y + 60 + Math.min(0,(GlobalParam.ScreenW-320)/4);
            // Half-width of both bars. Bars span -x_hs..x_hs, and touch positions are mapped to a
            // 0..1 blend over that span.
            x_hs = CENTER_X + 20;

            // Radius of the ring's stroke centreline, set so that the stroke's outer edge sits at
            // CENTER_X; at width 320 this gives 116 - 24 = 92.
            r = CENTER_X - mPaint.getStrokeWidth()*0.5f;

            mShadeColors = new int[] {
                    0xFF000000, color
            };

            mTintColors = new int[] {
                    color, 0xFFFFFFFF
            };

            mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mShadePaint.setStrokeWidth(10);

            mTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTintPaint.setStrokeWidth(10);

            mRedrawHSV=true;

            positnPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
            positnPaint.setStrokeWidth(3);
            positnPaint.setColor(0x88FFFFFF);
            positnPaint.setStyle(Style.STROKE);

            // -1000 marks an unset position. The default x_hs - 20, which equals CENTER_X, puts
            // the marker at the right end of the upper bar, where it shows the pure colour.
            if ( GlobalParam.satpos == -1000) {
                GlobalParam.satpos = x_hs -20;
            }

            // The default -CENTER_X puts the marker at the left end of the lower bar, where that
            // bar also shows the pure colour.
            if (GlobalParam.valuepos == -1000) {
                GlobalParam.valuepos = -x_hs + 20;
            }

            Color.colorToHSV(color, hsv);

            drawtransparentbg();
        }

        /**
         * Ring centreline radius, used for drawing, for the hue marker and for the ring's hit box.
         */
        float r ;
        /**
         * Bar reference values in centred coordinates; both are set once in the constructor.
         */
        float y_hs, x_hs;


        /**
         * Drawing order, back to front: a translucent disc, the hue ring, the swatch, both bars,
         * the white-and-dark markers and, during a centre gesture, the halo.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.translate(CENTER_X, CENTER_Y);
            int c=mCenterPaint.getColor();
            if(mRedrawHSV){
                // Rebuilds each bar's gradient from the live swatch colour, over -x_hs..x_hs, so
                // the touch handler's linear blend matches what is drawn.
                mShadeColors[1]=c;
                mShadePaint.setShader(new LinearGradient(-x_hs, 0, x_hs, 0, mShadeColors, null, Shader.TileMode.CLAMP));

                mTintColors[0]=c;
                mTintPaint.setShader(new LinearGradient(-x_hs, 0, x_hs, 0, mTintColors, null, Shader.TileMode.CLAMP));
            }

            // positnPaint is shared by several shapes, so its style and colour are set before each
            // use; here it is a translucent white fill behind the ring.
            positnPaint.setStrokeWidth(r);
            positnPaint.setStyle(Style.FILL);
            positnPaint.setColor(0xAAFFFFFF);
            canvas.drawOval(new RectF(-r, -r, r, r), positnPaint);

            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);

            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            // The upper bar is 30 scaled units tall and ends at y_hs, the same band that the touch
            // handler tests.
            canvas.drawRect(new RectF(-x_hs,y_hs, x_hs, y_hs-(GlobalParam.ScreenW*30/320.0f)),mShadePaint);

            // The lower bar lies 20 to 50 scaled units below y_hs, again matching its touch test.
            canvas.drawRect(new RectF(-x_hs,y_hs+GlobalParam.ScreenW*50/320.0f, x_hs, y_hs+GlobalParam.ScreenW*20/320.0f),mTintPaint);

            positnPaint.setStrokeWidth(3);
            positnPaint.setStyle(Style.STROKE);
            positnPaint.setColor(0x88FFFFFF);
            // The bar markers sit at the vertical middle of each bar: 15 is half of 30, and 35 is
            // the midpoint of 20..50.
            canvas.drawCircle(GlobalParam.satpos, y_hs-(GlobalParam.ScreenW*15/320.0f) , GlobalParam.ScreenW*10/320.0f , positnPaint);

            canvas.drawCircle(GlobalParam.valuepos ,y_hs+(GlobalParam.ScreenW*35/320.0f) , GlobalParam.ScreenW*10/320.0f , positnPaint);


            // The sweep's stops run clockwise on screen while hue values increase
            // counter-clockwise, so hue h sits at screen angle -h, which is why the sine is
            // negated. For example, hue 90 gives (0, -r), the top of the ring.
            float huex= r * (float)Math.cos(hsv[0] * Math.PI /180);
            float huey= -r * (float)Math.sin(hsv[0] * Math.PI /180);

            canvas.drawCircle(huex,huey, mPaint.getStrokeWidth()/2, positnPaint);

            // A darker inner circle 3 px smaller is drawn inside each white marker, so the markers
            // stay visible on both light and dark colours.
            positnPaint.setColor(0x88000000);
            positnPaint.setStrokeWidth(1);
            canvas.drawCircle(GlobalParam.satpos, y_hs-(GlobalParam.ScreenW*15/320.0f), GlobalParam.ScreenW*10/320.0f -3, positnPaint);
            canvas.drawCircle(GlobalParam.valuepos , y_hs+(GlobalParam.ScreenW*35/320.0f), GlobalParam.ScreenW*10/320.0f -3, positnPaint);
            canvas.drawCircle(huex, huey, mPaint.getStrokeWidth()/2 - 3, positnPaint);
            positnPaint.setStyle(Style.FILL);
            canvas.drawCircle(huex, huey,1, positnPaint);

            positnPaint.setStyle(Style.STROKE);
            // The halo is a stroke just outside the swatch, fully opaque while the finger is
            // inside and half transparent otherwise.
            if (mTrackingCenter) {
                mCenterPaint.setStyle(Style.STROKE);

                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);

                mCenterPaint.setStyle(Style.FILL);
                // setAlpha changed the swatch colour's alpha, so restoring c puts back the exact
                // colour that is being picked.
                mCenterPaint.setColor(c);
            }
            // Re-armed on every draw, so only the draw that directly follows a bar drag skips the
            // gradient rebuild.
            mRedrawHSV=true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measure specs are ignored. At width 320 the view is 232 by 342: (116 + 55) × 2 =
            // 342 is tall enough for both bars below the ring.
            setMeasuredDimension( (CENTER_X) *2, (int) ( (CENTER_Y + 55*GlobalParam.ScreenW/320.0f)*2  ));
        }

        /**
         * Linear blend of one channel, rounded; for example ave(0, 255, 0.5) = 0 + round(127.5) =
         * 128.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }

        /**
         * Maps unit 0..1 onto evenly spaced stops. With 7 stops, unit 0.25 gives p = 1.5, so i is
         * 1 and the result is halfway between colors[1] and colors[2]. The clamps keep colors[i+1]
         * in range at unit 1 and beyond.
         */
        private int interpColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;

            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        /**
         * Only in background mode: drops every history entry after No_img, from the end down, then
         * appends one entry with style -1700 and the background colour, nulls for the other
         * fields, and moves No_img to it. All eight parallel lists are trimmed and extended
         * together so their indices stay aligned.
         */
        private void undotraces(){
            if(GlobalParam.setbg){
                for(int i=paintView.histpenstyle.size()-1;i>paintView.No_img;i--){
                    paintView.histcol.remove(i);
                    paintView.histalpha.remove(i);
                    paintView.histgap.remove(i);
                    paintView.histpensize.remove(i);
                    paintView.histpath.remove(i);
                    paintView.histsymtry.remove(i);
                    paintView.histNolayer.remove(i);
                    paintView.histpenstyle.remove(i);
                }

                paintView.histpenstyle.add(-1700);
                paintView.histNolayer.add(paintView.drawatlayer);
                paintView.histcol.add(GlobalParam.clr_bg);
                paintView.histalpha.add(null);
                paintView.histgap.add(null);
                paintView.histpensize.add(null);
                paintView.histpath.add(null);
                paintView.histsymtry.add(null);
                paintView.No_img=paintView.histpenstyle.size()-1;
                paintView.cancel_fonc(paintView.mBitmap.get(paintView.drawatlayer), paintView.drawatlayer); // snapshot for undo
            }
        }

        /**
         * Coordinates are shifted to the ring centre first, so every region test below is centred.
         * inCenter is a true circular test against CENTER_RADIUS.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;

            switch (event.getAction()) {
                // A press on the swatch only starts centre tracking. A press elsewhere falls
                // through into ACTION_MOVE, so the first touch already picks a colour.
                case MotionEvent.ACTION_DOWN:
                    mTrackingCenter = inCenter;
                    if (inCenter) {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (mTrackingCenter) {
                        if (mHighlightCenter != inCenter) {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }
                    } else if( ( x>=-x_hs && x<=x_hs && y<=y_hs && y >= y_hs-(GlobalParam.ScreenW*30/320.0f) ) ){
                        int c0 = mShadeColors[0];
                        int c1 = mShadeColors[1];
                        // p is the fraction across the bar: x = -x_hs gives 0 (black), x = 0 gives
                        // 0.5, and x = x_hs gives 1 (the current colour).
                        float p = (x_hs+x)/(2*x_hs) ;
                        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
                        int r = ave(Color.red(c0), Color.red(c1), p);
                        int g = ave(Color.green(c0), Color.green(c1), p);
                        int b = ave(Color.blue(c0), Color.blue(c1), p);

                        mCenterPaint.setColor(Color.argb(a, r, g, b));
                        // Stops the next onDraw from rebuilding this bar around the new colour.
                        // The stored x makes the marker follow the finger.
                        mRedrawHSV=false;
                        GlobalParam.satpos=x;

                        Color.colorToHSV(mCenterPaint.getColor(), hsv);
                        invalidate();
                    }
                    else if( ( x>=-x_hs && x<=x_hs && y<=y_hs+(GlobalParam.ScreenW*50/320.0f) && y >= y_hs+(GlobalParam.ScreenW*20/320.0f) ) ){
                        int c0 = mTintColors[0];
                        int c1 = mTintColors[1];
                        // The same position fraction is used for the lower bar, where 0 is the
                        // current colour and 1 is white.
                        float p = (x_hs+x)/(2*x_hs) ;
                        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
                        int r = ave(Color.red(c0), Color.red(c1), p);
                        int g = ave(Color.green(c0), Color.green(c1), p);
                        int b = ave(Color.blue(c0), Color.blue(c1), p);
                        mCenterPaint.setColor(Color.argb(a, r, g, b));
                        mRedrawHSV=false;
                        GlobalParam.valuepos=x;
                        Color.colorToHSV(mCenterPaint.getColor(), hsv);

                        invalidate();
                    } else if( ( x>=-r -10 && x<=r +10) && ( y>=-r-10 && y<=r+10)){
                        // In screen coordinates, with y pointing down, a touch straight below the
                        // centre gives π/2 and therefore unit 0.25. Negative angles wrap by +1
                        // into 0..1, matching the clockwise sweep of mColors.
                        float angle = (float) Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle/(2*PI);
                        if (unit < 0) {
                            unit += 1;
                        }
                        mCenterPaint.setColor(interpColor(mColors, unit));
                        // A new hue moves both markers 10 px in from the bar ends that show the
                        // pure hue: the right end of the upper bar and the left end of the lower
                        // bar.
                        GlobalParam.valuepos= - x_hs + 10;
                        GlobalParam.satpos= x_hs - 10;
                        Color.colorToHSV(mCenterPaint.getColor(), hsv);
                        invalidate();
                    }
                    // Readouts are refreshed after every press or move outside the swatch, whether
                    // or not a region was hit. H is truncated to whole degrees, and S and V become
                    // truncated percentages.
                    h_text.setText("       H: " + String.valueOf( (int) colpicker.hsv[0] ) );
                    s_text.setText("     S: " + String.valueOf( (int) (colpicker.hsv[1] *100) ) + "%");
                    v_text.setText("     V: " + String.valueOf( (int)( colpicker.hsv[2] *100) ) + "%" );
                    r_text.setText("       R: " + String.valueOf( Color.red(mCenterPaint.getColor() ) ) );
                    g_text.setText("     G: " + String.valueOf( Color.green(mCenterPaint.getColor() ) ) );
                    b_text.setText("     B: " + String.valueOf( Color.blue(mCenterPaint.getColor() ) ) );

                    break;
                case MotionEvent.ACTION_UP:
                    // A colour is committed only when the gesture both started and ended inside
                    // the swatch; dragging out and releasing just drops the halo.
                    if (mTrackingCenter) {
                        if (inCenter) {
                            mListener.colorChanged(mCenterPaint.getColor());
                            // Runs while setbg still holds its value, because savelastcol branches
                            // on it.
                            savelastcol();

                            if(GlobalParam.setbg){
                                // clr_bg is set before undotraces, so the new history entry
                                // records the new background. setbg is cleared only afterwards,
                                // because undotraces does nothing without it.
                                GlobalParam.clr_bg = colpicker.mCenterPaint.getColor();

                                // Fills the whole current layer bitmap with the chosen colour.
                                paintView.mBitmap.get(paintView.drawatlayer).eraseColor(colpicker.mCenterPaint.getColor());
                                undotraces();
                                GlobalParam.setbg= false;

                            } else {
                                // A full 360° arc filled with clr1, which savelastcol has just
                                // set, becomes the colour button's image; its size is 28/480 of
                                // screen width, 28 px at width 480.
                                ShapeDrawable sp = new ShapeDrawable(new ArcShape(0.0f, 360f));
                                sp.getPaint().setColor(GlobalParam.clr1);
                                sp.getPaint().setAlpha(0xFF);
                                sp.setIntrinsicHeight((int) (GlobalParam.ScreenW * 28 / 480.0f));
                                sp.setIntrinsicWidth((int) (GlobalParam.ScreenW * 28 / 480.0f));
                                CanvasPage.bt_color.setImageDrawable(sp);
                                CanvasPage.bt_color.setBackgroundResource(R.drawable.color_wheel_button);
                            }

                            dismiss();
                        }

                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    break;
            }
            return true;
        }

        public void drawtransparentbg(){
            // 2×2 tile of alternating light and grey pixels, repeated in both directions.
            Bitmap bm= Bitmap.createBitmap(new int[]{0xFFFFFFFF,0xFFBBBBBB,0xFFBBBBBB,0xFFFFFFFF}, 2, 2, Bitmap.Config.RGB_565);
            mBG=new BitmapShader(bm, Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
            Matrix m = new Matrix();
            m.setScale(6, 6); // adapter la taille
            mBG.setLocalMatrix(m);
        }

        /**
         * Forces the swatch opaque and, if its colour differs from the current pen or background
         * colour, moves that colour to the end of lastcolor. A colour already in the list is
         * removed first so that it appears only once. It then applies the colour to the pen or to
         * the background.
         */
        public void savelastcol() {
            colpicker.mCenterPaint.setAlpha(0xFF);
            int col;
            if (GlobalParam.setbg){
                col = GlobalParam.clr_bg;
            } else {
                col = GlobalParam.clr1;
            }

            if( colpicker.mCenterPaint.getColor() != col) {
                int i;

                for (i = 0; i < GlobalParam.lastcolor.size(); i++) {
                    if (GlobalParam.lastcolor.get(i) == colpicker.mCenterPaint.getColor()) {
                        GlobalParam.lastcolor.remove(i);
                        break;
                    }
                }
                // When the loop found nothing and the list already holds lastcolsum entries, the
                // oldest entry at index 0 is dropped to make room.
                if (i == GlobalParam.lastcolor.size() && GlobalParam.lastcolor.size() >= CanvasPage.lastcolsum) {
                    GlobalParam.lastcolor.remove(0);
                }
                GlobalParam.lastcolor.add(colpicker.mCenterPaint.getColor());
            }

            if(!GlobalParam.setbg){
                paintView.mPaint.setColor(colpicker.mCenterPaint.getColor());
                GlobalParam.clr1= colpicker.mCenterPaint.getColor();
                // Styles 48 through 61 keep their own alpha; every other style gets the global
                // alpha applied again on top of the new colour.
                if (!(paintView.pen_style >= 48 && paintView.pen_style < 62) ) {
                    paintView.mPaint.setAlpha(GlobalParam.alpha);
                }

                // Styles above 4 use a bitmap brush, which has to be recoloured with the new pen
                // colour.
                if(paintView.pen_style >4){
                    colpicker.brushcol(GlobalParam.clr1, paintView.pen_style);
                }

            } else {
                GlobalParam.clr_bg = colpicker.mCenterPaint.getColor();
            }
        }

        /**
         * Chooses a brush mask drawable by style number. Styles with no case leave bmp null, and
         * the method then does nothing. Otherwise it builds paintView.img, a recoloured copy of
         * the mask the same size as the mask.
         */
        public void brushcol(int col1, int style){
            Bitmap bmp = null;
            switch (style) {
                case 5:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.smallrond_brush);
                    break;
                case 6:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.round_brush);
                    break;
                case 7:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.square_brush);
                    break;
                case 9:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_1);
                    break;
                case 10:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_2);
                    break;
                case 11:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_3);
                    break;
                case 12:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_4);
                    break;
                case 13:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_5);
                    break;
                case 14:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_6);
                    break;
                case 15:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_7);
                    break;
                case 16:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_8);
                    break;
                case 17:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_9);
                    break;
                case 18:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_10);
                    break;
                case 19:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_11);
                    break;
                case 20:
                case 66:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_12);
                    break;
                case 21:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_13);
                    break;
                case 22:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_14);
                    break;
                case 23:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_15);
                    break;
                case 24:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_16);
                    break;
                case 25:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_17);
                    break;
                case 26:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_18);
                    break;
                case 27:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_19);
                    break;
                case 28:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_20);
                    break;
                case 29:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_21);
                    break;
                case 30:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_22);
                    break;
                case 31:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_23);
                    break;
                case 32:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_24);
                    break;
                case 33:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_25);
                    break;
                case 34:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_26);
                    break;
                case 35:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_27);
                    break;
                case 36:
                case 63:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_28);
                    break;
                case 37:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_29);
                    break;
                case 38:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_30);
                    break;
                case 39:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_31);
                    break;
                case 40:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_31_antislash);
                    break;
                case 41:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_32);
                    break;
                case 42:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_33);
                    break;
                case 43:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_34);
                    break;
                case 44:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hatch_35);
                    break;
                case 45:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.solid_brush);
                    break;
                case 46:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.eraser_11);
                    break;
                case 47:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.eraser_12);
                    break;
                case 54:
                case 64:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.splattur);
                    break;
                case 61:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.crayon_conte_3);
                    break;
                case 62:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pencil_2);
                    break;
                case 65:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.crayon_conte_3);
                    break;



            }

            if (bmp != null) {
                // col is filled column by column (outer loop i over width, inner loop j over
                // height), so pixel (i, j) sits at index i × height + j, which the second loop
                // reads back.
                int col[] = new int[bmp.getWidth() * bmp.getHeight()];
                int num = 0;
                paintView.img = Bitmap.createBitmap( bmp.getWidth() , bmp.getHeight() , Config.ARGB_8888);

                // The pen is made opaque while its colour is read for styles 6 and 7, and is given
                // the global alpha again once the image is built.
                paintView.mPaint.setAlpha(0xFF);
                int penstyle = paintView.pen_style;

                for (int i = 0; i < bmp.getWidth(); i++) {
                    for (int j = 0; j < bmp.getHeight(); j++) {
                        // Style 7 paints every pixel solid; style 6 paints only the mask's
                        // non-zero pixels. Both use the background colour instead of the pen
                        // colour while isRubber is set.
                        if (penstyle == 7 || penstyle == 6){
                            if ( (penstyle == 7) ) {
                                if( !GlobalParam.isRubber ){
                                    col[num] = paintView.mPaint.getColor();
                                } else {
                                    col[num] = GlobalParam.clr_bg;
                                }
                            }else
                            if (paintView.pen_style == 6){
                                if( bmp.getPixel(i, j) != 0) {
                                    if( !GlobalParam.isRubber ) {
                                        col[num] = paintView.mPaint.getColor();
                                    } else {
                                        col[num] = GlobalParam.clr_bg;
                                    }
                                }
                                else { col[num]=0x00000000; }
                            }
                        } else {

                            if( bmp.getPixel(i, j) != 0) {
                                int a = 0xFF;
                                int r = Color.red( GlobalParam.clr1 );
                                int g = Color.green( GlobalParam.clr1 );
                                int b = Color.blue( GlobalParam.clr1 );
                                // + and - bind before <<, so a + 0xFF - 0xFF cancels and the mask
                                // pixel's own alpha becomes the top byte. For example, mask alpha
                                // 0x80 with clr1 0xFF102030 gives 0x80102030.
                                col[num] = (Color.alpha(bmp.getPixel(i, j)) + a - 0xFF<<24) | (r<<16) | (g<<8) | b;

                            }  else {
                                col[num] = 0x00000000;
                            }
                        }
                        num++;
                    }
                }

                Canvas newCanvas = new Canvas();
                newCanvas.setBitmap(paintView.img);
                Paint newPen = new Paint();

                for (int i = 0; i < bmp.getWidth(); i++) {
                    for (int j = 0; j < bmp.getHeight(); j++) {

                        newPen.setColor(col[i * bmp.getHeight() + j]);
                        newCanvas.drawCircle(i, j, 0.5f, newPen);
                        // setPixel writes the exact ARGB value after the half-pixel circle is
                        // drawn, so every pixel of img ends up equal to its col entry.
                        paintView.img.setPixel(i, j, col[i * bmp.getHeight() + j]);
                    }
                }
                col=null;
                paintView.mPaint.setAlpha(GlobalParam.alpha);
                // Only the decoded mask is recycled; paintView.img holds the result.
                bmp.recycle();
            }
        }
    }

     /**
      * Created when the dialog is constructed; onCreate sets their initial text, and the view's
      * touch handler keeps them up to date.
      */
     TextView h_text = new TextView(getContext());
    TextView s_text = new TextView(getContext());
    TextView v_text = new TextView(getContext());
    TextView r_text = new TextView(getContext());
    TextView g_text = new TextView(getContext());
    TextView b_text = new TextView(getContext());

    /**
     * Assigned in onCreate; the inner view reaches its own hsv and swatch paint through this
     * reference.
     */
    private  ColorPickerView colpicker;


    /**
     * Only stores its arguments; every view is built later, in onCreate.
     */
    public ColorPickerDialog(Context context, OnColorChangedListener listener,int initialColor) {
        super(context);

        mListener = listener;
        mInitialColor = initialColor;

    }
    /**
     * Builds a title row (palette button, title, save button), the picker, an HSV row and an RGB
     * row, stacked in a screen-sized layout that sits inside a ScrollView, so the content scrolls
     * when the screen is short.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                dismiss();
            }
        };


        GlobalParam.isPalette= false;
         ImageButton clr_palette = new ImageButton(getContext());
        clr_palette.setMaxHeight(30);
        clr_palette.setMaxWidth(30);
        clr_palette.setBackgroundResource(R.drawable.color_choice_button2);
        clr_palette.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the colPalette activity and closes this dialog.
                v.getContext().startActivity( new Intent(v.getContext(), colPalette.class ));
                dismiss();
            }

        });

         colpicker= new ColorPickerView(getContext(), l, mInitialColor);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFBBB7AC);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(5,5,5,5);



       layout.addView(colpicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        Color.colorToHSV(mInitialColor, colpicker.hsv);

        h_text.setTextColor(Color.BLACK);
        s_text.setTextColor(Color.BLACK);
        v_text.setTextColor(Color.BLACK);
        r_text.setTextColor(Color.RED);
        g_text.setTextColor(Color.rgb(0,78, 18));
        b_text.setTextColor(Color.BLUE);

        // Each readout is a third of the screen width, so each row holds three readouts side by
        // side.
        r_text.setWidth(GlobalParam.ScreenW/3);
        g_text.setWidth(GlobalParam.ScreenW/3);
        b_text.setWidth(GlobalParam.ScreenW/3);

        h_text.setWidth(GlobalParam.ScreenW/3);
        s_text.setWidth(GlobalParam.ScreenW/3);
        v_text.setWidth(GlobalParam.ScreenW/3);

        h_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        s_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        v_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        r_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        g_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        b_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);


        // The first readouts come from the initial colour; for example a saturation of 0.756 shows
        // as 75%.
        h_text.setText("       H: " + String.valueOf( (int) colpicker.hsv[0] ) );
        s_text.setText("     S: " + String.valueOf( (int) (colpicker.hsv[1] *100 ) ) + "%");
        v_text.setText("     V: " + String.valueOf( (int) (colpicker.hsv[2] *100 ) ) + "%");
        r_text.setText("       R: " + String.valueOf( Color.red(mInitialColor) ) );
        g_text.setText("     G: " + String.valueOf( Color.green(mInitialColor) ) );
        b_text.setText("     B: " + String.valueOf( Color.blue(mInitialColor) ) );


        ImageButton addlastcol_bt= new ImageButton(getContext());
        addlastcol_bt.setBackgroundResource(R.drawable.save_to_last_colors_button);
        addlastcol_bt.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ));

        addlastcol_bt.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                // Records and applies the swatch colour through savelastcol without closing the
                // dialog or calling the listener.
                colpicker.savelastcol();
                Toast.makeText(getContext(), "保存到最近颜色", Toast.LENGTH_SHORT).show();
            }
        });

        TextView title_text = new TextView(this.getContext());

        title_text.setText("自定义颜色");
        // Title width starts at 210 px and grows 0.7 px per pixel of screen width beyond 320; at
        // width 480 it is 112 + 210 = 322 px. Its height is a fixed 40 px.
        title_text.setLayoutParams(new LinearLayout.LayoutParams( (int)( (float)(GlobalParam.ScreenW-320) * .7f) +210 ,40));
        title_text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        title_text.setTextColor(0xFFDDDDDD);
        title_text.setTextSize(18);
        title_text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);



        LinearLayout layout_title = new LinearLayout(getContext());
        layout_title.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        layout_title.setBackgroundColor(0xFF666666);
        layout_title.addView(clr_palette);
        layout_title.addView(title_text);
        layout_title.addView(addlastcol_bt);



        LinearLayout layout_hsv = new LinearLayout(getContext());
        layout_hsv.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        layout_hsv.setOrientation(LinearLayout.HORIZONTAL);
        layout_hsv.addView(h_text);
        layout_hsv.addView(s_text);
        layout_hsv.addView(v_text);

         LinearLayout layout_rgb = new LinearLayout(getContext());
        layout_rgb.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        layout_rgb.setOrientation(LinearLayout.HORIZONTAL);
        layout_rgb.addView(r_text);
        layout_rgb.addView(g_text);
        layout_rgb.addView(b_text);

        LinearLayout layoutbg = new LinearLayout(this.getContext());
        layoutbg.setBackgroundColor(0xFFBBB7AC);
        // The content column is exactly the screen size, and the ScrollView around it lets the
        // user scroll to whatever does not fit.
        layoutbg.setLayoutParams(new LinearLayout.LayoutParams(GlobalParam.ScreenW, GlobalParam.ScreenH));
        layoutbg.setOrientation(LinearLayout.VERTICAL);
        layoutbg.addView(layout_title);
        layoutbg.addView(layout);
        layoutbg.addView(layout_hsv);
        layoutbg.addView(layout_rgb);

         ScrollView scrollview = new ScrollView(getContext());
        scrollview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollview.addView(layoutbg);
        setContentView(scrollview);
    }
}
