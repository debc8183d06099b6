/*
 * Binds a list of commodity rows, each a map of strings, to list items showing a name, a price, a
 * struck-through old price, a quantity, plus add and decrease buttons. Add and decrease keep three
 * things in step: the row's "commodity_num" in the backing list, a JSON array of order entries
 * stored under "order_content" in the shared preferences, and a float "total_price" in the same
 * preferences. Each press then sends a "price_chang" broadcast. Images come from ImageDownLoader:
 * getView shows a cached bitmap or a placeholder, and the adapter, as its list's scroll listener,
 * requests downloads for visible rows on first layout and whenever scrolling stops. Each ImageView
 * is tagged with its encoded URL so lookups and download callbacks find the view still showing
 * that row.
 */
package com.velrevel.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
public class activeregionlist_Adapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private static final String TAG="activeregionlist_Adapter";
	private Context context;
	/**
	 * List whose scroll events this adapter receives and in which loadImage finds image views by
	 * their URL tag.
	 */
	private ListView listview_commoditylist;
	private ArrayList<HashMap<String, String>> list;
	private ArrayList<HashMap<String, String>> list_order_content;
	private ImageDownLoader loader;
	/**
	 * Visible window last reported by onScroll, reused by onScrollStateChanged once scrolling
	 * stops.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	/**
	 * Cleared after the first onScroll with visible rows, so that initial image load runs only
	 * once.
	 */
	private boolean isFirstEnter=true;
	/**
	 * Working copy of the stored order array, parsed again from preferences on every button press.
	 */
	private JSONArray order_content;
	private SharedPreferences sp;
	private int commodity_num;
	/**
	 * Starts as the constructor argument, then is overwritten with the stored total on each add or
	 * decrease; getTotal_price returns the latest of these.
	 */
	public float total_price=0;
	SharedPreferences.Editor editor;
	
	public activeregionlist_Adapter(Context context,
			ArrayList<HashMap<String, String>> list,SharedPreferences sp,ListView listview_commoditylist, float total_price) {
		this.total_price=total_price;
		this.context = context;
		this.list = list;
		this.sp=sp;
		this.listview_commoditylist=listview_commoditylist;
		loader = new ImageDownLoader(context);
		// Registers this adapter as the list's scroll listener, replacing any listener set on that
		// ListView before.
		this.listview_commoditylist.setOnScrollListener(this);
	}
	
	public float getTotal_price() {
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

	public void removeAll() {
		list.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return (list != null) ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Reuses the row's holder from the view tag when a view is recycled, so findViewById runs only
	 * when a new row is inflated.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder_activeregionlist holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_activeregion, null);
			holder = new ViewHolder_activeregionlist();
			holder.commodity_name = (TextView) convertView.findViewById(R.id.item_listview_activeregion_commoditylistname);
			holder.commodity_price = (TextView) convertView.findViewById(R.id.item_listview_activeregion_price);
			holder.commodity_oldprice = (TextView) convertView.findViewById(R.id.item_listview_activeregion_oldprice);
			
			holder.commodity_num = (TextView) convertView.findViewById(R.id.item_listview_activeregion_commoditynum);
			holder.commodity_add = (ImageView) convertView.findViewById(R.id.item_listview_activeregion_add);
			holder.commodity_decrease = (ImageView) convertView.findViewById(R.id.item_listview_activeregion_decrease);
			convertView.setTag(holder);
		}
		 else {
			holder = (ViewHolder_activeregionlist) convertView.getTag();
		}
		// Each row map must hold commodity_name, price, oldprice and commodity_num; a missing key
		// makes toString throw here.
		holder.commodity_name.setText(list.get(position).get("commodity_name").toString());
		holder.commodity_price.setText(list.get(position).get("price").toString());
		holder.commodity_oldprice.setText("\uFFE5"+" "+list.get(position).get("oldprice").toString());
		holder.commodity_num.setText(list.get(position).get("commodity_num").toString());
		// setFlags replaces all of the paint's flags with the strike-through flag alone.
		holder.commodity_oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		// Same view as holder.commodity_num, captured as a final local so the click listeners can
		// update it.
		final TextView num_textView=(TextView) convertView.findViewById(R.id.item_listview_activeregion_commoditynum);
		// Listeners are set again on every bind so they capture this call's position, not the row
		// the recycled view showed before.
		holder.commodity_add.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A price of exactly zero blocks the purchase with a toast and changes nothing.
				if(Float.parseFloat(list.get(position).get("price").toString())==0)
				{
					Toast.makeText(context, "商家暂未定价，无法购买！", Toast.LENGTH_SHORT).show();
				}
				else
				{

					editor=sp.edit();
					String s_sp;
					try {
						s_sp = sp.getString("order_content", "");
						// An empty or missing stored value makes the JSONArray constructor throw
						// JSONException; the catch below then skips all saving and the broadcast.
						order_content=new JSONArray(s_sp);
						
						list_order_content = new ArrayList<HashMap<String, String>>();
						commodity_num=Integer.parseInt(list.get(position).get("commodity_num"));
						
						// A count of zero means the item has no order entry yet, so one is
						// appended with num "1"; otherwise existing entries for this commodity_id
						// get the new count.
						if(commodity_num==0)
						{
							// first unit of this item: append a new order entry
							commodity_num=commodity_num+1;
							JSONObject jb = new JSONObject();
							jb.put("commodity_id", list.get(position).get("commodity_id").toString());
							jb.put("commodity_name", list.get(position).get("commodity_name").toString());
							jb.put("num", ""+commodity_num);
							Log.i(""+"jb%%%%%%%%%", ""+jb.toString());
							order_content.put(jb);
							Log.i(""+"order_content1%%%%%%%%%", ""+order_content.toString());
						}
						else
						{
							// item already ordered: update its count
							commodity_num=commodity_num+1;
							
							// Every entry whose commodity_id matches is updated, not only the
							// first; num is stored here as a number, while an appended entry
							// stores it as text.
							for (int i = 0; i < order_content.length(); i++) {
								JSONObject order_content_son = (JSONObject) order_content.get(i);

								if (order_content_son.getString("commodity_id").equals(list.get(position).get("commodity_id").toString())) {
									order_content_son.put("num", commodity_num);
									Log.i(""+"order_content2%%%%%%%%%", ""+order_content.toString());
								}
							}
						}
						editor.putString("order_content", order_content.toString());
						editor.commit();
						Log.i(""+"order_content3%%%%%%%%%", ""+order_content.toString());
						
						// The total is read back from preferences rather than from the field, e.g.
						// stored 12.5 plus price "3" stores 15.5.
						total_price=sp.getFloat("total_price", 0);
						total_price+=Float.parseFloat(list.get(position).get("price").toString());
						editor.putFloat("total_price", total_price);
						editor.commit();
						
						// Writing the count into the backing map keeps it correct when this row is
						// bound again.
						list.get(position).put("commodity_num", ""+commodity_num);
						num_textView.setText(list.get(position).get("commodity_num").toString());

						// notify listeners that the total price changed
						Intent intent=new Intent("price_chang");
						intent.putExtra("price_chang",1);
						intent.setAction("price_chang");
						context.sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		holder.commodity_decrease.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(Float.parseFloat(list.get(position).get("price").toString())==0)
				{
					Toast.makeText(context, "商家暂未定价，无法购买！", Toast.LENGTH_SHORT).show();
				}
				else
				{

					editor=sp.edit();
					String s_sp;
					try {
						s_sp = sp.getString("order_content", "");
						order_content=new JSONArray(s_sp);
						
						// Entries are copied into string maps; getString accepts num stored either
						// as text or as a number.
						list_order_content = new ArrayList<HashMap<String, String>>();
						list_order_content.clear();
						commodity_num=Integer.parseInt(list.get(position).get("commodity_num"));
						
						for (int i = 0; i < order_content.length(); i++) {
							JSONObject order_content_son = (JSONObject) order_content.get(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("commodity_id", order_content_son.getString("commodity_id"));
											map.put("commodity_name", order_content_son.getString("commodity_name"));
												map.put("num", order_content_son.getString("num"));
												list_order_content.add(map);
						}
						// With a count already at zero, nothing is stored or changed, yet the
						// broadcast below is still sent.
						if(commodity_num>0)
						{
							// Going from one to zero removes only the first entry matching this
							// commodity_id.
							if(commodity_num==1)
							{
								// last unit removed: drop the order entry
								commodity_num=commodity_num-1;
								for(int i=0;i<list_order_content.size();i++)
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
								
								for(int i=0;i<list_order_content.size();i++)
								{
									HashMap<String, String> map=list_order_content.get(i);
									if(map.get("commodity_id").equals(list.get(position).get("commodity_id").toString()))
									{
										map.put("num", commodity_num+"");
									}
								}
							}
							// rebuild the stored order from the edited list
							order_content=new JSONArray();
							for(int i=0;i<list_order_content.size();i++)
							{
								HashMap<String,String> map = list_order_content.get(i);
								JSONObject jb=new JSONObject();
								jb.put("commodity_id", map.get("commodity_id"));
								jb.put("commodity_name", map.get("commodity_name"));
								jb.put("num", map.get("num"));
								order_content.put(jb);
							}

							editor.putString("order_content", order_content.toString());
							editor.commit();
							
							Log.i(""+"new_order_content%%%%%%%%%", ""+order_content.toString());
							Log.i(""+"order_content**************", ""+sp.getString("order_content", ""));
							
							// Mirrors the add path, e.g. stored 15.5 minus price "3" stores 12.5.
							total_price=sp.getFloat("total_price", 0);
							total_price-=Float.parseFloat(list.get(position).get("price").toString());
							editor.putFloat("total_price", total_price);
							editor.commit();
							
							list.get(position).put("commodity_num", ""+commodity_num);
							num_textView.setText(list.get(position).get("commodity_num").toString());

						}
						
						Intent intent=new Intent("price_chang");
						intent.putExtra("price_chang",1);
						intent.setAction("price_chang");
						context.sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}});
		// Trimmed and with every "&" turned into "%26"; loadImage applies the same steps so the
		// tag matches there.
		String url = list.get(position).get("image").toString().trim()
				.replaceAll("&", "%26");
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.item_listview_activeregion_image);
		// The tag lets loadImage find this view and lets a download callback check that the view
		// still shows this URL.
		imageView.setTag(url);
		setImageView(imageView, url);
		return convertView;
	}

	/**
	 * Only consults the cache and never starts a download; a miss or an OutOfMemoryError leaves
	 * the placeholder image.
	 */
	private void setImageView(ImageView imageView, String url) {
		Bitmap bitmap = null;
		try {
			bitmap = loader.getBitmapCache(url);
		} catch (OutOfMemoryError e) {
			boolean successfulGC = false;
			// The flag is set inside the first pass, so the loop body runs exactly once.
			while (!successfulGC) {
				System.gc();
				System.runFinalization();
				successfulGC = true; // one collection, then the placeholder
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.img_nopicture);
		}
	}

	static class ViewHolder_activeregionlist {
		private TextView commodity_name;
		private TextView commodity_price;
		private TextView commodity_oldprice;
		private TextView commodity_num;
		private ImageView commodity_decrease;
		private ImageView commodity_add;
		
	}


	/**
	 * Records the window for later idle events; totalItemCount is not used.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		// load the first screen of images once the list is laid out
		if (isFirstEnter && visibleItemCount > 0) {
			loadImage(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	/**
	 * Images load only when scrolling settles, not during a fling or touch scroll.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loadImage(firstVisibleItem, visibleItemCount);
		}
	}

	/**
	 * Walks positions firstVisibleItem up to firstVisibleItem + visibleItemCount - 1, showing a
	 * cached bitmap or else the placeholder and a download request sized to the view's current
	 * width and height.
	 */
	private void loadImage(int firstVisibleItem, int visibleItemCount) {
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			final String url = list.get(i).get("image").toString().trim()
					.replaceAll("&", "%26");
			// findViewWithTag returns the first view in the list whose tag equals this URL.
			final ImageView imageView = (ImageView) listview_commoditylist
					.findViewWithTag(url);
			Bitmap bitmap = loader.getBitmapCache(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// A URL already keyed in the loader's task collection is not requested a second
				// time.
				if (!loader.getTaskCollection().containsKey(url)) {
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.img_nopicture));
					loader.loadImage(url, imageView.getWidth(),
							imageView.getHeight(),
							new ImageDownLoader.AsyncImageLoaderListener() {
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

	/**
	 * Delegates to the loader's cancelTasks.
	 */
	public void cancelTasks() {
		loader.cancelTasks();
	}

}
