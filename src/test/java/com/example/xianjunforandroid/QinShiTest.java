/*
 * Tests QinShi, the tab Main puts third for a user with a stored privilege number. openDorm first
 * saves addresses for the user on the server through APP_url, then sets area 1003, logs in and
 * opens tab 3; goods waits for that area's two goods. Tests cover the add buttons and total,
 * submitting and the order the server then holds, which address a reopened cart sends, keeping the
 * cart when the connection fails, a leftover total with no cart, and the details dialog and
 * picture reuse.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.QinShi;
import com.cynefen.justone.xianjunforandroid.R;
import com.url.post.APP_url;
import com.velrevel.tool.qinshishangpin_Adapter;

import java.lang.reflect.Field;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class QinShiTest extends AppTest {

	private static final String ADDRESS = "川大望江校区--3舍204--李四--13900005678";

	/** Saves the dorm user's addresses on the server, logs in and opens the dorm tab. */
	private static QinShi openDorm(String... addresses) throws Exception {
		// Each address is saved under its index as no, so the first argument becomes address 0 and
		// the second address 1; the server must answer result 1 for each before going on.
		for (int no = 0; no < addresses.length; no++) {
			APP_url address = new APP_url();
			address.setTelephone("13900005678");
			address.setReceivingaddress(addresses[no]);
			address.setNo(no);
			assertEquals(1, address.receivingaddress().getInt("result"));
		}
		prefs().edit().putString("local_quyuid", "1003").commit();
		logIn("13900005678", "123456");
		return openTab(Robolectric.buildActivity(Main.class).setup().get(), "3", QinShi.class);
	}

	private static ListView goods(QinShi dorm) {
		ListView list = (ListView) dorm.findViewById(R.id.listView_qinshi_shangpin);
		waitFor("the dorm's goods", () -> list.getCount() == 2);
		return list;
	}

	@Test
	public void aDormUserOrdersTheDormsGoods() throws Exception {
		QinShi dorm = openDorm(ADDRESS);
		// The privilege number shown comes from the logged-in user; submitting an empty cart gives
		// the add-goods toast.
		assertEquals("3-204", text(dorm, R.id.qin_shi_no));
		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		waitForToast("请添加商品！");

		ListView list = goods(dorm);
		View noodles = list.getChildAt(0);
		// The first good shows a total of 20; the inventory check at the end expects 18 once two
		// of them are ordered.
		assertEquals("20", ((TextView) noodles.findViewById(R.id.item_listview_qinshi_total)).getText().toString());
		noodles.findViewById(R.id.item_listview_qinshi_add).performClick();
		noodles.findViewById(R.id.item_listview_qinshi_add).performClick();
		list.getChildAt(1).findViewById(R.id.item_listview_qinshi_add).performClick();
		// Two of the first good and one of the second sum to 11.0, and the same total is kept
		// under total_price_for_qinshi.
		waitFor("the total", () -> text(dorm, R.id.qin_shi_totalprice).equals("11.0"));
		assertEquals(11f, prefs().getFloat("total_price_for_qinshi", 0), 0.001);

		// The first submit opens the cart view listing both goods; the cart's own submit sends the
		// order and empties qinshi_order_content.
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
		// The server's newest order for this telephone has an order_no ending in "qs", and the
		// first good's inventory has fallen from 20 to 18.
		assertTrue(order.getString("order_no").endsWith("qs"));
		au.setAccount("1003");
		au.setPrivilegeno("3-204");
		assertEquals(18, au.getQinShiShangPin().getJSONArray("commoditylist").getJSONObject(0).getInt("inventory"));
	}

	@Test
	public void aReopenedCartSendsTheAddressItShows() throws Exception {
		QinShi dorm = openDorm(ADDRESS, "川大望江校区--5舍101--李四--13900005678");
		goods(dorm).getChildAt(0).findViewById(R.id.item_listview_qinshi_add).performClick();
		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		// The second address is chosen and the cart closed; on reopening, the cart must show
		// address 0 again and its no field must be back at 0, so the address shown is the one that
		// will be sent.
		dorm.findViewById(R.id.gouwuche_address_show).performClick();
		dorm.findViewById(R.id.li_gouwuche_receivingaddress2).performClick();
		dorm.findViewById(R.id.gouwuche_back).performClick();

		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		assertEquals(ADDRESS, text(dorm, R.id.gouwuche_receivingaddress));
		// no is private, so it is read by reflection.
		Field no = QinShi.class.getDeclaredField("no");
		no.setAccessible(true);
		assertEquals(0, no.getInt(dorm));
	}

	@Test
	public void aLostConnectionKeepsTheDormOrder() throws Exception {
		QinShi dorm = openDorm(ADDRESS);
		goods(dorm).getChildAt(0).findViewById(R.id.item_listview_qinshi_add).performClick();
		stopServer();
		try {
			dorm.findViewById(R.id.qin_shi_tijiao).performClick();
			dorm.findViewById(R.id.gouwuche_tijiao).performClick();
			waitForShownToast("请检查网络连接！");
			// The failed submit leaves qinshi_order_content non-empty, so the order can be sent
			// again.
			assertNotEquals("[]", prefs().getString("qinshi_order_content", ""));
		} finally {
			startServer();
		}
		// The order can be sent again: the restarted stand-in, back at its seed, has no address.
		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		dorm.findViewById(R.id.gouwuche_tijiao).performClick();
		waitForToast("请选择收货地址");
	}

	@Test
	public void aTotalLeftFromAnEarlierVisitIsNoCart() {
		// Only a leftover total is stored, with no cart content, and submitting must still treat
		// the cart as empty.
		prefs().edit().putString("local_quyuid", "1003").putString("local_privilege", "3-204")
				.putFloat("total_price_for_qinshi", 4.5f).commit();
		QinShi dorm = Robolectric.buildActivity(QinShi.class).setup().get();
		dorm.findViewById(R.id.qin_shi_tijiao).performClick();
		waitForToast("请添加商品！");
	}

	@Test
	public void detailsOpenAgainAfterBackAndRowsKeepTheirPictures() throws Exception {
		QinShi dorm = openDorm(ADDRESS);
		ListView list = goods(dorm);
		qinshishangpin_Adapter adapter = (qinshishangpin_Adapter) list.getAdapter();
		// Both rows' picture keys are read from the adapter so their cached bitmaps can be
		// compared by identity.
		String noodles = adapter.getCommodityImage(0), water = adapter.getCommodityImage(1);
		waitFor("the goods pictures", () -> pictures().get(noodles) != null && pictures().get(water) != null);
		Bitmap shown = pictureOfAReusedRow(list, 0, noodles, 1, R.id.item_listview_qinshi_image);
		assertSame(pictures().get(water), shown);

		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("details dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor("the next details dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// An empty address gives null instead of an exception.
		assertNull(dorm.returnBitMap(""));
	}
}
