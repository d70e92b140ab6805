/*
 * Shows six canvas-size buttons and opens the drawing screen at the size of the one tapped. In
 * onCreate each button gets a shared listener and a label from getcvSize, which writes curW and
 * curH from the screen size in GlobalParam. The listener recomputes the size for its slot, copies
 * it into GlobalParam, starts CanvasPage and finishes this activity. Two more buttons open the
 * saved drawings or a market search.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class CanvasSize extends Activity {
    /**
     * Last size computed by getcvSize; each call overwrites both, and a tap copies them out before
     * leaving.
     */
    private int curW = 0;
	private int curH = 0;
	private Handler handler = new Handler();
	private int cvsum = 6;
	private Button[] cvNo = new Button[cvsum];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.canvassize);
		
		for(int i=0; i<cvsum; i++){
			// Button ids are looked up by name, "canvas" followed by 1 to 6, so the layout must define
			// all six or setOnClickListener throws on null.
			cvNo[i] = (Button)findViewById(getResources().getIdentifier("canvas"+String.valueOf(i+1),  "id", "com.quadator.magicdoodle"));		
		    cvNo[i].setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
		    	int i;
		    	// Maps the clicked view back to its slot by id; every button shares this listener,
		    	// so the search stops at a match before reaching cvsum.
		    	for(i=0; i<cvsum && v.getId()!=cvNo[i].getId(); i++);
		    	cvNo[i].setBackgroundColor(Color.YELLOW);
		    	
				getcvSize(i+1);
				
				GlobalParam.curW = curW;
	    		GlobalParam.curH = curH;
	    		paintView.isPlayAnimMode = false;
		        startActivity(new Intent(CanvasSize.this, CanvasPage.class));
		        CanvasSize.this.finish();
	        }
	        });

		    // Passing 1 to 6 labels buttons 2 to 6 with their sizes; slot 1 keeps its layout text
		    // because getcvSize never labels it.
		    getcvSize(i+1);
		}
		
		// Leaves curW and curH at the slot 1 values, which stay 0 by 0 unless the screen is taller
		// than 805 and narrower than 500.
		getcvSize(2);
		getcvSize(1);
        
        Button bt_gallery = (Button)findViewById(R.id.bt_ok);
        bt_gallery.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
		     progressSetting("打开相册");	
		     startActivity(new Intent(CanvasSize.this, MyDrawings.class));
		     CanvasSize.this.finish();
	        }
	    });
        
        Button ebook_bt = (Button)findViewById(R.id.ebook_bt);
        ebook_bt.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	    String url = "http://market.android.com/search?q=digital mobile artist";
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity( i );
	        }
	    });
	}	

    void getcvSize(int cv){
	    switch(cv){
	    case 1:
	    	curW = 0;
			curH = 0;
	    	if(GlobalParam.ScreenH > 805 && GlobalParam.ScreenW < 500) {
	    		curW = Math.min(GlobalParam.ScreenW, 480);
	    		curH = 724;
	    	}
	    	break;
	    case 2:
	    	if(GlobalParam.ScreenH > 790 && GlobalParam.ScreenW < 500) {
	    		curW = 550;
	    		curH = 550;
	    	}
	    	else {	    	
	    		// Example: a 720 by 1280 screen gives (1280 + 720) / 2.1 = 952, so a 952X952
	    		// square.
	    		curW = (int) ((GlobalParam.ScreenH + GlobalParam.ScreenW) / 2.1f);
	    		curH = curW;
	    	}
	    	break;	    
	    case 3:
	    	curW = GlobalParam.ScreenW;
	    	// Keeps a 480:640 ratio at full screen width, so width 480 gives height 640; cases 4
	    	// and 5 do the same with 610 and 576.
	    	curH = (int)(curW * 640.0f / 480.0f);
	    	break;
	    case 4:
	    	curW = GlobalParam.ScreenW;
	    	curH = (int)(curW * 610.0f / 480.0f);
	    	break;
	    case 5:
	    	curW = GlobalParam.ScreenW;
	    	curH = (int)(curW * 576.0f / 480.0f);
	    	break;
	    case 6:
	    	if(GlobalParam.ScreenH > 790 && GlobalParam.ScreenW < 500) {
	    		curW = 360;
	    		curH = 720;
	    	}
	    	else {
	    		curW = (int) (GlobalParam.ScreenW*0.75f);
	    		curH = curW*2;
	    	}

	    	// Sets height to twice the width whichever branch ran, so 360 gives 720 and 600 gives
	    	// 1200.
	    	curH = (int)(curW * 720.0f / 360.0f);
	    	break;
	    }
	    if(cv>1) cvNo[cv-1].setText(String.valueOf(curW)+"X"+String.valueOf(curH));
    }
    
    public void progressSetting(String title){
     	// Shows a dialog that has no progress bar and can't be cancelled. The worker thread posts
     	// dismiss through handler, which was created with the activity, so the dialog closes on
     	// the UI thread.
     	final ProgressDialog pd = ProgressDialog.show(this, title, "请稍后...", true, false);
     	new Thread(new Runnable(){	  
			public void run() {
	   	    	try {
	    	    	synchronized(this) {
	    	    	}
	    		}   
	    		catch (Exception e) {	    			    		
	    		}
	    		handler.post(new Runnable(){
	    			public void run() {
	    			     pd.dismiss();
	    			}
	    			});	
			}   	
   		}).start();    
     	
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			// Back finishes this screen and still goes on to the default handling.
			finish();		
		}
	
		return super.onKeyDown(keyCode, event);	
	}
    
}
