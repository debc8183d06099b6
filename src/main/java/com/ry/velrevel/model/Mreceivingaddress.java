/*
 * Lists the user's three receiving-address slots from the shared "SP_JUSTONE" preferences. Each
 * slot's button reads add or modify depending on whether the slot has text. Each button opens
 * ReviseAddress, passing the zero-based slot number as the "no" extra. Addresses are reloaded in
 * onResume, so edits made there appear when the user returns.
 */
package com.ry.velrevel.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;
import com.cynefen.justone.xianjunforandroid.ReviseAddress;

public class Mreceivingaddress extends Activity{
	/**
	 * Action labels, one per slot.
	 */
	private TextView mreceivingaddress_revise1,mreceivingaddress_revise2,mreceivingaddress_revise3;
	/**
	 * Address text, one per slot.
	 */
	private TextView mreceivingaddress_no1,mreceivingaddress_no2,mreceivingaddress_no3;
	
	private Context context;
	/* 本地数据 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mreceivingaddress);
		context = this;
		sp = getSharedPreferences("SP_JUSTONE", Context.MODE_PRIVATE);
		editor = sp.edit();
		init();
		loadAddress();
	}
	
	public void loadAddress(){
		// Addresses are copied into the views only when logged in; otherwise the views keep
		// whatever text they already show.
		if(sp.getString("local_login_status", "").toString().equals("1")){
			mreceivingaddress_no1.setText(sp.getString("local_receivingaddress1", ""));
			mreceivingaddress_no2.setText(sp.getString("local_receivingaddress2", ""));
			mreceivingaddress_no3.setText(sp.getString("local_receivingaddress3", ""));
		}
		// The label follows the displayed text: empty gives 添加 (add), anything else gives 修改
		// (modify). For example, an empty local_receivingaddress2 makes slot two read 添加.
		if(mreceivingaddress_no1.getText().toString().equals("")){
			mreceivingaddress_revise1.setText("添加");
		}else{
			mreceivingaddress_revise1.setText("修改");
		}
		if(mreceivingaddress_no2.getText().toString().equals("")){
			mreceivingaddress_revise2.setText("添加");
		}else{
			mreceivingaddress_revise2.setText("修改");
		}
		if(mreceivingaddress_no3.getText().toString().equals("")){
			mreceivingaddress_revise3.setText("添加");
		}else{
			mreceivingaddress_revise3.setText("修改");
		}
			
	}
	
	
	public void init(){
		mreceivingaddress_no1 = (TextView) findViewById(R.id.mreceivingaddress_no1);
		mreceivingaddress_no2 = (TextView) findViewById(R.id.mreceivingaddress_no2);
		mreceivingaddress_no3 = (TextView) findViewById(R.id.mreceivingaddress_no3);
		mreceivingaddress_revise1 = (TextView) findViewById(R.id.mreceivingaddress_revise1); 
		mreceivingaddress_revise2 = (TextView) findViewById(R.id.mreceivingaddress_revise2); 
		mreceivingaddress_revise3 = (TextView) findViewById(R.id.mreceivingaddress_revise3); 
	}
	
	public void mreceivingaddress_back(View v){
		finish();
	}
	public void reviseOne(View view){
		Intent intent = new Intent();
		intent.setClass(context,ReviseAddress.class);
		// "0" to "2" match the "no" numbering that login uses to fill local_receivingaddress1 to
		// 3.
		intent.putExtra("no","0");
		context.startActivity(intent);
	}
	public void reviseTwo(View v){
		Intent intent = new Intent();
		intent.setClass(context,ReviseAddress.class);
		intent.putExtra("no","1");
		context.startActivity(intent);
	}
	public void reviseThree(View v){
		Intent intent = new Intent();
		intent.setClass(context,ReviseAddress.class);
		intent.putExtra("no","2");
		context.startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		// On first launch, onCreate has already loaded the addresses, so they are loaded twice;
		// the reload matters after returning from ReviseAddress.
		loadAddress();
		super.onResume();
	}
}
