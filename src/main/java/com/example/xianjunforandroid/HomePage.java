/*
 * Runs a home screen with an advert carousel that advances every five seconds while visible, and a
 * grid of goods for the chosen area that search results replace as the user types. The preferences
 * file "SP_JUSTONE" holds the area id, the business name, advert flags and an "order_content1"
 * JSON array whose "num" values are copied into each loaded row's "commodity_num". Each network
 * call runs in an AsyncTask whose onPostExecute fills listData_homepage, the list the grid adapter
 * was built on. It then notifies the adapter and posts SEARCH_SUCCESS so handler can close the
 * loading dialog. Tapping an item downloads its picture and only then opens a details dialog.
 */
package com.example.xianjunforandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.url.post.APP_url;
import com.velrevel.tool.ConnectionDetector;
import com.velrevel.tool.MyGridView;
import com.velrevel.tool.homepage_Adapter;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

@SuppressLint("HandlerLeak")
public class HomePage extends Activity {
	private ViewPager viewPager;
	private TextView home_page_account;
	private homepage_Adapter homepage_adapter;
	/**
	 * Rows shown by the grid, keyed "image", "commodity_id", "commoditycontent", "commodity_num",
	 * "price" and "commodity_name"; the same list object is handed to the adapter, so the fetch
	 * tasks fill it in place.
	 */
	private ArrayList<HashMap<String, String>> listData_homepage;
	private LinearLayout home_page_parent;
	private MyGridView gv_homepage;
	private EditText home_page_seachcontent;

	/**
	 * Index-aligned with imageResId: slot N uses the bundled drawable imageResId[N] or the
	 * download imageResURL[N], and the length of this array is the carousel page count.
	 */
	private String[] imageResURL;
	private int[] imageResId;
	private List<ImageView> imageViews;
	private List<View> dots;
	/**
	 * Carousel page index, advanced by ScrollTask on the executor thread and overwritten by
	 * MyPageChangeListener when the user swipes, so auto-scroll continues from the page last
	 * shown.
	 */
	private int currentItem = 0;
	protected static final int SEARCH_SUCCESS = 0;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there,
	 * which is where ViewPager.setCurrentItem has to be called; ScrollTask only posts an empty
	 * message to it.
	 */
	private Handler handler_guanggao = new Handler() {
		public void handleMessage(android.os.Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};
	private Bitmap bitmap_image;

	/**
	 * Passed to the adapter constructor as a primitive float, so later writes to this field do not
	 * reach the adapter.
	 */
	public float total_price = 0;

	SharedPreferences sp;
	private JSONArray ja;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long mExitTime;
	/**
	 * Area id from "local_quyuid", sent with every request; it is assigned only when that id is
	 * not "None", otherwise it stays null.
	 */
	private String account;
	AsyncTask<Void, Void, Void> SearchTask;
	private String searchcontent;
	private int dialogflag = 0;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				// A search shows no dialog, and with no area chosen no load has shown one yet.
				if (pd != null) {
					pd.dismiss();
				}
				break;
			}
		};
	};

	SharedPreferences.Editor editor;
	private ProgressDialog pd;
	private JSONArray order_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);

		sp = getSharedPreferences("SP_JUSTONE", Context.MODE_PRIVATE);
		editor = sp.edit();
		// On a first run the area id is seeded with "None", the sentinel that the check below uses
		// to skip loading goods.
		if (sp.getString("local_quyuid", "").length() == 0) {
			editor.putString("local_quyuid", "None");
			editor.commit();
		}
		// Each creation overwrites the stored order with an empty JSON array ("[]"), so the count
		// merge in the fetch tasks starts from no entries.
		order_content = new JSONArray();
		editor.putString("order_content1", order_content.toString());
		editor.commit();

		// init must run before the label is set below, because it is where home_page_account is
		// looked up.
		init();
		if (!sp.getString("local_quyuid", "").equals("None")) {
			if (sp.getString("local_businessname", "").toString().length() == 0) {
				home_page_account.setText("请先定位！");
			} else {
				home_page_account.setText(sp
						.getString("local_businessname", "").toString());
			}
			account = sp.getString("local_quyuid", "");
			System.out.println("account" + account);
			// Without connectivity no load starts and the grid stays empty until a refresh or some
			// typing.
			if (checkNetState()) {
				getTuiJian();
			}
		}

	}

	/**
	 * Returns false unless ConnectionDetector reports an internet connection.
	 */
	public boolean checkNetState() {
		boolean netstate = false;
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		if (cd != null) {
			netstate = cd.isConnectingToInternet();
		}
		return netstate;

	}

	public void init() {
		// Starts the advert task first; viewPager stays null until that task's onPostExecute runs,
		// which ScrollTask checks for.
		getNetImageTask(); // 异步设置轮播图的资源
		home_page_seachcontent = (EditText) findViewById(R.id.home_page_seachcontent);
		home_page_parent = (LinearLayout) findViewById(R.id.home_page_parent);
		home_page_account = (TextView) findViewById(R.id.home_page_account);
		listData_homepage = new ArrayList<HashMap<String, String>>();
		gv_homepage = (MyGridView) findViewById(R.id.gv_homepage);
		homepage_adapter = new homepage_Adapter(listData_homepage, HomePage.this, sp,
				gv_homepage, total_price);
		// A tap on the background layout hides the soft keyboard.
		home_page_parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		gv_homepage.setAdapter(homepage_adapter);
		gv_homepage.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				// dialogflag stays 1 from the first tap until the dialog closes, by its confirm
				// button, back or a tap outside it, so taps in between open no second dialog.
				if (dialogflag == 0) {
					dialogflag = 1;
					View viewDialog = getLayoutInflater().inflate(
							R.layout.commodity_details, null);
					LinearLayout comdetails_queding = (LinearLayout) viewDialog
							.findViewById(R.id.comdetails_queding);
					ImageView image = (ImageView) viewDialog
							.findViewById(R.id.comdetails_picture);
					TextView comdetails_commodity_name = (TextView) viewDialog
							.findViewById(R.id.comdetails_commodity_name);
					TextView comdetails_price = (TextView) viewDialog
							.findViewById(R.id.comdetails_price);
					TextView comdetails_commodity_content = (TextView) viewDialog
							.findViewById(R.id.comdetails_commodity_content);

					comdetails_commodity_name.setText(homepage_adapter
							.getCommodityName(position));
					comdetails_price.setText(homepage_adapter
							.getCommodityPrice(position));
					// A description whose text is exactly "null" is replaced by a fixed
					// placeholder message.
					if (homepage_adapter.getCommodityContent(position).toString()
							.equals("null")) {
						comdetails_commodity_content.setText("这个商家很懒，没有写商品内容！");
					} else {
						comdetails_commodity_content.setText(homepage_adapter
								.getCommodityContent(position));
					}

					// Carriage returns and line feeds are removed from the image address before it
					// is turned into a URL.
					String url = homepage_adapter.getCommodityImage(position)
							.replaceAll("\r", "").replaceAll("\n", "");
					// The dialog is not shown here; it opens only after the picture download in
					// getCommodityContentTask finishes.
					getCommodityContentTask(url, image, viewDialog,
							comdetails_queding);
				}
			}
		});
		home_page_seachcontent
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Runs after every edit: empty text clears the grid and reloads the
						// recommended goods, and any other text starts a search, so typing "abc"
						// starts three searches and each one cancels the one before it.
						searchcontent = s.toString();
						if (searchcontent.equals("")) {
							homepage_adapter.removeAll();
							getTuiJian();
						} else {
							getSearch();
						}
					}
				});

	}

	@Override
	protected void onStart() {// 当Activity显示出来的时候，每隔五秒钟切换一次图片显示
		// A new executor is made on each start because the one shut down in onStop cannot accept
		// new tasks; the first scroll comes after 2 seconds, then one every 5 seconds.
		scheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 2, 5,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	protected void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	/**
	 * Downloads the picture in the background, then on the UI thread puts it into the dialog view
	 * and shows the dialog without padding. The confirm button and the dismiss listener both reset
	 * dialogflag to 0.
	 */
	public void getCommodityContentTask(final String url,
			final ImageView image, final View viewDialog,
			final LinearLayout comdetails_queding) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// Shared field; returnBitMap gives null on any failure, and the dialog then opens
				// without a picture.
				bitmap_image = returnBitMap(url);
				return null;
			}

			@SuppressLint("ResourceAsColor")
			@Override
			protected void onPostExecute(Void result) {
				image.setImageBitmap(bitmap_image);

				final AlertDialog alertDialog = new AlertDialog.Builder(
						HomePage.this).create();
				alertDialog.setView(viewDialog, 0, 0, 0, 0);
				// Back presses and taps outside the dialog dismiss it without going through the
				// confirm button, so this listener is what reopens taps in those cases.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogflag = 0;
					}
				});
				alertDialog.show();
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
	 * Returns null when the address is malformed, when the connection or read throws an
	 * IOException or when the stream cannot be decoded as an image.
	 */
	public Bitmap returnBitMap(String url) {
		System.out.println("url" + url);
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

	/**
	 * Builds the three carousel pages. For each slot, an empty "local_advertisementN" preference
	 * selects the bundled drawable, and any other value downloads the matching URL. The views are
	 * attached and the pager is set up only in onPostExecute.
	 */
	public void getNetImageTask() {
		imageResId = new int[] { R.drawable.guanggao, R.drawable.guanggao1,
				R.drawable.guanggao2 };
		imageResURL = new String[] {
				"http://images.example:8080/velrevel/guanggao.png",
				"http://images.example:8080/velrevel/guanggao1.png",
				"http://images.example:8080/velrevel/guanggao2.png", };

		imageViews = new ArrayList<ImageView>();
		final ImageView imageView1 = new ImageView(this);
		final ImageView imageView2 = new ImageView(this);
		final ImageView imageView3 = new ImageView(this);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				if (sp.getString("local_advertisement1", "").length() == 0) {
					imageView1.setImageResource(imageResId[0]);
				} else {
					imageView1.setImageBitmap(returnBitMap(imageResURL[0]));
				}

				if (sp.getString("local_advertisement2", "").length() == 0) {
					imageView2.setImageResource(imageResId[1]);
				} else {
					imageView2.setImageBitmap(returnBitMap(imageResURL[1]));
				}

				if (sp.getString("local_advertisement3", "").length() == 0) {
					imageView3.setImageResource(imageResId[2]);
				} else {
					imageView3.setImageBitmap(returnBitMap(imageResURL[2]));
				}
				imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Add order must follow imageResURL order, since MyAdapter.instantiateItem fetches
				// views by page position.
				imageViews.add(imageView1);
				imageViews.add(imageView2);
				imageViews.add(imageView3);

				// Indicator views, one per page, in the same index order as imageViews.
				dots = new ArrayList<View>();
				dots.add(findViewById(R.id.v_dot0_homepage));
				dots.add(findViewById(R.id.v_dot1_homepage));
				dots.add(findViewById(R.id.v_dot2_homepage));
				viewPager = (ViewPager) findViewById(R.id.vp_homepage);
				viewPager.setAdapter(new MyAdapter());
				viewPager.setOnPageChangeListener(new MyPageChangeListener());
			}
		}.execute();

	}

	/**
	 * Shows the progress dialog kept in pd, which handler dismisses when onPostExecute posts
	 * SEARCH_SUCCESS. Rows are appended, not replaced, so callers clear the adapter first, as the
	 * text watcher and the refresh button do.
	 */
	public void getTuiJian() {
		pd = ProgressDialog.show(HomePage.this, "", "正在加载商品...", true);
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jo; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... v) {
				APP_url au = new APP_url();
				au.setAccount(account);
				try {
					jo = au.getTuiJian();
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
					// jo is null when doInBackground caught an exception, and the user is then
					// asked to check the network.
					if (jo == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！",
								Toast.LENGTH_SHORT).show();
					} else if (jo.getInt("result") == 1) {
						if (jo.getString("content").length() != 0) {
							ja = jo.optJSONArray("content");
							for (int i = 0; i < ja.size(); i++) {
								JSONObject homepage_jo = (JSONObject) ja.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("image", homepage_jo.getString("image"));
								map.put("commodity_id",
										homepage_jo.getString("commodity_id"));
								map.put("commoditycontent", homepage_jo
										.getString("commoditycontent"));
								// Every row starts at "0" and is overwritten by the order merge
								// below if the stored order has a matching id.
								map.put("commodity_num", "0");
								map.put("price", homepage_jo.getString("price"));
								map.put("commodity_name",
										homepage_jo.getString("commodity_name"));
								listData_homepage.add(map);
							}

							// Copies counts from the stored order: with
							// [{"commodity_id":"7","num":"2"}] stored, the row whose id is "7"
							// gets commodity_num "2" and the others keep "0". If one id appears
							// twice, the later entry wins.
							String s_sp = sp.getString("order_content1", "");
							order_content = JSONArray.fromObject(s_sp);
							for (int i = 0; i < order_content.size(); i++) {
								JSONObject oc_obj = (JSONObject) order_content
										.opt(i);
								for (int j = 0; j < listData_homepage.size(); j++) {
									HashMap<String, String> map = listData_homepage
											.get(j);
									System.out.println("mapcommodity_id="
											+ map.get("commodity_id"));
									System.out.println("mapcommodity_id="
											+ map.get("commodity_num"));
									if (map.get("commodity_id").equals(
											oc_obj.getString("commodity_id")
													.toString())) {
										map.put("commodity_num", oc_obj
												.getString("num").toString());
									}
								}
							}
						}

					} else {
						Toast.makeText(getApplicationContext(),
								jo.getString("errmsg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs on every path, including failures, so the progress dialog is always closed.
				homepage_adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(SEARCH_SUCCESS);
			}
		}.execute();
	}

	/**
	 * Builds the search task but does not start it; getSearch executes it. Unlike getTuiJian, it
	 * shows no progress dialog, reads "searchinfo" and clears the adapter itself.
	 */
	public void setSearchTask() {

		SearchTask = new AsyncTask<Void, Void, Void>() {
			private JSONObject jo; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... v) {
				APP_url au = new APP_url();
				au.setAccount(account);
				// searchcontent is read when the task is built, so each task carries the text
				// typed at that moment.
				au.setContent(searchcontent);
				try {
					jo = au.getSearch();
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
				// Clearing here, just before refilling, makes results replace the grid instead of
				// being added to it.
				homepage_adapter.removeAll();
				try {
					if (jo == null) {
						Toast.makeText(getApplicationContext(), "请检查网络连接！",
								Toast.LENGTH_SHORT).show();
					} else if (jo.getInt("result") == 1) {
						if (jo.getString("searchinfo").length() != 0) {
							ja = jo.optJSONArray("searchinfo");
							for (int i = 0; i < ja.size(); i++) {
								JSONObject homepage_jo = (JSONObject) ja.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("image", homepage_jo.getString("image"));
								map.put("commodity_id",
										homepage_jo.getString("commodity_id"));
								map.put("commoditycontent", homepage_jo
										.getString("commoditycontent"));
								map.put("commodity_num", "0");
								map.put("price", homepage_jo.getString("price"));
								map.put("commodity_name",
										homepage_jo.getString("commodity_name"));
								listData_homepage.add(map);
							}
							String s_sp = sp.getString("order_content1", "");
							order_content = JSONArray.fromObject(s_sp);
							for (int i = 0; i < order_content.size(); i++) {
								JSONObject oc_obj = (JSONObject) order_content
										.opt(i);
								for (int j = 0; j < listData_homepage.size(); j++) {
									HashMap<String, String> map = listData_homepage
											.get(j);
									System.out.println("mapcommodity_id="
											+ map.get("commodity_id"));
									System.out.println("mapcommodity_id="
											+ map.get("commodity_num"));
									if (map.get("commodity_id").equals(
											oc_obj.getString("commodity_id")
													.toString())) {
										map.put("commodity_num", oc_obj
												.getString("num").toString());
									}
								}
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								jo.getString("errmsg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				homepage_adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(SEARCH_SUCCESS);

			}
		};
	}

	/**
	 * cancel(true) stops a running earlier search so its onPostExecute never runs and cannot clear
	 * the newer results. A fresh task is then built, because an AsyncTask can be executed only
	 * once.
	 */
	public void getSearch() {
		if (SearchTask != null && !SearchTask.isCancelled()) {
			SearchTask.cancel(true);
			SearchTask = null;
		}
		setSearchTask();
		SearchTask.execute();
	
	}

	/**
	 * Hides the keyboard and opens the Location screen; this activity reads the area id only in
	 * onCreate.
	 */
	public void home_page_dingwei(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		Intent intent = new Intent(HomePage.this, Location.class);
		HomePage.this.startActivity(intent);
	}

	/**
	 * Clears the grid and reloads the recommended goods for the current area.
	 */
	public void home_page_refurbish(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		homepage_adapter.removeAll();
		getTuiJian();
	}

	/**
	 * Pages are the prebuilt imageViews: instantiateItem adds the view at that position to the
	 * pager and returns the view itself as the page key, which isViewFromObject compares by
	 * identity.
	 */
	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageResURL.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Moves the highlight between indicator dots. oldPosition holds the lit dot, so going from
	 * page 0 to page 2 resets dot 0 and lights dot 2.
	 */
	private class MyPageChangeListener implements OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);// 将点的状态设置为正在浏览的点，以示意用户
			oldPosition = position;
		}
	}

	/**
	 * Runs on the executor thread every five seconds and only computes the next index, then posts
	 * to handler_guanggao so the page change happens on the UI thread.
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			// The pager exists only once the advert pictures are in place.
			if (viewPager == null) {
				return;
			}
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// Wraps around the pages: with three views, index 2 becomes (2 + 1) % 3 = 0.
				currentItem = (currentItem + 1) % imageViews.size();
				handler_guanggao.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Back shows a toast when more than 2000 ms have passed since the last one; a second press
	 * within 2000 ms finishes the activity. Returning true stops the default back handling from
	 * also running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
