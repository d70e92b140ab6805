package com.quadator.magicdoodle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Quick-start page: the how-to pictures, shown over the drawing page. Back returns to it.
 */
public class Ilovedle extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lovedle);
	}
}
