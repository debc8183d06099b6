/*
 * Shows province names, one TextView per row, from maps keyed by "province"; getProvince lets a
 * caller read the name at a given position, such as a clicked row.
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

public class province_Adapter extends BaseAdapter {

	private static final String TAG="province_Adapter";

	private Context context;
	private ArrayList<HashMap<String, String>> list;

	public province_Adapter(Context context,
			ArrayList<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Returns null when the row has no "province" key, whereas getView throws a
	 * NullPointerException on the same row.
	 */
	public String getProvince(int position) {
		return list.get(position).get("province");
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
		final ViewHolder_provice viewHolder;
		// A recycled row reuses the TextView from its holder tag, so only newly inflated rows call
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_province, null);
			viewHolder = new ViewHolder_provice();

			viewHolder.tv_province = (TextView) convertView
					.findViewById(R.id.textView_province);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder_provice) convertView.getTag();
		}

		viewHolder.tv_province.setText(list.get(position)
				.get("province").toString());
		return convertView;
	}

	/**
	 * Holds the single name view so the lookup runs once per inflated row.
	 */
	static class ViewHolder_provice {
		TextView tv_province;
	}
}
