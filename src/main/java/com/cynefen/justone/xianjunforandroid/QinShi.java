/*
 * Lists commodities fetched from the server and submits an order for them, with the order and its
 * total kept in the "SP_JUSTONE" preferences. onCreate clears those stored values and registers a
 * receiver that copies the stored total into the total label. It then starts first_AsyncTask,
 * which builds list rows and restores quantities from the stored order. The submit button opens an
 * inflated cart overlay (setGouWuChe) that lists the stored items and saved addresses, and its
 * submit area calls dingdantijiao, which sends the order on a background thread. Tapping a row
 * downloads the commodity image and then shows a detail dialog, while dialogflag and
 * dingdantijiao_flag allow one dialog and one submission at a time.
 */
package com.cynefen.justone.xianjunforandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xianjunforandroid.Main;
import com.ry.velrevel.model.Mreceivingaddress;
import com.url.post.APP_url;
import com.velrevel.tool.qinshishangpin_Adapter;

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

//寝室
@SuppressLint("SimpleDateFormat")
public class QinShi extends Activity {

	private TextView qin_shi_totalprice;
	TextView qin_shi_no;
	private Button qin_shi_tijiao;
	private ListView listview_qinshi_shangpin;
	private qinshishangpin_Adapter qinshishangpin_adapter;
	/**
	 * Rows shown by the adapter; each map holds price, commodity_name, commodity_id,
	 * commoditycontent, total, commodity_num and image as strings.
	 */
	private ArrayList<HashMap<String, String>> listData_qinshi_shangpin;
	/**
	 * Parsed copy of the stored order, replaced by a new empty array in onCreate and after a
	 * successful submission.
	 */
	private JSONArray qinshi_order_content;
	
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	private TextView gouwuche_account, gouwuche_receivingaddress,
			gouwuche_commodity_name, gouwuche_num, gouwuche_totalprice,
			gouwuche_beizhu,gouwuche_receivingaddress1,gouwuche_receivingaddress2,gouwuche_receivingaddress3;
	private LinearLayout gouwuche_tijiao,li_gouwuche_receivingaddress1,li_gouwuche_receivingaddress2,
	li_gouwuche_receivingaddress3,li_gouwuche_receivingaddress_show;
	private ImageView gouwuche_back, gouwuche_zhaixianzhifu,gouwuche_address_show;

	private String account;

	public View v_gouwuche;
	private Bitmap bitmap_image; // 商品图片
	/**
	 * Local copy of the stored "total_price_for_qinshi"; it is reread from preferences in the
	 * receiver and on each submit click rather than kept in step by this class.
	 */
	float total_price_for_qinshi = 0;

	/**
	 * 1 while a commodity detail dialog is pending or open, 0 otherwise.
	 */
	private int dialogflag = 0;
	private int addressflag=0;   //地址显示标志
	/**
	 * 1 from the start of a submission until its onPostExecute runs, so repeated taps send only
	 * one request.
	 */
	private int dingdantijiao_flag=0;
	/**
	 * Index of the chosen saved address, 0, 1 or 2 for local_receivingaddress1 to 3, passed to
	 * APP_url.setNo on submit.
	 */
	private int no=0; //收货地址
	/**
	 * Set to 1 on the background thread when the server reports no commodities; it is read and
	 * cleared in onPostExecute.
	 */
	private int isnull=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qin_shi);

		// The receiver is registered here and unregistered in onDestroy, so each created screen
		// has one matching registration.
		zhuce_Receiver();
		sp = getSharedPreferences("SP_JUSTONE", Context.MODE_PRIVATE);
		editor = sp.edit(); // 存入数据
		// An empty id is replaced by the marker "None", which the check below uses to skip loading
		// the list.
		if (sp.getString("local_quyuid", "").length() == 0) {
			editor.putString("local_quyuid", "None");
			editor.commit();
		}
		// Each time the screen is created, the stored order is reset to an empty array and its
		// total to 0, so the merge in first_AsyncTask has no saved quantities to restore at this
		// point.
		qinshi_order_content=new JSONArray();
		editor.putString("qinshi_order_content",qinshi_order_content.toString());
		editor.putFloat("total_price_for_qinshi", 0);
		editor.commit();
		
		// init must run before first_AsyncTask and setadapter, since both use the list view and
		// row list it creates.
		init();

		if(!sp.getString("local_quyuid", "").equals("None")){
			account=sp.getString("local_quyuid", "");
			// Its onPostExecute runs on the main thread only after onCreate returns, so the
			// adapter set below already exists when rows are added.
			first_AsyncTask();
		}
		// The same "local_privilege" value is sent as the privilege number when the list is
		// requested.
		qin_shi_no.setText(sp.getString("local_privilege", ""));
		setadapter();
		setonrefreshlistener();



	}

	private BroadcastReceiver broadcastReceiver_qinshi = new BroadcastReceiver() {
		// 覆写onReceive()方法
		@Override
		public void onReceive(Context context, Intent intent) {
			// The total is read from preferences on each broadcast, so the label shows whatever
			// value was last committed.
			total_price_for_qinshi = sp.getFloat("total_price_for_qinshi", 0);
			if (intent.getAction().equals("price_chang_for_qinshi")) {
				qin_shi_totalprice.setText("" + total_price_for_qinshi);
			}

		}

	};

	// 注册广播
	public void zhuce_Receiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("price_chang_for_qinshi");
		registerReceiver(broadcastReceiver_qinshi, filter);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in zhuce_Receiver.
		unregisterReceiver(broadcastReceiver_qinshi);
	}

	public void init() {
		qin_shi_totalprice=(TextView)findViewById(R.id.qin_shi_totalprice);
		qin_shi_no=(TextView)findViewById(R.id.qin_shi_no);
		qin_shi_tijiao=(Button)findViewById(R.id.qin_shi_tijiao);
		
		listview_qinshi_shangpin=(ListView)findViewById(R.id.listView_qinshi_shangpin);
		listData_qinshi_shangpin=new ArrayList<HashMap<String, String>>();
		// A stored total of 0 is treated as an empty order, so the cart overlay opens only when
		// something has been priced.
		qin_shi_tijiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				total_price_for_qinshi = sp.getFloat("total_price_for_qinshi", 0);
				if(total_price_for_qinshi==0){
					Toast.makeText(getApplicationContext(), "请添加商品！", Toast.LENGTH_SHORT)
					.show();					
				}else{
					setGouWuChe();
				}

			}
		});
	}
	
	public void setGouWuChe() {

		// Inflated with no parent and added over the current content; findViewById on the activity
		// then finds the overlay's views because they are now part of the window.
		v_gouwuche = LayoutInflater.from(this).inflate(R.layout.gouwuche, null);
		FrameLayout.LayoutParams actLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		actLP.gravity = Gravity.CENTER;
		this.addContentView(v_gouwuche, actLP);

		gouwuche_account = (TextView) findViewById(R.id.gouwuche_account);
		gouwuche_receivingaddress = (TextView) findViewById(R.id.gouwuche_receivingaddress);
		gouwuche_commodity_name = (TextView) findViewById(R.id.gouwuche_commodity_name);
		gouwuche_num = (TextView) findViewById(R.id.gouwuche_num);
		gouwuche_totalprice = (TextView) findViewById(R.id.gouwuche_totalprice);
		gouwuche_beizhu = (TextView) findViewById(R.id.gouwuche_beizhu);

		gouwuche_back = (ImageView) findViewById(R.id.gouwuche_back);
		// Closing only removes the overlay; the stored order stays as it is.
		gouwuche_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ViewGroup) v_gouwuche.getParent()).removeView(v_gouwuche);

			}
		});
		gouwuche_tijiao = (LinearLayout) findViewById(R.id.gouwuche_tijiao);
		gouwuche_tijiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no address, the overlay closes and the address screen opens; otherwise the
				// order is sent and the overlay closes while the request runs.
				if(gouwuche_receivingaddress.getText().equals("")){
					Toast.makeText(getApplicationContext(), "请填写您的收货地址！",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(QinShi.this,Mreceivingaddress.class);
					startActivity(intent);
					((ViewGroup) v_gouwuche.getParent()).removeView(v_gouwuche);
				}else{
					dingdantijiao();
					((ViewGroup) v_gouwuche.getParent()).removeView(v_gouwuche);
				}
			}
		});
		gouwuche_zhaixianzhifu = (ImageView) findViewById(R.id.gouwuche_zhaixianzhifu);   
		gouwuche_zhaixianzhifu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "努力开发中，敬请期待！",
						Toast.LENGTH_SHORT).show();
			}
		});
		LinearLayout li = (LinearLayout) v_gouwuche.findViewById(R.id.gouwuche);
		// 拦截点击，避免穿透到下层界面
		li.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		gouwuche_account.setText(account);
		// Shows the cached field, which holds the value read by the last submit click or
		// broadcast.
		gouwuche_totalprice.setText(total_price_for_qinshi + "");

		// Two parallel columns, each a header line followed by one line per order entry; for two
		// entries with nums 1 and 3, the count column is the header, then 1, then 3, each line
		// ending in a newline.
		String commodity_name = "商品\n", num = "数量\n";

		try {
			System.out.println("order_content**"
					+ sp.getString("qinshi_order_content", "").toString());
			// Each stored element must have "commodity_name" and "num"; a JSONException stops the
			// loop and the lines built so far are shown.
			JSONArray order_content = JSONArray.fromObject(sp.getString(
					"qinshi_order_content", ""));

			for (int i = 0; i < order_content.size(); i++) {
				JSONObject jb = (JSONObject) order_content.opt(i);
				commodity_name += jb.getString("commodity_name").toString()
						+ "\n";
				num += jb.getString("num").toString() + "\n";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		gouwuche_commodity_name.setText(commodity_name);
		gouwuche_num.setText(num);
		// The first saved address is shown by default, and no goes back to 0 to match it.
		gouwuche_receivingaddress.setText(sp.getString("local_receivingaddress1", ""));
		no=0;
		
		li_gouwuche_receivingaddress_show=(LinearLayout)findViewById(R.id.li_gouwuche_receivingaddress_show);
		li_gouwuche_receivingaddress1=(LinearLayout)findViewById(R.id.li_gouwuche_receivingaddress1);
		li_gouwuche_receivingaddress2=(LinearLayout)findViewById(R.id.li_gouwuche_receivingaddress2);
		li_gouwuche_receivingaddress3=(LinearLayout)findViewById(R.id.li_gouwuche_receivingaddress3);

		gouwuche_address_show=(ImageView)findViewById(R.id.gouwuche_address_show);
		gouwuche_receivingaddress1 = (TextView) findViewById(R.id.gouwuche_receivingaddress1);
		gouwuche_receivingaddress2 = (TextView) findViewById(R.id.gouwuche_receivingaddress2);
		gouwuche_receivingaddress3 = (TextView) findViewById(R.id.gouwuche_receivingaddress3);
		
		gouwuche_receivingaddress1.setText(sp.getString("local_receivingaddress1", ""));
		gouwuche_receivingaddress2.setText(sp.getString("local_receivingaddress2", ""));
		gouwuche_receivingaddress3.setText(sp.getString("local_receivingaddress3", ""));
		
		// An empty saved address hides its row, so only filled slots can be chosen.
		if(gouwuche_receivingaddress1.getText().equals("")){
			li_gouwuche_receivingaddress1.setVisibility(View.GONE);
		}
		if(gouwuche_receivingaddress2.getText().equals("")){
			li_gouwuche_receivingaddress2.setVisibility(View.GONE);
		}
		if(gouwuche_receivingaddress3.getText().equals("")){
			li_gouwuche_receivingaddress3.setVisibility(View.GONE);
		}
		
		gouwuche_address_show.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// addressflag 0 means the address list is collapsed; each tap flips it and swaps
				// the arrow image.
				if(addressflag==0){
					li_gouwuche_receivingaddress_show.setVisibility(View.VISIBLE);
					gouwuche_address_show.setImageResource(R.drawable.arrow_down_red);
					addressflag=1;
				}else{
					li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
					gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
					addressflag=0;
				}
			}
		});
		
		// Each row copies its text into the shown address, records its index in no and collapses
		// the list again.
		li_gouwuche_receivingaddress1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gouwuche_receivingaddress.setText(gouwuche_receivingaddress1.getText());
				no=0;
				li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
				gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
				addressflag=0;
			}
		});
		li_gouwuche_receivingaddress2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gouwuche_receivingaddress.setText(gouwuche_receivingaddress2.getText());
				no=1;
				li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
				gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
				addressflag=0;
			}
		});
		li_gouwuche_receivingaddress3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gouwuche_receivingaddress.setText(gouwuche_receivingaddress3.getText());
				no=2;
				li_gouwuche_receivingaddress_show.setVisibility(View.GONE);
				gouwuche_address_show.setImageResource(R.drawable.arrow_up_red);
				addressflag=0;
			}
		});
		
	}
	//订单提交
	public void dingdantijiao(){
		// A call made while dingdantijiao_flag is 1 does nothing.
		if(dingdantijiao_flag==0){
			dingdantijiao_flag=1;
			new AsyncTask<Void, Void, Void>() {
				private JSONObject jo; // this request's own answer, null when it failed

				@Override
				protected Void doInBackground(Void... arg0) {
					// The remark is read from the overlay's text view on this background thread;
					// the overlay is removed as soon as dingdantijiao returns, but the detached
					// view still holds its text.
					APP_url au = new APP_url();

					au.setAccount(account);
					au.setTelephone(sp.getString("local_telephone", "").toString());
					// The order number is built from the stored telephone, so that value must have
					// at least 11 characters; see getOrder_no.
					au.setOrder_no(getOrder_no(sp.getString("local_telephone", "").toString()));
					// Amount and order content come from preferences, not from the on-screen
					// labels.
					au.setAmount(sp.getFloat("total_price_for_qinshi", 0)+"");
					System.out.println("setOrder_content**"
							+ sp.getString("qinshi_order_content", "").toString());
					au.setOrder_content(sp.getString("qinshi_order_content", "").toString());
					au.setRemark(gouwuche_beizhu.getText().toString());
					au.setNo(no);
					try {

						// Any exception leaves jo null, which onPostExecute reports as a network
						// problem.
						jo = au.qinshiformsubmission();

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
						// A result of 1 means success. Any other value shows the server's
						// "errmsg", and no answer at all asks for the network.
						if (jo == null) {
							Toast.makeText(getApplicationContext(), "请检查网络连接！",
									Toast.LENGTH_SHORT).show();
						} else if (jo.getInt("result") != 1) {
							Toast.makeText(getApplicationContext(),
									jo.getString("errmsg"), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getApplicationContext(),
									"订单提交成功！", Toast.LENGTH_SHORT).show();
							
							//清空订单和金额
							qinshi_order_content=new JSONArray();
							editor.putString("qinshi_order_content",qinshi_order_content.toString());
							editor.putFloat("total_price_for_qinshi", 0);
							editor.commit();
							
							// After the stored order is cleared, Main is started and this screen
							// finishes.
							Intent intent = new Intent(QinShi.this, Main.class);
							startActivity(intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reset on every outcome, so a failed submission can be sent again.
					dingdantijiao_flag=0;
				}
			}.execute();
		}
	}
	
	//订单号获取
	public String getOrder_no(String telephone){
		// Takes the characters at indexes 7 to 10 of the telephone; a value shorter than 11
		// characters throws StringIndexOutOfBoundsException.
		String s_telephone=telephone.substring(7, 11);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Long time=System.currentTimeMillis();
		String data=sdf.format(time);
		// The 14-character yyyyMMddHHmmss stamp loses its first two year digits, leaving
		// yyMMddHHmmss, so the result is 4 + 12 + 2 = 18 characters ending in "qs".
		data=data.substring(2,14);
		String order_no=s_telephone+data+"qs";
		return order_no;
	}

	public void setadapter(){
		
		// The float is passed by value and is still 0 here, because the field has not yet been
		// read from preferences.
		qinshishangpin_adapter=new qinshishangpin_Adapter(this, listData_qinshi_shangpin,sp,listview_qinshi_shangpin,total_price_for_qinshi);
		listview_qinshi_shangpin.setAdapter(qinshishangpin_adapter);
		
	}

	//请求数据
	public void first_AsyncTask(){
		new AsyncTask<Void, Void, Void>() {
			// This load's rows, built here and handed to the list on the main thread.
			private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

			@Override
			protected Void doInBackground(Void... params) {
				APP_url au = new APP_url();
				au.setAccount(account);
				au.setPrivilegeno(sp.getString("local_privilege", ""));
				try {
					JSONObject jo=au.getQinShiShangPin();
					// Only a result of 1 with a non-empty "commoditylist" string builds rows; any
					// other answer sets isnull.
					if(jo.getInt("result")==1){
						if(jo.getString("commoditylist").length()>0)
						{
							JSONArray res_l=jo.optJSONArray("commoditylist");
							for (int i = 0; i < res_l.size(); i++) {
								JSONObject shangpin_obj = (JSONObject) res_l.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("price", shangpin_obj.getString("price"));
								map.put("commodity_name", shangpin_obj.getString("commodity_name"));
								map.put("commodity_id", shangpin_obj.getString("commodity_id"));
								map.put("commoditycontent", shangpin_obj.getString("commoditycontent"));
								// The row key "total" holds the server's "inventory" value;
								// "commodity_num" starts at "0" and is filled from the stored
								// order below.
								map.put("total", shangpin_obj.getString("inventory"));
								map.put("commodity_num", "0");
								map.put("image", shangpin_obj.getString("image"));
								
								rows.add(map);
							}
							//将订单中内容展现出来
							String s_sp = sp.getString("qinshi_order_content", "");
							qinshi_order_content = JSONArray.fromObject(s_sp);
							
							// Every row whose commodity_id matches an order entry takes that
							// entry's num; for an entry with id X and num 2, the row for X gets
							// "2", and a later entry with the same id overwrites it.
							for (int i = 0; i < qinshi_order_content.size(); i++) {
								JSONObject oc_obj = (JSONObject) qinshi_order_content
										.opt(i);
								for (int j = 0; j < rows.size(); j++) {
									HashMap<String, String> map = rows.get(j);
									System.out.println("mapcommodity_id="+map.get("commodity_id"));
									System.out.println("mapcommodity_id="+map.get("commodity_num"));
									if (map.get("commodity_id").equals(
											oc_obj.getString("commodity_id").toString())) {
										map.put("commodity_num",
												oc_obj.getString("num").toString());
									}
								}
							}
							
						}else{
							isnull=1;
						}
					}else{
						isnull=1;
					}

				} catch (ParseException e) {
					// An exception leaves rows as built so far and isnull unchanged, so no
					// empty-list message is shown.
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
				// The rows join the list here, on the UI thread, and the adapter is told of them.
				listData_qinshi_shangpin.addAll(rows);
				qinshishangpin_adapter.notifyDataSetChanged();
				// The message is shown once and the flag cleared for a later load.
				if(isnull==1){
					Toast.makeText(getApplicationContext(), "该寝室暂无商品！", Toast.LENGTH_SHORT).show();
					isnull=0;
				}
			}

		}.execute();
	}
	public void setonrefreshlistener(){
		// The adapter's getters read the row at the tapped position to fill the detail view.
		listview_qinshi_shangpin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listview_qinshi_shangpin,
					View itemView, int position, long id) {
				// Only one detail dialog may be open at a time. Closing the dialog, by its confirm
				// button, back or a tap outside it, resets this flag.
				if(dialogflag==0){
					dialogflag=1;
					LayoutInflater inflater=getLayoutInflater();
			        View viewDialog = inflater.inflate(R.layout.commodity_details, null);
			        
			        LinearLayout comdetails_queding=(LinearLayout)viewDialog.findViewById(R.id.comdetails_queding);
			        ImageView image=(ImageView)viewDialog.findViewById(R.id.comdetails_picture);
			        TextView comdetails_commodity_name=(TextView)viewDialog.findViewById(R.id.comdetails_commodity_name);
			        TextView comdetails_price=(TextView)viewDialog.findViewById(R.id.comdetails_price);
			        TextView comdetails_commodity_content=(TextView)viewDialog.findViewById(R.id.comdetails_commodity_content);

			        comdetails_commodity_name.setText(qinshishangpin_adapter.getCommodityName(position));
			        comdetails_price.setText(qinshishangpin_adapter.getCommodityPrice(position));
			        // Content equal to the string "null" is shown as a placeholder sentence.
			        if(qinshishangpin_adapter.getCommodityContent(position).toString().equals("null")){
			        	comdetails_commodity_content.setText("这个商家很懒，没有写商品内容！");
			        }else{
			        	comdetails_commodity_content.setText(qinshishangpin_adapter.getCommodityContent(position));
			        }
			        // Carriage returns and line feeds are stripped from the link before it is
			        // parsed as a URL.
			        String url=qinshishangpin_adapter.getCommodityImage(position).replaceAll("\r", "").replaceAll("\n","");
					// The dialog is built only after the image download finishes, so dialogflag
					// stays 1 during the download and further taps are ignored.
					getCommodityContentTask(url,image,viewDialog,comdetails_queding);
				}
			}
		});
	}

	//从网络获取图片信息并加载到imageview
	public void getCommodityContentTask(final String url,final ImageView image,final View viewDialog,final LinearLayout comdetails_queding){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// The result goes into the shared field bitmap_image and is read back in
				// onPostExecute on the main thread.
				bitmap_image=returnBitMap(url);	
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// A null bitmap from a failed download clears the image view, and the dialog is
				// shown anyway.
				image.setImageBitmap(bitmap_image);
				final AlertDialog alertDialog = new AlertDialog.Builder(QinShi.this).create();
				alertDialog.setView(viewDialog, 0, 0, 0, 0);
				// The dismiss listener resets the flag for back, outside taps and the confirm
				// button alike.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogflag=0;
					}
				});
				alertDialog.show();  
				comdetails_queding.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogflag=0;
						alertDialog.dismiss();
					}
				});
			}

		}.execute();	
	}
	
	//根据图片链接获取图片
	public Bitmap returnBitMap(String url) {
		// Runs on a background thread. Returns null when the link is malformed, the connection
		// fails or the stream is not a decodable image.
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
