/*
 * Binds commodity rows (maps of strings) into a list item with name, price, count, total, a
 * picture and plus/minus buttons. Each button click reads the JSON order array stored under
 * "qinshi_order_content" and the float "total_price_for_qinshi" from SharedPreferences, writes
 * both back changed by one unit of the row's price, updates the row's "commodity_num" in the
 * shared list, and sends a "price_chang_for_qinshi" broadcast so listeners can reread the total.
 * Pictures come in two steps: getView tags the ImageView with its encoded URL and shows a cached
 * bitmap or a placeholder. The scroll callbacks then call loadImage, which finds views by that tag
 * and starts downloads for visible rows.
 */
package com.velrevel.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.justone.xianjunforandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint check on repeated lookups of one id; getView looks up the count view twice,
 * once for the holder and once for num_textView.
 */
@SuppressLint("CutPasteId")
public class qinshishangpin_Adapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private static final String TAG = "qinshishangpin_Adapter";
	/**
	 * Scratch copy of the stored order, rebuilt on every click; only the decrease handler fills
	 * it.
	 */
	private ArrayList<HashMap<String, String>> list_order_content;
	/**
	 * Count of the clicked row, read from the list at the start of each click and written back at
	 * its end; it is meaningless between clicks.
	 */
	private int commodity_num;
	private Context context;
	SharedPreferences.Editor editor;
	private SharedPreferences sp;
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Parsed from preferences again on every click, so it never carries changes from one click to
	 * the next.
	 */
	private JSONArray order_content;
	/**
	 * This field and firstVisibleItem are set by onScroll and read by onScrollStateChanged, which
	 * has no range of its own.
	 */
	private int visibleItemCount; // 获取可见条目 
	private int firstVisibleItem; // 记录可见的第一个
	private ImageDownLoader loader;
	private ListView listview_commoditylist;
	/**
	 * Lets onScroll load images once, the first time it reports a non-empty range; before the user
	 * scrolls there is no idle state change to trigger loading.
	 */
	private boolean isFirstEnter = true;	
	public float total_price_for_qinshi = 0;		
	/**
	 * The list is kept by reference, so the caller's list and this adapter change together.
	 * Registers itself as the ListView's scroll listener. total_price_for_qinshi only seeds the
	 * total field; the click handlers read the stored total instead.
	 */
	public qinshishangpin_Adapter(Context context, ArrayList<HashMap<String, String>> list, SharedPreferences sp, ListView listview_commoditylist,float total_price_for_qinshi) {		
		this.total_price_for_qinshi = total_price_for_qinshi;
		this.context = context;
		this.list = list;
		this.sp = sp;
		this.listview_commoditylist = listview_commoditylist;
		loader = new ImageDownLoader(context);
		listview_commoditylist.setOnScrollListener(this); // 滑动监听
	}
	/**
	 * Clears the shared list in place and redraws, so getCount then returns 0.
	 */
	public void removeAll() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * These getters return one key of the row's map; a missing key gives null, and a position
	 * outside the list throws IndexOutOfBoundsException.
	 */
	public String getCommodityName(int position) {
		return list.get(position).get("commodity_name");
	}

	public String getCommodityPrice(int position) {
		return list.get(position).get("price");
	}

	public String getCommodityImage(int position) {
		return list.get(position).get("image");
	}

	public String getCommodityContent(int position) // public修饰符来修饰方法，这个方法对任何包中的类都可见；
	{
		return list.get(position).get("commoditycontent");
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just its position, so ids shift when rows are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder_qinshi viewHolder;
		// Rows are inflated only for new views; recycled ones reuse the holder stored in their
		// tag, which saves repeated findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_qinshi_shangpin, null);
			viewHolder = new ViewHolder_qinshi();
			viewHolder.qinshi_name = (TextView) convertView
					.findViewById(R.id.item_listview_qinshi_name);
			viewHolder.qinshi_price = (TextView) convertView
					.findViewById(R.id.item_listview_qinshi_price);
            viewHolder.qinshi_num = (TextView) convertView
                    .findViewById(R.id.item_listview_qinshi_commoditynum);
            viewHolder.qinshi_add = (ImageView)convertView
            		.findViewById(R.id.item_listview_qinshi_add);
            viewHolder.qinshi_decrease = (ImageView)convertView
            		.findViewById(R.id.item_listview_qinshi_decrease);
            viewHolder.qinshi_total = (TextView) convertView
            		.findViewById(R.id.item_listview_qinshi_total);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder_qinshi) convertView.getTag(); // convertView
																	// 重复利用
		}
		// Each row map must hold non-null "commodity_name", "price", "commodity_num", "total" and
		// "image" strings, or toString throws NullPointerException here.
		viewHolder.qinshi_name.setText(list.get(position).get("commodity_name")
				.toString());
		viewHolder.qinshi_price
				.setText(list.get(position).get("price").toString());

		viewHolder.qinshi_num.setText(list.get(position)
				.get("commodity_num").toString());
		viewHolder.qinshi_total.setText(list.get(position)
				.get("total").toString());
		// Kept final so both click handlers can set this row's count text directly without
		// redrawing the list.
		final TextView num_textView = (TextView) convertView.findViewById(R.id.item_listview_qinshi_commoditynum);
		// 为这个商品增加数量
		viewHolder.qinshi_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A price that parses to zero, such as "0" or "0.00", blocks buying; a price that
				// is not a number throws NumberFormatException.
				if(Float.parseFloat(list.get(position).get("price").toString())==0){//如果商品价格为零
					Toast.makeText(context, "商家暂未定价，无法购买！", Toast.LENGTH_SHORT).show();
				}else{
					editor = sp.edit();						
					try {
						// The key must already hold a JSON array string; the default "" does not
						// parse as an array, so the catch below is taken and nothing is saved or
						// broadcast.
						String s_sp = sp.getString("qinshi_order_content","");
						order_content = new JSONArray(s_sp);
						
						list_order_content = new ArrayList<HashMap<String, String>>();
						commodity_num = Integer.parseInt(list.get(
								position).get("commodity_num"));
						
						// A count of 0 means the commodity is not in the order yet, so an entry
						// with num "1" is appended.
						if (commodity_num==0) { //订单中没有这个商品
							commodity_num += 1;
							JSONObject jb = new JSONObject();
							jb.put("commodity_id", list.get(position).get(
									"commodity_id").toString());
							jb.put("commodity_name", list.get(position).get(
									"commodity_name").toString());
							jb.put("num", commodity_num + "");
		
							Log.i("jb%%%%%%%%%", jb.toString());
							// 与原来内容合并为新的内容
							order_content.put(jb);
							Log.i("order_content1%%%%%%%%%",
									order_content.toString());
						} else {  //订单有这个商品，那么这个update订单中商品的数量就好了
							commodity_num += 1;
							for (int i = 0; i < order_content.length(); i++) {
								JSONObject order_content_son = (JSONObject) order_content
										.get(i);
								if (order_content_son.getString("commodity_id")
										.equals(list.get(position).get("commodity_id").toString())) {								
									order_content_son.put("num", commodity_num);
									Log.i("order_content2%%%%%%%%%",
											order_content.toString());
								}

							}
						}
						
						// The order is saved before the total, so the two are written by separate
						// commits.
						editor.putString("qinshi_order_content",order_content.toString());
						editor.commit(); // order_content存值走起
						Log.i("order_content3%%%%%%%%%",
								order_content.toString());
						// The in-memory row is updated so the next click and later redraws start
						// from the new count.
						list.get(position).put("commodity_num", commodity_num + "");
						//复写后商品的数量会进行更新
						num_textView.setText(list.get(position).get("commodity_num").toString());
						// The total is read back from preferences instead of the field, so it
						// follows every row's clicks; for example a stored 12.5 plus a price of 3
						// gives 15.5.
						total_price_for_qinshi = sp.getFloat("total_price_for_qinshi", 0);
						total_price_for_qinshi = total_price_for_qinshi + Float.parseFloat(list.get(position).get("price").toString());
						editor.putFloat("total_price_for_qinshi", total_price_for_qinshi);
						editor.commit();
						// The action and the extra key are the same string, and the extra is
						// always 2; setAction repeats the action given to the constructor.
						Intent intent = new Intent("price_chang_for_qinshi"); 
						intent.putExtra("price_chang_for_qinshi", 2);
				        intent.setAction("price_chang_for_qinshi"); 
				        context.sendBroadcast(intent); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
		
		viewHolder.qinshi_decrease.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			@Override
			public void onClick(View v) {
				
				if(Float.parseFloat(list.get(position).get("price").toString())==0){//如果商品价格为零
					Toast.makeText(context, "商家暂未定价，无法购买！", Toast.LENGTH_SHORT).show();
				}else{
					editor = sp.edit();						
					try {
						String s_sp = sp.getString("qinshi_order_content","");
						order_content = new JSONArray(s_sp);
						// Every stored entry is copied into string maps so entries can be dropped
						// by index; an entry missing any of the three keys throws JSONException.
						list_order_content = new ArrayList<HashMap<String, String>>();
						list_order_content.clear();//每次都要清空，下面这段代码会往list_order_content里添加内容
						commodity_num = Integer.parseInt(list.get(
								position).get("commodity_num"));
						for(int i=0;i<order_content.length();i++){//先获取订单中的内容
							JSONObject order_content_son = (JSONObject) order_content.get(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("commodity_id", order_content_son.getString("commodity_id"));
							map.put("commodity_name", order_content_son.getString("commodity_name"));
							map.put("num", order_content_son.getString("num"));
							list_order_content.add(map);
						}

						// At a count of 0 nothing is stored and the total is not touched, yet the
						// broadcast below is still sent.
						if(commodity_num>0){
							// At a count of 1 the first matching entry is removed; the break stops
							// the loop there, because removal shifts the later indices.
							if (commodity_num==1) { //订单中有这个，而且只有1个
								commodity_num -= 1;								
								for(int i=0;i<list_order_content.size();i++){
									if(list_order_content.get(i).get("commodity_id").equals(list.get(position).get("commodity_id").toString())){
                                        //因为减少数量减到了0，所以就要把list_order_content中这个条目移除对不对
										list_order_content.remove(i);
                                        break;//跳出循环
									}
								}				
							} else {  //订单有这个商品,而且数量大于1
								//那么这个update订单中商品的数量就好了
								commodity_num -= 1;
								// For a count above 1 every matching entry gets the lowered count;
								// for example 3 becomes "2".
								for (int i = 0; i < list_order_content.size(); i++) {
									HashMap<String, String> map = list_order_content.get(i);								
									if (map.get("commodity_id").equals(list.get(position).get("commodity_id").toString())) {								
										map.put("num", commodity_num + "");
									}

								}
							}
							// The order is rebuilt from the maps and overwrites the stored string,
							// with every "num" saved as a string.
							order_content = new JSONArray();
							for(int i=0;i<list_order_content.size();i++){
								HashMap<String, String> map =  list_order_content.get(i);
								JSONObject jb = new JSONObject();
								jb.put("commodity_id", map.get("commodity_id"));
								jb.put("commodity_name", map.get("commodity_name"));
								jb.put("num", map.get("num"));
								order_content.put(jb);
							}
							editor.putString("qinshi_order_content",order_content.toString());
							editor.commit(); // order_content存值走起
							Log.i("new_order_content%%%%%%%%%",
									order_content.toString());
							Log.i("order_content**************", sp.getString("qinshi_order_content", ""));
							// The result comes from the stored total, for example a stored 15.5
							// minus a price of 3 gives 12.5.
							total_price_for_qinshi = sp.getFloat("total_price_for_qinshi", 0);
							total_price_for_qinshi = total_price_for_qinshi  - Float.parseFloat(list.get(position).get("price").toString());
							editor.putFloat("total_price_for_qinshi", total_price_for_qinshi);
							editor.commit();
						// The row count changes only inside the count-above-zero branch, so it
						// never goes below 0.
						list.get(position).put("commodity_num", commodity_num + "");
						//复写后商品的数量会进行更新，在内存中，而不是数据库中
						num_textView.setText(list.get(position).get("commodity_num").toString());
						}
						Intent intent = new Intent("price_chang_for_qinshi"); 
						intent.putExtra("price_chang_for_qinshi", 2);
				        intent.setAction("price_chang_for_qinshi"); 
				        context.sendBroadcast(intent); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});			
		
		// Trimmed and with "&" turned into "%26"; loadImage applies the same steps, so its
		// findViewWithTag lookup finds this view.
		String url = list.get(position).get("image").toString().trim()
				.replaceAll("&", "%26");
		ImageView commodity_image = (ImageView) convertView
				.findViewById(R.id.item_listview_qinshi_image);
		commodity_image.setTag(url);
		// Only the cache is checked here; downloads start from the scroll callbacks.
		setImageView(commodity_image, url);

		return convertView;
	}

	static class ViewHolder_qinshi { // 用于屏幕外不显示的条目，节省空间
		ImageView qinshi_add;
		ImageView qinshi_decrease;
		TextView qinshi_name;
		TextView qinshi_price;		
		TextView qinshi_num;
		TextView qinshi_total;
	}

	/**
	 * If reading the cache runs out of memory, a collection is requested and this bind shows the
	 * placeholder.
	 */
	private  void setImageView(ImageView imageView, String url) {
		Bitmap bitmap = null;
		try {
			bitmap = loader.getBitmapCache(url);
		} catch (OutOfMemoryError e) {
			// 内存不足时回收一次内存
			System.gc();
			System.runFinalization();
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.img_nopicture);
		}
	}
	
	// 实现AbsListView.OnScrollListener 中的两个方法
	
	@Override
	public void onScroll(AbsListView view, int firstItem, int visibleItem,
			int totalItem) {
		// Stored for onScrollStateChanged, which gets no visible range of its own.
		firstVisibleItem = firstItem;
		visibleItemCount = visibleItem;

		// 首次进入时加载可见项
		if (isFirstEnter && visibleItem > 0) {
			loadImage(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 是否空闲状态
		if (scrollState == SCROLL_STATE_IDLE) {
			// 加载可见项
			loadImage(firstVisibleItem, visibleItemCount);
		}
	}

	/**
	 * Walks the rows from mStart up to mStart + mVisibleCount - 1; for example first item 4 and
	 * count 3 gives rows 4, 5 and 6. A cached bitmap is shown at once; otherwise a placeholder is
	 * set and a download is requested at the view's current width and height.
	 */
	private  void loadImage(int mStart, int mVisibleCount) {
		
		for (int i = mStart; i < mStart + mVisibleCount; i++) {
			final String url = list.get(i).get("image").toString().trim()
					.replaceAll("&", "%26");
			ImageView imageView = (ImageView) listview_commoditylist
					.findViewWithTag(url);
			Bitmap bitmap = loader.getBitmapCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// A URL already in the loader's task collection is skipped, so one picture is not
				// downloaded twice at the same time.
				if (!loader.getTaskCollection().containsKey(url)) // 任务里没有图片
				{
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.img_nopicture));
					loader.loadImage(url, imageView.getWidth(),
							imageView.getHeight(),
							new ImageDownLoader.AsyncImageLoaderListener() {

								@Override
								public void onImageLoader(Bitmap bitmap) {
									// A recycled view that now shows another row keeps that row's picture.
									if (imageView != null && bitmap != null && url.equals(imageView.getTag())) {
										imageView.setImageBitmap(bitmap);
									}
								}
							});
				}

			}

		}
	}
	
	// 取消图片下载任务
		public void cancelTasks() {
			loader.cancelTasks();
		}
}
