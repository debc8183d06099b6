/*
 * Drives the DingDan tab of Main through Robolectric against the server that AppTest starts and
 * stops. open builds a fresh Main and switches to tab "3", and each test that needs orders logs in
 * first. The helpers orders and row turn the RefreshListView's adapter positions into order counts
 * and on-screen child views. Tests that call stopServer restart it in a finally block, so a failed
 * assertion does not leave it down for the tests that follow.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;
import com.example.pulltorefreshlistview.view.RefreshListView;
import com.url.post.APP_url;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DingDanTest extends AppTest {

	private static DingDan open() {
		return openTab(Robolectric.buildActivity(Main.class).setup().get(), "3", DingDan.class);
	}

	/** The list's own rows, without its header and footer. */
	private static int orders(RefreshListView list) {
		// With one page of 10 orders, getCount reports 12.
		return list.getCount() - 2;
	}

	private static View row(RefreshListView list, int position) {
		// getChildAt indexes only the views now on screen, so the adapter position is shifted by
		// the first visible one; position 1 is the first order because position 0 is the header.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void loggedOutShowsTheLoginPrompt() {
		DingDan orders = open();
		assertEquals(View.VISIBLE, orders.findViewById(R.id.ding_dan0).getVisibility());
		assertEquals(View.GONE, orders.findViewById(R.id.ding_dan1).getVisibility());
	}

	@Test
	public void listsThePagesOfTheUsersOrders() throws Exception {
		logIn("13800001234", "123456");
		DingDan orders = open();
		RefreshListView list = (RefreshListView) orders.findViewById(R.id.listview_myform);
		waitFor("the first page", () -> orders(list) == 10);
		// After the first page arrives, a pause and a main-looper pass let any further queued work
		// run before the count is checked again.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(10, orders(list));
		assertEquals("2015年03月12日09:00:00",
				((TextView) row(list, 1).findViewById(R.id.item_listview_myform_time)).getText().toString());
		assertEquals("商品\n奥利奥饼干\n", ((TextView) row(list, 1).findViewById(R.id.item_listview_myform_commodity_name)).getText().toString());

		// Pages of 10 and 2 orders make 12; a further scroll past the last page gives a toast and
		// adds nothing.
		scrollToEnd(list);
		waitFor("the second page", () -> orders(list) == 12);
		scrollToEnd(list);
		waitForToast("无更多订单!");
		assertEquals(12, orders(list));

		// Pulling down reloads from the first page and replaces the rows rather than appending, so
		// the count falls back to 10.
		pullDown(list);
		waitFor("the refreshed first page", () -> orders(list) == 10);
	}

	@Test
	public void anOpenOrderCanBeCancelledAndAnAcceptedOneCannot() throws Exception {
		APP_url au = new APP_url();
		au.setAccount("1001");
		au.setTelephone("13800001234");
		au.setOrder_no("1234991231235959");
		au.setAmount("3.0");
		au.setOrder_content("[{\"commodity_id\":\"101\",\"commodity_name\":\"可口可乐\",\"num\":\"1\"}]");
		au.setRemark("");
		au.setNo(0);
		// Places an order through APP_url directly, so the server already holds one with this
		// order_no when the list loads.
		assertEquals(1, au.formsubmission().getInt("result"));
		logIn("13800001234", "123456");
		DingDan orders = open();
		RefreshListView list = (RefreshListView) orders.findViewById(R.id.listview_myform);
		waitFor("the orders", () -> orders(list) == 10);

		// Another app's broadcast of the same action cancels nothing.
		Intent foreign = new Intent("formremove");
		foreign.putExtra("order_no", "1234991231235959");
		foreign.putExtra("account", "1001");
		RuntimeEnvironment.getApplication().sendBroadcast(foreign);
		// Twenty passes of 50 ms give the main looper about a second to act on the broadcast
		// before the server is queried.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		au.setPage("1");
		au.setPagecount("1");
		// Page 1 with a page size of 1 returns the newest order, which must still be the one
		// placed above.
		assertEquals("1234991231235959", au.myform().getJSONArray("order").getJSONObject(0).getString("order_no"));

		Dialog before = ShadowDialog.getLatestDialog();
		// Clicking the second order opens no dialog, so the latest dialog stays the one from
		// before.
		list.performItemClick(row(list, 2), 2, 2);
		assertSame(before, ShadowDialog.getLatestDialog());

		// The first order is the one placed above; choosing the dialog's first item cancels it,
		// and the refreshed list then shows the next order at the top.
		list.performItemClick(row(list, 1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForToast("订单取消成功！");
		waitFor("the refreshed list", () -> "1234150312090000".equals(
				((TextView) row(list, 1).findViewById(R.id.item_listview_myform_order_no)).getText().toString()));
	}

	@Test
	public void aLostConnectionIsReportedAndLosesNoRows() throws Exception {
		logIn("13800001234", "123456");
		// Main is built while the server is still up, so only DingDan's own loading meets the lost
		// connection.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		stopServer();
		try {
			DingDan orders = openTab(main, "3", DingDan.class);
			RefreshListView list = (RefreshListView) orders.findViewById(R.id.listview_myform);
			waitForShownToast("请检查网络连接！");
			startServer();
			pullDown(list);
			waitFor("the first page", () -> orders(list) == 10);

			stopServer();
			// The reset clears the earlier toast, so the wait needs a new one from the failed
			// next-page load, after which the first page's 10 rows must still be there.
			ShadowToast.reset();
			scrollToEnd(list);
			waitForShownToast("请检查网络连接！");
			assertEquals(10, orders(list));
		} finally {
			startServer();
		}
	}

	@Test
	public void thePhoneIconCallsTheShop() {
		logIn("13800001234", "123456");
		DingDan orders = open();
		RefreshListView list = (RefreshListView) orders.findViewById(R.id.listview_myform);
		waitFor("the orders", () -> orders(list) == 10);
		// The phone icon starts an ACTION_CALL activity whose number is the order's account value,
		// not the user's telephone.
		row(list, 1).findViewById(R.id.item_listview_myform_phone).performClick();
		Intent call = shadowOf(orders).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:1001", call.getDataString());
	}
}
