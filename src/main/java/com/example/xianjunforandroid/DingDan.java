/*
 * Shows the logged-in user's orders in a pull-to-refresh list, fetched page by page off the main
 * thread, and lets the user cancel an order not yet accepted. The "local_login_status" value in
 * the "SP_JUSTONE" preferences decides whether the order layout or the login prompt is shown.
 * onResume resets to page 1 and loads through first_AsyncTask, pull-down reloads page 1 in place
 * of the rows, and load-more appends the next page. All three share current_page, listData and
 * load_flag. A cancel runs from item tap to dialog to local "formremove" broadcast to receiver to
 * formremove_AsyncTask, which ends by calling onDownPullRefresh.
 */
package com.example.xianjunforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.pulltorefreshlistview.view.OnRefreshListener;
import com.example.pulltorefreshlistview.view.RefreshListView;
import com.url.post.APP_url;
import com.velrevel.tool.myform_Adapter;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

/**
 * Acts as both the refresh listener and the item-click listener, so the list calls straight back
 * into this activity for pull-down, load-more and taps.
 */
public class DingDan extends Activity implements OnRefreshListener, AdapterView.OnItemClickListener{
	/** The listview_dingdan. */
	private RefreshListView listview_dingdan;

	/** The adapter. */
	private myform_Adapter adapter;

	/** The list data. */
	private ArrayList<HashMap<String, String>> listData;
	/** The current_page. */
	private int current_page = 1;

	/** The page_count. */
	private int page_count = 10;

	/** The load_flag. */
	private int load_flag = 0; // 加载开始标志位

	/** 保存本地数据. */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint, compared against in
	 * onKeyDown.
	 */
	private long mExitTime;// 用来判断是否点击了两次返回键

	/** 订单未登录. */
	private LinearLayout ding_dan0;

	/** 订单已登录. */
	private LinearLayout ding_dan1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ding_dan);
		
		// Registered here and unregistered in onDestroy, so cancel broadcasts are heard for the
		// whole life of the activity.
		zhuce_Receiver(); // 绑定广播
		

		/** 获取本地登录信息 */
		sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();
		
		
		// 初始化控件
		init();
		
		// Only the exact string "1" counts as logged in; a missing key reads as "" and shows the
		// login prompt.
		if (sp.getString("local_login_status", "").toString().equals("1")) {
			// 装载 (onResume, which always follows, loads the first page)
			adapter = new myform_Adapter(DingDan.this, listData);
			listview_dingdan.setAdapter(adapter);
			// 刷新
			listview_dingdan.setOnRefreshListener(this);
			//点击Item事件
			listview_dingdan.setOnItemClickListener(this);
			// 订单
			ding_dan1.setVisibility(View.VISIBLE);
			ding_dan0.setVisibility(View.GONE);
		} else {
			// 显示登陆提示
			ding_dan0.setVisibility(View.VISIBLE);
			ding_dan1.setVisibility(View.GONE);

		}

	}

	/**
	 * Inits the.
	 */
	public void init() {

		// init must run before the login check, because that check uses these views and listData.
		listview_dingdan = (RefreshListView) findViewById(R.id.listview_myform);
		// The same list object is handed to each adapter, so rows the tasks add or clear show up
		// after notifyDataSetChanged.
		listData = new ArrayList<HashMap<String, String>>();
		ding_dan0 = (LinearLayout) findViewById(R.id.ding_dan0);
		ding_dan1 = (LinearLayout) findViewById(R.id.ding_dan1);

	}

	@Override
	public void onDownPullRefresh() {
		/** 下拉刷新回调 */
		
		new AsyncTask<Void, Void, Void>() {
			private JSONObject res; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... params) {
				// Written on the worker thread as soon as the fetch starts, which blocks item taps
				// until onPostExecute clears it.
				load_flag = 1;
				// 模拟加载数据
				SystemClock.sleep(800);

				// Pull-down always restarts at page 1; after a successful fetch the increment
				// below leaves 2 for the next load-more.
				current_page = 1;
				/** 访问网络 */
				APP_url au = new APP_url();
				au.setTelephone(sp.getString("local_telephone", ""));
				au.setPage(current_page + "");
				au.setPagecount(page_count + "");
				/** 获取访问结果 */
				try {
					// If any exception is thrown, res stays null and current_page is not
					// incremented, so the same page is asked for again next time.
					res = au.myform();
					current_page++;// 页码数自加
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
				// 先将数据原来的数据清空, on the main thread that the list reads it from
				listData.clear();
				// 调用一次这个,在这里进行数据的更新
				try {
					// When the request failed the list has still been cleared just above, so an
					// empty list is shown under the network toast.
					if (res == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！",
								Toast.LENGTH_SHORT).show();
					} else if (res.getInt("result") == 1) {
						if (res.size() == 0) {

						} else {
							/** 动态添加 JSONObject 到ArrayList */
							JSONArray ja = JSONArray.fromObject(res.getString("order"));
							System.out.println("Resja:" + ja.toString());
							for (int i = 0; i < ja.size(); i++) {
								JSONObject order = (JSONObject) ja.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("order_no", order.getString("order_no"));
								map.put("amount", order.getString("amount"));
								map.put("account", order.getString("account"));
								map.put("order_content",
										order.getString("order_content"));
								map.put("order_accept",
										order.getString("order_accept"));
								map.put("remark", order.getString("remark"));
								listData.add(map);

							}

						}

					} else {

						// A result other than 1 shows the server's "errmsg" text.
						Toast.makeText(getApplicationContext(),
								res.getString("errmsg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

				// 通知adpter我的数据改变了
				adapter.notifyDataSetChanged();
				// 刷新界面后,调用这个,来将刷新界面消失
				listview_dingdan.hideHeaderView();
				// 修改flag为0,说明没有在加载数据
				load_flag = 0;

			}

		}.execute();
		
	}

	@Override
	public void onLoadingMore() {
		new AsyncTask<Void, Void, Void>() {
			private JSONObject res; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... params) {
				// Same flag protocol as pull-down: taps are blocked until onPostExecute resets it.
				load_flag = 1;
				// 模拟加载数据
				SystemClock.sleep(800);
				/** 访问网络 */
				APP_url au = new APP_url();
				au.setTelephone(sp.getString("local_telephone", ""));
				// Uses the page left by the previous fetch, e.g. 2 after the first page has
				// loaded.
				au.setPage(current_page + "");
				au.setPagecount(page_count + "");
				/** 获取访问结果 */
				try {
					res = au.myform();
					current_page++;// 页码数自加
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
				// 调用一次这个,在这里进行数据的更新
				try {
					if (res == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！",
								Toast.LENGTH_SHORT).show();
					} else if (res.getInt("result") == 1) {
						// An empty "order" array means there are no more orders; current_page has
						// already moved on, so page 3 coming back empty leaves it at 4.
						if (res.getJSONArray("order").size() == 0) {
							Toast.makeText(getApplicationContext(), "无更多订单!",
									Toast.LENGTH_SHORT).show();
						} else {
							/** 动态添加 JSONObject 到ArrayList */
							JSONArray ja = JSONArray.fromObject(res.getString("order"));
							System.out.println("Resja:" + ja.toString());
							for (int i = 0; i < ja.size(); i++) {
								JSONObject order = (JSONObject) ja.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("order_no", order.getString("order_no"));
								map.put("amount", order.getString("amount"));
								map.put("account", order.getString("account"));
								map.put("order_content",
										order.getString("order_content"));
								map.put("order_accept",
										order.getString("order_accept"));
								map.put("remark", order.getString("remark"));
								// Rows are appended, never cleared here, so pages accumulate in
								// load order.
								listData.add(map);

							}

						}

					} else {

						Toast.makeText(getApplicationContext(),
								res.getString("errmsg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

				// 通知adpter我的数据改变了
				adapter.notifyDataSetChanged();
				// 刷新界面后,调用这个,来将刷新界面消失
				listview_dingdan.hideFooterView();
				// 修改flag为0,说明没有在加载数据
				load_flag = 0;
				
			}

		}.execute();
		
	}

	/**
	 * 作用是第一次加载订单
	 */
	public void first_AsyncTask() {
		// Has no delay and hides no header or footer; it relies on onResume having set
		// current_page to 1 and cleared listData just before.
		new AsyncTask<Void, Void, Void>() {
			private JSONObject res; // this request's own answer, null when it failed

			protected Void doInBackground(Void... params) {
				load_flag = 1;
				/** 访问网络 */
				APP_url au = new APP_url();
				au.setTelephone(sp.getString("local_telephone", ""));
				au.setPage(current_page + "");
				au.setPagecount(page_count + "");

				/** 获取访问结果 */
				try {
					res = au.myform();
					current_page++;// 页码数自加
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				try {
					if (res == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！",
								Toast.LENGTH_SHORT).show();
					} else if (res.getInt("result") == 1) {
						if (res.size() == 0) {

						} else {
							/** 动态添加 JSONObject 到ArrayList */
							JSONArray ja = JSONArray.fromObject(res.getString("order"));
							System.out.println("Resja:" + ja.toString());
							for (int i = 0; i < ja.size(); i++) {
								JSONObject order = (JSONObject) ja.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("order_no", order.getString("order_no"));
								map.put("amount", order.getString("amount"));
								map.put("account", order.getString("account"));
								map.put("order_content",
										order.getString("order_content"));
								map.put("order_accept",
										order.getString("order_accept"));
								map.put("remark", order.getString("remark"));
								listData.add(map);

							}

						}

					} else {

						Toast.makeText(getApplicationContext(),
								res.getString("errmsg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
				// 通知adpter我的数据改变了
				adapter.notifyDataSetChanged();
				load_flag = 0;
				
			}

		}.execute();
		
	}

	/**
	 * 用来接收订单取消广播, only from this app: other apps can't reach a local receiver
	 * */
	public void zhuce_Receiver() {
		// Listens only for the "formremove" action, which onItemClick sends through the same
		// LocalBroadcastManager.
		IntentFilter filter = new IntentFilter();
		filter.addAction("formremove");
		LocalBroadcastManager.getInstance(this).registerReceiver(mbroadcastReceiver, filter);
	}

	/**
	 * 添加广播响应
	 * */
	private BroadcastReceiver mbroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("formremove")) {
				String order_no = intent.getStringExtra("order_no");
				String account = intent.getStringExtra("account");
				System.out.println(">>>>>>>>" + order_no);
				System.out.println(">>>>>>>>" + account);
				// getStringExtra gives null for an absent extra, and that null is passed on to the
				// request unchanged.
				formremove_AsyncTask(order_no, account);// 取消订单
			}
		}
	};
	
	/**
	 * 订单取消执行方法
	 * */
	public void formremove_AsyncTask(final String order_no ,final String account) {
		new AsyncTask<Void, Void, Void>() {
			private JSONObject res; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... params) {
				/** 访问网络 */
				APP_url au = new APP_url();
				au.setOrder_no(order_no);
				au.setAccount(account);

				try {
					res = au.formremove();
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
				try {
					if (res == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！",
								Toast.LENGTH_SHORT).show();
					} else if (res.getInt("result") == 1) {
						Toast.makeText(getApplicationContext(),"订单取消成功！",
								Toast.LENGTH_SHORT).show();
						// Success and server error both reload page 1 through onDownPullRefresh,
						// so the list shows the order's current state; a failed request or a JSON
						// error does not reload.
						onDownPullRefresh();//刷新

					} else {

						Toast.makeText(getApplicationContext(),
								res.getString("errmsg"), Toast.LENGTH_SHORT)
								.show();
						onDownPullRefresh();//刷新
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.execute();
	}

	@Override
	protected void onResume() {
		// onResume follows onCreate and runs again on every return, so a login state changed
		// elsewhere picks the layout afresh here.
		if (sp.getString("local_login_status", "").toString().equals("1")) {
			// 第一次加载listview: each return starts again from page 1
			current_page = 1;
			// Cleared before the fetch so that the first page does not append to rows from an
			// earlier visit.
			listData.clear();
			first_AsyncTask();
			// 装载
			adapter = new myform_Adapter(DingDan.this, listData);
			listview_dingdan.setAdapter(adapter);
			// 刷新
			listview_dingdan.setOnRefreshListener(this);

			// 订单
			ding_dan1.setVisibility(View.VISIBLE);
			ding_dan0.setVisibility(View.GONE);
		} else {
			// 显示登陆提示
			ding_dan0.setVisibility(View.VISIBLE);
			ding_dan1.setVisibility(View.GONE);

		}
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mbroadcastReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> listview_dingdan, View itemView,
			final int position, long id) {

		// Only one order's cancel dialog can open per tap, and only when no page is loading.
		if (load_flag == 0) {
			// 没有在加载数据时才处理点击
			System.out.println("取消订单" + position);
			// Adapter rows are read one below the list position, so a tap at position 1 reads row
			// 0; only orders whose order_accept is "0" offer cancelling.
			if(adapter.getOrder_accept(position-1).equals("0")){
				final DingDan dan = DingDan.this;
				String[] singleChoiceItems = { "是", "否" };
				int defaultSelectedIndex = 0;
				new AlertDialog.Builder(DingDan.this)
				           .setTitle("取消订单！")
						   .setIcon(android.R.drawable.ic_dialog_info)
						   .setSingleChoiceItems(singleChoiceItems,
						                      defaultSelectedIndex,
						            new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Choice 0 ("是") sends the cancel broadcast; choice 1
											// ("否") only closes the dialog, which is cancelled in
											// both cases.
											switch (which) {
											case 0:
												Intent intent = new Intent("formremove");// 取消订单
												intent.putExtra("order_no",adapter.getOrder_no(position-1));
												intent.putExtra("account", adapter.getAccount(position-1));
												intent.setAction("formremove");
												LocalBroadcastManager.getInstance(dan).sendBroadcast(intent);
												Log.i("order_no********", adapter.getOrder_no(position-1) + "");
												break;
											}
											dialog.cancel();
										}
									}).show();
				
			}
		}
		
	}
   /**
    * 退出该页面
    * @param v
    */
	public void ding_dan_back(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A first press, or one more than 2000 ms after the last hint, shows the hint and
			// records the time; e.g. presses at 0 and 1500 ms finish the activity, while presses
			// at 0 and 2500 ms show the hint twice.
			if (System.currentTimeMillis() - mExitTime > 2000) {// 判断两次点击的时间间隔（默认设置为2秒）
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the back key, so the default back handling never runs for
			// it.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
