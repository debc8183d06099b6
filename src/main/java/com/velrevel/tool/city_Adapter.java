/*
 * Adapts a list of string maps for a list view, with one item_listview_city row per map showing
 * its "city" value, and lets the caller read that value back by position. getCount treats a null
 * list as empty.
 */
package com.velrevel.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one text row per map, using each map's "city" value.
 */
public class city_Adapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> list;

	public city_Adapter(Context context, ArrayList<HashMap<String, String>> list)
	{
		this.context = context;
		this.list = list;
	}

	/**
	 * Returns the "city" entry of the given row, the value the district request is sent with.
	 */
	public String getCity(int position)
	{
		return this.list.get(position).get("city");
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder_city holder;
		// A new row view gets a holder for its TextView, stored as the view's tag, so a reused
		// view skips findViewById.
		if(convertView == null){
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_listview_city, null);
			holder = new ViewHolder_city();
			holder.tv_city = (TextView) convertView.findViewById(R.id.textView_city);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder_city) convertView.getTag();
		}
		holder.tv_city.setText(list.get(position).get("city").toString());
		return convertView;
	}

	static class ViewHolder_city{
		TextView tv_city;
	}
}
