/*
 * Activity that only shows the wo_de_di_zhi layout, with no behavior of its own.
 */
package com.example.xianjunforandroid;

import android.app.Activity;
import android.os.Bundle;

import com.cynefen.justone.xianjunforandroid.R;

public class WoDeDiZhi extends Activity{
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wo_de_di_zhi);	
	}
}
