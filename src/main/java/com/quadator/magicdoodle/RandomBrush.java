/*
 * Presents a picker of seven stroke effects. Choosing one writes a numeric style code into the
 * static paintView.pen_style and copies it into CanvasPage.abstractstyle. It then resets the
 * paint's alpha and width and closes the screen. Style code 54 also rebuilds paintView.img from a
 * drawable tinted with GlobalParam.clr1, via brushcol. Two check boxes flip static GlobalParam
 * flags for colour switching and blind mode, and two image buttons either go back or jump to the
 * Brush screen.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RandomBrush extends Activity{
	 private CheckBox randclr_box;
	 private ListView mylistvw;
	 private TextView titretext;
	 
	 @Override
		public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 //in order to prevent the slightly screen rotate
		 //turn this to fix screen
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		 setContentView(R.layout.randombrush);
		 randclr_box=(CheckBox)findViewById(R.id.randclr_box);
		 // For style code 54 the random-colour box is hidden, and each selection handler below
		 // repeats this rule when the style changes.
		 if (paintView.pen_style==54){
			 randclr_box.setVisibility(View.INVISIBLE);
		 }else{
			 randclr_box.setVisibility(View.VISIBLE); 
		 }
		 mylistvw=(ListView)this.findViewById(R.id.randlistvw);
		 titretext=(TextView)this.findViewById(R.id.titre_tool);
		 titretext.setBackgroundColor(Color.GRAY);
		 // The title names the current style code. Any code outside 48 to 54 leaves a blank title
		 // on colour 0xFFFFFF, which as an int has alpha zero and so is fully transparent.
		 switch(paintView.pen_style){
		 case 48:
			 titretext.setText("飞溅");
			 break;
		
		 case 49:
			 titretext.setText("模糊飞溅");
			 break;
			 
		 case 50:
			 titretext.setText("渐变形状");
			 break;

		 case 51:
			 titretext.setText("气泡");
			 break;

		 case 52:
			 titretext.setText("全部随机");
			 break;

		 case 53:
			 titretext.setText("粉尘飘洒");
			 break;
			 
		 case 54:
			 titretext.setText("泼溅");
			 break;

		 default:
			 titretext.setText(" "); 
			 titretext.setBackgroundColor(0xFFFFFF);
		 }
		 ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();   //the data array
         HashMap<String, Object> map;

		 // Row order here is not code order: row 2 maps to code 54 and row 6 to code 50. The
		 // position switches below must stay aligned with this list, not with the code numbers.
		 for(int i=0; i<7; i++)
	     {
	           
	           map = new HashMap<String, Object>();
	           switch(i){ 
	           case 0:
	          	 map.put("图标", R.drawable.splatter);
	          	 map.put("ItemTitle", "     飞溅");
	          	break;
	           
	           case 1:
	          	 map.put("图标", R.drawable.blur_splatter);
	          	 map.put("ItemTitle", "     模糊飞溅");
	          	break;
	           
	           case 2:
	          	 map.put("图标", R.drawable.splash_button);
	          	 map.put("ItemTitle", "     泼溅");
	          	break;
	           
	           case 3:
	          	 map.put("图标", R.drawable.abstract_bubble_button);
	          	 map.put("ItemTitle", "     气泡");
	          	break;
	           
	           case 4:
	          	 map.put("图标", R.drawable.dropping_dust);
	          	 map.put("ItemTitle", "     粉尘飘洒");
	          	break;
	           
	           case 5:
	          	 map.put("图标", R.drawable.random_all);
	          	 map.put("ItemTitle", "     全部随机");
	          	break;
	           
	           case 6:
	          	 map.put("图标", R.drawable.gradient);
	          	 map.put("ItemTitle", "     渐变形状");
	          	break;
	           }
	           mylist.add(map);
	      }
		 // Each map's keys bind, in order, to the row layout's ItemImage and ItemTitle views. The
		 // icon value is a drawable resource id, which SimpleAdapter sets as the image.
		 SimpleAdapter mSchedule = new SimpleAdapter(this, //data source
	          mylist,                                  //ArrayList<HashMap<String, Object>>
	          R.layout.randartlistview,                                  //list item layout
	          new String[] {"图标","ItemTitle"} ,                //Hashmap key
	          new int[] {R.id.ItemImage,R.id.ItemTitle}   //Corresponding to the item view id
	          );
		 mylistvw.setAdapter(mSchedule);  //FEED THE LISTVIEW
		 // Keyboard or trackball selection and a touch click apply the same choice, so this switch
		 // and the one in onItemClick must be kept identical.
		 mylistvw.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position){
				case 0:
					titretext.setText("飞溅");
					titretext.setBackgroundColor(Color.GRAY);
					paintView.pen_style=48;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 1:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("模糊飞溅");
					paintView.pen_style=49;
					randclr_box.setVisibility(View.VISIBLE);
					break;

				case 2:
					// For code 54 the image is rebuilt here, before the style code is set, using
					// the current GlobalParam.clr1.
					brushcol();
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("泼溅");
					paintView.pen_style=54;
					randclr_box.setVisibility(View.INVISIBLE);
					break;
					
				case 3:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("气泡");
					paintView.pen_style=51;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 4:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("粉尘飘洒");
					paintView.pen_style=53;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 5:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("全部随机");
					paintView.pen_style=52;
					randclr_box.setVisibility(View.VISIBLE);
					break;

				case 6:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("渐变形状");
					paintView.pen_style=50;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				}
				
			    // Whatever row was chosen, the paint goes back to opaque with width 1, the chosen
			    // code is mirrored into CanvasPage.abstractstyle, and the picker closes.
			    paintView.mPaint.setAlpha(255);
				paintView.mPaint.setStrokeWidth(1);
			    CanvasPage.abstractstyle=paintView.pen_style;
			    finish();
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				mylistvw.setSelected(false);
			}
			 
		 });
		 
		 mylistvw.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position){
				case 0:
					titretext.setText("飞溅");
					titretext.setBackgroundColor(Color.GRAY);
					paintView.pen_style=48;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 1:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("模糊飞溅");
					paintView.pen_style=49;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 2:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("泼溅");
					brushcol();
					paintView.pen_style=54;
					randclr_box.setVisibility(View.INVISIBLE);
					break;
					
				case 3:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("气泡");
					paintView.pen_style=51;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 4:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("粉尘飘洒");
					paintView.pen_style=53;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 5:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("全部随机");
					paintView.pen_style=52;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				case 6:
					titretext.setBackgroundColor(Color.GRAY);
					titretext.setText("渐变形状");
					paintView.pen_style=50;
					randclr_box.setVisibility(View.VISIBLE);
					break;
					
				}
				
				
				paintView.mPaint.setAlpha(255);
				paintView.mPaint.setStrokeWidth(1);
			    CanvasPage.abstractstyle=paintView.pen_style;
			    finish();
				
			}
				 
		 });
		 
		 // Both boxes take their state from static flags each time the screen is created, because
		 // those flags keep their values across instances of this activity.
		 if (GlobalParam.isSwitchClr){
			 randclr_box.setChecked(true);
		 }else{
			 randclr_box.setChecked(false);
		 }
		 
		 randclr_box.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// With code 54 active, a click always turns colour switching off and restores
				// GlobalParam.clr1 as the paint colour, whatever the box shows. Otherwise the flag
				// simply toggles.
				if((GlobalParam.isSwitchClr)||paintView.pen_style==54){
					GlobalParam.isSwitchClr=false;
					paintView.mPaint.setColor(GlobalParam.clr1);
				}else{
					GlobalParam.isSwitchClr=true;
				}
								
			}
			 
		 });
		 
		 CheckBox blind_box=(CheckBox)findViewById(R.id.blind_box);
		 if (GlobalParam.isBlindMode){
			 blind_box.setChecked(true);
		 }else{
			 blind_box.setChecked(false);
		 }
		 blind_box.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Toggles the flag in step with the box, which started from the flag's value
				// above.
				if (GlobalParam.isBlindMode){
					GlobalParam.isBlindMode=false;
				}else{
					GlobalParam.isBlindMode=true;
				}
										
			}
			 
		 });
		 
		 ImageButton back_bt=(ImageButton)findViewById(R.id.bt_back);
 		 back_bt.setOnClickListener(new View.OnClickListener(){
 			
 			@Override
 			public void onClick(View v) {
 				// Leaving while code 54 is active rebuilds paintView.img first, so it reflects the
 				// current GlobalParam.clr1.
 				if (paintView.pen_style==54){
 					brushcol();
 				}
 				finish();
 			}

 			
 		 });
 		 
 		 ImageButton brush_bt=(ImageButton)findViewById(R.id.bt_pen);
   		 brush_bt.setOnClickListener(new View.OnClickListener(){
   			
   			@Override
   			public void onClick(View v) {
				// Returns to the normal pen: the rubber is turned off and the style code is
				// restored from CanvasPage.penstyle before Brush opens.
				GlobalParam.isRubber=false;
				paintView.pen_style=CanvasPage.penstyle; 
				startActivity(new Intent(RandomBrush.this, Brush.class));
				finish();
   			}

   			
   		 });
       
	 }
	 
	 /**
	  * Builds paintView.img from the drawable. Every pixel equal to the top-left pixel becomes 0
	  * (transparent); any other becomes GlobalParam.clr1 plus its int difference from Color.RED,
	  * so a pure red 0xFFFF0000 maps exactly to clr1. Nothing changes if decoding returns null.
	  */
	 private void brushcol(){
		 Bitmap bg = BitmapFactory.decodeResource(this.getResources(), R.drawable.splattur);
	      if (bg!=null){
	       	 // pixels is filled column by column, so pixel (x, y) lands at x*height + y. For a 3x2
	       	 // image, (1,1) is index 3. The drawing loop below reads with the same formula.
	       	 int[] pixels = new int[bg.getWidth()*bg.getHeight()];//data of bitmap
	       	 int INDEX=0;
	       	 paintView.img = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
	       	 paintView.mPaint.setAlpha(255);
	       	 
	       	 //Changing every pixel
	       	 for (int i=0; i<bg.getWidth(); i++){
	        		
	       		 for (int j=0; j<bg.getHeight(); j++){
	       			 if (bg.getPixel(i,j)!=bg.getPixel(0,0)){
	       				 pixels[INDEX]=GlobalParam.clr1+ (bg.getPixel(i,j)-Color.RED);
	       			 }else{
	       				 pixels[INDEX]=0;
	       			 }
	        		        		
	        			INDEX++;
	        		}
	        	}
	       	 
	       	 Canvas newCanvas=new Canvas();
	       	 newCanvas.setBitmap(paintView.img);
	       	 Paint newPen=new Paint();
	       	 // Display the result
	       	 for (int m=0; m<bg.getWidth(); m++){
	        		
	       		 for (int n=0; n<bg.getHeight(); n++){
	       			 newPen.setColor(pixels[m*bg.getHeight()+n]);
	       			
	       			 // Each pixel is first drawn as a half-unit circle, then setPixel writes the
	       			 // exact computed value over it.
	       			 newCanvas.drawCircle(m, n, 0.5f, newPen);
	       			 paintView.img.setPixel(m, n, pixels[m*bg.getHeight()+n]);
	       		 }
	       	 }
	       	
	        	
	       	pixels=null;
	       	// The decoded source is recycled once copied. paintView.img is a separate ARGB_8888
	       	// bitmap created above, so it stays usable.
	       	bg.recycle();
	       	 
	        }

		 
	 }
	 
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Any key closes the picker, first rebuilding the image for code 54, as the back
			// button does.
			if (paintView.pen_style==54){
				brushcol();
			}
			finish();
	        return super.onKeyDown(keyCode, event);
	    }
	 
	    @Override
	    protected void onDestroy() {
	         
	    	super.onDestroy();
	    }
}
