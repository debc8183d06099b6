/*
 * Shows each row map's "town" string as one text row, inflating item_listview_town only for new
 * views and keeping its TextView in a holder tag.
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

public class town_Adapter extends BaseAdapter
{
	private static final String TAG = "town_Adapter";
	private ArrayList<HashMap<String, String>> list;
	private Context context;

	public town_Adapter(Context context, ArrayList<HashMap<String, String>> list)
	{
		this.context = context;
		this.list = list;
	}
	
	/**
	 * Returns the row's "town" value.
	 */
	public String getTown(int position)
	{
		// Gives null when the key is missing, and throws for a position outside the list.
		return list.get(position).get("town");
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as zero rows.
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
		ViewHolder_twon viewHolder;
		if (convertView == null)
		{
			// Runs only when no recycled view is given; otherwise the holder comes from the view's
			// tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_town,null);
			viewHolder = new ViewHolder_twon();
			viewHolder.tv_town = (TextView) convertView.findViewById(R.id.textView_town);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder_twon) convertView.getTag();
		}
		// A row without "town" throws NullPointerException here, because toString is called on the
		// looked-up value.
		viewHolder.tv_town.setText(list.get(position).get("town").toString());
		return convertView;
	}

	static class ViewHolder_twon
	{
		TextView tv_town;
	}
}
