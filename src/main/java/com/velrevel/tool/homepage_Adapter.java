/*
 * Fills a GridView of commodity cells from a list of string maps read by keys such as
 * commodity_name, price, commodity_num, commodity_id and image. The add and decrease buttons on
 * each cell keep three things in step: the count in the row's map, a JSON array of order entries
 * stored under "order_content1" in SharedPreferences, and a running float "total_price" in the
 * same preferences. A "price_chang" broadcast follows each button press. The adapter is the grid's
 * scroll listener, so pictures download only when the grid stops or is first shown. getView tags
 * each picture view with its URL and shows only cached bitmaps, and loadImage later finds that
 * view by tag to start downloads.
 */
package com.velrevel.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.justone.xianjunforandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class homepage_Adapter extends BaseAdapter implements OnScrollListener {

	/**** 用来缓存图片的类 *****/
	private ImageDownLoader loader;
	/**** 第一个可见的图片的下标 *****/
	private int firstVisibleItem;
	/**** 一屏有多少张图片可见 *****/
	private int visibleItemCount;
	/**** 记录是否刚打开程序，用于解决进入程序不滚动屏幕，不会下载图片的问题。 *****/
	private boolean isFirstEnter = true;
	/**
	 * Seeded by the constructor, then overwritten from the stored "total_price" on every accepted
	 * click, so after a click it mirrors the stored total that getTotal_price returns.
	 */
	public float total_price = 0;
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	private SharedPreferences sp;
	/**
	 * Replaced by a fresh sp.edit() at the start of each accepted click.
	 */
	SharedPreferences.Editor editor;
	private GridView gridview_homepage;
	/**
	 * Scratch state for the click handlers, rebuilt or re-read on each click, so no value carries
	 * from one click to the next.
	 */
	private JSONArray order_content;
	private int commodity_num;
	private ArrayList<HashMap<String, String>> list_order_content;
	/**
	 * The list is kept by reference, so count changes and removeAll write into the caller's list.
	 * Registering as scroll listener replaces any listener the grid had.
	 */
	public homepage_Adapter(ArrayList<HashMap<String, String>> list, Context context,
							SharedPreferences sp,GridView gridview_homepage,float total_price)
	{
		this.total_price = total_price;
		this.list = list;
		this.context = context;
		this.sp = sp;
		this.gridview_homepage = gridview_homepage;
        loader = new ImageDownLoader(context);
		gridview_homepage.setOnScrollListener(this);
	}
	public float getTotal_price()
	{
		return total_price;
	}
	public String getCommodityName(int position)
	{
		return list.get(position).get("commodity_name");
	}
	public String getCommodityPrice(int position)
	{
		return list.get(position).get("price");
	}
	public String getCommodityImage(int position)
	{
		return list.get(position).get("image");
	}
	public String getCommodityContent(int position)
	{
		return list.get(position).get("commoditycontent");
	}

	/**
	 * This clears the list passed to the constructor itself, so the caller's list is emptied too.
	 * The next fill then loads its visible pictures, as the grid does not scroll by itself.
	 */
	public void removeAll() {
		list.clear();
		isFirstEnter = true;
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// A null list reads as an empty grid.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is cleared or refilled.
		return position;
	}

	@SuppressWarnings({ "static-access", "null" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			// The holder caches the view lookups once per inflated cell; recycled cells reuse them
			// through the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_gv_homepage, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.item_gv_homepage_name);
			viewHolder.tv_price = (TextView) convertView
					.findViewById(R.id.item_gv_homepage_price);
			viewHolder.tv_num = (TextView) convertView
					.findViewById(R.id.item_gv_homepage_num);
			viewHolder.img_add = (ImageView) convertView
					.findViewById(R.id.item_gv_homepage_add);
			viewHolder.img_decrease = (ImageView) convertView
					.findViewById(R.id.item_gv_homepage_decrease);
			viewHolder.item_gv_homepage_li = (LinearLayout) convertView
					.findViewById(R.id.item_gv_homepage_li);
			convertView.setTag(viewHolder);
		} else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_name.setText(list.get(position).get("commodity_name"));
		viewHolder.tv_price.setText(list.get(position).get("price"));
		viewHolder.tv_num.setText(list.get(position).get("commodity_num"));

		viewHolder.item_gv_homepage_li.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		/****************购物车数目问题************************/

		if(list.get(position).get("commodity_num").equals("0"))
		{
			// A count of "0" leaves only the add button, so a commodity not yet ordered shows no
			// count and cannot be decreased.
			viewHolder.img_decrease.setVisibility(View.GONE);
			viewHolder.tv_num.setVisibility(View.GONE);
		}
		else
		{
			// a recycled view may still have these hidden
			viewHolder.img_decrease.setVisibility(View.VISIBLE);
			viewHolder.tv_num.setVisibility(View.VISIBLE);
		}
		// These two views are captured by the click listeners below. Listeners are set again on
		// every getView, so a recycled cell's buttons always act on the row now bound to it.
		TextView num = (TextView) convertView.findViewById(R.id.item_gv_homepage_num);
		ImageView decrease = (ImageView) convertView.findViewById(R.id.item_gv_homepage_decrease);
		viewHolder.img_add.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A price that parses to zero, such as "0" or "0.00", blocks the order with a
				// toast and changes nothing.
				if (Float.parseFloat(list.get(position).get("price")
						.toString()) == 0) {
					Toast.makeText(context, "商家暂未定价，无法购买！",
							0).show();
				} else {
					editor = sp.edit();
					try {
						String s_sp = sp.getString("order_content1", "");
						// The stored order is parsed again on each click, so each cell works from
						// what the last click saved.
						order_content = new JSONArray(s_sp);
						list_order_content = new ArrayList<HashMap<String, String>>();
						commodity_num = Integer.parseInt(list.get(position)
								.get("commodity_num"));
						// The first add appends an entry {commodity_id, commodity_name, num "1"}.
						// Later adds find the entry by commodity_id and set its num, so a count of
						// 2 becomes 3.
						if (commodity_num == 0) {
							commodity_num = commodity_num + 1;
							JSONObject jb = new JSONObject();
							jb.put("commodity_id",
									list.get(position).get("commodity_id")
											.toString());
							jb.put("commodity_name",
									list.get(position).get("commodity_name")
											.toString());
							jb.put("num", "" + commodity_num);
							Log.i("jb%%%%%%%%%", "" + jb.toString());
							order_content.put(jb);
							Log.i("order_content1%%%%%%%%%", ""
									+ order_content.toString());
							num.setVisibility(View.VISIBLE);
							decrease.setVisibility(View.VISIBLE);
						} else {
							commodity_num = commodity_num + 1;
							for (int i = 0; i < order_content.length(); i++)
							{
								JSONObject order_content_son = (JSONObject) order_content
										.get(i);
								if (order_content_son.getString("commodity_id")
										.equals(list.get(position).get("commodity_id").toString())) {
									order_content_son.put("num", commodity_num);

									Log.i("order_content2%%%%%%%%%", ""
											+ order_content.toString());
								}
							}
						}
						editor.putString("order_content1",
								order_content.toString());
						editor.commit();
						Log.i("order_content3%%%%%%%%%", order_content.toString());
						// Writing the count back into the row map lets the next getView for this
						// position show it and choose button visibility.
						list.get(position).put("commodity_num",
								"" + commodity_num);
						num.setText(list.get(position).get("commodity_num")
								.toString());
						// The total is read back from preferences before adding. For example, a
						// stored 12.5 plus price "3" gives 15.5, which is stored and kept in the
						// field.
						total_price = sp.getFloat("total_price", 0);
						total_price = total_price
								+ Float.parseFloat(list.get(position)
										.get("price").toString());
						editor.putFloat("total_price", total_price);
						editor.commit();
						// Listeners for the "price_chang" action get an int extra of 3 under the
						// same key.
						Intent intent_price = new Intent("price_chang");
						intent_price.putExtra("price_chang", 3);
						intent_price.setAction("price_chang");
						context.sendBroadcast(intent_price);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		viewHolder.img_decrease.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Float.parseFloat(list.get(position).get("price")
						.toString()) == 0) {
					Toast.makeText(context, "商家暂未定价，无法购买！",
							0).show();
				} else {
					editor = sp.edit();
					try {
						String s_sp = sp.getString("order_content1", "");
						order_content = new JSONArray(s_sp);
						list_order_content = new ArrayList<HashMap<String, String>>();
						list_order_content.clear();
						commodity_num = Integer.parseInt(list.get(position)
								.get("commodity_num"));
						// The stored entries are copied into maps so the matching one can be
						// dropped by index; the array is then rebuilt from the maps.
						for (int i = 0; i < order_content.length(); i++) {
							JSONObject order_content_son = (JSONObject) order_content
									.get(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("commodity_id",
									order_content_son.getString("commodity_id"));
							map.put("commodity_name", order_content_son
									.getString("commodity_name"));
							map.put("num", order_content_son.getString("num"));
							list_order_content.add(map);

						}
						// Only a count above zero changes anything. From 1 the entry is removed
						// and the count and decrease views are hidden. From 3 the entry's num
						// becomes "2". The broadcast below is sent even when the count was already
						// 0.
						if (commodity_num > 0) {
							if (commodity_num == 1) {
								commodity_num = commodity_num - 1;
								for (int i = 0; i < list_order_content.size(); i++) {
									if (list_order_content.get(i)
											.get("commodity_id")
											.equals(list.get(position)
													.get("commodity_id")
													.toString())) {
										list_order_content.remove(i);
										break;
									}
								}
								num.setVisibility(View.GONE);
								decrease.setVisibility(View.GONE);

							} else {
								commodity_num = commodity_num - 1;

								for (int i = 0; i < list_order_content.size(); i++) {
									HashMap<String, String> map = list_order_content
											.get(i);
									if (map.get("commodity_id")
											.equals(list.get(position)
													.get("commodity_id")
													.toString()))
										map.put("num", "" + commodity_num);
								}

							}
							order_content = new JSONArray();
							for (int i = 0; i < list_order_content.size(); i++) {
								HashMap<String, String> map = list_order_content
										.get(i);
								JSONObject jb = new JSONObject();
								jb.put("commodity_id", map.get("commodity_id"));
								jb.put("commodity_name",
										map.get("commodity_name"));
								jb.put("num", map.get("num"));
								order_content.put(jb);
							}
							editor.putString("order_content1",
									order_content.toString());
							editor.commit();
							
							Log.i("new_order_content%%%%%%%%%", order_content.toString());
							Log.i("order_content**************", sp.getString("order_content1", ""));
							// The price is taken off the stored total. For example, 15.5 minus
							// price "3" leaves 12.5.
							total_price = sp.getFloat("total_price", 0);
							total_price = total_price
									- Float.parseFloat(list.get(position)
											.get("price").toString());
							editor.putFloat("total_price", total_price);
							editor.commit();
							list.get(position).put("commodity_num",
									"" + commodity_num);
							num.setText(list.get(position)
									.get("commodity_num").toString());
						}
						Intent intent_price = new Intent("price_chang");
						intent_price.putExtra("price_chang", 3);
						intent_price.setAction("price_chang");
						context.sendBroadcast(intent_price);
					} catch (JSONException e) {
						e.printStackTrace();

					}
				}
			}
		});
		// The same trim and "&" to "%26" rewrite is applied in loadImage. Both must match, or
		// findViewWithTag there will not find this view.
		String url = list.get(position).get("image").toString().trim().replaceAll("&", "%26");
		ImageView commodity_image=(ImageView) convertView
				.findViewById(R.id.item_gv_homepage_image);
		commodity_image.setTag(url);
		setImageView(commodity_image, url);
		return convertView;
	}
	/**
	 * Shows only what the loader already caches and never starts a download. If the cache lookup
	 * runs out of memory, a collection is requested and the placeholder is shown.
	 */
	private void setImageView(ImageView imageView, String url)
	{
		boolean b = false;
		Bitmap bitmap = null;
		try {
			bitmap = loader.getBitmapCache(url);
		} catch (java.lang.OutOfMemoryError e)
		{
			b = true;
		}
		if(b)
		{
			System.gc();
			System.runFinalization();
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else
		{
			imageView.setImageResource(R.drawable.img_nopicture);
		}
	}
	/**
	 * Stores the visible window so that onScrollStateChanged can load it when scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		// 下载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
		// 因此在这里为首次进入程序开启下载任务。
		if (isFirstEnter && visibleItemCount > 0)
		{
			loadImage(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当GridView静止时才去下载图片
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			loadImage(firstVisibleItem, visibleItemCount);

		}

	}

	private void loadImage(int firstVisibleItem, int visibleItemCount) {
		// Walks the positions the grid last reported as visible, from first up to first plus count
		// minus one.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
		{
			final String url = list.get(i).get("image").toString().trim().replaceAll("&", "%26");
			final ImageView imageView = (ImageView) gridview_homepage
					.findViewWithTag(url);
			// A cached bitmap is shown at once. Otherwise the placeholder is set and a download
			// starts, unless the loader's task collection already holds this URL as a key, which
			// keeps one download per URL.
			Bitmap bitmap = loader.getBitmapCache(url);
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			} else if (!loader.getTaskCollection().containsKey(url))
			{
				//设置默认图片
				// 解析图片资源
				Drawable drawable_disable = context.getResources().getDrawable(
						R.drawable.img_nopicture); 
				imageView.setImageDrawable(drawable_disable);
				// The view's current width and height are passed to the loader as the size for the
				// download.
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
	/*** 取消异步下载图片任务*/
	public void cancelTasks() {
		// Lets the owner stop pending downloads, for example when the grid is left.
		loader.cancelTasks();
	}
	/**
	 * Holds the views found once per inflated cell so getView can rebind them without searching
	 * again.
	 */
	class ViewHolder {
		public TextView tv_name;
		public TextView tv_price;
		public TextView tv_num;
		public ImageView img_add;
		public ImageView img_decrease;
		public LinearLayout item_gv_homepage_li;
		public ImageView image;
	}
}
