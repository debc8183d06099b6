/*
 * Fills a list with one text row per entry, showing each map's "district" value and reusing row
 * views through a holder kept in the view tag.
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

public class district_Adapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> list;
	
	public district_Adapter(Context context, ArrayList<HashMap<String, String>> list)
	{
		this.context = context;
		this.list = list;
	}
	
	/**
	 * Returns null when the row has no "district" key.
	 */
	public String getDistrict(int position)
	{
		return this.list.get(position).get("district");
	}
	
	@Override
	public int getCount() {
		// A null list shows as zero rows.
		return (null != list)?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder_district holder;
        if(convertView == null){
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_listview_district, null);
            holder = new ViewHolder_district();
            holder.tv_district = (TextView) convertView.findViewById(R.id.textView_district);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder_district) convertView.getTag();
        }
        holder.tv_district.setText(list.get(position).get("district").toString());
		return convertView;
	}

	static class ViewHolder_district{
		TextView tv_district;
    }
}
