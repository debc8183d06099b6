/*
 * Shows each row map's "regionname" string as one text row, inflating item_listview_regionname
 * only for new views and keeping its TextView in a holder tag.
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

public class regionname_Adapter extends BaseAdapter
{
	private static final String TAG = "regionname_Adapter";
	private ArrayList<HashMap<String, String>> list;
	private Context context;

	public regionname_Adapter(Context context, ArrayList<HashMap<String, String>> list)
	{
		this.context = context;
		this.list = list;
	}
	
	/**
	 * Returns the row's "regionname" value.
	 */
	public String getRegionName(int position)
	{
		// Gives null when the key is missing, and throws for a position outside the list.
		return list.get(position).get("regionname");
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as zero rows instead of throwing.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder_regionname viewHolder;
		// Recycled views reuse the holder from their tag, so the TextView lookup runs once per
		// view.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_regionname,null);
			viewHolder = new ViewHolder_regionname();
			viewHolder.tv_regionname = (TextView) convertView.findViewById(R.id.textView_regionname);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder_regionname) convertView.getTag();
		}
		// A row without "regionname" throws NullPointerException here, because toString is called
		// on the looked-up value.
		viewHolder.tv_regionname.setText(list.get(position).get("regionname").toString());
		return convertView;
	}

	static class ViewHolder_regionname
	{
		TextView tv_regionname;
	}
}
