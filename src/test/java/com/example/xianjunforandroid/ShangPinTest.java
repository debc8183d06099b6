/*
 * Tests ShangPin, the second tab of Main, which lists a shop's classifications and their goods,
 * its announcement, its activity and hot goods, and keeps a cart that submission merges with
 * HomePage's cart. open writes the area id and shop name before building Main, since the tab reads
 * them as it loads. row, list and pick turn adapter positions into on-screen views and item
 * clicks. Tests that stop the server restart it in finally, and those that submit either log in
 * first or check that submitting asks for a login.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.GongGao;
import com.cynefen.justone.xianjunforandroid.R;
import com.ry.velrevel.model.MUserLogin;
import com.ry.velrevel.model.Mreceivingaddress;
import com.url.post.APP_url;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShangPinTest extends AppTest {

	private static ShangPin open(String area) {
		prefs().edit().putString("local_quyuid", area).putString("local_businessname", "玉林便利店").commit();
		return openTab(Robolectric.buildActivity(Main.class).setup().get(), "2", ShangPin.class);
	}

	private static ListView list(ShangPin shop, int id) {
		return (ListView) shop.findViewById(id);
	}

	private static View row(ListView list, int position) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void pick(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	@Test
	public void showsTheAnnouncementClassificationsAndGoods() throws Exception {
		ShangPin shop = open("1001");
		ListView classes = list(shop, R.id.listview_classify);
		ListView goods = list(shop, R.id.listview_commoditylist);
		// Opening the tab loads the classifications and the first one's goods: three classes and
		// two goods.
		waitFor("the first classification's goods", () -> classes.getCount() == 3 && goods.getCount() == 2);
		waitFor("the announcement", () -> text(shop, R.id.shangping_gonggao).equals("本店满20元免费送货上门"));
		// Tapping the announcement starts GongGao; a GongGao built from that intent shows the same
		// text, so the text travels in the intent.
		shop.findViewById(R.id.shangping_gonggao).performClick();
		Intent intent = shadowOf(shop).getNextStartedActivity();
		GongGao notice = Robolectric.buildActivity(GongGao.class, intent).setup().get();
		assertEquals("本店满20元免费送货上门", text(notice, R.id.gonggao_announcement));

		// Picking class 1 replaces the goods with its three, and the first row's details dialog
		// names that good.
		pick(classes, 1);
		waitFor("snacks", () -> goods.getCount() == 3);
		pick(goods, 0);
		waitFor("details dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comdetails_price) != null);
		assertEquals("乐事薯片", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.comdetails_commodity_name)).getText().toString());
		// Back closes the dialog, and the next tap opens another.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		pick(goods, 1);
		waitFor("the next details dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertNull(shop.returnBitMap(""));
		// Class 2 has no goods: it gives a toast and an empty list, not the previous class's rows.
		pick(classes, 2);
		waitForToast("该分类暂时没有商品");
		assertEquals(0, goods.getCount());

		// Of two quick picks, only the last one's goods show.
		pick(classes, 1);
		pick(classes, 0);
		waitFor("drinks", () -> goods.getCount() == 2);
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(2, goods.getCount());
	}

	@Test
	public void theArrowFromTheFirstPressAndADragSlideTheHeader() {
		ShangPin shop = open("1001");
		View header = shop.findViewById(R.id.shang_pin_header);
		// The first arrow press moves the header away from a top margin of 0, and the second
		// brings it back to 0.
		shop.findViewById(R.id.shang_pin_arrow).performClick();
		assertNotEquals(0, ((RelativeLayout.LayoutParams) header.getLayoutParams()).topMargin);
		shop.findViewById(R.id.shang_pin_arrow).performClick();
		assertEquals(0, ((RelativeLayout.LayoutParams) header.getLayoutParams()).topMargin);

		// A drag from the announcement area's right edge, beside the announcement's words.
		int x = header.getWidth() - 4;
		header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 40, 0));
		header.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 20, 0));
		header.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 20, 0));
		// A drag from y 40 to y 20 moves the header up by the 20 px difference, leaving a top
		// margin of -20.
		assertEquals(-20, ((RelativeLayout.LayoutParams) header.getLayoutParams()).topMargin);
	}

	@Test
	public void aShopWithNothingSaysSo() {
		// Area 1002 has no goods and no announcement; the hot zone gives its own empty toast, and
		// the activity region gives the same toast as an empty classification.
		ShangPin shop = open("1002");
		waitForToast("店家暂无商品！");
		waitFor("the announcement", () -> text(shop, R.id.shangping_gonggao).equals("商家暂未发布公告！"));
		shop.findViewById(R.id.shangpin_tv_hotzone).performClick();
		waitForToast("该区域暂无商品！");
		shop.findViewById(R.id.shangpin_tv_activeregion).performClick();
		waitForToast("该分类暂时没有商品");
	}

	@Test
	public void activityRegionAndHotGoods() {
		ShangPin shop = open("1001");
		ListView region = list(shop, R.id.listview_activity_region);
		shop.findViewById(R.id.shangpin_tv_activeregion).performClick();
		waitFor("activity goods", () -> region.getCount() == 2);
		TextView oldprice = (TextView) row(region, 0).findViewById(R.id.item_listview_activeregion_oldprice);
		// The old price carries the U+FFE5 currency sign and a space, and the strike-through paint
		// flag must be set.
		assertEquals("\uFFE5 69.9", oldprice.getText().toString());
		assertTrue((oldprice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		ListView hot = list(shop, R.id.listview_hot_zone);
		shop.findViewById(R.id.shangpin_tv_hotzone).performClick();
		waitFor("hot goods", () -> hot.getCount() == 3);
		assertEquals("奥利奥饼干", ((TextView) row(hot, 0).findViewById(R.id.item_listview_hotzone_commoditylistname)).getText().toString());
		assertEquals("9", ((TextView) row(hot, 0).findViewById(R.id.item_listview_hotzone_total)).getText().toString());
	}

	@Test
	public void plusAndMinusKeepTheShopCartAndItsTotal() {
		ShangPin shop = open("1001");
		ListView goods = list(shop, R.id.listview_commoditylist);
		waitFor("goods", () -> goods.getCount() == 2);
		// One of each good sums to 5.0 and removing the second brings it back to 3.0, so the first
		// costs 3.0 and the second 2.0.
		row(goods, 0).findViewById(R.id.item_listview_commoditylist_add).performClick();
		row(goods, 1).findViewById(R.id.item_listview_commoditylist_add).performClick();
		waitFor("the total label", () -> text(shop, R.id.shang_pin_totalprice).equals("5.0"));
		row(goods, 1).findViewById(R.id.item_listview_commoditylist_decrease).performClick();
		waitFor("the total label", () -> text(shop, R.id.shang_pin_totalprice).equals("3.0"));
		// order_content keeps the remaining good with num as the string "1", unlike the numeric
		// num that HomePage writes to order_content1.
		assertEquals("[{\"commodity_id\":\"101\",\"commodity_name\":\"可口可乐\",\"num\":\"1\"}]",
				prefs().getString("order_content", ""));
	}

	@Test
	public void submittingNeedsALoginAndGoods() {
		ShangPin shop = open("1001");
		// With no login status the submit starts MUserLogin; setting local_login_status to "1" is
		// enough to pass the login check and reach the empty-cart check.
		shop.findViewById(R.id.shang_pin_tijiao).performClick();
		waitForToast("请登录！");
		assertEquals(MUserLogin.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		prefs().edit().putString("local_login_status", "1").commit();
		shop.findViewById(R.id.shang_pin_tijiao).performClick();
		waitForToast("请添加商品！");
	}

	@Test
	public void theCartMergesBothCartsAndSubmitsTheOrder() throws Exception {
		logIn("13800001234", "123456");
		ShangPin shop = open("1001");
		// The home cart already holds two of the first good at 6.0; the cart built on submit
		// merges it with this tab's cart, so the first good appears once with 3 and the total is 6
		// + 3 + 2 = 11.0.
		prefs().edit().putString("order_content1", "[{\"commodity_id\":\"101\",\"commodity_name\":\"可口可乐\",\"num\":\"2\"}]")
				.putFloat("total_price", 6f).commit();
		ListView goods = list(shop, R.id.listview_commoditylist);
		waitFor("goods", () -> goods.getCount() == 2);
		row(goods, 0).findViewById(R.id.item_listview_commoditylist_add).performClick();
		row(goods, 1).findViewById(R.id.item_listview_commoditylist_add).performClick();
		shop.findViewById(R.id.shang_pin_tijiao).performClick();
		assertEquals("商品\n可口可乐\n农夫山泉\n", text(shop, R.id.gouwuche_commodity_name));
		assertEquals("数量\n3\n1\n", text(shop, R.id.gouwuche_num));
		assertEquals("11.0", text(shop, R.id.gouwuche_totalprice));
		// The second address row stays hidden until gouwuche_address_show is clicked.
		assertEquals(View.GONE, shop.findViewById(R.id.li_gouwuche_receivingaddress2).getVisibility());
		shop.findViewById(R.id.gouwuche_address_show).performClick();
		shop.findViewById(R.id.li_gouwuche_receivingaddress1).performClick();
		((TextView) shop.findViewById(R.id.gouwuche_beizhu)).setText("请放门口");
		shop.findViewById(R.id.gouwuche_tijiao).performClick();
		waitForToast("订单提交成功！");
		// A successful submit empties the merged cart in order_content_all and starts Main again.
		assertEquals("[]", prefs().getString("order_content_all", ""));
		assertEquals(Main.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

		APP_url au = new APP_url();
		au.setTelephone("13800001234");
		au.setPage("1");
		au.setPagecount("1");
		// The newest order on the server carries the remark, the merged amount and the merged num
		// of 3.
		JSONObject newest = au.myform().getJSONArray("order").getJSONObject(0);
		assertEquals("请放门口", newest.getString("remark"));
		assertEquals("11.0", newest.getString("amount"));
		assertTrue(newest.getString("order_content").contains("\"num\":\"3\""));
	}

	@Test
	public void aLostConnectionIsReportedAndKeepsTheCart() throws Exception {
		logIn("13800001234", "123456");
		ShangPin shop = open("1001");
		waitFor("the announcement", () -> text(shop, R.id.shangping_gonggao).equals("本店满20元免费送货上门"));
		ListView goods = list(shop, R.id.listview_commoditylist);
		waitFor("goods", () -> goods.getCount() == 2);
		row(goods, 0).findViewById(R.id.item_listview_commoditylist_add).performClick();
		stopServer();
		try {
			// Submitting while the server is down gives the network toast and keeps total_price at
			// the 3.0 of the one added good.
			shop.findViewById(R.id.shang_pin_tijiao).performClick();
			shop.findViewById(R.id.gouwuche_tijiao).performClick();
			waitForShownToast("请检查网络连接！");
			assertEquals(3f, prefs().getFloat("total_price", 0), 0.001);

			// A shop screen opened now can't have its announcement either.
			ShadowToast.reset();
			// A ShangPin tab opened now also fails to load its announcement, giving a new toast
			// after the reset.
			open("1001");
			waitForShownToast("请检查网络连接！");
		} finally {
			startServer();
		}
	}

	@Test
	public void withNoAddressTheCartSendsToTheAddressScreen() throws Exception {
		APP_url au = new APP_url();
		au.setTelephone("13700000001");
		au.setUsername("王五");
		au.setSignpassword("abc");
		au.setSex("男");
		// A user made through createuser has no saved address, so the cart's submit gives a toast
		// and starts Mreceivingaddress.
		assertEquals(1, au.createuser().getInt("result"));
		logIn("13700000001", "abc");
		ShangPin shop = open("1001");
		ListView goods = list(shop, R.id.listview_commoditylist);
		waitFor("goods", () -> goods.getCount() == 2);
		row(goods, 0).findViewById(R.id.item_listview_commoditylist_add).performClick();
		shop.findViewById(R.id.shang_pin_tijiao).performClick();
		shop.findViewById(R.id.gouwuche_tijiao).performClick();
		waitForToast("请填写您的收货地址！");
		assertEquals(Mreceivingaddress.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
	}
}
