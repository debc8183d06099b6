/*
 * Handles phone-and-password login. When both fields are filled in, a new worker thread builds an
 * APP_url request from the two fields and hands the resulting JSON to a Handler on the UI thread.
 * On success, the Handler writes the user profile and up to three receiving addresses into the
 * "SP_JUSTONE" preferences and marks the user as logged in. It then replaces the running Main
 * screen with a fresh one and closes itself. On failure it shows the server's errmsg in a toast.
 */
package com.ry.velrevel.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xianjunforandroid.Main;
import com.url.post.APP_url;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

public class MUserLogin extends Activity{
	EditText muser_login_telephone;
	EditText muser_login_signpassword;
	private TextView muser_login_createuser;
	/* 本地数据 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	
	private JSONObject res;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muser_login);
		// Mreceivingaddress opens the same preferences file, so the keys written here feed that
		// screen.
		sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();
		// The views must be looked up before the listener below is attached, or
		// muser_login_createuser would still be null.
		init();
		
		muser_login_createuser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				muser_login_createuser();
			}
		});
		
	}
	
	public void init(){
		muser_login_telephone = (EditText) findViewById(R.id.muser_login_telephone);
		muser_login_signpassword = (EditText) findViewById(R.id.muser_login_signpassword);
		muser_login_createuser = (TextView) findViewById(R.id.muser_login_createuser);
	}

	public void muser_login_post(View v){
		
		// The request starts only when both fields are non-empty; an empty phone is reported
		// before an empty password.
		if(muser_login_telephone.getText().length()==0||muser_login_telephone.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "请输入手机号码！"
					, Toast.LENGTH_SHORT).show();
		}else if(muser_login_signpassword.getText().length()==0){
			Toast.makeText(getApplicationContext(), "请输入密码！"
					, Toast.LENGTH_SHORT).show();
		}else{
			// Each valid tap starts a separate thread, and that thread reads the two fields' text.
			new Thread(runnable).start(); // 运行子线程
		}
	
	}
	
	/**
	 * This Handler is built without a Looper argument, so it binds to the thread that creates the
	 * activity (the UI thread), where it can show toasts and start activities.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject res_h = (JSONObject) msg.obj;
			System.out.println("Res:" + res_h);
			try {
				// A result of 1 means success; any other value shows errmsg.
				if (res_h.getInt("result") == 1) {
					// 登录成功，保存用户信息
					JSONArray ja_address = res_h.optJSONArray("address");
					JSONObject jo_address;
					
					// Each entry's "no" picks a key: 0, 1 and 2 go to local_receivingaddress1, 2
					// and 3, and other numbers are ignored; e.g. {"no":2,"address":"A"} stores "A"
					// under local_receivingaddress3. A key whose number is absent keeps its
					// earlier stored value.
					for(int i=0;i<ja_address.size();i++){
						jo_address = (JSONObject) ja_address.opt(i);
						if(jo_address.getInt("no")==0){
							editor.putString("local_receivingaddress1", jo_address.getString("address"));
						}else if(jo_address.getInt("no")==1){
							editor.putString("local_receivingaddress2", jo_address.getString("address"));
						}else if(jo_address.getInt("no")==2){
							editor.putString("local_receivingaddress3", jo_address.getString("address"));
						}
					}
					editor.putString("local_telephone", res_h.getString("telephone"));
					editor.putString("local_username",res_h.getString("username"));
					editor.putString("local_sex",res_h.getString("sex"));
					// This "1" is the flag Mreceivingaddress checks before it shows the stored
					// addresses.
					editor.putString("local_login_status", "1");
					editor.putString("local_privilege", res_h.getString("privilege"));

					
					// commit writes synchronously, so the values are stored before Main is started
					// again.
					editor.commit(); // 提交刷新数据
					System.out.println("local_telephone:"
							+ res_h.getString("telephone"));
					Main._instance.finish();
					Intent intent = new Intent(MUserLogin.this,Main.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "msg"+ res_h.getString("errmsg"), Toast.LENGTH_SHORT)
							.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			APP_url au = new APP_url();
			au.setTelephone(muser_login_telephone.getText().toString());
			au.setSignpassword(muser_login_signpassword.getText().toString());
			
			// The message is taken from the pool already addressed to handler; its obj carries the
			// login JSON.
			Message msg = handler.obtainMessage();
			try {
				res = au.login();
				msg.obj = res;
				// 将结果交给Handler处理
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

	public void muser_login_back(View v){
		finish();
	}
	
	public void muser_login_createuser(){
		// This screen stays open underneath, so going back from account creation returns here.
		Intent intent = new Intent(MUserLogin.this,MCreateUser.class);
		startActivity(intent);
	}
}
