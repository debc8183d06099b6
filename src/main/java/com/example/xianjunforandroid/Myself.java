/*
 * Shows the account tab. When the shared flag local_login_status is "1" it shows the stored phone
 * number and a gender avatar; otherwise it shows a login link and a default avatar. The profile,
 * address and coupon entries open their screens only when logged in, and otherwise show a prompt
 * and open MUserLogin. The invite and scan entries only show a not-yet-available toast. The back
 * key must be pressed twice within two seconds to close the activity.
 */
package com.example.xianjunforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ry.velrevel.model.MFeedBack;
import com.ry.velrevel.model.MUserLogin;
import com.ry.velrevel.model.Mreceivingaddress;
import com.cynefen.justone.xianjunforandroid.R;

public class Myself extends Activity{
	private TextView myself_login;
	private TextView myself_username;
	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint, because the current time is far more than 2000 ms after 0.
	 */
	private long mExitTime;
	/**
	 * Same file Main writes; the login, phone and sex keys read here are not written in this
	 * class.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	private Button myself_revise;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself);
		context=this;
		sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();
		// init must run before the checks below, which use the three views it looks up.
		init();
		// Only the exact string "1" counts as logged in; any other value, including a missing key,
		// shows the logged-out state.
		if(sp.getString("local_login_status", "").toString().equals("1")){
			myself_login.setVisibility(View.GONE);
			myself_username.setText(sp.getString("local_telephone", ""));
			// Only the stored value "男" picks the male avatar; any other value, including an empty
			// one, picks the female avatar.
			if(sp.getString("local_sex", "").toString().equals("男")){
				myself_revise.setBackgroundResource(R.drawable.img_man);
			}else{
				myself_revise.setBackgroundResource(R.drawable.img_women);
			}
		}else{
			myself_login.setVisibility(View.VISIBLE);
			myself_username.setText("未登录");
			myself_revise.setBackgroundResource(R.drawable.touxiang);
		}
		myself_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myself_login();
			}
		});
		myself_revise.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myself_revise();
				
			}
		});
	}
	public void init(){
        myself_username=(TextView) findViewById(R.id.myself_username);
        myself_login=(TextView) findViewById(R.id.myself_login);
        myself_revise=(Button)findViewById(R.id.myself_revise);
	}
	public void myself_login(){
		Intent intent = new Intent(this, MUserLogin.class);
		startActivity(intent);
	}
	/**
	 * Unlike the other entries that open a screen, feedback opens without checking the login flag.
	 */
	public void myself_feedback(View v){
		Intent intent = new Intent(this, MFeedBack.class);
		startActivity(intent);
		
	}
	public void myself_revise(){
		if(sp.getString("local_login_status", "").toString().equals("1")){
			Intent intent = new Intent(this, GeRenXinXi.class);
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), "请登录！", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, MUserLogin.class);
			startActivity(intent);
		}
		
		
	}

	public void myself_receivingaddress(View v){
		if(sp.getString("local_login_status", "").toString().equals("1")){
			Intent intent = new Intent(this, Mreceivingaddress.class);
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), "请登录！", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, MUserLogin.class);
			startActivity(intent);
		}
	}
	public void myself_yaoqinghaoyou(View v){
		showShare();
	}
	private void showShare() {
		Toast.makeText(getApplicationContext(), "开发中，敬请期待！", Toast.LENGTH_SHORT).show();
	}
	
	
	public void myself_saoyisao(View v){
		
		Toast.makeText(getApplicationContext(), "开发中，敬请期待！", Toast.LENGTH_SHORT).show();
	}
	public void myself_youhuiquan(View v){
		if(sp.getString("local_login_status", "").toString().equals("1")){
			Intent intent = new Intent(this, DingDan.class);
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), "请登录！", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, MUserLogin.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {

		// Repeats onCreate's display, so returning from MUserLogin or GeRenXinXi shows the new
		// login state and avatar without recreating the activity.
		if(sp.getString("local_login_status", "").toString().equals("1")){
			myself_login.setVisibility(View.GONE);
			myself_username.setText(sp.getString("local_telephone", ""));
			if(sp.getString("local_sex", "").toString().equals("男")){
				myself_revise.setBackgroundResource(R.drawable.img_man);
			}else{
				myself_revise.setBackgroundResource(R.drawable.img_women);
			}
		}else{
			myself_login.setVisibility(View.VISIBLE);
			myself_username.setText("未登录");
			myself_revise.setBackgroundResource(R.drawable.touxiang);
		}	
		super.onResume();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: a first press at 10000 ms shows the hint and stores 10000. A second press at
		// 11500 is 1500 ms later, not over 2000, so finish runs; a press at 12500 would be 2500 ms
		// later and show the hint again. Returning true in both cases stops the default back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {		
	        	finish();
	        	
			}  
			return true;
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
