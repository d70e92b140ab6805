/*
 * Shows the usage help screen. The quick-start button opens the Ilovedle screen and closes this
 * one, and a text view is filled with release notes.
 */
package com.quadator.magicdoodle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class howtouse extends Activity{
 @Override
public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.howtose);
	    
	    Button quickstart_bt=(Button)findViewById(R.id.quickstart_bt);
	    quickstart_bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent newdrawPage = new Intent(getApplicationContext(),Ilovedle.class);  
				startActivity(newdrawPage);
				finish();
				
			}
	    	
	    });
	    
	    TextView text8=(TextView)findViewById(R.id.v8);
		// The notes are one literal joined with \n breaks and set directly, not read from a string
		// resource.
		String TXT8 = "2.8.1版本新增功能：\n\n1/ 5个新画笔\n\n2/ 重命名图画的导出\n\n3/ 适合高清屏幕: 600x1024;"
		+ "\n\n\n\n魔法涂鸦博客\n\n- 视频评论."
		+ "\n\n- 新闻中心."
		+ "\n\n -汉化：☆ user0001 ☆";
		text8.setText(TXT8);
	}
 }
