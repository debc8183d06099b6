/*
 * Shows a list of commodities, each with a name, price, quantity and image, and lets the user
 * change each quantity with add and decrease buttons. Each click rewrites a cart kept in
 * SharedPreferences: a JSON array under "order_content" and a running float under "total_price".
 * It also sets the row's "commodity_num" in place and broadcasts a "price_chang" intent. The
 * adapter listens to its own ListView's scrolling. getView only shows cached images; loadImage
 * downloads the missing ones for the visible rows on the first layout and whenever scrolling
 * stops, finding each ImageView by its URL tag.
 */
package com.velrevel.tool;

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

public class commoditylist_Adapter extends BaseAdapter implements AbsListView.OnScrollListener{

    /**
     * Each row is a string map read by key: commodity_id, commodity_name, price, commodity_num and
     * image.
     */
    private Context context;
    private ArrayList<HashMap<String,String>> list;
    private SharedPreferences sp;
    /**
     * Replaced with a fresh editor at the start of every add or decrease click.
     */
    SharedPreferences.Editor editor;
    /**
     * order_content, list_order_content and commodity_num are scratch state for one click, rebuilt
     * from preferences and the row each time.
     */
    private JSONArray order_content;
    private ArrayList<HashMap<String,String>> list_order_content;
    private int commodity_num;
    /**
     * Seeded by the constructor, then overwritten from the stored "total_price" on each priced
     * click.
     */
    public float total_price = 0;
    private ImageDownLoader loader;
    private ListView listview_commoditylist;
    
    /**
     * Lets onScroll trigger loadImage once, the first time any rows are visible, so the first
     * screen gets images without a scroll.
     */
    private boolean isFirstEnter = true;
    /**
     * Last window reported by onScroll, reused when the list goes idle.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private static final String TAG = "commoditylist_Adapter";

    /**
     * Keeps the caller's list itself rather than a copy, so removeAll and quantity changes are
     * seen by the caller. setOnScrollListener replaces any listener already set on the ListView.
     */
    public commoditylist_Adapter(Context context, ArrayList<HashMap<String,String>> list, SharedPreferences sp,
		ListView listview_commoditylist, float total_price)
    {
		this.total_price = total_price;
		this.context = context;
		this.list = list;
		this.sp = sp;
		
		loader = new ImageDownLoader(context);

		this.listview_commoditylist = listview_commoditylist;
	    this.listview_commoditylist.setOnScrollListener(this);
	    
    }
    
    public float getTotal_price()
    {
    	return this.total_price;
    }
    
    /**
     * The getters return null when the row map lacks the key.
     */
    public String getCommodityName(int position)
    {
    	return this.list.get(position).get("commodity_name");
    }
    
    public String getCommodityPrice(int position)
    {
    	return this.list.get(position).get("price");
    }
    
    public String getCommodityImage(int position)
    {
    	return this.list.get(position).get("image");
    }
    
    public String getCommodityContent(int position)
    {
    	return this.list.get(position).get("commoditycontent");
    }
    
    /**
     * Empties the shared list and redraws the list as having no rows.
     */
    public void removeAll()
    {
    	this.list.clear();
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
    	return (null != list)?list.size():0;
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
		ViewHolder_commoditylist holder;
		if(convertView == null){
		    convertView = LayoutInflater.from(this.context).inflate(R.layout.item_listview_commoditylist, null);
		    holder = new ViewHolder_commoditylist();
		    holder.commodity_name = (TextView) convertView.findViewById(R.id.item_listview_commoditylist_commoditylistname);
		    holder.commodity_price = (TextView) convertView.findViewById(R.id.item_listview_commoditylist_price);
		    holder.commodity_num = (TextView) convertView.findViewById(R.id.item_listview_commoditylist_commoditynum);
		    holder.commodity_add = (ImageView) convertView.findViewById(R.id.item_listview_commoditylist_add);
		    holder.commodity_decrease = (ImageView) convertView.findViewById(R.id.item_listview_commoditylist_decrease);
		    convertView.setTag(holder);
		} else{
		    holder = (ViewHolder_commoditylist) convertView.getTag();
		}
		
		holder.commodity_name.setText(list.get(position).get("commodity_name").toString());
		holder.commodity_price.setText(list.get(position).get("price").toString());
		holder.commodity_num.setText(list.get(position).get("commodity_num").toString());
		
		
		// Points to the same TextView as holder.commodity_num; the click handlers update it
		// directly.
		final TextView num_textView = (TextView) convertView.findViewById(R.id.item_listview_commoditylist_commoditynum);
		holder.commodity_add.setOnClickListener(new View.OnClickListener()
        {

			// A row priced at zero only shows a toast saying it cannot be bought, and the cart is
			// left alone.
			public void onClick(View v) {
				//没被入驻的商家添加到购物车的提醒
				if(Float.parseFloat(list.get(position).get("price").toString()) == 0)
				{
					Toast.makeText(context, "商家暂未定价，无法购买！", Toast.LENGTH_SHORT).show();
				}
				else
				{
				editor = sp.edit();
				try
				{
					String s_sp = sp.getString("order_content", "");
					// If the stored text is not a JSON array, the JSONException is caught below
					// and this click changes nothing.
					order_content = new JSONArray(s_sp);
					list_order_content = new ArrayList<HashMap<String, String>>();
					
					commodity_num = Integer.parseInt(list.get(position).get("commodity_num"));
					
					// A count of zero means the item is not yet in the cart, so a new entry with
					// num "1" is appended.
					if(commodity_num == 0)
					{
						commodity_num++;
						
						JSONObject jb = new JSONObject();
						
						jb.put("commodity_id", list.get(position).get("commodity_id").toString());
						jb.put("commodity_name", list.get(position).get("commodity_name").toString());
						jb.put("num", ""+commodity_num);

						Log.i("jb%%%%%%%%%", jb.toString());
						order_content.put(jb);
						Log.i("order_content1%%%%%%%%%", order_content.toString());
					}
					else
					{
						// Otherwise the entry with the same commodity_id gets the new count, for
						// example 2 becoming 3.
						commodity_num++;
						
						for(int i=0; i<order_content.length(); i++)
						{
							JSONObject order_content_son = (JSONObject)order_content.get(i);
							if(order_content_son.getString("commodity_id").equals(list.get(position).get("commodity_id").toString()))
							{
								order_content_son.put("num", commodity_num);
								Log.i("order_content2%%%%%%%%%", order_content.toString());
							}
						}
					}
					
					editor.putString("order_content", order_content.toString());
					editor.commit();
					Log.i("order_content3%%%%%%%%%", order_content.toString());
					
					// The total is read back from preferences rather than taken from the field, so
					// the stored value is the one that grows. For example, a stored 10.5 plus a
					// price of 3 gives 13.5.
					total_price = sp.getFloat("total_price", 0);
					
					total_price = total_price + Float.parseFloat(list.get(position).get("price").toString());
					
					editor.putFloat("total_price", total_price);
					editor.commit();
					
					// Writing the count back into the row map keeps it right when the row is
					// rebound later.
					list.get(position).put("commodity_num", ""+commodity_num);
					
					num_textView.setText(list.get(position).get("commodity_num").toString());
					
					//向购物车发送广播
					Intent intent=new Intent("price_chang");
				    intent.putExtra("price_chang", 0);
				    intent.setAction("price_chang");
				    context.sendBroadcast(intent);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
		
				}
			}
        });
        
        holder.commodity_decrease.setOnClickListener(new View.OnClickListener()
        {

			// Copies the cart into string maps, lowers or removes this item's entry, then rebuilds
			// the JSON array from the maps.
			public void onClick(View v)
			{
				if(Float.parseFloat(list.get(position).get("price").toString()) == 0)
				{
					Toast.makeText(context, "商家暂未定价，无法购买！", Toast.LENGTH_SHORT).show();
				}
				else
				{
				editor = sp.edit();
				
				try
				{
					String s_sp = sp.getString("order_content", "");
					order_content = new JSONArray(s_sp);
					list_order_content = new ArrayList<HashMap<String, String>>();
					list_order_content.clear();
					
					commodity_num = Integer.parseInt(list.get(position).get("commodity_num"));
					
					//dataCopy
					for(int i=0; i<order_content.length(); i++)
					{
						JSONObject order_content_son = (JSONObject)order_content.get(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("commodity_id", order_content_son.getString("commodity_id"));
						map.put("commodity_name", order_content_son.getString("commodity_name"));
						map.put("num", order_content_son.getString("num"));
						list_order_content.add(map);
					}
					
					if(commodity_num > 0)
					{
						// Going from 1 to 0 drops the item's entry from the cart entirely.
						if(commodity_num == 1)
						{
							commodity_num--;
							for(int i=0; i<list_order_content.size(); i++)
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
							// Otherwise the entry keeps its place with the lower count, for
							// example 3 becoming 2.
							commodity_num--;
							
							for(int i=0; i<list_order_content.size(); i++)
							{
								HashMap<String, String> map = list_order_content.get(i);
								if(map.get("commodity_id").equals(list.get(position).get("commodity_id").toString()))
								{
									map.put("num", "" + commodity_num);
								}
							}
						}
						
						// A new array is built so that an entry removed from the maps is left out
						// of the stored text.
						order_content = new JSONArray();
						for(int i=0; i<list_order_content.size(); i++)
						{
							HashMap<String, String> map = list_order_content.get(i);
							JSONObject jb = new JSONObject();
							jb.put("commodity_id", map.get("commodity_id"));
							jb.put("commodity_name", map.get("commodity_name"));
							jb.put("num", map.get("num"));
							order_content.put(jb);
						}
						
						editor.putString("order_content", order_content.toString());
						editor.commit();
						Log.i("new_order_content%%%%%%%%%", order_content.toString());
						Log.i("order_content**************", sp.getString("order_content", ""));
						
						// Subtracts one unit price, for example a stored 13.5 minus 3 gives 10.5.
						total_price = sp.getFloat("total_price", 0);
						total_price = total_price - Float.parseFloat(list.get(position).get("price").toString());
						
						editor.putFloat("total_price", total_price);
						editor.commit();
						list.get(position).put("commodity_num", ""+commodity_num);
						num_textView.setText(list.get(position).get("commodity_num").toString());
					}
					//向购物车发送广播
					Intent intent=new Intent("price_chang");
				    intent.putExtra("price_chang", 0);
				    intent.setAction("price_chang");
				    context.sendBroadcast(intent);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				}
			}
        });
		
		
		// The same trim and "&" to "%26" rewrite is done in loadImage, so the tag set here matches
		// the tag searched for there.
		final String url = list.get(position).get("image").toString().trim().replaceAll("&", "%26");
		ImageView commodity_image = (ImageView)convertView.findViewById(R.id.item_listview_commoditylist_image);
		commodity_image.setTag(url);
		setImageView(commodity_image, url);
		
		return convertView;
    }
    
    static class ViewHolder_commoditylist{
    	TextView commodity_name;
    	TextView commodity_price;
    	TextView commodity_num;
    	ImageView commodity_add;
    	ImageView commodity_decrease;
    }
    
    /**
     * Only looks in the loader's cache and never starts a download. Any miss, including an
     * OutOfMemoryError, leaves the placeholder image.
     */
    private void setImageView(ImageView imageView, String url) {
        Bitmap bitmap = null;
        boolean c = true;
        
        try {
            bitmap = loader.getBitmapCache(url);
        } catch (OutOfMemoryError e) {
            // Runs once, because c is cleared inside the loop.
            while(c)
            {
            	System.gc();
            	System.runFinalization();
            	c = false; // one collection, then the placeholder
            }
        }
        
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.img_nopicture);
        }
    }
    
    /**
     * Records the visible window on every scroll callback.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        
        if (isFirstEnter && visibleItemCount > 0) {
            loadImage(firstVisibleItem, visibleItemCount);
            isFirstEnter = false;
        }
    }
    
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Downloads start only once scrolling has stopped, for the rows visible at that moment.
        if (scrollState == SCROLL_STATE_IDLE) {
            loadImage(firstVisibleItem, visibleItemCount);
        }
    }
    
	private void loadImage(int firstVisibleItem, int visibleItemCount) {
    	// Covers positions firstVisibleItem up to firstVisibleItem + visibleItemCount - 1, for
    	// example 4 to 9 when 6 rows start at 4.
    	for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
    		final String url = list.get(i).get("image").toString().trim().replaceAll("&", "%26");
            final ImageView imageView = (ImageView) listview_commoditylist.findViewWithTag(url);
            Bitmap bitmap = loader.getBitmapCache(url);
            
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (!loader.getTaskCollection().containsKey(url)){
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_nopicture));
                // Asks for a bitmap sized to the view's current width and height.
                loader.loadImage(url, imageView.getWidth(), imageView.getHeight(),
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
    
    /**
     * Hands cancellation of pending downloads to the loader.
     */
    public void cancelTasks() {
        this.loader.cancelTasks();
    }
}
