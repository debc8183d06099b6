/*
 * Lets the user choose a location five levels deep: province, city, district, town and region
 * name. Each level's list is filled from a server lookup keyed by the choice one level up. Choices
 * are saved in the SP_JUSTONE preferences as they are made, and on start loadLastLocation reads
 * them back and requests each level's list again. Every lookup runs as an AsyncTask: the network
 * call runs in the background and keeps its answer in the task's own jb. onPostExecute then
 * rebuilds the list on the main thread and posts SEARCH_SUCCESS to handler_msg, which closes the
 * progress dialog shown when the lookup began. Picking a region name fetches an account and
 * advertisement values, saves them, and restarts Main.
 */
package com.example.xianjunforandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.url.post.APP_url;
import com.velrevel.tool.city_Adapter;
import com.velrevel.tool.district_Adapter;
import com.velrevel.tool.province_Adapter;
import com.velrevel.tool.regionname_Adapter;
import com.velrevel.tool.town_Adapter;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

public class Location extends Activity {
	/*
	 * 手机定位功能
	 */
	private ListView listView_location_province;
	private ListView listView_location_city;
	private ListView listView_location_district;
	private ListView listView_location_town;
	private ListView listView_location_regionname;
	/**
	 * Each row is a one-entry map keyed by its level name ("province", "city", "district", "town",
	 * "regionname"). initView builds each adapter over the matching list, so rows change only by
	 * editing the list and then calling notifyDataSetChanged on that adapter.
	 */
	private ArrayList<HashMap<String, String>> province_list;
	private ArrayList<HashMap<String, String>> city_list;
	private ArrayList<HashMap<String, String>> district_list;
	private ArrayList<HashMap<String, String>> town_list;
	private ArrayList<HashMap<String, String>> regionname_list;
	private province_Adapter pro_adapter;
	private city_Adapter city_adapter;
	private district_Adapter district_adapter;
	private town_Adapter town_adapter;
	private regionname_Adapter reg_adapter;
	/**
	 * Every lookup overwrites this with the dialog it shows. handler_msg dismisses whichever
	 * dialog is held here when the message arrives.
	 */
	private ProgressDialog pd;

	/**
	 * The only source of provinces. listData makes one row per entry, so this single-element array
	 * gives a province list of exactly one row.
	 */
	private String[] s_province = { "四川省" };

	/**
	 * The only message code handler_msg acts on. Lookup paths post it when they finish so that pd
	 * is closed.
	 */
	protected static final int SEARCH_SUCCESS = 0;

	/**
	 * Private preferences holding the saved choices under local_province, local_city,
	 * local_district and local_town, plus the account and advertisement values saved after a
	 * region pick.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		// sp and editor must exist before the click listeners and loadLastLocation run, because
		// both read and write through them.
		sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();
		// 初始化控件
		initView();
		// 监听listview控件
		onItemClick();
		// 上一次定位数据
		loadLastLocation();
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		listView_location_province = (ListView) findViewById(R.id.listView_location_province);
		listView_location_city = (ListView) findViewById(R.id.listView_location_city);
		listView_location_district = (ListView) findViewById(R.id.listView_location_district);
		listView_location_town = (ListView) findViewById(R.id.listView_location_twon);
		listView_location_regionname = (ListView) findViewById(R.id.listView_location_regionname);

		// The lists are created empty before listData fills the province list and before the
		// adapters are bound. At start the province list has its row and the other four are empty.
		province_list = new ArrayList<HashMap<String, String>>();
		city_list = new ArrayList<HashMap<String, String>>();
		district_list = new ArrayList<HashMap<String, String>>();
		town_list = new ArrayList<HashMap<String, String>>();
		regionname_list = new ArrayList<HashMap<String, String>>();

		// 加载数据
		listData();

		pro_adapter = new province_Adapter(Location.this, province_list);
		listView_location_province.setAdapter(pro_adapter);
		city_adapter = new city_Adapter(Location.this, city_list);
		listView_location_city.setAdapter(city_adapter);
		district_adapter = new district_Adapter(Location.this, district_list);
		listView_location_district.setAdapter(district_adapter);
		town_adapter = new town_Adapter(Location.this, town_list);
		listView_location_town.setAdapter(town_adapter);
		reg_adapter = new regionname_Adapter(Location.this, regionname_list);
		listView_location_regionname.setAdapter(reg_adapter);
	}

	/**
	 * 加载数据
	 */
	public void listData() {
		// For one entry, e.g. the single province, this yields a list of one map {"province" ->
		// that name}.
		for (int i = 0; i < s_province.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("province", s_province[i]);
			province_list.add(map);
		}
	}

	/**
	 * 自动显示上次定位数据
	 */
	public void loadLastLocation() {
		// The dialog is shown before any branch is chosen. Every branch below, including the ones
		// that start no request, ends by posting SEARCH_SUCCESS to close it.
		pd = ProgressDialog.show(Location.this, "", "正在定位...", true, true);
		// Only the length is checked. A missing key returns "", which counts the same as no
		// earlier choice, and then no request is made at all.
		int set_location_local_province = sp.getString("local_province", "")
				.length();
		if (set_location_local_province != 0) {
			// The restore tasks are nested by which values are saved, not by results. Each deeper
			// task is started right after the shallower one is started, without waiting for its
			// answer. For example, if province and city are saved but district is empty, cities
			// and districts are both requested and SEARCH_SUCCESS is posted at once.
			new AsyncTask<Void, Void, Void>() {
				private JSONObject jb; // this request's own answer

				@Override
				protected Void doInBackground(Void... arg0) {
					APP_url au = new APP_url();
					// Only the level being looked up carries a real value. The other four fields
					// are sent as "1", here and in every lookup below.
					au.setprovince(sp.getString("local_province", ""));
					au.setCity("1");
					au.setdistrict("1");
					au.setTown("1");
					au.setRegionname("1");
					try {
						// Each request keeps its answer in its own jb, since they run together.
						// If the call throws, jb stays null.
						jb = au.getCity();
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
					// Emptied here, on the main thread that draws the list.
					city_list.clear();
					// The adapter is told about the clear before parsing, so the list shows empty
					// even when the answer is missing or rejected.
					city_adapter.notifyDataSetChanged();
					try {
						System.out.println("jb" + jb);
						// 1 is the only result treated as success. Any other value, or no answer at
						// all, shows the error toast and leaves the list empty.
						if (jb != null && jb.getInt("result") == 1) {
							// The "city" field is read as a string and parsed again into an array.
							// Each element must be an object with its own "city" field, and each
							// becomes one row.
							JSONArray ja = JSONArray.fromObject(jb.getString("city"));
							for (int i = 0; i < ja.size(); i++) {
								JSONObject city_obj = (JSONObject) ja.opt(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("city", city_obj.getString("city"));
								city_list.add(map);
							}
							city_adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getApplicationContext(), "数据错误！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}.execute();
			// The saved city is sent directly. It does not depend on the province task's answer,
			// which may not have arrived yet.
			int set_location_local_city = sp.getString("local_city", "")
					.length();
			if (set_location_local_city != 0) {
				new AsyncTask<Void, Void, Void>() {
					private JSONObject jb; // this request's own answer

					@Override
					protected Void doInBackground(Void... arg0) {
						APP_url au = new APP_url();
						au.setprovince("1");
						au.setCity(sp.getString("local_city", ""));
						au.setdistrict("1");
						au.setTown("1");
						au.setRegionname("1");
						try {
							// Asked with the saved city. A successful answer carries its array
							// under "district".
							jb = au.getDistrict();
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
						// Emptied here, on the main thread that draws the list.
						district_list.clear();
						district_adapter.notifyDataSetChanged();
						try {
							if (jb != null && jb.getInt("result") == 1) {
								JSONArray ja = JSONArray.fromObject(jb
										.getString("district"));
								for (int i = 0; i < ja.size(); i++) {
									JSONObject district_obj = (JSONObject) ja
											.opt(i);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("district", district_obj
											.getString("district"));
									district_list.add(map);
								}
								district_adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getApplicationContext(),
										"数据错误！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}.execute();
				int set_location_local_district = sp.getString(
						"local_district", "").length();
				// Same pattern one level down: the saved district goes to getTown, whose answer
				// fills the town list.
				if (set_location_local_district != 0) {
					new AsyncTask<Void, Void, Void>() {
						private JSONObject jb; // this request's own answer

						@Override
						protected Void doInBackground(Void... arg0) {
							APP_url au = new APP_url();
							au.setprovince("1");
							au.setCity("1");
							au.setdistrict(sp.getString("local_district", ""));
							au.setTown("1");
							au.setRegionname("1");
							try {
								jb = au.getTown();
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
							// Emptied here, on the main thread that draws the list.
							town_list.clear();
							town_adapter.notifyDataSetChanged();
							try {
								if (jb != null && jb.getInt("result") == 1) {
									JSONArray ja = JSONArray.fromObject(jb
											.getString("town"));
									for (int i = 0; i < ja.size(); i++) {
										JSONObject town_obj = (JSONObject) ja
												.opt(i);
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("town",
												town_obj.getString("town"));
										town_list.add(map);
									}
									town_adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(getApplicationContext(),
											"数据错误！", Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}.execute();

					// The last restore level: the saved town goes to getRegionName to refill the
					// region list.
					int set_location_local_town = sp.getString("local_town", "")
							.length();
					if (set_location_local_town != 0) {
						new AsyncTask<Void, Void, Void>() {
							private JSONObject jb; // this request's own answer

							@Override
							protected Void doInBackground(Void... arg0) {
								APP_url au = new APP_url();
								au.setprovince("1");
								au.setCity("1");
								au.setdistrict("1");
								au.setTown(sp.getString("local_town", ""));
								au.setRegionname("1");
								try {
									jb = au.getRegionName();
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
								// Emptied here, on the main thread that draws the list.
								regionname_list.clear();
								reg_adapter.notifyDataSetChanged();
								try {
									if (jb != null && jb.getInt("result") == 1) {
										JSONArray ja = JSONArray.fromObject(jb
												.getString("regionname"));
										for (int i = 0; i < ja.size(); i++) {
											JSONObject reg_obj = (JSONObject) ja
													.opt(i);
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("regionname", reg_obj
													.getString("regionname"));
											regionname_list.add(map);
										}
										reg_adapter.notifyDataSetChanged();
									} else {
										Toast.makeText(getApplicationContext(),
												"数据错误！", Toast.LENGTH_SHORT)
												.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// This is the only restore task that posts SEARCH_SUCCESS itself,
								// after its list is rebuilt. With all four values saved, the
								// dialog stays up until this answer is handled.
								handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
							}

						}.execute();
					} else {
						// Town not saved: the chain ends at towns and the dialog closes without
						// waiting for the three tasks already started.
						handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
					}

				} else {
					handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
				}

			} else {
				handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
			}
		} else {
			// No saved province, so nothing is restored and the dialog is closed straight away.
			handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
		}

	}

	/**
	 * 设置ListView控件点击事件
	 */

	public void onItemClick() {

		// Picking a province drops every lower choice. The district, town and region lists are
		// emptied now, and the city list is emptied when the new answer arrives. The saved city,
		// district and town are blanked, so a later restart restores only the province.
		listView_location_province

		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long arg3) {
				// 清空地区、街道、区域列表
				district_list.clear();
				town_list.clear();
				regionname_list.clear();
				district_adapter.notifyDataSetChanged();
				town_adapter.notifyDataSetChanged();
				reg_adapter.notifyDataSetChanged();
				// 记录点击省份
				editor.putString("local_city", "");
				editor.putString("local_district", "");
				editor.putString("local_town", "");
				editor.putString("local_province", pro_adapter.getProvince(position));
				// Committed before the request starts, so the choice stays saved even if the
				// lookup fails.
				editor.commit();
				getCityAsyncTask(pro_adapter.getProvince(position));

			}
		});

		// Picking a city empties the town and region lists now. The district list is emptied by
		// getDistrictAsyncTask's onPostExecute when the answer comes back.
		listView_location_city
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long arg3) {
						// 清空街道、区域列表
						town_list.clear();
						regionname_list.clear();
						town_adapter.notifyDataSetChanged();
						reg_adapter.notifyDataSetChanged();
						// 记录点击城市
						editor.putString("local_city",
								city_adapter.getCity(position));
						editor.commit();

						getDistrictAsyncTask(city_adapter
								.getCity(position));

					}
				});

		// Picking a district empties only the region list now. The town list is replaced when
		// getTownAsyncTask's answer arrives.
		listView_location_district
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long arg3) {
						// 清空区域列表
						regionname_list.clear();
						reg_adapter.notifyDataSetChanged();
						// 记录点击城区

						editor.putString("local_district",
								district_adapter.getDistrict(position));
						editor.commit();
						getTownAsyncTask(district_adapter.getDistrict(position));

					}
				});

		// No list is cleared here. getRegionNameAsyncTask empties and refills the region list when
		// its answer arrives.
		listView_location_town
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long arg3) {
						// 记录点击街道
						editor.putString("local_town",
								town_adapter.getTown(position));
						editor.commit();

						getRegionNameAsyncTask(town_adapter
								.getTown(position));

					}
				});

		// A region pick saves nothing itself. The name is only sent to getQuYuIdAsyncTask, which
		// saves the values it gets back.
		listView_location_regionname
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long arg3) {
						getQuYuIdAsyncTask(reg_adapter.getRegionName(position));
					}

				});
	}

	/**
	 * 获取城市
	 *
	 * @param province
	 */
	public void getCityAsyncTask(final String province) {
		// Each list lookup shows a fresh dialog into pd. It posts SEARCH_SUCCESS as the last step
		// of onPostExecute, after a good answer, a rejected one or a caught JSONException alike.
		pd = ProgressDialog.show(Location.this, "", "正在定位...", true, true);
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jb; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... arg0) {
				APP_url au = new APP_url();
				au.setprovince(province);
				au.setCity("1");
				au.setdistrict("1");
				au.setTown("1");
				au.setRegionname("1");
				try {
					// Asked with the chosen province. Results are read in onPostExecute from jb,
					// never from a shared field.
					jb = au.getCity();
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
				// Emptied here, on the main thread that draws the list.
				city_list.clear();
				city_adapter.notifyDataSetChanged();
				try {
					System.out.println("jb" + jb);
					// Result 1 is the only success. A null jb, from a caught failure in the
					// background, fails the jb != null check and leads to the toast.
					if (jb != null && jb.getInt("result") == 1) {
						JSONArray ja = JSONArray.fromObject(jb.getString("city"));
						for (int i = 0; i < ja.size(); i++) {
							JSONObject city_obj = (JSONObject) ja.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("city", city_obj.getString("city"));
							city_list.add(map);
						}
						city_adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "数据错误！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
			}

		}.execute();
	}

	/**
	 * 获取城区
	 *
	 * @param city
	 */
	public void getDistrictAsyncTask(final String city) {
		// Same flow as getCityAsyncTask, one level down: the city is sent and the district list is
		// rebuilt from the "district" array.
		pd = ProgressDialog.show(Location.this, "", "正在定位...", true, true);
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jb; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... arg0) {
				APP_url au = new APP_url();
				au.setprovince("1");
				au.setCity(city);
				au.setdistrict("1");
				au.setTown("1");
				au.setRegionname("1");
				try {
					jb = au.getDistrict();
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
				// Emptied here, on the main thread that draws the list.
				district_list.clear();
				district_adapter.notifyDataSetChanged();
				try {
					if (jb != null && jb.getInt("result") == 1) {
						JSONArray ja = JSONArray.fromObject(jb.getString("district"));
						for (int i = 0; i < ja.size(); i++) {
							JSONObject district_obj = (JSONObject) ja.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("district",
									district_obj.getString("district"));
							district_list.add(map);
						}
						district_adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "数据错误！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
			}

		}.execute();
	}

	/**
	 * 获取街道
	 *
	 * @param district
	 */
	public void getTownAsyncTask(final String district) {
		// Same flow again: the district is sent and the town list is rebuilt from the "town" array
		// of the answer.
		pd = ProgressDialog.show(Location.this, "", "正在定位...", true, true);
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jb; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... arg0) {
				APP_url au = new APP_url();
				au.setprovince("1");
				au.setCity("1");
				au.setdistrict(district);
				au.setTown("1");
				au.setRegionname("1");
				try {
					jb = au.getTown();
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
				// Emptied here, on the main thread that draws the list.
				town_list.clear();
				town_adapter.notifyDataSetChanged();
				try {
					if (jb != null && jb.getInt("result") == 1) {
						JSONArray ja = JSONArray.fromObject(jb.getString("town"));
						for (int i = 0; i < ja.size(); i++) {
							JSONObject town_obj = (JSONObject) ja.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("town", town_obj.getString("town"));
							town_list.add(map);
						}
						town_adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "数据错误！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
			}

		}.execute();
	}

	/**
	 * 获取街区
	 *
	 * @param town
	 */
	public void getRegionNameAsyncTask(final String town) {
		// The deepest list lookup: the town is sent and the region list is rebuilt from the
		// "regionname" array.
		pd = ProgressDialog.show(Location.this, "", "正在定位...", true, true);
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jb; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... arg0) {
				APP_url au = new APP_url();
				au.setprovince("1");
				au.setCity("1");
				au.setdistrict("1");
				au.setTown(town);
				au.setRegionname("1");
				try {
					jb = au.getRegionName();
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
				// Emptied here, on the main thread that draws the list.
				regionname_list.clear();
				reg_adapter.notifyDataSetChanged();
				try {
					if (jb != null && jb.getInt("result") == 1) {
						JSONArray ja = JSONArray.fromObject(jb.getString("regionname"));
						for (int i = 0; i < ja.size(); i++) {
							JSONObject reg_obj = (JSONObject) ja.opt(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("regionname",
									reg_obj.getString("regionname"));
							regionname_list.add(map);
						}
						reg_adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "数据错误！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
			}

		}.execute();
	}

	/**
	 * 获取区域ID(ACCOUNT)
	 *
	 * @param regionname
	 */
	public void getQuYuIdAsyncTask(final String regionname) {
		// Unlike the list lookups, this one fills no list. A good answer is written to preferences
		// and used to restart Main.
		pd = ProgressDialog.show(Location.this, "", "正在定位...", true, true);
		new AsyncTask<Void, Void, Void>() {
			private JSONObject jb; // this request's own answer, null when it failed

			@Override
			protected Void doInBackground(Void... arg0) {
				APP_url au = new APP_url();
				au.setprovince("1");
				au.setCity("1");
				au.setdistrict("1");
				au.setTown("1");
				au.setRegionname(regionname);
				try {
					// Only the region name carries a real value in this request.
					jb = au.getQuyuId();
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
				// Posted before parsing, so the dialog closes even when the answer is rejected and
				// this screen stays open.
				handler_msg.sendEmptyMessage(SEARCH_SUCCESS);
				try {
					// On result 1, the account and the business and advertisement fields are
					// queued and written in one commit. If any key is absent, getString throws
					// before the commit and Main is not restarted.
					if (jb != null && jb.getInt("result") == 1) {
						editor.putString("local_quyuid", jb.getString("account"));
						editor.putString("local_businessname",
								jb.getString("businessname"));
						editor.putString("local_advertisement1",
								jb.getString("advertisement1"));
						editor.putString("local_advertisement2",
								jb.getString("advertisement2"));
						editor.putString("local_advertisement3",
								jb.getString("advertisement3"));
						editor.commit();
						// commit has already returned by this point, so the new values are written
						// before Main is started again. This activity then finishes itself,
						// leaving the new Main in front.
						Main._instance.finish();
						Intent intent = new Intent(Location.this, Main.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "数据错误！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	/**
	 * Built during activity construction on the main thread, so it handles messages there. Every
	 * dialog is shown as cancelable, and isShowing skips the dismiss when the user has already
	 * cancelled it or it is already gone.
	 */
	private Handler handler_msg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				break;
			// Any other message code is ignored.
			default:
				break;
			}
		}
	};

	/**
	 * Public and takes a View, so a layout can bind it as a click handler. It closes the screen
	 * without writing anything to preferences.
	 */
	public void location_back(View v) {
		finish();
	}

}
