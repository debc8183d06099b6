/*
 * Shows classification rows, each a map of strings, as list items whose only bound text is the
 * row's classify_name; getClassify_ID maps a position back to its classify_id. Row views are
 * recycled through a holder stored in each view's tag.
 */
package com.velrevel.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public class classify_Adapter extends BaseAdapter{
	private static final String TAG="classify_Adapter";
	private Context context;
	private ArrayList<HashMap<String, String>> list;
	
	public classify_Adapter(Context context,
			ArrayList<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
	}
	
	/**
	 * No bounds check: the position must be inside the list, or list.get throws.
	 */
	public String getClassify_ID(int position)
	{
		return list.get(position).get("classify_id");
	}

	public int getCount() {
		// A null list counts as empty, though getItem and getView still need a non-null list.
		return (list != null) ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder_classify holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_classify, null);
			holder = new ViewHolder_classify();
			holder.classify_fenleiming = (TextView) convertView.findViewById(R.id.item_listview_classify_fenleiming);
			holder.classify_LinearLayout = (LinearLayout) convertView.findViewById(R.id.item_listview_classify_LinearLayout);
			convertView.setTag(holder);
		}
		 else {
			holder = (ViewHolder_classify) convertView.getTag();
		}
		// Each row needs a classify_name; the holder's LinearLayout is looked up but never changed
		// while binding.
		holder.classify_fenleiming.setText(list.get(position).get("classify_name").toString());
		return convertView;
	}

	static class ViewHolder_classify {
		TextView classify_fenleiming;
		LinearLayout classify_LinearLayout;
		
	}

}
