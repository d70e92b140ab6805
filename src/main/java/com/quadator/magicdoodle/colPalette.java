/*
 * Lets the user choose a pen or background colour from sixteen built-in swatch palettes, a colour
 * wheel dialog, a recent-colour menu or an eyedropper, then writes the choice into shared drawing
 * state and closes. Swatch taps, the preview and the OK button all go through saveandback. It
 * calls savestate to copy pencol1 and bg_col into GlobalParam and paintView.mPaint and to erase
 * the active layer when a background was picked, then rebuilds the tinted brush bitmap and the
 * canvas colour button before finishing. A long press sets the static isOpenwheel flag, saves, and
 * starts a new instance of this activity, whose onCreate sees the flag and opens
 * ColorPickerDialog; live changes arrive through colorChanged. All shared state lives in static
 * fields of GlobalParam, paintView and CanvasPage, which this code reads without null checks.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements the dialog's listener so the colour wheel can push each new colour straight into the
 * drawing paint.
 */
public class colPalette extends Activity implements ColorPickerDialog.OnColorChangedListener {
	
	/**
	 * Number of swatch views named col1 to col81 in the layout; every palette array must have at
	 * most this many entries, because setcolview indexes col[] by palette position.
	 */
	private int COLSUM = 81;
	/**
	 * View ids of the swatches: entry i is the id of the view named "col(i+1)". Click handlers
	 * search this array to map a tapped view back to its palette index.
	 */
	private int[] colId=new int[COLSUM];
	/**
	 * The palette on screen, as packed ARGB ints. They are negative because the alpha byte is set
	 * high. Each *_palette method replaces it, and entry i colours swatch i.
	 */
	private int[] colselect;
	/**
	 * Integer division, so a screen height of 800 gives 1, 1280 gives 2, and anything under 480
	 * gives 0. Math.max then lifts 0 to 1, so swatches are 50, 100 and 50 px wide in those cases.
	 */
	private int scale = GlobalParam.ScreenH/480;
	private int size_rond = 50*Math.max(scale,1);
	private ImageView[] col = new ImageView[COLSUM];
	/**
	 * -1 means nothing has been picked in this session; savestate, saveandback and the colour
	 * wheel button test for it before using the value.
	 */
	private int pencol1 = -1;
	private int bg_col = -1;
	/**
	 * Static so it outlives the instance that finishes and is seen by the instance that the
	 * long-press handlers start.
	 */
	private static boolean isOpenwheel = false;
	/**
	 * Size of the pen preview swatch, scaled the same way as size_rond: 40 px at scale 0 or 1, and
	 * 80 px at scale 2.
	 */
	private int prevuH = 40*Math.max(scale,1);
	private int prevuW = 40*Math.max(scale,1);
	
	/**
	 * Callback from ColorPickerDialog. Only the live paint changes; GlobalParam.clr1, pencol1 and
	 * the recent-colour list are left as they were.
	 */
	@Override
	public void colorChanged(int color)
	{
		paintView.mPaint.setColor(color);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.colpallet);
        // Sets the shared GlobalParam.isPalette flag to true on every creation.
        GlobalParam.isPalette = true;
        
        // Set by a long-press handler in the previous instance. The wheel is seeded with the
        // colour being edited, which that instance's savestate has just written into GlobalParam.
        if(isOpenwheel)
        {
        	int col;
        	if(GlobalParam.setbg)
        		col = GlobalParam.clr_bg;
        	else
        		col = GlobalParam.clr1;
        	ColorPickerDialog clrdialog = new ColorPickerDialog(this, this, col);
        	// Dismissing the wheel finishes this activity without saveandback, so only what
        	// colorChanged wrote into the paint takes effect.
        	clrdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog){
        			finish();
        		}
        	});
        	clrdialog.show();
        	// Cleared right after showing, so the next ordinary open shows the palette without the
        	// wheel; the rest of onCreate still builds the palette underneath the dialog.
        	isOpenwheel = false;
        }
        
        // The preview area's background shows the background colour. Tapping it commits the
        // current picks and closes, as the OK button does.
        RelativeLayout row = (RelativeLayout)findViewById(R.id.previewlayout);
        row.setBackgroundColor(GlobalParam.clr_bg);
        row.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveandback();
			}

			
		});        
        
        ImageView imgcol1=(ImageView) findViewById(R.id.imgcol1);
        // Eight radii give an x and y radius of 5 px for each of the four corners; the null
        // arguments make a filled rounded rectangle with no inner hole.
        ShapeDrawable sp_col1= new ShapeDrawable(new RoundRectShape(new float[]{5,5,5,5,5,5,5,5}, null,null));
        sp_col1.setIntrinsicHeight(prevuH);
        sp_col1.setIntrinsicWidth(prevuW);
        sp_col1.getPaint().setColor(GlobalParam.clr1);
        // Forces the preview opaque whatever alpha the stored colour carries.
        sp_col1.getPaint().setAlpha(255);
        imgcol1.setImageDrawable(sp_col1);
        imgcol1.setOnClickListener(new View.OnClickListener() {
 			
 			public void onClick(View v) {
 				saveandback();
 			}

 			
 		});
        
        // Sets the flag before saveandback, because savestate clears GlobalParam.setbg only when
        // isOpenwheel is false. The relaunched instance therefore still knows whether to edit the
        // background.
        imgcol1.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				isOpenwheel = true;
				saveandback();
				GlobalParam.satpos = -1000;
        		GlobalParam.valuepos = -1000;
				startActivity(new Intent(colPalette.this, colPalette.class));
				return true;
			}
        });
        
        // getIdentifier looks each view id up by the name "col1" to "col81" in the app package and
        // returns 0 when no such id exists.
        for(int i=0;i<COLSUM;i++)
        {
        	colId[i] = getResources().getIdentifier("col"+String.valueOf(i+1), "id",
                    "com.quadator.magicdoodle");
        }
        for(int i=0;i<COLSUM;i++)
        {
        	// Every swatch gets the same two listeners. The palette index is recovered from the
        	// clicked view's id, because the anonymous classes do not capture i.
        	col[i]=(ImageView) findViewById(colId[i]);
        	col[i].setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					int number;
					// Linear search over colId. The index found also indexes colselect, which
					// holds the palette currently shown.
					for(number=0;number<COLSUM;number++)
						if(colId[number]==v.getId()) break;
					RadioGroup group2 = (RadioGroup) findViewById(R.id.radiogroup2);
            	    int checkedId2 = group2.getCheckedRadioButtonId();	
            	    // radiogroup2 decides whether the pick goes to the pen or the background. If
            	    // neither button is checked, the pick is dropped but saveandback still runs.
            	    if(checkedId2 == R.id.radiopen1)
            	    	pencol1 = colselect[number];
            	    else if(checkedId2 == R.id.radionbackground)
            	    	bg_col = colselect[number];
            	    // preview
            	    if(checkedId2 == R.id.radionbackground)
            	    {
            	    	RelativeLayout row = (RelativeLayout)findViewById(R.id.previewlayout);
            	        row.setBackgroundColor(bg_col);
            	    }
            	    else if(checkedId2 == R.id.radiopen1)
            	    {
            	    	ImageView imgcol1=(ImageView) findViewById(R.id.imgcol1);
            	        ShapeDrawable sp_col1= new ShapeDrawable(new RoundRectShape(new float[]{5,5,5,5,5,5,5,5}, null,null));
            	        sp_col1.setIntrinsicHeight(prevuH);
            	        sp_col1.setIntrinsicWidth(prevuW);
            	        sp_col1.getPaint().setColor(pencol1);
            	        sp_col1.getPaint().setAlpha(255);
            	        imgcol1.setImageDrawable(sp_col1);
            	    }          	    
            	    // A single tap commits and closes at once, so the preview update above is
            	    // visible only for an instant.
            	    saveandback();
				}
			});
        	// Long press records the pick like a tap, then relaunches with the wheel open.
        	// savestate copies the pick into GlobalParam.clr1 or clr_bg, and the new instance
        	// seeds the wheel from those fields.
        	col[i].setOnLongClickListener(new View.OnLongClickListener() {
    			
    			public boolean onLongClick(View v) {
    				// Set before saveandback for the same reason as in the preview's long press:
    				// savestate then keeps GlobalParam.setbg.
    				isOpenwheel = true;
    				int number;
    				for(number=0;number<COLSUM;number++)
    					if(colId[number]==v.getId()) break;
    				RadioGroup group2 = (RadioGroup) findViewById(R.id.radiogroup2);
                	int checkedId2 = group2.getCheckedRadioButtonId();	
                	if(checkedId2 == R.id.radiopen1)
                		pencol1 = colselect[number];
                	else if(checkedId2 == R.id.radionbackground)
                		bg_col = colselect[number];
                	// The palette lookup must come before this call, because savestate nulls
                	// colselect, col and colId.
                	saveandback();
        			GlobalParam.satpos = -1000;
            		GlobalParam.valuepos = -1000;
    				startActivity(new Intent(colPalette.this, colPalette.class));
    				return true;
    			}
            });
        }
        // GlobalParam.No_palette picks the starting palette. A value outside 0 to 15 builds none,
        // leaving colselect null and the swatches unpainted.
        switch(GlobalParam.No_palette)
        {
		case 0: colorscale_palette();
			break;
		case 1: prismacolor_palette();
			break;
		case 2: firewater_palette();
			break;
		case 3: pencilcol_palette();
			break;
		case 4: vangogh_palette();
			break;
		case 5: rembrandtpastel_palette();
			break;
		case 6: rembrandtwatercol_palette();
			break;
		case 7: acrylic_palette();
			break;
		case 8: skin_palette();
			break;
		case 9: coolcol_palette();
			break;
		case 10: warmcol_palette();
			break;
		case 11: weak_palette();
			break;
		case 12: greysatu_palette();
			break;
		case 13: greyscale_palette();
			break;
		case 14: earthsky_palette();
			break;
		case 15: nocturne_palette();
			break;
        }
        
        // Syncs the theme radio button and the label with the starting palette. The listener is
        // attached only later, so these check calls do not rebuild the palette a second time.
        TextView text = (TextView) findViewById(R.id.palettename);
        RadioGroup group1 = (RadioGroup) findViewById(R.id.radiogroup1);
        switch(GlobalParam.No_palette)
        {
        case 0: group1.check(R.id.radiotheme0);
        		text.setText("色标");
        	break;
        case 1: group1.check(R.id.radiotheme1);
        		text.setText("标记");
    		break;
        case 2: group1.check(R.id.radiotheme2);
        		text.setText("水与火");
    		break;
        case 3: group1.check(R.id.radiotheme3);
        		text.setText("彩笔");
    		break;
        case 4: group1.check(R.id.radiotheme4);
        		text.setText("油画");
			break;
        case 5: group1.check(R.id.radiotheme5);
        		text.setText("粉彩");
    		break;
        case 6: group1.check(R.id.radiotheme6);
        		text.setText("水彩");
			break;
        case 7: group1.check(R.id.radiotheme7);
        		text.setText("亚克力");
			break;
        case 8: group1.check(R.id.radiotheme8);
        		text.setText("肤色");
			break;
        case 9: group1.check(R.id.radiotheme9);
        		text.setText("冷色调");
			break;
        case 10: group1.check(R.id.radiotheme10);
        		text.setText("暖色调");
			break;
        case 11: group1.check(R.id.radiotheme11);
        		text.setText("弱饱和");
			break;
        case 12: group1.check(R.id.radiotheme12);
        		text.setText("灰色饱和度");
			break;
        case 13: group1.check(R.id.radiotheme13);
        		text.setText("灰度");
			break;
        case 14: group1.check(R.id.radiotheme14);
        		text.setText("天与地");
			break;
        case 15: group1.check(R.id.radiotheme15);
        		text.setText("夜色");
			break;
        }
        RadioGroup group2 = (RadioGroup) findViewById(R.id.radiogroup2);
        // When the background is not being edited, the background option is disabled and greyed,
        // so every pick goes to the pen.
        if(!GlobalParam.setbg)
        {
        	group2.check(R.id.radiopen1);
        	RadioButton bt3 = (RadioButton) findViewById(R.id.radionbackground);
        	bt3.setEnabled(false);
        	bt3.setTextColor(Color.LTGRAY);
        }
        else
        	group2.check(R.id.radionbackground);
        
        // Switching theme rebuilds the swatches and the label without closing. checkedId is -1
        // when the group is cleared, and then nothing changes.
        group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == -1) return;
				TextView text = (TextView) findViewById(R.id.palettename);
				if(checkedId == R.id.radiotheme0)
				{
					colorscale_palette();
					text.setText("色标");
				}
				if(checkedId == R.id.radiotheme1)
				{
					prismacolor_palette();
					text.setText("标记");
				}
				else if(checkedId == R.id.radiotheme2)
				{
					firewater_palette();
					text.setText("水与火");
				}
				else if(checkedId == R.id.radiotheme3)
				{
					pencilcol_palette();
					text.setText("彩笔");
				}
				else if(checkedId == R.id.radiotheme4)
				{
					vangogh_palette();
					text.setText("油画");
				}
				else if(checkedId == R.id.radiotheme5)
				{
					rembrandtpastel_palette();
					text.setText("粉彩");
				}
				else if(checkedId == R.id.radiotheme6)
				{
					rembrandtwatercol_palette();
					text.setText("水彩");
				}
				else if(checkedId == R.id.radiotheme7)
				{
					acrylic_palette();
					text.setText("亚克力");
				}
				else if(checkedId == R.id.radiotheme8)
				{
					skin_palette();
					text.setText("肤色");
				}
				else if(checkedId == R.id.radiotheme9)
				{
					coolcol_palette();
					text.setText("冷色调");
				}
				else if(checkedId == R.id.radiotheme10)
				{
					warmcol_palette();
					text.setText("暖色调");
				}
				else if(checkedId == R.id.radiotheme11)
				{
					weak_palette();
					text.setText("弱饱和");
				}
				else if(checkedId == R.id.radiotheme12)
				{
					greysatu_palette();
					text.setText("灰色饱和度");
				}
				else if(checkedId == R.id.radiotheme13)
				{
					greyscale_palette();
					text.setText("灰度");
				}
				else if(checkedId == R.id.radiotheme14)
				{
					earthsky_palette();
					text.setText("天空和大地");
				}
				else if(checkedId == R.id.radiotheme15)
				{
					nocturne_palette();
					text.setText("夜色");
				}
			}
	    });
        
        // Commits whatever has been picked so far, or only the palette choice if nothing was
        // picked, and closes.
        ImageButton bt_ok = (ImageButton) findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveandback();
			}
		});
        
        // Seeds the wheel with the pending pick for the current target, falling back to the stored
        // global colour when nothing has been picked yet (-1).
        ImageButton clrwheel_bt = (ImageButton) findViewById(R.id.bt_clrwheel);
        clrwheel_bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				int clr;
				if(GlobalParam.setbg)
				{
					if(bg_col == -1)
						clr = GlobalParam.clr_bg;
					else
						clr = bg_col;
				}
				else
				{
					if(pencol1 == -1)
						clr = GlobalParam.clr1;
					else
						clr = pencol1;
				}
    			ColorPickerDialog clrdialog = new ColorPickerDialog(colPalette.this, colPalette.this, clr);
    			// Closing the wheel finishes without savestate: pending pencol1 or bg_col picks
    			// and the palette choice are not saved, and only colorChanged's effect on the
    			// paint remains.
    			clrdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    				public void onDismiss(DialogInterface dialog){
    					finish();
    				}
    			});
    			clrdialog.show();
			}
		});
        
        // Arms eyedropper mode on the drawing view and shows its indicator, then closes without
        // saving any pick from this screen.
        ImageButton eyedropper_bt = (ImageButton) findViewById(R.id.eyedrop_bt);
        eyedropper_bt.setOnClickListener(new View.OnClickListener() {
 			
 			public void onClick(View v) {
 				paintView.isEyedrop =true;
 				CanvasPage.eyedropImg.setBackgroundColor(paintView.mPaint.getColor());
 				float[] outerRadii = new float[] {4,4,4,4,4,4,4,4};
 	            // An inset of 2 px on each side with inner radii cuts the inside out of the shape,
 	            // leaving a black 2 px rounded ring. The indicator's background, set to the
 	            // current paint colour, shows through the hole.
 	            RectF   insetRectangle = new RectF(2,2,2,2);
 	            float[] innerRadii = new float[] {4,4,4,4,4,4,4,4};
 	            ShapeDrawable eyedropcols =new ShapeDrawable(new RoundRectShape(outerRadii, insetRectangle, innerRadii));
 	            eyedropcols.setIntrinsicWidth(30);
 	            eyedropcols.setIntrinsicHeight(30);
 	            eyedropcols.getPaint().setColor(Color.BLACK);
 	            CanvasPage.eyedropImg.setImageDrawable(eyedropcols);
 	            CanvasPage.eyedropImg.setVisibility(View.VISIBLE);
 				finish();
 			}
 		});
    }
    
    /**
     * Each palette method swaps in a new colour array and repaints the swatches through
     * setcolview; the methods differ only in their data.
     */
    void colorscale_palette()
    {
    	colselect = null;
    	colselect = new int[]{-197380, -2105377, -5131855, -7895161, -16579837, -8996, -24930, -65536, -1703936,
    			-3407872, -10838, -18064, -32256, -886016, -2527744, -4170, -7297, -14592, -1855232, -4221696, -123,
    			-170, -256, -1184512, -2697728, -1572959, -2556059, -4260096, -6500096, -8015360, -2949194, -5767312,
    			-10289408, -11480832, -13003776, -1573148, -4063558, -8716692, -12535999, -12350142, -2818053, -7077898,
    			-16711702, -14170682, -14649992, -1312001, -4788737, -14170682, -14649992, -14726324, -1970689,
    			-8210689, -11974402, -12368973, -14343064, -726785, -2510337, -8257281, -11206490, -13369242, -598785,
    			-1596929, -4325121, -8060750, -10944392, -8965, -24844, -65311, -3080008, -7274368, -14879, -31296,
    			-65413, -3407773, -6094769
    	};
    	setcolview();
    }
    
    void prismacolor_palette()
    {
    	colselect = null;
    	colselect = new int[]{-14018233, -10869414, -9033621, -8644273, -6022558, -6214277, -4254091, -2004067,
    			-4225358, -3896650, -2509104, -2707249, -16044709, -9584951, -9125686, -4662563, -16759237, -16755397,
    			-11096529, -5060352, -2825650, -3023027, -2496646, -2168433, -10994921, -9350614, -8429509, -1334429,
    			-1662607, -1866166, -2251264, -529152, -797331, -599954, -661105, -529244, -3524293, -3190196, -3977647,
    			-2673382, -2271686, -1469804, -2202268, -1401956, -1598821, -866654, -533041, -9036754, -5037761,
    			-2606018, -2673592, -2748041, -2679967, -1803615, -604973, -670766, -601891, -332561, -9620172,
    			-8634579, -7514817, -4107209, -2134199, -1468798, -1001305, -865334, -799798, -729889, -463893
    	};
    	setcolview();
    }
    
    void firewater_palette()
    {
    	colselect = null;
    	colselect = new int[]{-1342305, -754026, -1207657, -1401176, -804929, -1534852, -1267832, -675456, -1458327,
    			-1715068, -270466, -265832, -5742472, -3908489, -5156775, -3455917, -2139290, -2526862, -4431001,
    			-2793386, -689045, -1206687, -1068957, -669094, -137125, -5509, -9091498, -7062703, -6078645, -4114618,
    			-3849921, -4697006, -6731185, -5487290, -4504253, -2002864, -1280191, -539116, -207568, -270326,
    			-9994886, -12359045, -11505789, -13802879, -13272413, -13213825, -12424812, -15499829, -13472343,
    			-13144661, -12559983, -11704149, -9731911, -7302451, -7296343, -7685711, -8408907, -10043690, -10439705,
    			-9587740, -9586197, -11624466, -9391637, -8079631, -8609572, -8086059, -6182438, -4539668, -5646388,
    			-4200731, -5580838, -3674121, -5577991, -5645314, -4923907, -5977098, -5450754, -3218434, -4338194,
    			-5259545
    	};
    	setcolview();
    }
    
    void pencilcol_palette()
    {
    	colselect = null;
    	colselect = new int[]{-3388852, -3587501, -90965, -518337, -234363, -1171124, -3654821, -568171, -21555,
    			-281388, -629585, -3847025, -4111216, -1324832, -1660711, -7388027, -230658, -7114835, -9214019,
    			-13481551, -5195833, -3813146, -14649603, -15043118, -15120266, -9921843, -15571531, -6566165, -8203282,
    			-15820358, -5446162, -9119261, -8659229, -15368072, -14898057, -6298945, -9654656, -8978565, -5576055,
    			-2951282, -4534162, -66014, -986992, -3249, -202619, -535191, -271496, -1257060, -1587304, -20926,
    			-9286617, -140875, -12373, -350098, -2847654, -23435, -100553, -5936817, -2255756, -98488, -4954545,
    			-1343907, -102837, -148044, -99218, -44215, -4301481, -56028, -592138, -3291710, -6909042, -16579837};
    	setcolview();
    }
    
    void vangogh_palette()
    {
    	colselect = null;
    	colselect = new int[]{-11910584, -12701132, -10535366, -8899271, -7000009, -9814468, -5361867, -6462940,
    			-8103886, -5674946, -9213121, -12890048, -10654653, -13875917, -15250143, -16550312, -16357313,
    			-16484280, -16411034, -16473256, -4007629, -16358819, -16474989, -13223063, -16364948, -16157784,
    			-16472378, -15637844, -16486989, -13808482, -9555833, -5952392, -10864569, -3458266, -4707520, -4315330,
    			-3462864, -2418087, -7267280, -4510927, -3200462, -2940375, -1691852, -3005139, -3195609, -2411221,
    			-686813, -494553, -413314, -143257, -4455, -1657578, -485599, -2061280, -146156, -1460209, -9717,
    			-1789120, -134130, -197380
    	};
    	setcolview();
    }
    
    void rembrandtpastel_palette()
    {
    	colselect = null;
    	colselect = new int[]{-460296, -5789878, -526780, -1687, -674724, -3914, -87752, -142663, -889541, -284533,
    			-445124, -13897, -999243, -476488, -2476465, -2595202, -1006139, -4116151, -2393469, -2088047, -4697695,
    			-2326856, -605216, -10071900, -6851151, -2900266, -15487007, -3810572, -15566173, -15559474, -10502173,
    			-4791568, -15561593, -12998003, -4466237, -9321896, -5976686, -9202101, -7429046, -3877784, -10644652,
    			-2369182, -1974097, -9406659, -5662121, -3024982, -1791399, -2711452, -1454427, -3569832, -4247224,
    			-2524799, -1929611, -1658216, -995134, -12957133, -8359085, -4807549, -4234412, -3377324, -268079,
    			-7059916, -1988193, -7453607, -3558467, -11459031, -8038301, -8892870, -3825272, -7500670, -13088172,
    			-9799809, -4471348, -9804184, -12567775, -7893100, -3288619, -15658735
    	};
    	setcolview();
    }
    
    void rembrandtwatercol_palette()
    {
    	colselect = null;
    	colselect = new int[]{-16174546, -16240336, -16108493, -16102840, -13675454, -15843271, -11252678, -10333644,
    			-12696264, -10600122, -8304831, -7320251, -6991800, -5676213, -8039869, -3175615, -4488893, -4756154,
    			-2914747, -16421811, -14651312, -9721775, -16019883, -16360895, -16292795, -16499408, -16228029,
    			-16422068, -16341925, -16214184, -16404639, -16424381, -16482208, -16434879, -16497562, -16232856,
    			-16556661, -16559997, -16418377, -16291422, -16420434, -14528094, -13280614, -12951379, -12435065,
    			-13157251, -12240544, -7778678, -8367528, -7714456, -4566416, -9484221, -8501948, -7386039, -5418413,
    			-6013636, -4307902, -2995899, -2666941, -2010043, -2073022, -538035, -2009534, -2266816, -2132932,
    			-1801904, -406450, -928210, -867534, -4806334, -1605057, -1799369, -1602252, -1467082, -930777, -77000,
    			-331944, -921733, -1052437, -197380
      };
    	setcolview();
    }
    
    void acrylic_palette()
    {
    	colselect = null;
    	colselect = new int[]{-2236963, -3406, -208, -1476, -4810, -9413, -678602, -15291, -15216, -17748, -102592,
    			-2539451, -770754, -4051147, -8905685, -5740485, -9786294, -15506364, -8223417, -4935089, -15168427,
    			-15637185, -15890806, -15878715, -15825720, -15834456, -13614720, -8752971, -14668739, -4013373,
    			-6184543, -7897238, -5469039, -1459358, -3961014, -4563648, -15658735, -328966
    	};
    	setcolview();
    }
    
    void skin_palette()
    {
    	colselect = null;
    	colselect = new int[]{-7697782, -9276814, -10000537, -12895428, -15132390, -461376, -1327760, -4690088,
    			-7188686, -8834801, -11329524, -13132, -339527, -339784, -139818, -600123, -862520, -594967, -1323075,
    			-2506594, -2317443, -5739684, -8032935, -140352, -1328487, -1923446, -1131369, -4093845, -3107488,
    			-8760776, -10797510, -11187129, -3369367, -8311761, -8892612, -5479612, -6923205, -8507376
      };
      	setcolview();
    }
    
    void coolcol_palette()
    {
    	colselect = null;
    	colselect = new int[]{-204063, -12082, -89902, -956009, -1029977, -58961, -2547337, -8375950, -6873024,
    			-9756346, -1057552, -535811, -679180, -33027, -1159695, -1168918, -2535982, -5999965, -5092942,
    			-9484172, -666383, -3354882, -2839810, -3309057, -4578824, -6150695, -8962918, -8642443, -11984786,
    			-12311479, -1513732, -2764033, -5527297, -8947715, -11974402, -14671881, -14604596, -12368973,
    			-14343064, -14671539, -2097665, -6423047, -9240583, -8718089, -11601409, -13764356, -14170682,
    			-13912399, -14649992, -14726324, -1704986, -2688809, -6226275, -8716692, -10556051, -14287820,
    			-12197568, -12535999, -12350142, -14587616, -65794, -16514044
    	};
    	setcolview();
    }
    
    void warmcol_palette()
    {
    	colselect = null;
    	colselect = new int[]{-4625, -471861, -616295, -888736, -50110, -978421, -2812903, -5427405, -9891568,
    			-12972014, -199700, -340275, -351833, -940948, -490421, -99793, -39379, -3246813, -3258333, -6534622,
    			-66349, -554, -77400, -25210, -24975, -284081, -18328, -478656, -2722228, -5605040, -327721, -142190,
    			-76170, -11963, -468705, -3560393, -12784, -3302121, -3037581, -3104190, -131410, -263033, -183, -1743,
    			-2828731, -5130688, -2700006, -5724878, -9012447, -11579870, -3278689, -6422678, -6752170, -8730071,
    			-8661481, -9726960, -12803063, -12488688, -12632560, -14463968
    	};
    	setcolview();
    }
    
    void weak_palette()
    {
    	colselect = null;
    	colselect = new int[]{-1911593, -2770749, -5082742, -8371372, -12183252, -2107952, -2899781, -5273991, -8433337,
    			-12179424, -1908269, -2763844, -5199237, -8160437, -12172255, -1906474, -3088962, -6111109, -9138870,
    			-12433120, -2101542, -3874884, -7815046, -11236022, -13874400, -2495782, -4334141, -8338293, -11891628,
    			-14595543, -2167836, -4269617, -8077658, -11629706, -14267580, -2563614, -4074278, -8148809, -11372152,
    			-14269111, -2105110, -3947044, -8092233, -11579771, -14342583, -2173210, -3622436, -7509320, -10865015,
    			-13691063, -1648664, -2836261, -5674566, -8899959, -12315319, -1254682, -2443052, -4822103, -7915654,
    			-12052667
    	};
    	setcolview();
    }
    
    void greysatu_palette()
    {
    	colselect = null;
    	colselect = new int[]{-2238762, -3161401, -6323058, -9219492, -12441806, -2172202, -3291454, -6189431, -9282987,
    			-12373717, -2105386, -3158333, -6053492, -9146026, -12500950, -2433325, -3287867, -6444149, -9733548,
    			-12499156, -2235175, -3615804, -7230582, -13482454, -13614296, -2497831, -4075581, -7624048, -11174564,
    			-14337494, -2432291, -3878195, -7492961, -10978450, -13810625, -2235679, -3418921, -7495770, -10850696,
    			-13745852, -2302497, -3815471, -7434075, -11052939, -13750205, -2171935, -3685936, -7174235, -10662027,
    			-13293755, -2041120, -2898218, -6256985, -9351047, -12507580, -1778463, -2898735, -5666141, -8957585,
    			-12310718
    	};
    	setcolview();
    }
    
    void greyscale_palette()
    {
    	colselect = null;
    	colselect = new int[]{-2435373, -3488578, -4474964, -6251634, -8225423, -9804197, -11054263, -12370122,
    			-14212068, -16514044, -920581, -2236177, -3223067, -5393979, -6446667, -7828320, -9210489, -11250331,
    			-12566197, -14474715, -990483, -1517339, -3161651, -4937805, -6450788, -8095099, -10069149, -12897224,
    			-12765639, -16514044
    	};
    	setcolview();
    }
    
    void earthsky_palette()
    {
    	colselect = null;
    	colselect = new int[]{-2107747, -2702689, -4543342, -6057333, -3100006, -6378842, -6312771, -7564117, -7366465,
    			-6186578, -4542802, -5463904, -2562864, -1447221, -1384788, -1319506, -2173245, -3488586, -2768207,
    			-4273717, -4865072, -5127209, -3617042, -4277298, -2963248, -2172975, -1247506, -327713, -461857,
    			-135214, -132113, -1120291, -662310, -3353639, -3811883, -3284500, -2365191, -2499860, -2171422,
    			-2039836, -8826551, -10532800, -8428465, -9217977, -8557237, -9868725, -10983347, -10201000, -9147287,
    			-8422031, -9539485, -10329001, -11908282, -11578542, -5220016, -6396337, -4686761, -7113393, -6648982,
    			-8093597, -9275056, -7173748, -7173243, -7041408, -7237760, -8027276, -9405841, -8021096, -3565957,
    			-4549004, -2778001, -3101055, -4609409, -5528715, -7435663, -3359045, -4739419, -4474451, -4606291,
    			-5851997
    	};
    	setcolview();
    }
    
    void nocturne_palette()
    {
    	colselect = null;
    	colselect = new int[]{-11251324, -11778971, -12568505, -14081213, -13620668, -3949108, -8557666, -11714704,
    			-11913888, -12901821, -8949852, -10989204, -13420191, -14273729, -15194557, -4809514, -7700301,
    			-8030293, -9672815, -11119755, -16034301, -16562941, -16564733, -16501244, -16567805, -10452646,
    			-15181309, -16168701, -16499452, -16502268, -9011708, -12424444, -16297724, -16301049, -16305401,
    			-1258343, -1854884, -2122236, -4614652, -6386428, -7895548, -8880636, -9536252, -11701756, -14130428
    	};
    	setcolview();
    }
    
    /**
     * Shows one round swatch per palette entry and hides the rest. colselect must be non-null and
     * no longer than COLSUM.
     */
    private void setcolview()
    {
    	for(int i=0;i<COLSUM;i++)
    	{
    		// INVISIBLE rather than GONE keeps the unused cells' space, so the grid does not
    		// reflow when a shorter palette is shown.
    		if(i<colselect.length)
    			col[i].setVisibility(View.VISIBLE);
    		else
    			col[i].setVisibility(View.INVISIBLE);
    	}
    	ShapeDrawable[] sp = new ShapeDrawable[colselect.length];
    	for(int i=0;i<colselect.length;i++)
    	{
    		// A 0 to 360 degree arc draws a full circle of size_rond px.
    		sp[i] = new ShapeDrawable(new ArcShape(0,360));
    		sp[i].setIntrinsicHeight(size_rond);
    		sp[i].setIntrinsicWidth(size_rond);
    	}
    	for(int i=0;i<colselect.length;i++)
    	{
    		sp[i].getPaint().setColor(colselect[i]);
    		col[i].setImageDrawable(sp[i]);
    	}
    }
    
    /**
     * Copies the picks into shared state, repaints the background layer if needed, remembers the
     * palette and releases the swatch arrays; callers must not touch col, colId or colselect
     * afterwards.
     */
    private void savestate()
    {
    	if(pencol1 != -1) {
    		// Runs before GlobalParam.clr1 is updated, because savelastcol skips a colour equal to
    		// clr1. Called after the assignment, it would never record the new pen colour.
    		savelastcol(pencol1);
    		paintView.mPaint.setColor(pencol1);
    		GlobalParam.clr1 = pencol1;
    		// setColor replaces the paint's alpha with the picked colour's alpha. The user's alpha
    		// is restored except for pen styles 48 to 60, which keep the alpha of the colour
    		// itself.
    		if(paintView.pen_style <48 || paintView.pen_style >= 61)
    			paintView.mPaint.setAlpha(GlobalParam.alpha);
    	}
    	if(bg_col != -1){
    		GlobalParam.clr_bg = bg_col;
    	}
    	else if(bg_col == -1 && pencol1 == -1 && GlobalParam.setbg){
    		GlobalParam.clr_bg = GlobalParam.clr1;
    	}
    	
    	// Same condition as the two branches above: whenever a background colour was set, it is
    	// recorded and the active layer is flood-filled with it, erasing what was drawn there.
    	if(bg_col != -1 || (bg_col == -1 && pencol1 == -1 && GlobalParam.setbg)){
    		savelastcol(GlobalParam.clr_bg);
    		paintView.mBitmap.get(paintView.drawatlayer).eraseColor(GlobalParam.clr_bg);
    		undotraces();
    	}
    	
    	// Stores the theme radio as the palette index, so the next open starts on the same
    	// palette. An unchecked group leaves No_palette unchanged.
    	RadioGroup group1 = (RadioGroup) findViewById(R.id.radiogroup1);
        int checkedId = group1.getCheckedRadioButtonId();
        
        switch (checkedId){
        	case R.id.radiotheme0:
        		GlobalParam.No_palette = 0;
        		break;
        	case R.id.radiotheme1:
        		GlobalParam.No_palette = 1;
        		break;
        	case R.id.radiotheme2:
        		GlobalParam.No_palette = 2;
        		break;
        	case R.id.radiotheme3:
        		GlobalParam.No_palette = 3;
        		break;
        	case R.id.radiotheme4:
        		GlobalParam.No_palette = 4;
        		break;
        	case R.id.radiotheme5:
        		GlobalParam.No_palette = 5;
        		break;
        	case R.id.radiotheme6:
        		GlobalParam.No_palette = 6;
        		break;
        	case R.id.radiotheme7:
        		GlobalParam.No_palette = 7;
        		break;
        	case R.id.radiotheme8:
        		GlobalParam.No_palette = 8;
        		break;
        	case R.id.radiotheme9:
        		GlobalParam.No_palette = 9;
        		break;
        	case R.id.radiotheme10:
        		GlobalParam.No_palette = 10;
        		break;
        	case R.id.radiotheme11:
        		GlobalParam.No_palette = 11;
        		break;
        	case R.id.radiotheme12:
        		GlobalParam.No_palette = 12;
        		break;
        	case R.id.radiotheme13:
        		GlobalParam.No_palette = 13;
        		break;
        	case R.id.radiotheme14:
        		GlobalParam.No_palette = 14;
        		break;
        	case R.id.radiotheme15:
        		GlobalParam.No_palette = 15;
        		break;
        }
        // Background editing lasts one visit, unless a colour wheel relaunch is pending and needs
        // the flag.
        if(GlobalParam.setbg && !isOpenwheel)
        	GlobalParam.setbg = false;
        
        col=null;
    	colId=null;
    	colselect=null;
    }
    
    /**
     * Keeps GlobalParam.lastcolor as a most-recent-last list without duplicates. A colour equal to
     * the current pen colour is not recorded.
     */
    public void savelastcol(int col){
		if( col != GlobalParam.clr1){
			int i;
			// If the colour is already present, it is removed so that re-adding it moves it to the
			// end.
			for(i=0; i<GlobalParam.lastcolor.size();i++ ){
				if(GlobalParam.lastcolor.get(i) == col)
				{
					GlobalParam.lastcolor.remove(i);
					break;
				}
			}
			// Evicts the oldest entry only when nothing was removed and the list is full. With a
			// cap of 6, adding g to [a,b,c,d,e,f] drops a; re-adding c gives [a,b,d,e,f,c] with no
			// eviction.
			if(i== GlobalParam.lastcolor.size() && GlobalParam.lastcolor.size() >= CanvasPage.lastcolsum)
				GlobalParam.lastcolor.remove(0);   		     	
			GlobalParam.lastcolor.add(col);
		}	
	}
    /**
     * Builds a 30 px rounded square filled with the given colour, used as a recent-colour menu
     * icon.
     */
    private ShapeDrawable setDrawbleLastcol( int col)
    {
    	ShapeDrawable eyedropcols =new ShapeDrawable(new RoundRectShape(new float[]{6,6,6,6,6,6,6,6}, null, null));
        eyedropcols.setIntrinsicWidth(30);
        eyedropcols.setIntrinsicHeight(30);
        eyedropcols.getPaint().setColor(col);
        return eyedropcols;
    }
    
    /** Recent colour i, oldest first; 0 marks an empty slot. */
    private int lastcol(int i) {
    	return i < GlobalParam.lastcolor.size() ? GlobalParam.lastcolor.get(i) : 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The recent-colour items are offered only when pen_style is 1 or above 2.
        if(paintView.pen_style > 2 || paintView.pen_style ==1)
        {
        // Item ids 1 to 6 map to list positions 5 down to 0. With six stored colours, item 1 is
        // the newest and item 6 the oldest; missing positions show a transparent icon.
        menu.add(0, 1, 0, "最近颜色 1").setIcon(setDrawbleLastcol( lastcol(5)));
        menu.add(0, 2, 0, "最近颜色 2").setIcon(setDrawbleLastcol( lastcol(4)));
        menu.add(0, 3, 0, "最近颜色 3").setIcon(setDrawbleLastcol( lastcol(3)));
        menu.add(0, 4, 0, "最近颜色 4").setIcon(setDrawbleLastcol( lastcol(2)));
        menu.add(0, 5, 0, "最近颜色 5").setIcon(setDrawbleLastcol( lastcol(1)));
        menu.add(0, 6, 0, "最近颜色 6").setIcon(setDrawbleLastcol( lastcol(0)));
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reverses the id mapping, so item 1 reads position 5. A 0 from lastcol means the slot is
        // empty.
        if(lastcol(6-item.getItemId()) != 0)
        {
        	RadioGroup group2 = (RadioGroup) findViewById(R.id.radiogroup2);
        	int checkedId2 = group2.getCheckedRadioButtonId();	
        	// Unlike a swatch tap, choosing a recent colour only updates the pick and its preview.
        	// The activity stays open until the user commits.
        	if(checkedId2 == R.id.radiopen1)
        		pencol1 = lastcol(6-item.getItemId());
        	else if(checkedId2 == R.id.radionbackground)
        		bg_col = lastcol(6-item.getItemId());
        	// preview
        	if(checkedId2 == R.id.radionbackground)
        	{
        		RelativeLayout row = (RelativeLayout)findViewById(R.id.previewlayout);
        		row.setBackgroundColor(bg_col);
        	}
        	else if(checkedId2 == R.id.radiopen1)
        	{
        		ImageView imgcol1=(ImageView) findViewById(R.id.imgcol1);
        		ShapeDrawable sp_col1= new ShapeDrawable(new RoundRectShape(new float[]{5,5,5,5,5,5,5,5}, null,null));
        		sp_col1.setIntrinsicHeight(prevuH);
        		sp_col1.setIntrinsicWidth(prevuW);
        		sp_col1.getPaint().setColor(pencol1);
        		sp_col1.getPaint().setAlpha(255);
        		imgcol1.setImageDrawable(sp_col1);
        	} 
        }
        else {
        	// The toast reports the menu item id, which matches the item's title number.
        	Toast.makeText(this, "最近颜色"+String.valueOf(item.getItemId())+" 是空的.",Toast.LENGTH_SHORT).show();
        }
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Commits through savestate, then, if a pen colour was picked, rebuilds the brush stamp and
     * the canvas colour button. It always finishes the activity.
     */
    private void saveandback()
    {
    	savestate();
    	if(pencol1 != -1) {
    		// Only textured pen styles above 4 need a recoloured stamp bitmap, and not in rubber
    		// mode.
    		if(paintView.pen_style > 4 && !GlobalParam.isRubber)
    		{
    			Bitmap map = null;
        		// Styles with no case here, such as 8 or 48 to 53, leave map null, so
        		// paintView.img is not rebuilt for them.
        		switch(paintView.pen_style)
        		{
        		case 5:map=BitmapFactory.decodeResource(getResources(), R.drawable.smallrond_brush);
        			break;
        		case 6: map=BitmapFactory.decodeResource(getResources(), R.drawable.round_brush);
        			break;
        		case 7: map=BitmapFactory.decodeResource(getResources(), R.drawable.square_brush);
        			break;
        		case 9: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_1);
        			break;
        		case 10: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_2);
        			break;
        		case 11: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_3);
        			break;
        		case 12: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_4);
        			break;
        		case 13: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_5);
        			break;
        		case 14: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_6);
        			break;
        		case 15: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_7);
        			break;
        		case 16: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_8);
        			break;
        		case 17: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_9);
        			break;
        		case 18: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_10);
        			break;
        		case 19: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_11);	
        			break;
        		case 20: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_12);
        			break;
        		case 21: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_13);
        			break;
        		case 22: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_14);
        			break;
        		case 23: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_15);
        			break;
        		case 24: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_16);
        			break;
        		case 25: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_17);
        			break;
        		case 26: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_18); 
        			break; 
        		case 27: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_19);
        			break; 
        		case 28: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_20);
        			break; 
        		case 29: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_21);
        			break; 
        		case 30: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_22);
        			break; 
        		case 31: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_23);
        			break; 
        		case 32: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_24);
        			break;
        		case 33: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_25);
        			break;
        		case 34: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_26);
        			break;
        		case 35: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_27);
        			break;		
        		case 36: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_28);
        			break;		
        		case 37: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_29);
        			break;		
        		case 38: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_30);
        			break;
        		case 39: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_31);
        			break;
        		case 40: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_31_antislash);
        			break;
        		case 41: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_32);
        			break;
        		case 42: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_33);
        			break;
        		case 43: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_34);
        			break;	
        		case 44: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_35);
        			break;
        		case 45: map=BitmapFactory.decodeResource(getResources(), R.drawable.solid_brush);
        			break;
        		case 46: map=BitmapFactory.decodeResource(getResources(), R.drawable.eraser_11);
    				break;
    			case 47: map=BitmapFactory.decodeResource(getResources(), R.drawable.eraser_12);
    				break;
    			case 54: map=BitmapFactory.decodeResource(getResources(), R.drawable.splattur);
    				break;
    			case 62: map=BitmapFactory.decodeResource(getResources(), R.drawable.pencil_2);
    				break;
    			case 64: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_36);
    				break;
    			case 65: map=BitmapFactory.decodeResource(getResources(), R.drawable.crayon_conte_3);
    				break;
    			case 66: map=BitmapFactory.decodeResource(getResources(), R.drawable.hatch_12);
    				break;
        		}
        		if(map!=null)
        		{
        			// cols is filled column by column (j inner), so pixel (i, j) lands at
        			// i*height+j. For a stamp 2 px high, pixel (1,0) is entry 2.
        			int[] cols =  new int[map.getWidth()*map.getHeight()];
            		paintView.img = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
            		int a,r,g,b;
            		int i,j,num=0,penstyle;
            		if(GlobalParam.isRubber)
        				penstyle = GlobalParam.rubberstyle;
        			else
        				penstyle = paintView.pen_style;
            		
            		// The paint is made opaque first, so getColor in the loop yields a fully
            		// opaque pen colour; the user's alpha is restored after the loop.
            		paintView.mPaint.setAlpha(255);
            		for(i=0; i<map.getWidth();i++)
            		{
            			for(j=0; j<map.getHeight();j++)
            			{
            				if(penstyle == 7 || penstyle == 6)
            				{
            					// Square brush (7): every pixel takes the pen colour, regardless
            					// of the mask.
            					if(paintView.pen_style == 7)
            					{
            						if(!GlobalParam.isRubber)
            							cols[num] = paintView.mPaint.getColor();
            						else
            							cols[num] = GlobalParam.clr_bg;
            					}
            					else if(paintView.pen_style == 6)
            					{
            						// Round brush (6): the mask decides only coverage; any
            						// non-zero pixel becomes the solid pen colour and the rest
            						// stay transparent.
            						if(map.getPixel(i, j)!= 0)
            						{
            							if(!GlobalParam.isRubber)
            								cols[num] = paintView.mPaint.getColor();
            							else
            								cols[num] = GlobalParam.clr_bg;
            						}
            						else
            						{
            							cols[num] = 0;
            						}
            					}
            				}
            				
            				else if(map.getPixel(i, j)!= 0)
            				{
            					// Other stamps keep the mask's own alpha and take the RGB of
            					// GlobalParam.clr1. Because a is 0xff, a-0xff adds 0, so a mask
            					// pixel with alpha 0x80 becomes the pen colour at alpha 0x80.
            					a=0xff; r= Color.red(GlobalParam.clr1); g=Color.green(GlobalParam.clr1); b=Color.blue(GlobalParam.clr1);
                        		cols[num] = Color.argb((int)(Color.alpha(map.getPixel(i, j)) + a-0xff),r, g, b);
            				}
            				else
            					cols[num] = 0;
                        	num++;
            			}
            		}
            		Canvas newCanvas = new Canvas();
            		newCanvas.setBitmap(paintView.img);
            		Paint newPen = new Paint();
            		// cols was filled column by column, so each column holds getHeight() entries
            		for(i=0; i<map.getWidth();i++)
                		for(j=0; j<map.getHeight();j++)
                		{
                			// Each pixel is drawn as a half-pixel dot and then written again with
                			// setPixel; the setPixel value is what the bitmap finally holds.
                			newPen.setColor(cols[i*map.getHeight()+j]);
                			newCanvas.drawCircle(i, j,0.5f, newPen);
                			paintView.img.setPixel(i, j, cols[i*map.getHeight()+j]);
                		}
            		cols=null;
            		paintView.mPaint.setAlpha(GlobalParam.alpha);
            		// The decoded resource is only needed to build paintView.img, so it is
            		// recycled once its pixels are copied.
            		map.recycle();
        		}
                	
    		}
    		// Repaints the canvas colour button as an opaque circle of the new pen colour, sized
    		// relative to screen width: a 720 px wide screen gives 720*28/480 = 42 px.
    		ShapeDrawable sp= new ShapeDrawable(new ArcShape(0,360));
    		sp.getPaint().setColor(GlobalParam.clr1);
    		sp.getPaint().setAlpha(255);
    		sp.setIntrinsicHeight((int)(GlobalParam.ScreenW*28/480.0f));
            sp.setIntrinsicWidth((int)(GlobalParam.ScreenW*28/480.0f)); 	
            CanvasPage.bt_color.setImageDrawable(sp);
            CanvasPage.bt_color.setBackgroundResource(R.drawable.color_choice_button);
    	}
    	
    	finish();
    }
    
    /**
     * When the background is repainted, this makes the change an undo step. Redo entries past
     * No_img are dropped, a background marker is appended, and No_img is moved to it.
     */
    private void undotraces(){
    	if(GlobalParam.setbg){
    		// Removes from the end down to No_img+1 in all eight parallel history lists, which
    		// must stay the same length. With 10 entries and No_img 6, entries 9, 8 and 7 go.
    		for(int i=paintView.histpenstyle.size()-1;i>paintView.No_img ;i--){
    			paintView.histcol.remove(i);
				paintView.histalpha.remove(i);
				paintView.histgap.remove(i);
				paintView.histpensize.remove(i);
				paintView.histpath.remove(i);
				paintView.histsymtry.remove(i);
				paintView.histNolayer.remove(i);
				paintView.histpenstyle.remove(i);
			
    		}
    		// -1700 in histpenstyle marks a background fill. It carries the layer and colour, with
    		// null for the path and pen fields it does not use.
    		paintView.histpenstyle.add(-1700);
    		paintView.histNolayer.add(paintView.drawatlayer);
    		paintView.histcol.add(GlobalParam.clr_bg);
    		paintView.histalpha.add(null);
    		paintView.histgap.add(null);
    		paintView.histpensize.add(null);
    		paintView.histpath.add(null);
    		paintView.histsymtry.add(null);
    		// Points the undo cursor at the new marker. In the example above, the lists grow back
    		// to 8 entries and No_img becomes 7.
    		paintView.No_img = paintView.histpenstyle.size()-1;
    		paintView.cancel_fonc(paintView.mBitmap.get(paintView.drawatlayer), paintView.drawatlayer); // snapshot for undo
    	}
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Releases the swatch arrays. savestate may already have nulled them, and assigning null
    	// again is harmless.
    	colselect=null;
    	col=null;
    	colId=null;
    }
}
