/*
 * Shows the stored phone, username and first receiving address from "SP_JUSTONE", lets the user
 * submit a new password, and logs the account out. The modify button reveals the password field
 * and confirm button. Confirming with non-empty text runs the runnable on a new thread; it calls
 * revise and posts the answer to the handler, which shows the outcome on the main thread and
 * closes the page when the result is 1. Logging out rewrites the login status, empties the cart
 * entries and total, blanks the addresses, then finishes.
 */
package com.example.xianjunforandroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.url.post.APP_url;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;
import org.json.JSONArray;

/**
 * The Class GeRenXinXi.用于显示个人信息
 */
public class GeRenXinXi extends Activity{
	
	/** 电话号码. */
	private TextView ge_ren_xin_xi_telephone ;
	
	/** 用户名. */
	private TextView ge_ren_xin_xi_username;
	
	
	/** 收货地址. */
	private TextView ge_ren_xin_xi_receivingaddress;
	
	/** 新密码. */
	private EditText ge_ren_xin_xi_newpassword;
	
	/** 密码显示栏. */
	private LinearLayout linearlayout_password;
	
	/** 修改密码按钮. */
	private Button ge_ren_xin_xi_xiugai;
	
	/** 确定按钮. */
	private Button ge_ren_xin_xi_queren;
	
	/** The res. */
	private JSONObject res;
	
	/** 本地数据. */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * An org.json array, used only to write its empty text "[]" into the cart keys when logging
	 * out.
	 */
	private JSONArray order_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ge_ren_xin_xi);
		/** 获取本地登录信息 */
		sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();
		// 初始化控件
		init();
		
		onclick();
		
	}
	/**
	 * 初始化组件
	 * */
	public void init(){
		ge_ren_xin_xi_telephone=(TextView) findViewById(R.id.ge_ren_xin_xi_telephone);
	    ge_ren_xin_xi_username = (TextView) findViewById(R.id.ge_ren_xin_xi_username);
		ge_ren_xin_xi_receivingaddress = (TextView) findViewById(R.id.ge_ren_xin_xi_receivingaddress);
		
		ge_ren_xin_xi_newpassword=(EditText) findViewById(R.id.ge_ren_xin_xi_newpassword);
		linearlayout_password=(LinearLayout) findViewById(R.id.linearlayout_password);
		
		ge_ren_xin_xi_xiugai=(Button) findViewById(R.id.ge_ren_xin_xi_xiugai);
		
		ge_ren_xin_xi_queren=(Button) findViewById(R.id.ge_ren_xin_xi_queren);
		
		// Each value falls back to "" when its key is absent, so the fields stay blank rather than
		// failing.
		ge_ren_xin_xi_telephone.setText(sp.getString("local_telephone", ""));
		ge_ren_xin_xi_username.setText(sp.getString("local_username", ""));
		ge_ren_xin_xi_receivingaddress.setText(sp.getString("local_receivingaddress1", ""));
	
	}
	
	/**
	 *按钮个人信息点击事件
	 * */
	public void onclick(){
		ge_ren_xin_xi_xiugai.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The password row and confirm button appear and the modify button hides, so
            	// confirm can only be reached after this tap.
            	linearlayout_password.setVisibility(View.VISIBLE);
				ge_ren_xin_xi_queren.setVisibility(View.VISIBLE);
				ge_ren_xin_xi_xiugai.setVisibility(View.GONE);
            }
        });
		ge_ren_xin_xi_queren.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// Only emptiness is checked; any non-empty text is sent as the new password.
            	if(ge_ren_xin_xi_newpassword.getText().length()==0){
            		Toast.makeText(getApplicationContext(), "请输入新密码！", Toast.LENGTH_SHORT).show();
            	}else{
            		// Each tap starts its own thread, keeping the network call off the main
            		// thread.
            		new Thread(runnable).start();//修改密码
            	}
            }
        });
	}
	/** 连接主线程 */
	Handler handler = new Handler() {
		// The handler is created with the activity on the main thread, so this runs there; it only
		// receives a message when revise returned without throwing.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 更新主界面UI
			JSONObject res_h = (JSONObject) msg.obj;
			System.out.println("Res:" + res_h);
			try {
		
				// A result of 1 closes the page; any other value leaves the form open and shows
				// "msg" followed by the server's errmsg.
				if (res_h.getInt("result") == 1) {
					Toast.makeText(getApplicationContext(), "修改成功！", Toast.LENGTH_SHORT).show();
					finish();	
					
				}else {
					
					Toast.makeText(getApplicationContext(), "msg"+res_h.getString("errmsg"), Toast.LENGTH_SHORT).show();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/** 连接网络线程 */
	Runnable runnable = new Runnable() {

		// Runs on the worker thread and reads the phone from preferences and the password from the
		// field at the moment it starts.
		public void run() {
			APP_url au = new APP_url();
			au.setTelephone(sp.getString("local_telephone", ""));
			au.setNewpassword(ge_ren_xin_xi_newpassword.getText().toString());
			
			Message msg = handler.obtainMessage();
			/** 获取返回的数据 */
			try {
				// When revise throws, no message is sent, so the user sees no response on screen.
				res = au.revise();
				msg.obj = res;

				/** 更新主线程 */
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
	/**
	 *退出该页面事件
	 * */
	public void ge_ren_xin_xi_back(View v){
		finish();
	}
	/**
	 *注销该账户事件
	 * */
	public void ge_ren_xin_xi_zhuxiao(View v){
		// Writing "0" makes DingDan show its login prompt the next time it resumes.
		editor.putString("local_login_status", "0");
		//购物车
		order_content = new JSONArray();
		// All three cart keys get the same empty array text, "[]".
		editor.putString("order_content1", "" + order_content.toString());// 二次加入订单数据
		editor.putString("order_content", "" + order_content.toString());// 初次创建空订单
		editor.putString("order_content_all", "" + order_content.toString());// 二次加入订单数据
		editor.putFloat("total_price", 0);//清为0
		//个人数据
		editor.putString("local_receivingaddress1", "");
		editor.putString("local_receivingaddress2", "");
		editor.putString("local_receivingaddress3", "");
		// commit writes synchronously, so the cleared values are stored before the page finishes.
		editor.commit();
		Toast.makeText(getApplicationContext(), "账号已注销！", Toast.LENGTH_SHORT).show();
		finish();
	}
}
