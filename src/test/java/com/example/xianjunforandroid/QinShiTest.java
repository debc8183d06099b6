package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.QinShi;
import com.cynefen.justone.xianjunforandroid.R;
import com.url.post.APP_url;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QinShiTest extends AppTest {

	@Test
	public void aDormUserOrdersTheDormsGoods() throws Exception {
		APP_url address = new APP_url();
		address.setTelephone("13900005678");
		address.setReceivingaddress("川大望江校区--3舍204--李四--13900005678");
		address.setNo(0);
		assertEquals(1, address.receivingaddress().getInt("result"));
		prefs().edit().putString("local_quyuid", "1003").commit();
		logIn("13900005678", "123456");
		QinShi dorm = openTab(Robolectric.buildActivity(Main.class).setup().get(), "3", QinShi.class);
		assertEquals("3-204", text(dorm, R.id.qin_shi_no));
		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		waitForToast("请添加商品！");

		ListView list = (ListView) dorm.findViewById(R.id.listView_qinshi_shangpin);
		waitFor("the dorm's goods", () -> list.getCount() == 2);
		View noodles = list.getChildAt(0);
		assertEquals("20", ((TextView) noodles.findViewById(R.id.item_listview_qinshi_total)).getText().toString());
		noodles.findViewById(R.id.item_listview_qinshi_add).performClick();
		noodles.findViewById(R.id.item_listview_qinshi_add).performClick();
		list.getChildAt(1).findViewById(R.id.item_listview_qinshi_add).performClick();
		waitFor("the total", () -> text(dorm, R.id.qin_shi_totalprice).equals("11.0"));
		assertEquals(11f, prefs().getFloat("total_price_for_qinshi", 0), 0.001);

		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		assertEquals("商品\n红烧牛肉面\n矿泉水\n", text(dorm, R.id.gouwuche_commodity_name));
		dorm.findViewById(R.id.gouwuche_tijiao).performClick();
		waitForToast("订单提交成功！");
		assertEquals("[]", prefs().getString("qinshi_order_content", ""));

		APP_url au = new APP_url();
		au.setTelephone("13900005678");
		au.setPage("1");
		au.setPagecount("10");
		JSONObject order = au.myform().getJSONArray("order").getJSONObject(0);
		assertTrue(order.getString("order_no").endsWith("qs"));
		au.setAccount("1003");
		au.setPrivilegeno("3-204");
		assertEquals(18, au.getQinShiShangPin().getJSONArray("commoditylist").getJSONObject(0).getInt("inventory"));
	}
}
