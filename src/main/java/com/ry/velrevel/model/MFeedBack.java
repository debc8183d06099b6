/*
 * Feedback form that sends the entered text together with the stored "local_telephone" through
 * APP_url.feedback() on a worker thread. Sending needs "local_login_status" equal to "1" in the
 * SP_JUSTONE preferences; otherwise it opens the MUserLogin screen instead. handler receives the
 * JSON answer on the main thread, closes the screen when result is 1 and otherwise toasts errmsg.
 */
package com.ry.velrevel.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.url.post.APP_url;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

public class MFeedBack extends Activity {
//意见反馈
	private EditText mfeed_back_content;
	private Button mfeed_back_btn_fasong;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	
	/**
	 * Answer of the last feedback call, written by the worker thread.
	 */
	private JSONObject res;
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mfeed_back);
		
		//调取SharedPreferences
		sp=getSharedPreferences("SP_JUSTONE", MODE_PRIVATE); 
		editor=sp.edit();
		
		init();
		
		mfeed_back_btn_fasong.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any value other than "1", including a missing key read as "", counts as logged
				// out.
				if(sp.getString("local_login_status", "").toString().equals("1")){
					if(mfeed_back_content.getText().length()==0){
						Toast.makeText(getApplicationContext(), "请输入反馈内容，谢谢！", Toast.LENGTH_SHORT).show();
						
					}
					else{
						// The content is read when this new thread runs, not at the moment of the
						// tap.
						new Thread(runnable).start();
					}
				}
				else{
					Toast.makeText(getApplicationContext(), "请先登录！", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(MFeedBack.this,MUserLogin.class);
					startActivity(intent);
				}
			}
		});
	}
	
	public void init(){
		mfeed_back_content=(EditText) findViewById(R.id.mfeed_back_content);
		mfeed_back_btn_fasong=(Button)findViewById(R.id.mfeed_back_btn_fasong);
		
	}
	
	public void mfeed_back_back(View v){
		finish();
	}
	
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			JSONObject res_h=(JSONObject) msg.obj;
			System.out.println("Res:"+res_h);
			try {
				// A result of 1 means success; any other number shows errmsg prefixed with "msg".
				if(res_h.getInt("result")==1){								
					Toast.makeText(getApplicationContext(), "反馈成功，谢谢！", Toast.LENGTH_SHORT).show();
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
			APP_url au=new APP_url();
			// An absent telephone key is sent as an empty string.
			au.setTelephone(sp.getString("local_telephone", ""));
			au.setContent(mfeed_back_content.getText().toString());

			Message msg=handler.obtainMessage();
			
			try {
				res=au.feedback();
				msg.obj=res;
				// Only a successful call sends a message; on an exception nothing is shown and the
				// form stays open.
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
