/*
 * Runs a shop screen that loads a merchant's classifications, the goods of the chosen
 * classification, an activity list and a hot list from APP_url on background threads, and shows
 * them through four adapters. Cart state lives in the SharedPreferences file SP_JUSTONE under keys
 * such as order_content, order_content1, order_content_all and total_price. The price label is
 * refreshed from total_price when a price_chang broadcast arrives or the screen resumes. The order
 * overlay built by setGouWuChe merges the two content arrays into order_content_all before
 * dingdantijiao sends it. onCreate must call init, then setadapter, then setonrefreshlistener,
 * because each step needs the views or adapters that the step before it creates. Each list load
 * shows the ProgressDialog pd and ends by sending SEARCH_SUCCESS, so that handler dismisses it.
 */
package com.example.xianjunforandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ry.velrevel.model.MUserLogin;
import com.ry.velrevel.model.Mreceivingaddress;
import com.url.post.APP_url;
import com.velrevel.tool.activeregionlist_Adapter;
import com.velrevel.tool.classify_Adapter;
import com.velrevel.tool.commoditylist_Adapter;
import com.velrevel.tool.hotzone_Adapter;
import com.cynefen.justone.xianjunforandroid.GongGao;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

/**
 * Implements OnTouchListener so the header can be dragged; init registers this activity as the
 * header's touch listener, and onTouch moves the header by changing its RelativeLayout margins.
 */
@SuppressLint({ "SimpleDateFormat", "ResourceAsColor" })
public class ShangPin extends Activity implements OnTouchListener  {
	// True while the header is pulled up. Both the arrow click in init and onTouch set it, and the
	// arrow click reads it to decide which way to toggle.
	private boolean ishide = false;
	// _yDelta is the gap between the finger's raw Y and the header's topMargin, taken at
	// ACTION_DOWN. headerheight is recomputed from the live header height on every arrow click and
	// every touch event.
	private int _yDelta,headerheight;
	private int quyuflag = 0;//区域标志0-商品 1-活动区域 2-热销区域
	private int runnable_classify_flag = 0;// 判断是否已经执行过分类
	// 1 while a detail dialog is being fetched or shown. The three detail listeners test it, and
	// the dialog's dismiss and confirm paths clear it.
	private int dialogflag = 0;
	// 1 while the list of saved addresses in the order overlay is expanded, 0 while it is
	// collapsed.
	private int addressflag = 0;
	// A load sets this to 1 when it finds nothing, and that load's onPostExecute shows a toast and
	// puts it back to 0. When handler_classify sets it, it stays 1 and makes first_AsyncTask skip
	// its load.
	private int isnull = 0;
	// Makes sure handler_classify starts first_AsyncTask only for the first classification answer.
	private int first_flag = 0;
	// 1 while an order request is in flight, so a second tap on submit does nothing until the
	// answer arrives.
	private int dingdantijiao_flag = 0;
	private String activeregion = "activeregion";//活动
	// The classification the goods list should show. Every goods load records its own copy and
	// compares it with this field before adding rows.
	private String classify_Id;// 当前分类
	private int no=0;//0,1,2
	protected static final int SEARCH_SUCCESS = 0;
	private String account;
	// Time of the last back press that showed the exit toast. It starts at 0, so the first press
	// always toasts.
	private long mExitTime;
	// The four lists are created in init and handed to their adapters in setadapter. Loads add
	// rows to them and then call notifyDataSetChanged on the matching adapter.
	private ArrayList<HashMap<String, String>> listData_classify;
	private ArrayList<HashMap<String, String>> listData_commoditylist;
	private ArrayList<HashMap<String, String>> listData_activeregionlist;
	private ArrayList<HashMap<String, String>> listData_hotzonelist;
	// Written by the background step of getCommodityContentTask and read by its onPostExecute.
	private Bitmap bitmap_image;
	private ProgressDialog pd;
	// Shared by runnable_classify and first_AsyncTask; each one stores the last JSON array it
	// received here.
	private JSONArray res;
	// Local copy of the total_price preference. The receiver and the submit button refresh it, and
	// onResume and the tab methods push it into the adapters.
	float total_price = 0;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    public View v_gouwuche;//窗口最上层,绝对居中的view
    
	// Reset to an empty array in onCreate and after a successful order. The tab and classification
	// loads replace it with the parsed order_content preference.
	private JSONArray order_content;
	private LinearLayout shang_pin_header,shang_pin_arrow,lin_storagerack,li_gouwuche_receivingaddress1,li_gouwuche_receivingaddress2,li_gouwuche_receivingaddress3,li_gouwuche_receivingaddress_show,gouwuche_tijiao;
	private Button shang_pin_tijiao;
	private TextView shang_pin_accountname,shang_pin_totalprice,shangping_gonggao,shangpin_tv_shangpin,shangpin_tv_activeregion,shangpin_tv_hotzone,gouwuche_account,gouwuche_receivingaddress,gouwuche_receivingaddress1,gouwuche_receivingaddress2,gouwuche_receivingaddress3,gouwuche_commodity_name,gouwuche_num,gouwuche_totalprice,gouwuche_beizhu;
	private ImageView gouwuche_address_show,gouwuche_back,gouwuche_zhaixianzhifu;
	private ListView listview_classify, listview_commoditylist, listview_activity_region,listview_hot_zone;
	private classify_Adapter classify_adapter;
	private commoditylist_Adapter commoditylist_adapter;
	private activeregionlist_Adapter activeregionlist_adapter;
	private hotzone_Adapter hotzone_adapter;//热销商品
	
	// Sets up the screen in a fixed order. The receiver is registered before anything else.
	// local_quyuid defaults to "None", and the cart keys are prepared before any list loads.
	// Classification and announcement loads start only when a location id is stored.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shang_pin);
		zhuce_Receiver();
        sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
        editor = sp.edit();
        // An empty or missing local_quyuid is stored as "None". The check further down uses that
        // value to skip all network loads.
        if (sp.getString("local_quyuid", "").length()==0) {
           editor.putString("local_quyuid","None");
           editor.commit();
		}
        order_content = new JSONArray();
		// Every creation of this screen starts with an empty order_content array, whatever was
		// saved before.
		editor.putString("order_content",order_content.toString());//初始为[]
		editor.commit();
		init();
		if (!sp.getString("local_quyuid", "").equals("None")) {
			account = sp.getString("local_quyuid", "");   
			System.out.println("account"+account);
			// The thread's answer reaches handler_classify through the main thread's message
			// queue. That happens only after onCreate returns, and by then setadapter has created
			// classify_adapter.
			new Thread(runnable_classify).start();
			runnable_classify_flag = 1;
			getGonggao();
		}
	    if (sp.getString("local_businessname", "").toString().length()==0) {
	    	shang_pin_accountname.setText("请先定位！");
	    }else {
	    	shang_pin_accountname.setText(sp.getString("local_businessname", "").toString());
	    }
	    // setadapter needs the lists and list views that init creates. setonrefreshlistener needs
	    // the adapters created here.
	    setadapter();
	    setonrefreshlistener();
	}
	
	/**
	 * 获取公告
	 * */
	public void getGonggao() {
		// No answer at all gives a network toast. result 1 shows the content, or a placeholder
		// when the content is the text "null". Any other result shows the server's errmsg.
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jo; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... params) {
				APP_url au = new APP_url();
				au.setAccount(account);
				try {
					jo = au.getAnnouncement();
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
					if (jo == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！", Toast.LENGTH_SHORT).show();
					} else if (jo.getInt("result") == 1) {
						if (jo.getString("content").equals("null")) {
							shangping_gonggao.setText("商家暂未发布公告！");
						}else {
							shangping_gonggao.setText(jo.getString("content"));
						}
					}else {
						Toast.makeText(getApplicationContext(),jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	/**
	 * 提交订单
	 * */
	public void dingdantijiao() {
		// Sends nothing while an earlier submission is still waiting for its answer.
		if (dingdantijiao_flag==0) {
			dingdantijiao_flag = 1;
			new AsyncTask<Void, Void, Void>() {
				private JSONObject jo; // this request's own answer, null when it failed

				@Override
				protected Void doInBackground(Void... params) {
					APP_url au = new APP_url();
					au.setAccount(account);
                    au.setTelephone(sp.getString("local_telephone", "").toString());
                    // The order number is built from the stored phone number; see getOrder_no for
                    // its format.
                    au.setOrder_no(getOrder_no(sp.getString("local_telephone", "").toString()));
                    // The float is sent as text, so a total of 12.5 becomes "12.5", and a missing
                    // preference becomes "0.0".
                    au.setAmount(sp.getFloat("total_price", 0) + "");
                    // Sends order_content_all as setGouWuChe stored it, so the overlay must have
                    // been opened (which builds that key) before this call.
                    au.setOrder_content(sp.getString("order_content_all", "").toString());
                    au.setRemark(gouwuche_beizhu.getText().toString());
					// The index, 0 to 2, of the address chosen in the overlay. setGouWuChe resets
					// it to 0 each time it opens.
					au.setNo(no);
					try {
						jo = au.formsubmission();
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
						// On success every cart key, including order_content1 and total_price, is
						// reset before leaving for Main, so the next screen starts with an empty
						// cart. No answer at all keeps the cart and asks for the network.
						if (jo == null) {
							Toast.makeText(getApplicationContext(), "请检查网络连接！", Toast.LENGTH_SHORT).show();
						} else if (jo.getInt("result") == 1) {
							Toast.makeText(getApplicationContext(), "订单提交成功！", Toast.LENGTH_SHORT).show();
	                        //清空订单
	                        order_content = new JSONArray();
	                        editor.putString("order_content1",order_content.toString());
							editor.putString("order_content",order_content.toString());//初始为[]
							editor.putString("order_content_all",order_content.toString());//初始为[]
							editor.putFloat("total_price", 0);//初始为0
							editor.commit();
							Intent intent = new Intent(ShangPin.this,Main.class);
							startActivity(intent);
							finish();
						}else {
							Toast.makeText(getApplicationContext(),jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The guard is cleared after every outcome, including no answer and a server
					// error, so the user can submit again.
					dingdantijiao_flag = 0;
				}
			}.execute();
		}
		
	}
	
	// Joins the last four of the first eleven characters of the phone number with a 12-digit
	// timestamp. For "12345678901" the prefix is "8901", so the result is 16 characters long. A
	// telephone shorter than 11 characters makes substring throw.
	public String getOrder_no(String telephone) {
		String s_telephone = telephone.substring(7, 11);  // 将手机号后四位截取到字符串 s_telephone中
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");    
		//得到当前时间   
		String data = sdf.format(System.currentTimeMillis()).substring(2, 14); 
		String order_no = s_telephone + data;
		return order_no;
	}
	
	// Runs on the main thread with the array that runnable_classify fetched. It fills the
	// classification list and starts the first goods load.
	Handler handler_classify = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONArray res_h = (JSONArray) msg.obj;
				try {
					// The server's "[null]" answer means there are no classifications. isnull is
					// then set, and first_AsyncTask is never started.
					if (res_h.toString().equals("[null]")) {
						Toast.makeText(getApplicationContext(), "店家暂无商品！", Toast.LENGTH_SHORT).show();
						isnull = 1;
					}else {
						for (int i = 0; i < res_h.size(); i++) {
							JSONObject classify_obj = (JSONObject) res_h.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("classify_name", classify_obj.getString("classify_name"));
							map.put("classify_id", classify_obj.getString("classify_id"));
							listData_classify.add(map);
							// After the loop, classify_Id holds the first classification's id, and
							// first_AsyncTask loads that classification.
							classify_Id = listData_classify.get(0).get("classify_id");
                            
						}
						classify_adapter.notifyDataSetChanged();
						// first_flag stays 1 for the life of the activity, so a repeated
						// classification answer only adds rows and never starts another first
						// load.
						if (first_flag==0) {
							first_AsyncTask();// 执行第一个分类的商品
							first_flag = 1;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Fetches the classification array on a plain thread and hands it to handler_classify.
		// When APP_url throws, the exception is printed and no message is sent, so the
		// classification list stays empty.
		Runnable runnable_classify = new Runnable(){
			@Override
			public void run() {
				APP_url au = new APP_url();
				au.setAccount(account);
				// The message is taken from handler_classify, so sendMessage delivers it to that
				// handler on the main thread.
				Message msg = handler_classify.obtainMessage();
				try {
					res = au.classify();
					msg.obj = res;
					handler_classify.sendMessage(msg);
					runnable_classify_flag = 0;
					handler_classify.removeCallbacks(runnable_classify);
				} catch (ParseException e) {
					e.printStackTrace();
					handler_classify.removeCallbacks(runnable_classify);
				} catch (IOException e) {
					e.printStackTrace();
					handler_classify.removeCallbacks(runnable_classify);
				} catch (JSONException e) {
					e.printStackTrace();
					handler_classify.removeCallbacks(runnable_classify);
				}
			}
		};
		
	/**
	 * 广播接收者接收商品数量改变的广播*/
	public void zhuce_Receiver(){
		// Registers broadcastReceiver for the "price_chang" action. onDestroy unregisters it, so
		// each registration here is paired with the one unregister call there.
		IntentFilter filter = new IntentFilter();
		// 添加一个现有的Action
		filter.addAction("price_chang");
		// 动态注册一个广播接收者
		// 建议只在相应的生命周期中注册,关闭
		registerReceiver(broadcastReceiver, filter);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// 接收到广播后的处理
		@Override
		public void onReceive(Context context, Intent intent) {
			// The stored total is read before the action is checked, so the field is refreshed
			// even though only "price_chang" is registered.
			total_price = sp.getFloat("total_price", 0);
			if (intent.getAction().equals("price_chang")) {
				int price_chang_flag = intent.getIntExtra("price_chang", 0);
				// The four flag values 0 to 3 all show the same stored total. Any other value
				// leaves the label as it was.
				switch (price_chang_flag) {
				case 0:
					shang_pin_totalprice.setText(""+total_price);
					break;
				case 1:
					shang_pin_totalprice.setText(""+total_price);
					break;
				case 2:
					shang_pin_totalprice.setText(""+total_price);
					break;
				case 3:
					shang_pin_totalprice.setText(""+total_price);
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * 加载第一个分类的商品
	 * */
	public void first_AsyncTask(){
		// Skipped when the classifications were reported empty. The progress dialog shown here is
		// dismissed by handler when SEARCH_SUCCESS arrives after the list update.
		if (isnull==0) {//若非null
			// pd is assigned before the task starts, so handler can dismiss it when this load
			// sends SEARCH_SUCCESS.
			pd = ProgressDialog.show(ShangPin.this, "",
					"正在加载商品...", true, true);
		new AsyncTask<Void, Void, Void>() {
			// The classification this load asked for, and its rows, built here and handed to the
			// list on the main thread while that classification is still the one picked.
			private String load_classify_Id = classify_Id;
			private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

			@Override
			protected Void doInBackground(Void... v) {
				APP_url au = new APP_url();
				au.setClassify_id(load_classify_Id);
				try {
					res = au.commoditylist();
					System.out.println("res**" + res.toString());
					// "[null]" means the classification has no goods.
					if (!res.toString().equals("[null]")) {
						for (int i = 0; i < res.size(); i++) {
							JSONObject shangpin_obj = (JSONObject) res.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("price", shangpin_obj.getString("price"));
							map.put("commodity_name", shangpin_obj.getString("commodity_name"));
							map.put("commodity_id", shangpin_obj.getString("commodity_id"));
							map.put("commoditycontent", shangpin_obj.getString("commoditycontent"));
							map.put("commodity_num", "0");
							// Each row records the classification it came from, using the copy
							// this load captured.
							map.put("classify_Id", load_classify_Id);
							map.put("image", shangpin_obj.getString("image"));// 商品图片url路径
							rows.add(map);
						}
					}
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
				// The rows are dropped when the user has picked another classification since this
				// load started. For example, a load for id A that finishes after a tap on id B
				// adds nothing, and B's own load fills the list.
				if (load_classify_Id.equals(classify_Id)) {
					listData_commoditylist.addAll(rows);
				}
				commoditylist_adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(SEARCH_SUCCESS);
			}
		}.execute();
		}
	}
	
	/**
	 * 设置各列表的点击监听器
	 * */
	public void setonrefreshlistener(){
		/**
		 * listview_classify设置点击监听器*/
			listview_classify.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listview_classify,View itemView, int position, long id) {
					// classify_Id changes before the task is created, so the task's captured copy
					// and any older load's comparison both see the new pick.
					classify_Id = classify_adapter.getClassify_ID(position);
					pd = ProgressDialog.show(ShangPin.this, "","正在加载商品...", true, true);
					commoditylist_adapter.removeAll();// 在集合中清除所有数据
					new AsyncTask<Void, Void, Void>() {
						// The classification this tap asked for, and its rows, built here and
						// handed to the list on the main thread while it is still the one picked.
						private String load_classify_Id = classify_Id;
						private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

						@Override
						protected Void doInBackground(Void... params) {
							APP_url au = new APP_url();
							au.setClassify_id(load_classify_Id);
							try {
								JSONArray res_l = au.commoditylist();
								System.out.println("res_l.toString()  "+res_l.toString());
								System.out.println("res_l.size()  "+res_l.size());
								System.out.println("res_l.toString()  "+res_l.toString());
								// "[null]" marks an empty classification. isnull then makes
								// onPostExecute show the empty toast and reset the flag.
								if (!res_l.toString().equals("[null]")) {
								for (int i = 0; i < res_l.size(); i++) {
									JSONObject shangpin_obj = (JSONObject) res_l.opt(i);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("price", shangpin_obj.getString("price"));
									map.put("commodity_name", shangpin_obj.getString("commodity_name"));
									map.put("commodity_id", shangpin_obj.getString("commodity_id"));
									map.put("commoditycontent",shangpin_obj.getString("commoditycontent"));
									map.put("commodity_num", "0");
									map.put("classify_Id", load_classify_Id);
									map.put("image", shangpin_obj.getString("image"));
									rows.add(map);// 将商品信息加入集合中
								}
								//遍历一遍listData_commoditylist
								String s_sp = sp.getString("order_content","");
								// Saved cart counts replace the "0" count on matching rows. For
								// example, a saved entry with num "2" and commodity_id "A" makes
								// row A show commodity_num "2".
								order_content = JSONArray.fromObject(s_sp);//[{"num":"1","commodity_id":"adbc"}，...]
								
								for (int i = 0; i < order_content.size(); i++) {
									JSONObject oc_obj = (JSONObject)order_content.opt(i);
									for (int j = 0; j < rows.size(); j++) {// 遍历rows
										HashMap<String, String> map = rows.get(j);
										System.out.println("mapcommodity_id="+map.get("commodity_id"));
										System.out.println("mapcommodity_id="+map.get("commodity_num"));
										if (map.get("commodity_id").equals(oc_obj.getString("commodity_id").toString())) {
											map.put("commodity_num", oc_obj.getString("num").toString());
										}
									}
								}
								}else {
									isnull = 1;
								}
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
							// The same stale check as in first_AsyncTask keeps an older tap's rows
							// out of the list once a newer classification is picked.
							if (load_classify_Id.equals(classify_Id)) {
								listData_commoditylist.addAll(rows);
							}
							commoditylist_adapter.notifyDataSetChanged();
							// The progress dialog is dismissed whether or not the rows were used.
							handler.sendEmptyMessage(SEARCH_SUCCESS);
							if (isnull==1) {
								Toast.makeText(getApplicationContext(), "该分类暂时没有商品", Toast.LENGTH_SHORT).show();
								isnull = 0;
							}
						}
					}.execute();
				}
			});
			/**
			 * listview_commoditylist设置明细点击监听器*/
			listview_commoditylist.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listview_commoditylist,View itemView, int position, long id) {
					// dialogflag allows only one detail dialog at a time. It is cleared when the
					// dialog closes, by its confirm button, back or a tap outside it.
					if (dialogflag==0) {
						dialogflag = 1;
						final View viewDialog = getLayoutInflater().inflate(R.layout.commodity_details, null);
						LinearLayout comdetails_queding = (LinearLayout) viewDialog.findViewById(R.id.comdetails_queding);
						ImageView image = (ImageView) viewDialog.findViewById(R.id.comdetails_picture);
						TextView comdetails_commodity_name = (TextView) viewDialog.findViewById(R.id.comdetails_commodity_name);
						TextView comdetails_price = (TextView) viewDialog.findViewById(R.id.comdetails_price);
						TextView comdetails_commodity_content = (TextView) viewDialog.findViewById(R.id.comdetails_commodity_content);
						comdetails_commodity_name.setText(commoditylist_adapter.getCommodityName(position));
						comdetails_price.setText(commoditylist_adapter.getCommodityPrice(position));
						if (commoditylist_adapter.getCommodityContent(position).toString().equals("null")) {
							comdetails_commodity_content.setText("这个商家很懒，没有写商品内容！");
						}else {
							comdetails_commodity_content.setText(commoditylist_adapter.getCommodityContent(position));
						}

						// Carriage returns and line feeds are stripped from the stored image path
						// before it is used as a URL.
						String url = commoditylist_adapter.getCommodityImage(position).replaceAll("\r", "").replaceAll("\n", "");
						getCommodityContentTask(url,image,viewDialog,comdetails_queding);
					}
				}
			});
			
			/**
			 * listview_activity_region设置明细点击监听器*/
			listview_activity_region.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listview_activity_region,View itemView, int position, long id) {
					// Same flow as the goods list, reading name, price, content and image from the
					// activity adapter.
					if (dialogflag==0) {
						dialogflag = 1;
						final View viewDialog = getLayoutInflater().inflate(R.layout.commodity_details, null);
						LinearLayout comdetails_queding = (LinearLayout) viewDialog.findViewById(R.id.comdetails_queding);
						ImageView image = (ImageView) viewDialog.findViewById(R.id.comdetails_picture);
						TextView comdetails_commodity_name = (TextView) viewDialog.findViewById(R.id.comdetails_commodity_name);
						TextView comdetails_price = (TextView) viewDialog.findViewById(R.id.comdetails_price);
						TextView comdetails_commodity_content = (TextView) viewDialog.findViewById(R.id.comdetails_commodity_content);
						comdetails_commodity_name.setText(activeregionlist_adapter.getCommodityName(position));
						comdetails_price.setText(activeregionlist_adapter.getCommodityPrice(position));
						if (activeregionlist_adapter.getCommodityContent(position).toString().equals("null")) {
							comdetails_commodity_content.setText("这个商家很懒，没有写商品内容！");
						}else {
							comdetails_commodity_content.setText(activeregionlist_adapter.getCommodityContent(position));
						}
						
						String url = activeregionlist_adapter.getCommodityImage(position).replaceAll("\r", "").replaceAll("\n", "");
						getCommodityContentTask(url,image,viewDialog,comdetails_queding);
					}
				}
			});
			
			/**
			 * listview_hot_zone设置明细点击监听器*/
			listview_hot_zone.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listview_hot_zone,View itemView, int position, long id) {
					// Same flow as the goods list, reading name, price, content and image from the
					// hot-list adapter.
					if (dialogflag==0) {
						dialogflag = 1;
						final View viewDialog = getLayoutInflater().inflate(R.layout.commodity_details, null);
						LinearLayout comdetails_queding = (LinearLayout) viewDialog.findViewById(R.id.comdetails_queding);
						ImageView image = (ImageView) viewDialog.findViewById(R.id.comdetails_picture);
						TextView comdetails_commodity_name = (TextView) viewDialog.findViewById(R.id.comdetails_commodity_name);
						TextView comdetails_price = (TextView) viewDialog.findViewById(R.id.comdetails_price);
						TextView comdetails_commodity_content = (TextView) viewDialog.findViewById(R.id.comdetails_commodity_content);
						comdetails_commodity_name.setText(hotzone_adapter.getCommodityName(position));
						comdetails_price.setText(hotzone_adapter.getCommodityPrice(position));
						if (hotzone_adapter.getCommodityContent(position).toString().equals("null")) {
							comdetails_commodity_content.setText("这个商家很懒，没有写商品内容！");
						}else {
							comdetails_commodity_content.setText(hotzone_adapter.getCommodityContent(position));
						}
						
						String url = hotzone_adapter.getCommodityImage(position).replaceAll("\r", "").replaceAll("\n", "");
						getCommodityContentTask(url,image,viewDialog,comdetails_queding);
					}
				}
			});
	}

	// Fetches the image first and builds the dialog only in onPostExecute, so the dialog appears
	// after the download ends or fails. dialogflag stays 1 during the download, which blocks other
	// detail taps.
	public void getCommodityContentTask(final String url,final ImageView image,final View viewDialog,final LinearLayout comdetails_queding) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				bitmap_image = returnBitMap(url);
				return null;
			}
			@SuppressLint("ResourceAsColor")
			@Override
			protected void onPostExecute(Void result) {
				// returnBitMap returns null on any failure, so the dialog can open without a
				// picture.
				image.setImageBitmap(bitmap_image);
				final AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(ShangPin.this).create();
				alertDialog.setView(viewDialog, 0, 0, 0, 0);
				// The dismiss listener clears dialogflag for closes by back or by a tap outside,
				// which the confirm button does not cover.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogflag = 0;
					}
				});
				alertDialog.show();
				// The confirm handler is attached after show, and it clears the flag itself before
				// dismissing.
				comdetails_queding.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogflag = 0;
						alertDialog.dismiss();
					}
				});
			}
		}.execute();
	}
	
	/**
	 * 获取网络Bitmap
	 */
	public Bitmap returnBitMap(String url) {
		// Returns null when the URL is malformed or cannot be opened or the stream cannot be
		// decoded, and that value is passed straight to setImageBitmap.
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Opens a plain HTTP(S) connection and decodes the whole response body into a Bitmap.
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			// The stream is closed only after decoding. When getInputStream or decoding throws,
			// the IOException is printed and bitmap keeps its last value, which is null if
			// decoding never finished.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * 设置adapter
	 * */
	public void setadapter() {
		classify_adapter = new classify_Adapter(ShangPin.this,listData_classify);
		listview_classify.setAdapter(classify_adapter);
		// total_price is a float passed by value, so each adapter gets the field's value at this
		// call, which is 0 during onCreate. Later totals reach the adapters only by assigning
		// their total_price fields, as the tab methods and onResume do.
		commoditylist_adapter = new commoditylist_Adapter(ShangPin.this,listData_commoditylist,sp,listview_commoditylist, total_price);
		listview_commoditylist.setAdapter(commoditylist_adapter);
		activeregionlist_adapter = new activeregionlist_Adapter(ShangPin.this,listData_activeregionlist,sp,listview_activity_region, total_price);
		listview_activity_region.setAdapter(activeregionlist_adapter);
		hotzone_adapter = new hotzone_Adapter(ShangPin.this,listData_hotzonelist,sp,listview_hot_zone, total_price);
		listview_hot_zone.setAdapter(hotzone_adapter);
	}

	// Dismisses whichever ProgressDialog pd last referred to when a load reports SEARCH_SUCCESS.
	// Other message codes are ignored.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				// pd must be assigned before SEARCH_SUCCESS is sent. Every sender shows pd just
				// before starting its task.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 初始化*/
	public void init() {
		// Binds the views of shang_pin and creates the four row lists. It must run before
		// setadapter and setonrefreshlistener, which use both.
		shang_pin_header = (LinearLayout) findViewById(R.id.shang_pin_header);
		shang_pin_arrow = (LinearLayout) findViewById(R.id.shang_pin_arrow);
		lin_storagerack = (LinearLayout) findViewById(R.id.lin_storagerack);
		shang_pin_accountname = (TextView) findViewById(R.id.shang_pin_account);
		shangping_gonggao = (TextView) findViewById(R.id.shangping_gonggao);
		
		shangpin_tv_shangpin = (TextView) findViewById(R.id.shangpin_tv_shangpin);
		shangpin_tv_activeregion = (TextView) findViewById(R.id.shangpin_tv_activeregion);//活动
		shangpin_tv_hotzone = (TextView) findViewById(R.id.shangpin_tv_hotzone);//热销
		
		shang_pin_tijiao = (Button) findViewById(R.id.shang_pin_tijiao);
		shang_pin_totalprice = (TextView) findViewById(R.id.shang_pin_totalprice);
		listview_classify = (ListView) findViewById(R.id.listview_classify);
		listview_commoditylist = (ListView) findViewById(R.id.listview_commoditylist);
		listview_activity_region = (ListView) findViewById(R.id.listview_activity_region);
		listview_hot_zone = (ListView) findViewById(R.id.listview_hot_zone);
		listData_classify = new ArrayList<HashMap<String, String>>();
		listData_commoditylist = new ArrayList<HashMap<String, String>>();
		listData_activeregionlist = new ArrayList<HashMap<String, String>>();
		listData_hotzonelist = new ArrayList<HashMap<String, String>>();
		// The three tab labels switch between the goods, activity and hot lists by calling the
		// matching method with the tapped view.
		shangpin_tv_shangpin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shang_pin_shangpin(v);
			}
		});
		shangpin_tv_activeregion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shang_pin_activeregion(v);
			}
		});
		shangpin_tv_hotzone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shang_pin_hotzone(v);
			}
		});
		// Opens GongGao with the announcement text currently shown, so it passes the placeholder
		// text when no announcement was loaded.
		shangping_gonggao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShangPin.this, GongGao.class);
				intent.putExtra("announcementcontent", shangping_gonggao.getText());
				startActivity(intent);
			}
		});
		shang_pin_tijiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The total is re-read from preferences, so the check uses the latest stored cart
				// value rather than an older copy.
				total_price = sp.getFloat("total_price", 0);//初始为0
				// Only a local_login_status of "1" counts as logged in. Anything else opens
				// MUserLogin instead of the order overlay.
				if (sp.getString("local_login_status", "").toString().equals("1")) {
					// A zero total means nothing has been added, so the overlay is not opened.
					if (total_price==0) {
						Toast.makeText(getApplicationContext(), "请添加商品！", Toast.LENGTH_SHORT).show();
					}else {
						setGouWuChe();
					}
				}else {
					Toast.makeText(getApplicationContext(), "请登录！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ShangPin.this,MUserLogin.class);
					startActivity(intent);
				}
			}
		});
		// Drags on the header are handled by onTouch in this class.
		shang_pin_header.setOnTouchListener(this);
		shang_pin_arrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ishide switches the header between fully shown (margin 0) and pulled up by
				// headerheight, computed here too so that the first press already slides it.
				headerheight = shang_pin_header.getHeight()*7/11;
				if (ishide) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shang_pin_header.getLayoutParams();
					layoutParams.topMargin = 0;
					shang_pin_header.setLayoutParams(layoutParams);
					ishide = false;
				} else {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shang_pin_header.getLayoutParams();
					// A negative top margin moves the header up past the top edge by headerheight
					// pixels, for example 70 for a 110 px header.
					layoutParams.topMargin = -headerheight;
					shang_pin_header.setLayoutParams(layoutParams);
					ishide = true;
				}
			}
		});

	
	}
	
	/**
	 * 进入购物车
	 * */
	public void setGouWuChe(){
		// Each call inflates a new overlay and adds it over the screen. The back, submit and
		// address-choice handlers remove it by detaching it from its parent.
		v_gouwuche = LayoutInflater.from(this).inflate(R.layout.gouwuche, null); // 获取布局
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT); // 基本布局参数
		params.gravity = Gravity.CENTER; // 居中
		// After addContentView the overlay is part of the window, so the findViewById calls below
		// find its views.
		addContentView(v_gouwuche, params); // 根据两个参数动态添加这个view,params是为了改变其显示位置的
		gouwuche_account = (TextView) findViewById(R.id.gouwuche_account);
		gouwuche_receivingaddress = (TextView) findViewById(R.id.gouwuche_receivingaddress);
		gouwuche_commodity_name = (TextView) findViewById(R.id.gouwuche_commodity_name);
		gouwuche_num = (TextView) findViewById(R.id.gouwuche_num);
		gouwuche_totalprice = (TextView) findViewById(R.id.gouwuche_totalprice);
		gouwuche_beizhu = (TextView) findViewById(R.id.gouwuche_beizhu);
		gouwuche_back = (ImageView) findViewById(R.id.gouwuche_back);
		gouwuche_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) v_gouwuche.getParent()).removeView(v_gouwuche);// 移除
			}
		});
		gouwuche_tijiao = (LinearLayout) findViewById(R.id.gouwuche_tijiao);//提交
		gouwuche_tijiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown address is compared with the empty string. An empty address sends the
				// user to Mreceivingaddress instead of submitting, and the overlay is closed
				// either way.
				if (gouwuche_receivingaddress.getText().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写您的收货地址！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ShangPin.this, Mreceivingaddress.class);
					startActivity(intent);
					((ViewGroup) v_gouwuche.getParent()).removeView(v_gouwuche);// 移除
				}else {
					// dingdantijiao reads the remark view and order_content_all while its request
					// runs, after the overlay has already been removed.
					dingdantijiao();
					((ViewGroup) v_gouwuche.getParent()).removeView(v_gouwuche);// 移除
				}
			}
		});
		gouwuche_zhaixianzhifu = (ImageView) findViewById(R.id.gouwuche_zhaixianzhifu);
		gouwuche_zhaixianzhifu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "努力开发中，敬请期待！", Toast.LENGTH_SHORT).show();
			}
		});
		LinearLayout li = (LinearLayout) v_gouwuche.findViewById(R.id.gouwuche);
		// Giving the overlay's root a click listener makes it clickable. Taps on empty parts of
		// the overlay are then consumed by it and do not reach the screen beneath.
		li.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		//点击购物车布局之后不会消失
		
		gouwuche_account.setText(account);
		// Shows the total that the submit button read just before opening the overlay.
		gouwuche_totalprice.setText(total_price+"");
		
		// Both columns start with a header line and get one line per merged item, so names and
		// amounts line up row by row.
		String commodity_name = "商品\n";
		String num = "数量\n";
		try {
			// Merges order_content with order_content1 by commodity_id. Amounts are summed where
			// both have an id, and all other entries are kept. For example, [{A,2},{B,1}] and
			// [{A,3}] give [{A,5},{B,1}].
			JSONArray order_content_all = new JSONArray();
			JSONArray order_content = JSONArray.fromObject(sp.getString("order_content", "").toString());
			JSONArray order_content1 = JSONArray.fromObject(sp.getString("order_content1", "").toString());
			for (int i = 0; i < order_content.size(); i++) {//先把相同的加到总订单中
				JSONObject jb = (JSONObject) order_content.opt(i);
				for (int j = 0; j < order_content1.size(); j++) {
					JSONObject jb1 = (JSONObject) order_content1.opt(j);
					if (jb.getString("commodity_id").toString().equals(jb1.getString("commodity_id").toString())) {
						int num1 = Integer.parseInt(jb.getString("num"));
						int num2 = Integer.parseInt(jb1.getString("num"));
						num1 = num1 + num2;
						jb1.put("num", num1+"");
						order_content_all.add(jb1);
						// The matched entry is removed from order_content1 so the final pass does
						// not add it again. The break stops the inner loop right after the
						// removal.
						order_content1.remove(jb1);
						break;
					}
				}
			}
			// Drops from order_content every entry already merged into order_content_all, so only
			// unmatched entries remain for the next pass.
			for (int i = 0; i < order_content_all.size(); i++) {//再将order_content中相同的项删掉
				JSONObject jb_all = (JSONObject) order_content_all.opt(i);
				for (int j = 0; j < order_content.size(); j++) {
					JSONObject jb = (JSONObject) order_content.opt(j);
					if (jb.getString("commodity_id").toString().equals(jb_all.getString("commodity_id").toString())) {
						order_content.remove(jb);
					}
				}
			}
			// Unmatched entries from order_content and then from order_content1 are appended after
			// the merged ones.
			for (int i = 0; i < order_content.size(); i++) {//最后把order_content剩余的加到总订单中
				JSONObject jb = (JSONObject) order_content.opt(i);
				order_content_all.add(jb);
			}
			for (int i = 0; i < order_content1.size(); i++) {//最后把order_content1剩余的加到总订单中
				JSONObject jb1 = (JSONObject) order_content1.opt(i);
				order_content_all.add(jb1);
			}
			System.out.println("order_content_all**" + order_content_all.toString());
			// Stored so that dingdantijiao sends exactly the list shown in this overlay.
			editor.putString("order_content_all", order_content_all.toString());
			editor.commit();
			System.out.println("order_content_all*3*" + sp.getString("order_content_all", "").toString());
			for (int i = 0; i < order_content_all.size(); i++) {
				JSONObject jb = (JSONObject) order_content_all.opt(i);
				commodity_name = commodity_name + jb.getString("commodity_name").toString() + "\n";
				num = num + jb.getString("num").toString() + "\n";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		gouwuche_commodity_name.setText(commodity_name);
		gouwuche_num.setText(num);
		// The shown address starts as address 1, and no goes back to 0 to match it.
		gouwuche_receivingaddress.setText(sp.getString("local_receivingaddress1", ""));
		no = 0;
		li_gouwuche_receivingaddress_show = (LinearLayout) findViewById(R.id.li_gouwuche_receivingaddress_show);
		li_gouwuche_receivingaddress1 = (LinearLayout) findViewById(R.id.li_gouwuche_receivingaddress1);
		li_gouwuche_receivingaddress2 = (LinearLayout) findViewById(R.id.li_gouwuche_receivingaddress2);
		li_gouwuche_receivingaddress3 = (LinearLayout) findViewById(R.id.li_gouwuche_receivingaddress3);
		gouwuche_address_show = (ImageView) findViewById(R.id.gouwuche_address_show);
		gouwuche_receivingaddress1 = (TextView) findViewById(R.id.gouwuche_receivingaddress1);
		gouwuche_receivingaddress2 = (TextView) findViewById(R.id.gouwuche_receivingaddress2);
		gouwuche_receivingaddress3 = (TextView) findViewById(R.id.gouwuche_receivingaddress3);
		gouwuche_receivingaddress1.setText(sp.getString("local_receivingaddress1", ""));
		gouwuche_receivingaddress2.setText(sp.getString("local_receivingaddress2", ""));
		gouwuche_receivingaddress3.setText(sp.getString("local_receivingaddress3", ""));
		// Empty saved addresses have their rows hidden, so only stored addresses can be picked.
		if (gouwuche_receivingaddress1.getText().equals("")) {
			li_gouwuche_receivingaddress1.setVisibility(View.GONE);
		}
		if (gouwuche_receivingaddress2.getText().equals("")) {
			li_gouwuche_receivingaddress2.setVisibility(View.GONE);
		}
		if (gouwuche_receivingaddress3.getText().equals("")) {
			li_gouwuche_receivingaddress3.setVisibility(View.GONE);
		}
		gouwuche_address_show.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow toggles the address list. addressflag records which state is showing,
				// and the arrow image follows it.
				if (addressflag==0) {
					li_gouwuche_receivingaddress_show.setVisibility(View.VISIBLE);
					gouwuche_address_show.setImageResource(R.drawable.arrow_down_red);
					addressflag = 1;
				}else {
					li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
					gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
					addressflag = 0;
			}
			}
		});
		// Picking a row copies its text into the shown address, sets no to that row's index (0, 1
		// or 2), and collapses the list.
		li_gouwuche_receivingaddress1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gouwuche_receivingaddress.setText(gouwuche_receivingaddress1.getText());
				no = 0;
				li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
				gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
				addressflag = 0;
			}
		});
		li_gouwuche_receivingaddress2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gouwuche_receivingaddress.setText(gouwuche_receivingaddress2.getText());
				no = 1;
				li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
				gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
				addressflag = 0;
			}
		});
		li_gouwuche_receivingaddress3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gouwuche_receivingaddress.setText(gouwuche_receivingaddress3.getText());
				no = 2;
				li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
				gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
				addressflag = 0;
			}
		});
	}
	
	/**
	 * 定位
	 */
	public void shang_pin_dingwei(View v) {
		Intent intent = new Intent(ShangPin.this, Location.class);
		startActivity(intent);
	}
	
	/**
	 * 商品*/
	public void shang_pin_shangpin(View v) {
		shangpin_tv_shangpin.setTextColor(Color.RED);
		shangpin_tv_activeregion.setTextColor(Color.BLACK);
		shangpin_tv_hotzone.setTextColor(Color.BLACK);
		commoditylist_adapter.total_price = total_price;
		listview_activity_region.setVisibility(View.GONE);
		listview_hot_zone.setVisibility(View.GONE);
		lin_storagerack.setVisibility(View.VISIBLE);
		quyuflag = 0;
		activeregionlist_adapter.removeAll();
		hotzone_adapter.removeAll();
	}
	
	/**
	 * 热销*/
	public void shang_pin_hotzone(View v) {

		shangpin_tv_shangpin.setTextColor(Color.BLACK);
		shangpin_tv_activeregion.setTextColor(Color.BLACK);
		shangpin_tv_hotzone.setTextColor(Color.RED);
		hotzone_adapter.total_price = total_price;
		listview_activity_region.setVisibility(View.GONE);
		lin_storagerack.setVisibility(View.GONE);
		listview_hot_zone.setVisibility(View.VISIBLE);
		quyuflag = 2;
		activeregionlist_adapter.removeAll();
		hotzone_adapter.removeAll();
		pd = ProgressDialog.show(ShangPin.this, "","正在加载商品...", true, true);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				APP_url au = new APP_url();
				au.setAccount(account);
				try {
					JSONObject jo = au.getHotZone();
					// Rows are built only when result is 1 and the "order" array is non-empty.
					// Every other answer sets isnull so the empty-area toast is shown.
					if (jo.getInt("result") == 1) {
						if (jo.getJSONArray("order").size()>0) {
							JSONArray res_l = jo.optJSONArray("order");
							for (int i = 0; i < res_l.size(); i++) {
								JSONObject shangpin_obj = (JSONObject) res_l.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("price", shangpin_obj.getString("price"));
								map.put("commodity_name", shangpin_obj.getString("commodity_name"));
								map.put("commodity_id", shangpin_obj.getString("commodity_id"));
								map.put("commoditycontent",shangpin_obj.getString("commoditycontent"));
								// Hot rows carry an extra "total" value from the server that the
								// other lists do not have.
								map.put("total", shangpin_obj.getString("total"));
								map.put("commodity_num", "0");
								map.put("image", shangpin_obj.getString("image"));
								// Rows are added straight to listData_hotzonelist during the
								// background step, and the adapter is told about them in
								// onPostExecute.
								listData_hotzonelist.add(map);// 将商品信息加入集合中
							}
							System.out.println("listData_hotzonelist"+listData_hotzonelist.toString());
							//遍历一遍listData_hotzonelist
							String s_sp = sp.getString("order_content","");
							order_content = JSONArray.fromObject(s_sp);//[{"num":"1","commodity_id":"adbc"}，...]
							
							for (int i = 0; i < order_content.size(); i++) {
								JSONObject oc_obj = (JSONObject)order_content.opt(i);
								for (int j = 0; j < listData_hotzonelist.size(); j++) {// 遍历listData_hotzonelist
									HashMap<String, String> map = listData_hotzonelist.get(j);
									System.out.println("mapcommodity_id="+map.get("commodity_id"));
									System.out.println("mapcommodity_id="+map.get("commodity_num"));
									if (map.get("commodity_id").equals(oc_obj.getString("commodity_id").toString())) {
										map.put("commodity_num", oc_obj.getString("num").toString());
									}
								}
							}
						}else {
							isnull = 1;
						}
					}else {
						isnull = 1;
					}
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
				hotzone_adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(SEARCH_SUCCESS);
				if (isnull==1) {
					Toast.makeText(getApplicationContext(), "该区域暂无商品！", Toast.LENGTH_SHORT).show();
					isnull = 0;
				}
			}
		}.execute();
	}
	
	/**
	 * 活动区域*/
	public void shang_pin_activeregion(View v) {
		shangpin_tv_shangpin.setTextColor(Color.BLACK);
		shangpin_tv_activeregion.setTextColor(Color.RED);
		shangpin_tv_hotzone.setTextColor(Color.BLACK);
		activeregionlist_adapter.total_price = total_price;
		lin_storagerack.setVisibility(View.GONE);
		listview_hot_zone.setVisibility(View.GONE);
		listview_activity_region.setVisibility(View.VISIBLE);
		quyuflag = 1;
		hotzone_adapter.removeAll();
		activeregionlist_adapter.removeAll();
		pd = ProgressDialog.show(ShangPin.this, "","正在加载商品...", true, true);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				APP_url au = new APP_url();
				au.setClassify_id(activeregion);
				au.setAccount(account);
				System.out.println("activeregion"+activeregion);
				System.out.println("account"+account);
				try {
					JSONArray res_l = au.getActiveRegion();
					if (!res_l.toString().equals("[null]")) {
					for (int i = 0; i < res_l.size(); i++) {
						JSONObject shangpin_obj = (JSONObject) res_l.opt(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("price", shangpin_obj.getString("price"));
						// Activity rows also carry the server's oldprice value.
						map.put("oldprice", shangpin_obj.getString("oldprice"));
						map.put("commodity_name", shangpin_obj.getString("commodity_name"));
						map.put("commodity_id", shangpin_obj.getString("commodity_id"));
						map.put("commoditycontent",shangpin_obj.getString("commoditycontent"));
						map.put("commodity_num", "0");
						// Each row is tagged with whatever classification is current on the goods
						// list, not with an id from the answer.
						map.put("classify_Id", classify_Id);
						map.put("image", shangpin_obj.getString("image"));
						listData_activeregionlist.add(map);// 将商品信息加入集合中
					}
					//遍历一遍listData_activeregionlist
					String s_sp = sp.getString("order_content","");
					order_content = JSONArray.fromObject(s_sp);//[{"num":"1","commodity_id":"adbc"}，...]
					
					for (int i = 0; i < order_content.size(); i++) {
						JSONObject oc_obj = (JSONObject)order_content.opt(i);
						for (int j = 0; j < listData_activeregionlist.size(); j++) {// 遍历listData_activeregionlist
							HashMap<String, String> map = listData_activeregionlist.get(j);
							System.out.println("mapcommodity_id="+map.get("commodity_id"));
							System.out.println("mapcommodity_id="+map.get("commodity_num"));
							if (map.get("commodity_id").equals(oc_obj.getString("commodity_id").toString())) {
								map.put("commodity_num", oc_obj.getString("num").toString());
							}
						}
					}
					}else {
						isnull = 1;
					}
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
				activeregionlist_adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(SEARCH_SUCCESS);
				if (isnull==1) {
					Toast.makeText(getApplicationContext(), "该分类暂时没有商品", Toast.LENGTH_SHORT).show();
					isnull = 0;
				}
			}
		}.execute();
		
	}
	@Override
	protected void onResume() {// 显示更新价格
		commoditylist_adapter.total_price = total_price;
		activeregionlist_adapter.total_price = total_price;
		hotzone_adapter.total_price = total_price;
		shang_pin_totalprice.setText(""+sp.getFloat("total_price", 0));
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * 设置滑块可动
	 * */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int Y = (int) event.getRawY();
		// headerheight is 7/11 of the header's height. For example, a height of 110 px gives 70,
		// so at most 70 px can slide off the top.
		headerheight = shang_pin_header.getHeight()*7/11;
		System.out.println("headerheight"+headerheight);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Storing the offset keeps the header at the same distance from the finger. For
			// example, topMargin 0 with a press at Y 300 gives _yDelta 300, and a move to Y 260
			// then gives a margin of -40.
			_yDelta = Y - lParams.topMargin;
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Positions above -headerheight are used as is. With headerheight 70, a drag to -100
			// is clamped to -70 and marks the header hidden.
			if (Y - _yDelta > -headerheight) {
				layoutParams.topMargin = Y - _yDelta;
			}else {
				layoutParams.topMargin = -headerheight;
				ishide = true;
			}
			// A non-negative position resets the top margin to 0 and marks the header shown. For
			// example, a move to Y 320 after a press at 300 gives 20, so the margin becomes 0.
			if (Y - _yDelta < 0) {
				layoutParams.bottomMargin = Y - _yDelta;
			} else {
				layoutParams.topMargin = 0;
				ishide = false;
			}
			view.setLayoutParams(layoutParams);
		break;
		}
		return true;
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime)>2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}else{
				finish();
			} 
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
