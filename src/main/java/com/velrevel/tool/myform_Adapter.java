/*
 * Fills order-history rows from string maps: order number, a date-time cut from fixed positions of
 * that number, account, amount, remark, and product names and quantities parsed from the row's
 * JSON "order_content" array. A phone icon places a call to the row's account, and "order_accept"
 * chooses which of three status layouts is visible. Each getView call also stores the row's
 * position, account and order number in fields, which here are only logged.
 */
package com.velrevel.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myform_Adapter extends BaseAdapter {

	private static final String TAG="myform_Adapter";
	/**
	 * These fields are overwritten on every getView call, so they describe whichever row was bound
	 * last, not a selected one.
	 */
	private String order_no;
	private String account;
	private String order_no_cancel;
	private int position_cancel;
	private Context context;
	private ArrayList<HashMap<String, String>> list;

	public myform_Adapter(Context context,
			ArrayList<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * These getters read straight from the row map and return null for a missing key.
	 */
	public String getOrder_no(int position) {
		return list.get(position).get("order_no");
	}
	
	public String getAccount(int position) {
		return list.get(position).get("account");
	}
	
	public String getOrder_accept(int position) {
		return list.get(position).get("order_accept");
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
		position_cancel=position;
		final ViewHolder_myform viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_myform, null);
			viewHolder = new ViewHolder_myform();

			viewHolder.myform_order_no = (TextView) convertView
					.findViewById(R.id.item_listview_myform_order_no);
			viewHolder.myform_time = (TextView) convertView
					.findViewById(R.id.item_listview_myform_time);
			viewHolder.myform_account = (TextView) convertView
					.findViewById(R.id.item_listview_myform_account);
			viewHolder.myform_commodity_name = (TextView) convertView
					.findViewById(R.id.item_listview_myform_commodity_name);
			viewHolder.myform_num = (TextView) convertView
					.findViewById(R.id.item_listview_myform_num);	
			viewHolder.myform_amount = (TextView) convertView
					.findViewById(R.id.item_listview_myform_amount);
			viewHolder.myform_remark = (TextView) convertView
					.findViewById(R.id.item_listview_myform_remark);
			viewHolder.myform_quxiaodingdan=(ImageView) convertView.findViewById(R.id.item_listview_myform_quxiaodingdan);
			viewHolder.myform_order_accept0=(LinearLayout) convertView.findViewById(R.id.item_listview_myform_order_accept0);
			viewHolder.myform_order_accept1=(LinearLayout) convertView.findViewById(R.id.item_listview_myform_order_accept1);
			viewHolder.myform_order_accept2=(LinearLayout) convertView.findViewById(R.id.item_listview_myform_order_accept2);


			viewHolder.myform_phone = (ImageView) convertView
					.findViewById(R.id.item_listview_myform_phone);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder_myform) convertView.getTag();
		}

		// The order number must be at least 16 characters long, or the substring calls below throw
		// StringIndexOutOfBoundsException.
		order_no=list.get(position).get("order_no").toString();
		
		// Characters 4–5 are read as the two-digit year, with "20" put in front, then 6–7 as
		// month, 8–9 as day, 10–11 as hour, 12–13 as minute and 14–15 as second.
		String time="20"+order_no.substring(4,6)+"年"+order_no.substring(6,8)+"月"+order_no.substring(8,10)+"日"+order_no.substring(10,12)+":"+order_no.substring(12,14)+":"+order_no.substring(14,16);
		String commodity_name="商品"+"\n";
		String num="数量"+"\n";
		// Each column text starts with a header line followed by one line per entry; on a JSON
		// error, the lines parsed before it are still shown.
		try {
			JSONArray order_content=new JSONArray(list.get(position).get("order_content").toString());
			for(int i = 0; i < order_content.length(); i++)
			{
				// Every entry needs commodity_name and num keys; a missing one makes getString
				// throw a JSONException, which is caught below.
				JSONObject jb= (JSONObject)order_content.opt(i);
				commodity_name+=jb.getString("commodity_name").toString()+"\n";
				num+=jb.getString("num").toString()+"\n";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		viewHolder.myform_order_no.setText(list.get(position).get("order_no")
				.toString());
		viewHolder.myform_time.setText(time);
		viewHolder.myform_account.setText(list.get(position).get("account").toString());
		Log.i("account=============",list.get(position)
				.get("account").toString());		
		viewHolder.myform_commodity_name.setText(commodity_name);
		viewHolder.myform_num.setText(num);
		viewHolder.myform_amount.setText(list.get(position).get("amount")
				.toString());
		viewHolder.myform_remark.setText(list.get(position).get("remark")
				.toString());
		
		// The CALL action dials without further confirmation and needs the CALL_PHONE permission;
		// the account string is used as the number.
		viewHolder.myform_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"android.intent.action.CALL",
						Uri.parse("tel:"+list.get(position).get("account").toString()));
				context.startActivity(intent);
			}
		});
		// Exactly one status layout is visible: "0" shows accept0, "1" shows accept1, and any
		// other value shows accept2. All three are set every time because a recycled row keeps its
		// previous visibility.
		if(list.get(position).get("order_accept").toString().equals("0"))
		{
			viewHolder.myform_order_accept0.setVisibility(View.VISIBLE);
			viewHolder.myform_order_accept1.setVisibility(View.GONE);
			viewHolder.myform_order_accept2.setVisibility(View.GONE);
		}
		else if(list.get(position).get("order_accept").toString().equals("1"))
		{
			viewHolder.myform_order_accept0.setVisibility(View.GONE);
			viewHolder.myform_order_accept1.setVisibility(View.VISIBLE);
			viewHolder.myform_order_accept2.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.myform_order_accept0.setVisibility(View.GONE);
			viewHolder.myform_order_accept1.setVisibility(View.GONE);
			viewHolder.myform_order_accept2.setVisibility(View.VISIBLE);
		}
		
		// These hold the last bound row's values; nothing in this class uses them beyond the logs
		// below.
		account = list.get(position).get("account").toString();
		order_no_cancel = list.get(position).get("order_no").toString();
		
		Log.i("position=============",position+"");
		Log.i("account=============",account+"");
		Log.i("order_no=============",order_no+"");
		Log.i("position_cancel=============",position_cancel+"");

		
		return convertView;
	}

	/**
	 * Holds a row's child views, looked up once when the row is inflated.
	 */
	static class ViewHolder_myform {
		TextView myform_order_no;
		TextView myform_time;
		TextView myform_account;
		TextView myform_telephone;
		TextView myform_commodity_name;
		TextView myform_num;
		TextView myform_amount;
		TextView myform_remark;
		ImageView myform_quxiaodingdan;
		ImageView myform_phone;
		LinearLayout myform_order_accept0;
		LinearLayout myform_order_accept1;
		LinearLayout myform_order_accept2;
		

	}
}
