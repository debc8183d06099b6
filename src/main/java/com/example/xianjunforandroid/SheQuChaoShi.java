/*
 * Shows a paged list of merchants for the area id saved under "local_quyuid" in the "SP_JUSTONE"
 * preferences, fetching pages of page_count rows through APP_url.business(). onCreate stores
 * "None" when no area is saved yet, and only with a numeric area does it load the first page,
 * attach the adapter and register itself as the refresh listener. Pull-down refresh reloads from
 * page 1 and replaces listData. Pull-up starts runnable on a plain thread, which posts the next
 * page to handler, and handler appends those rows on the main thread. current_page and listData
 * are shared by all of these paths, and each successful fetch advances current_page by one.
 */
package com.example.xianjunforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.example.pulltorefreshlistview.view.OnRefreshListener;
import com.example.pulltorefreshlistview.view.RefreshListView;
import com.url.post.APP_url;
import com.velrevel.tool.shangjia_Adapter;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

public class SheQuChaoShi extends Activity implements OnRefreshListener {

	/**
	 * Rows shown by adapter; each map holds the four keys shangjia_businessname, shangjia_account,
	 * shangjia_startprice and shangjia_address, copied from the merchant JSON fields of the same
	 * names without the prefix.
	 */
	private ArrayList<HashMap<String,String>> listData;
	//适配器
	private shangjia_Adapter adapter;
	private RefreshListView listview_shangjia;
	
	
	/**
	 * Last answer fetched by runnable; the refresh and first-load tasks shadow this with a field
	 * of their own.
	 */
	private JSONArray res;
	
	/**
	 * Next page to request, starting at 1; after the first successful load from onCreate it is 2,
	 * and each later successful fetch moves it on by one.
	 */
	private int current_page=1;
	/**
	 * Rows requested per page, sent to the server as a string like the other parameters.
	 */
	private int page_count=10;
	/**
	 * Area id sent with every request; it stays 0 unless onCreate parses a saved id.
	 */
	private int quyu_id=0;
	/**
	 * 0 means no pull-up fetch is running. It is set to 1 when a fetch starts and set back to 0
	 * when that fetch ends, whether or not it succeeded.
	 */
	private int runnableflag=0;	
	
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.she_qu_chao_shi);		
		
		//调取SharedPreferences
		sp=getSharedPreferences("SP_JUSTONE", MODE_PRIVATE); 
		editor=sp.edit(); 
		// An empty string means the key is absent or blank; it is replaced by the marker "None" so
		// the check below has one value to test.
		if(sp.getString("local_quyuid", "").length()==0){
			editor.putString("local_quyuid", "None");
			editor.commit();
		}
		//调用组件
		init();

		// With no area chosen, neither the adapter nor the refresh listener is set here, so
		// onLoadingMore and onDownPullRefresh are not registered by this activity.
		if(sp.getString("local_quyuid", "").equals("None")){
			Toast.makeText(getApplicationContext(), "请定位您所在的区域，以便为您提供最好的服务！", Toast.LENGTH_SHORT).show();
		}
		else{			
			quyu_id=Integer.parseInt(sp.getString("local_quyuid", ""));	
			//调用异步方法
			first_AsyncTask();			
			adapter=new shangjia_Adapter(SheQuChaoShi.this, listData);
			listview_shangjia.setAdapter(adapter);
			listview_shangjia.setOnRefreshListener(this);
		}
		
	}

	//调用组件
	public void init(){
		listview_shangjia= (RefreshListView) findViewById(R.id.listview_shangjia);  
		listData=new ArrayList<HashMap<String,String>>();
	}
	//控件监听
	public void onClick(){
		
	}
	//定位
	public void she_qu_chao_shi_dingwei(View v){
		// onResume and onRestart only call super, so an area chosen on the Location screen is read
		// only when this activity is created again.
		Intent intent=new Intent(this,Location.class);
		startActivity(intent);
	}
	
	
	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadingMore() {
		// Waits 2 s, then either starts runnable for page current_page or, when runnableflag is 1,
		// shows a too-frequent toast; in both cases onPostExecute refreshes the adapter and hides
		// the footer.
		new AsyncTask<Void, Void, Void>() {			

			@Override
			protected Void doInBackground(Void... params) {
				// The page is fetched on its own thread, so onPostExecute can run before that
				// page's rows arrive; handler notifies the adapter again when they do.
				SystemClock.sleep(2000);
				if(runnableflag==0){
					new Thread(runnable).start();
					runnableflag=1;	
				}
				else{
					// A toast has to be shown on the main thread, so it is posted with
					// runOnUiThread from doInBackground.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试！", Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				adapter.notifyDataSetChanged();
				// 控制脚布局隐藏
				listview_shangjia.hideFooterView();
				
			}
			
		}.execute();		
	}
	/**
	 * 下拉刷新
	 */
	@Override
	public void onDownPullRefresh() {
		// Waits 1 s, fetches page 1, and on the main thread replaces listData with the answer; the
		// header is hidden whatever the outcome.
		new AsyncTask<Void, Void, Void>() {
			private JSONArray res; // this request's own answer, null when it failed
			
			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(1000);
				// A refresh always restarts at page 1; onPostExecute discards the loaded rows.
				current_page=1;
				
				APP_url au=new APP_url();
				au.setQuyu_id(""+quyu_id);
				au.setPage(""+current_page);
				au.setPagecount(""+page_count);
				
				try {
					res=au.business();					
					// Skipped when business() throws, which leaves current_page at 1 and res null.
					current_page++;					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Rows are cleared before res is checked, so a failed or empty refresh leaves the
				// list empty.
				listData.clear();
				if(res==null){
					Toast.makeText(getApplicationContext(), "请检查网络连接！", Toast.LENGTH_SHORT).show();
				}
				else if(res.size()==0){
					Toast.makeText(getApplicationContext(), "已无店家！", Toast.LENGTH_SHORT).show();
				}
				else{
					for (int i = 0; i < res.size(); i++) {
				        // A row missing any of the four keys makes getString throw JSONException;
				        // that row is skipped and the later rows are still added.
				        final JSONObject shangjia_obj = (JSONObject) res.opt(i);
				        HashMap<String,String>map=new HashMap<String,String>();
				        try {					        	
				        	map.put("shangjia_businessname", shangjia_obj.getString("businessname"));
				        	map.put("shangjia_account", shangjia_obj.getString("account"));
				        	map.put("shangjia_startprice", shangjia_obj.getString("startprice"));
				        	map.put("shangjia_address", shangjia_obj.getString("address"));				        	
				        	listData.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				        	
				    }
				}
				 
				adapter.notifyDataSetChanged();
				// 控制头布局隐藏
				listview_shangjia.hideHeaderView();
				
			}
		}.execute();		
	}
	
	/**
	 * Loads page current_page once, which is 1 when called from onCreate; unlike refresh it clears
	 * listData in the background and, on failure or an empty answer, only shows a toast.
	 */
	public void first_AsyncTask(){
		new AsyncTask<Void, Void, Void>() {
			private JSONArray res; // this request's own answer, null when it failed
			
			@Override
			protected Void doInBackground(Void... params) {
				
				//默认加载第一页
				APP_url au=new APP_url();
				au.setQuyu_id(""+quyu_id);
				au.setPage(""+current_page);
				au.setPagecount(""+page_count);
				listData.clear();
				try {
					res=au.business();
					System.out.println("res"+res.toString());
					current_page++;					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
					
				
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if(res==null){
					Toast.makeText(getApplicationContext(), "请检查网络连接！", Toast.LENGTH_SHORT).show();
				}
				else if(res.size()!=0){
					for (int i = 0; i < res.size(); i++) {
				        final JSONObject shangjia_obj = (JSONObject) res.opt(i);
				        HashMap<String,String>map=new HashMap<String,String>();
				        try {					        	
				        	map.put("shangjia_businessname", shangjia_obj.getString("businessname"));
				        	map.put("shangjia_account", shangjia_obj.getString("account"));
				        	map.put("shangjia_startprice", shangjia_obj.getString("startprice"));
				        	map.put("shangjia_address", shangjia_obj.getString("address"));				        	
				        	listData.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				        	
				    }
					adapter.notifyDataSetChanged();
				}
				else{
					Toast.makeText(getApplicationContext(), "已无店家！", Toast.LENGTH_SHORT).show();
				}				 
				
				
			}
		}.execute();
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there; it takes the
	 * JSONArray that runnable put in msg.obj and appends its rows after the existing ones.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			JSONArray res_h=(JSONArray) msg.obj;
			System.out.println("Res:"+res_h);
			try {
				// Unlike the refresh path, one bad row throws out of the whole loop, so the rows
				// after it are dropped and current_page is not advanced.
				if(res_h.size()!=0){
					for (int i = 0; i < res_h.size(); i++) {
				        final JSONObject shangjia_obj = (JSONObject) res_h.opt(i);
				        HashMap<String,String>map=new HashMap<String,String>();
				        map.put("shangjia_businessname", shangjia_obj.getString("businessname"));
			        	map.put("shangjia_account", shangjia_obj.getString("account"));
			        	map.put("shangjia_startprice", shangjia_obj.getString("startprice"));
			        	map.put("shangjia_address", shangjia_obj.getString("address"));
			        	listData.add(map);
				    }
					// Advanced only for a non-empty page, so after an empty answer the next
					// pull-up asks for the same page again.
					current_page++;
					// onLoadingMore's onPostExecute may have notified the adapter before these rows came.
					adapter.notifyDataSetChanged();
				}
				else{
					Toast.makeText(getApplicationContext(), "已无店家！", Toast.LENGTH_SHORT).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		};
	};
	
	/**
	 * Fetches page current_page on a worker thread and hands the answer to handler; runnableflag
	 * keeps onLoadingMore from starting another copy while this one runs.
	 */
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			APP_url au=new APP_url();
			au.setQuyu_id(""+quyu_id);
			au.setPage(""+current_page);
			au.setPagecount(""+page_count);
			Message msg=handler.obtainMessage();
			
			try {
				res=au.business();
				msg.obj=res;
				handler.sendMessage(msg);
				// The flag is cleared on success and in every catch below, so a failed request
				// does not block later pull-ups.
				runnableflag=0;
				handler.removeCallbacks(runnable);
			} catch (ParseException e) {
				e.printStackTrace();
				runnableflag=0;
				handler.removeCallbacks(runnable);
			} catch (IOException e) {
				e.printStackTrace();
				runnableflag=0;
				handler.removeCallbacks(runnable);
			} catch (JSONException e) {
				e.printStackTrace();
				runnableflag=0;
				handler.removeCallbacks(runnable);
			}
			
		}
	};
	

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	
}
