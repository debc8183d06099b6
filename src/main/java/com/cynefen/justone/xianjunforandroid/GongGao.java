/*
 * Shows an announcement passed in by the starting Intent: onCreate reads the "announcementcontent"
 * extra, then init puts it in the text view, and the back handler closes the screen.
 */
package com.cynefen.justone.xianjunforandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class GongGao extends Activity {

	TextView gonggao_announcement;
	private String str_announcementcontent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gong_gao);

		// A missing extra leaves the string null, so the view shows no text.
		str_announcementcontent = getIntent().getStringExtra("announcementcontent");
		
		init();
	}

	public void init() {
		gonggao_announcement=(TextView)findViewById(R.id.gonggao_announcement);
		
		gonggao_announcement.setText(str_announcementcontent);
	}
	
	public void gong_gao_back(View v) {
		this.finish();
	}


}
