/*
 * Registration form: it checks that phone, nickname and password are filled and that sex reads "男"
 * or "女", then sends them through APP_url.createuser() on a worker thread. The worker passes the
 * JSON answer to handler, which runs on the main thread, closes the screen when result is 1 and
 * otherwise toasts errmsg. Sex is chosen in a single-choice dialog opened by tapping its text
 * view.
 */
package com.ry.velrevel.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.url.post.APP_url;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

public class MCreateUser extends Activity {
	EditText mcreate_user_phone,mcreate_user_username,mcreate_user_signpassword;
	TextView mcreate_user_sex,mcreate_user_finish;
	/**
	 * Answer of the last createuser call, written by the worker thread.
	 */
	private JSONObject res;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcreate_user);
		
		init();
		
		
		mcreate_user_sex.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Tapping sets "男" first, matching the dialog's preselected first item, so closing
				// the dialog without picking still leaves a value that passes the sex check.
				mcreate_user_sex.setText("男");
				choosesex();
			}
		});
		
		mcreate_user_finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				mcreate_user_finish();
			}
		});
	}
	
	public void init(){
		mcreate_user_phone=(EditText) findViewById(R.id.mcreate_user_phone);
		mcreate_user_username=(EditText) findViewById(R.id.mcreate_user_username);
		mcreate_user_signpassword=(EditText) findViewById(R.id.mcreate_user_signpassword);
		mcreate_user_sex=(TextView) findViewById(R.id.mcreate_user_sex);
		mcreate_user_finish=(TextView) findViewById(R.id.mcreate_user_finish);
		
	}
	public void mcreate_user_back(View v){
		finish();
	}
	public void mcreate_user_finish(){
		// Checks run in order and stop at the first failure, so one tap shows at most one toast.
		if(mcreate_user_phone.getText().length()==0){
			Toast.makeText(getApplicationContext(), "请输入手机号码！", Toast.LENGTH_SHORT).show();
		}
		else if(mcreate_user_username.getText().length()==0){
			Toast.makeText(getApplicationContext(), "请输入昵称！", Toast.LENGTH_SHORT).show();
		}
		else if(mcreate_user_signpassword.getText().length()==0){
			Toast.makeText(getApplicationContext(), "请输入密码！", Toast.LENGTH_SHORT).show();
		}
		else if(!mcreate_user_sex.getText().toString().equals("男")&&!mcreate_user_sex.getText().toString().equals("女")){
			Toast.makeText(getApplicationContext(), "请选择性别！", Toast.LENGTH_SHORT).show();
		}
		else {
			// The field values are read inside runnable when that thread runs, not here.
			new Thread(runnable).start();
		}

	}
	public void choosesex(){
		String[] sex_items={"男","女"};
		int defaultSelectedIndex;
		// sex_items has two entries, so this is index 0, which preselects "男".
		defaultSelectedIndex=(sex_items.length)-2;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("性别");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setSingleChoiceItems(sex_items, defaultSelectedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which is the tapped item's index: 0 for "男", anything else for "女".
				if(which==0){
					mcreate_user_sex.setText("男");
				}
				else {
					mcreate_user_sex.setText("女");
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			JSONObject res_h=(JSONObject) msg.obj;
			System.out.println("Res:"+res_h);
			try {
				// getInt throws JSONException if result is missing or not a number; that case is
				// only logged and no toast appears.
				if(res_h.getInt("result")==1){	
					Toast.makeText(getApplicationContext(), "注册成功！", Toast.LENGTH_SHORT).show();
					finish();
				}
				else{
					Toast.makeText(getApplicationContext(), "msg"+res_h.getString("errmsg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			// The EditText values are read here, off the main thread, at the moment the request is
			// built.
			APP_url au=new APP_url();
			au.setTelephone(mcreate_user_phone.getText().toString());
			au.setUsername(mcreate_user_username.getText().toString());
			au.setSignpassword(mcreate_user_signpassword.getText().toString());
			au.setSex(mcreate_user_sex.getText().toString());

			Message msg=handler.obtainMessage();
			
			try {
				res=au.createuser();
				msg.obj=res;
				// No message is sent when createuser throws, so a failed request shows nothing and
				// the form stays open.
				handler.sendMessage(msg);
				handler.removeCallbacks(runnable);
			} catch (ParseException e) {
				e.printStackTrace();
				handler.removeCallbacks(runnable);
			} catch (IOException e) {
				e.printStackTrace();
				handler.removeCallbacks(runnable);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.removeCallbacks(runnable);
			}
			
		}
	};
}
