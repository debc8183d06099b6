/*
 * Binds product rows, held as string maps, to list items that show the name, price, count and
 * total, with plus and minus buttons that edit a shopping order kept in SharedPreferences. Each
 * click reads the JSON array stored under "order_content" and changes the entry whose
 * "commodity_id" matches the row. It then writes the array back together with a running
 * "total_price" float, updates the row map and its count text, and sends a "price_chang"
 * broadcast. Images load lazily: each row tags its ImageView with the escaped image URL, and the
 * scroll listener asks ImageDownLoader for the visible range when rows first appear and each time
 * scrolling stops.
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

@SuppressLint("CutPasteId")
public class hotzone_Adapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	
	private static final String TAG="hotzone_Adapter";
	/**
	 * Turned off after the first onScroll call that reports visible rows, so that call loads the
	 * initial images once; later loads wait until scrolling stops.
	 */
	private boolean isFirstEnter = true;

	private Context context;
	private ArrayList<HashMap<String, String>> list;
	private SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * Last visible window reported by onScroll, kept because onScrollStateChanged receives no
	 * positions of its own.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private ImageDownLoader loader;
	private ListView listview_commoditylist;
	/**
	 * Rebuilt from preferences on every click and only used within that click.
	 */
	private JSONArray order_content ;
	private ArrayList<HashMap<String, String>> list_order_content ;
	private int commodity_num ;
	/**
	 * Seeded by the constructor, but every priced click replaces it with the stored "total_price"
	 * preference before adding or subtracting, so the preference holds the running sum.
	 */
	public float total_price =0;
	
	public float getTotal_price() {
		return total_price;
	}

	/**
	 * Registers this adapter as the list's scroll listener; loadImage looks row images up by tag
	 * in this same ListView, so it must be the list showing this adapter.
	 */
	public hotzone_Adapter(Context context,
			ArrayList<HashMap<String, String>> list, SharedPreferences sp,
			ListView listview_commoditylist,float total_price) {
		this.total_price=total_price;
		this.context = context;
		this.list = list;
		this.sp = sp;
        
		this.listview_commoditylist = listview_commoditylist;
		loader = new ImageDownLoader(context);
		this.listview_commoditylist.setOnScrollListener(this);
	}
	
	public String getCommodityName(int position) {
		return list.get(position).get("commodity_name");
	}
	public String getCommodityPrice(int position) {
		return list.get(position).get("price");
	}
	public String getCommodityImage(int position) {
		return list.get(position).get("image");
	}
	public String getCommodityContent(int position) {
		return list.get(position).get("commoditycontent");
	}
	
	/**
	 * Clears the caller's own list, since the adapter keeps the same reference, then refreshes the
	 * rows.
	 */
	public void removeAll(){
		this.list.clear();
		this.notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse the holder stored in the view tag; both click listeners are set
		// again on every call so a recycled row's buttons act on its current position.
		final ViewHolder_hotzone viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_hot_zone, null);
			viewHolder = new ViewHolder_hotzone();

			viewHolder.hotzone_name = (TextView) convertView
					.findViewById(R.id.item_listview_hotzone_commoditylistname);
			viewHolder.hotzone_price = (TextView) convertView
					.findViewById(R.id.item_listview_hotzone_price);
			viewHolder.hotzone_num = (TextView) convertView
					.findViewById(R.id.item_listview_hotzone_commoditynum);
			viewHolder.hotzone_add = (ImageView) convertView
					.findViewById(R.id.item_listview_hotzone_add);
			viewHolder.hotzone_decrease = (ImageView) convertView
					.findViewById(R.id.item_listview_hotzone_decrease);
			viewHolder.hotzone_total=(TextView) convertView.findViewById(R.id.item_listview_hotzone_total);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder_hotzone) convertView.getTag();
		}

		// Each row map needs commodity_name, price, commodity_num and total; a missing key makes
		// toString throw a NullPointerException.
		viewHolder.hotzone_name.setText(list.get(position)
				.get("commodity_name").toString());
		viewHolder.hotzone_price.setText(list.get(position).get("price")
				.toString());
		viewHolder.hotzone_num
				.setText(list.get(position).get("commodity_num")
						.toString());
        
		viewHolder.hotzone_total.setText(list.get(position).get("total")
				.toString());
		// This is the same view as hotzone_num; it is held in a final local so the click handlers
		// can update it.
		final TextView num_textView = (TextView) convertView
				.findViewById(R.id.item_listview_hotzone_commoditynum);
		// 给两个按钮加监听
		viewHolder.hotzone_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A price that parses to 0 (for example "0" or "0.00") blocks the change and shows
				// a toast; a non-numeric price throws NumberFormatException here.
				if(Float.parseFloat(list.get(position).get("price")
						.toString())==0)
				{
					Toast.makeText(context, "商家暂未定价，无法购买！",
							Toast.LENGTH_SHORT).show();	
				}
				else{
				editor = sp.edit();
				try {
					// When the key is absent the default "" reaches new JSONArray, which throws
					// JSONException, so the preference must already hold a JSON array such as
					// "[]".
					String s_sp=sp.getString("order_content", "");
					 order_content = new JSONArray(s_sp);
					 list_order_content = new ArrayList<HashMap<String, String>>();
					 
				    commodity_num=Integer.parseInt(list.get(position)
							.get("commodity_num"));
					// A count of 0 means the product is not yet in the order, so a new entry with
					// num "1" is appended. Otherwise the entry with the same commodity_id gets the
					// incremented count; for example, count 2 becomes 3.
					if(commodity_num==0)
					{
						commodity_num=commodity_num+1;
						
						JSONObject jb = new JSONObject();
						jb.put("commodity_id", list.get(position)
								.get("commodity_id").toString());
						jb.put("commodity_name", list.get(position)
								.get("commodity_name").toString());
						jb.put("num", commodity_num+"");
						Log.i("jb%%%%%%%%%",jb.toString());
						order_content.put(jb);
						Log.i("order_content1%%%%%%%%%",order_content.toString());
					}
					else{
						//订单内容中判断是否有同样的商品
						commodity_num=commodity_num+1;
						for(int i = 0; i < order_content.length(); i++)
						{
						   JSONObject order_content_son = (JSONObject)order_content.get(i);
						   
						   if(order_content_son.getString("commodity_id").equals(list.get(position).get("commodity_id").toString()))
						   {
								order_content_son.put("num", commodity_num);
								Log.i("order_content2%%%%%%%%%",order_content.toString());
						   }
						}

					}
					// The order is saved before the row map changes, so a JSONException above
					// leaves the preferences, the row map and the total untouched.
					editor.putString("order_content", order_content.toString());
					editor.commit();
					Log.i("order_content3%%%%%%%%%",order_content.toString());
					list.get(position).put("commodity_num",
							commodity_num + "");	
					num_textView.setText(list.get(position)
							.get("commodity_num").toString());
					// Adds one unit price to the stored total: a total of 12.5 and a price of 3
					// store 15.5.
					total_price=sp.getFloat("total_price", 0);
					total_price=total_price+Float.parseFloat(list.get(position)
							.get("price").toString());
					editor.putFloat("total_price", total_price);
					editor.commit();
					// Sent only after both commits, so a receiver that reads the preferences sees
					// the new order and total.
					Intent i = new Intent("price_chang");
					i.putExtra("price_chang", 2);
					i.setAction("price_chang");
					context.sendBroadcast(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}}

			}
		});

		viewHolder.hotzone_decrease.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Float.parseFloat(list.get(position).get("price")
						.toString())==0)
				{
					Toast.makeText(context, "商家暂未定价，无法购买！",
							Toast.LENGTH_SHORT).show();	
				}
				else{
				editor = sp.edit();
				try {
					 String s_sp=sp.getString("order_content", "");
					 order_content = new JSONArray(s_sp);
					 list_order_content = new ArrayList<HashMap<String, String>>();
					 list_order_content.clear();
					//订单内容中删除对应商品，即修改订单内容数组中的数量，如果个数减到1则删除该商品    
					 commodity_num=Integer.parseInt(list.get(position)
								.get("commodity_num"));
					
					
					for(int i = 0; i < order_content.length(); i++)
					{
						JSONObject order_content_son = (JSONObject)order_content.get(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("commodity_id", order_content_son.getString("commodity_id"));
						map.put("commodity_name", order_content_son.getString("commodity_name"));
						map.put("num", order_content_son.getString("num"));
						list_order_content.add(map);
					}
					//如果订单中数量大于0
					 
					 if(commodity_num>0)
					 {
						 
						 // Going from 1 to 0 removes the first entry matching the commodity_id.
						 // Above 1, every matching entry gets the new count; for example, 3
						 // becomes 2 and num becomes "2".
						 if(commodity_num==1)
						 {
							 
							 commodity_num=commodity_num-1;
								
							 for(int i = 0; i < list_order_content.size(); i++)
							 {
								   if(list_order_content.get(i).get("commodity_id").equals(list.get(position).get("commodity_id").toString()))
								   {
									    list_order_content.remove(i);
									    break;
								   }   
									   
							 }
						 }
						 else
						 {
							 commodity_num=commodity_num-1;
							 for(int i = 0; i < list_order_content.size(); i++)
							 {
									HashMap<String, String> map=list_order_content.get(i);
								   if(map.get("commodity_id").equals(list.get(position).get("commodity_id").toString()))
								   {
									    map.put("num",commodity_num+"");
								   }    
							 }
						 }
						
						 order_content = new JSONArray();
						 for(int i=0; i<list_order_content.size(); i++)
						 {
							    HashMap<String, String> map=list_order_content.get(i);
							    JSONObject jb = new JSONObject();
							    jb.put("commodity_id", map.get("commodity_id"));
								jb.put("commodity_name", map.get("commodity_name"));
								jb.put("num", map.get("num"));
								order_content.put(jb);
						 }
						editor.putString("order_content", order_content.toString());
						editor.commit();
						Log.i("new_order_content%%%%%%%%%",order_content.toString());
						Log.i("order_content**************",sp.getString("order_content", ""));
						// Subtracts one unit price from the stored total: 15.5 minus a price of 3
						// stores 12.5.
						total_price=sp.getFloat("total_price", 0);
						total_price=total_price-Float.parseFloat(list.get(position)
								.get("price").toString());
						editor.putFloat("total_price", total_price);
						editor.commit();
						list.get(position).put("commodity_num",
								commodity_num + "");
						num_textView.setText(list.get(position)
								.get("commodity_num").toString());
					 }
					 Intent i = new Intent("price_chang");
						i.putExtra("price_chang", 2);
						i.setAction("price_chang");
						context.sendBroadcast(i);
					 
				} 
				
				catch (JSONException e) {
					e.printStackTrace();
				}}
			}
			
		});


		// '&' in the image URL is escaped as %26
		String url = list.get(position).get("image").toString().trim().replaceAll("&", "%26");
		ImageView commodity_image = (ImageView) convertView
				.findViewById(R.id.item_listview_hotzone_image);
		// The URL tag is how loadImage finds this ImageView and how the download callback checks
		// that the view still shows this row.
		commodity_image.setTag(url);
		setImageView(commodity_image, url);
		return convertView;
	}

	/**
	 * Shows the cached bitmap, or the placeholder when there is none or memory runs out; it never
	 * starts a download, which loadImage does.
	 */
	private void setImageView(ImageView imageView, String url) {
		Bitmap bitmap = null;
		try {
			bitmap = loader.getBitmapCache(url);
		} catch (OutOfMemoryError e) {
			// free memory and fall back to the placeholder image
			System.gc();
			System.runFinalization();
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.img_nopicture);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;

		// 首次进入屏幕时启动图片加载
		if (isFirstEnter && visibleItemCount > 0) {
			// Images are loaded here only once, for the first non-empty window; after that,
			// onScrollStateChanged handles loading.
			loadImage(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动加载图片
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Loading only when scrolling is idle avoids starting downloads for rows that are
			// flung past.
			loadImage(firstVisibleItem, visibleItemCount);
		}

	}

	/**
	 * 加载图片
	 */
	private void loadImage(int firstVisibleItem, int visibleItemCount) {
		// Covers the visible positions: a window of 4 and 5 loads rows 4 to 8. Each position's
		// ImageView must be in listview_commoditylist with its URL as the tag.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			final String url = list.get(i).get("image").toString().trim().replaceAll("&", "%26");
			final ImageView imageView = (ImageView) listview_commoditylist
					.findViewWithTag(url);
			Bitmap bitmap = loader.getBitmapCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (!loader.getTaskCollection().containsKey(url)) {
				imageView.setImageDrawable(context.getResources().getDrawable(
						R.drawable.img_nopicture));
				// Asks for a bitmap sized to the view's current width and height.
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

	/**
	 * Passes through to the private loader's cancelTasks.
	 */
	public void cancelTasks() {
		loader.cancelTasks();
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder_hotzone {
		TextView hotzone_name;
		TextView hotzone_price;
		TextView hotzone_num;
		ImageView hotzone_add;
		ImageView hotzone_decrease;
		TextView hotzone_total;
	}
	
	
}
