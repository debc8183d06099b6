/*
 * Lists merchants: each row shows the business name, the account and the address from its map,
 * plus one fixed picture. Tapping the row's LinearLayout starts the ShangPin activity with that
 * row's "shangjia_account" value as the "account" extra. Views are inflated only for new rows and
 * are kept in a holder tag for reuse.
 */
package com.velrevel.tool;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.xianjunforandroid.ShangPin;
import com.cynefen.justone.xianjunforandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public class shangjia_Adapter extends BaseAdapter
{
	private static final String TAG = "shangjia_Adapter";
	private ArrayList<HashMap<String, String>> list;
	private Context context;

	public shangjia_Adapter(Context context, ArrayList<HashMap<String, String>> list)
	{
		this.context = context;
		this.list = list;
	}
	
	/**
	 * Gives the same account value that the click handler passes on, or null if the key is
	 * missing.
	 */
	public String getAccount(int position)
	{
		return list.get(position).get("shangjia_account");
	}
	
	@Override
	public int getCount()
	{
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
		ViewHolder_shangjia viewHolder;
		// Inflation and the five findViewById lookups run only when no recycled view is given.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_shangjia,null);
			viewHolder = new ViewHolder_shangjia();
			viewHolder.shangjia_dianming = (TextView) convertView.findViewById(R.id.item_listview_shangjia_dianming);
			viewHolder.shangjia_fenlei = (TextView) convertView.findViewById(R.id.item_listview_shangjia_fenlei);
			viewHolder.shangjia_juli = (TextView) convertView.findViewById(R.id.item_listview_shangjia_juli);
			viewHolder.shangjia_photo = (ImageView) convertView.findViewById(R.id.item_listview_shangjia_photo);
			viewHolder.shangjia_LinearLayout = (LinearLayout) convertView.findViewById(R.id.item_listview_shangjia_LinearLayout);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder_shangjia) convertView.getTag();
		}
		// Each row map must hold non-null "shangjia_businessname", "shangjia_account" and
		// "shangjia_address" strings, or toString throws NullPointerException.
		viewHolder.shangjia_dianming.setText(list.get(position).get("shangjia_businessname").toString());
		// The view held as shangjia_fenlei is filled with the account value.
		viewHolder.shangjia_fenlei.setText(list.get(position).get("shangjia_account").toString());
		viewHolder.shangjia_juli.setText(list.get(position).get("shangjia_address").toString());
		// Every row gets the same drawable; the maps supply no picture.
		viewHolder.shangjia_photo.setImageResource(R.drawable.hongqiliansuo);
		// The listener is set again on every bind, so a recycled layout opens the merchant it now
		// shows.
		viewHolder.shangjia_LinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(context,ShangPin.class);
				// The account is read from the list at click time, so it reflects whatever row
				// sits at that position then.
				intent.putExtra("account", list.get(position).get("shangjia_account").toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	static class ViewHolder_shangjia
	{
		TextView shangjia_dianming;
		TextView shangjia_fenlei;
		TextView shangjia_juli;
		ImageView shangjia_photo;
		LinearLayout shangjia_LinearLayout;
	}
}
