/*
 * Tests HomePage as the first tab of Main. openHomePage writes the area id and shop name to the
 * shared preferences, builds Main and waits until the grid holds the four recommended goods, so
 * every test starts with a filled grid. item maps an adapter position to its on-screen cell, and
 * hasDownloadedPicture tells a fetched picture from the placeholder by bitmap width. Tests cover
 * refreshing, the details dialog, search, the carousel, the home cart kept in preferences, exiting
 * on a second back press, and what happens while the server is stopped, which is always restarted
 * in finally.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;
import com.velrevel.tool.homepage_Adapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomePageTest extends AppTest {

	private HomePage home;
	private GridView grid;

	@Before
	public void openHomePage() {
		// HomePage reads these keys while it loads, so they must be written before Main is built.
		prefs().edit().putString("local_quyuid", "1001").putString("local_businessname", "玉林便利店").commit();
		home = currentTab(Robolectric.buildActivity(Main.class).setup().get(), HomePage.class);
		grid = (GridView) home.findViewById(R.id.gv_homepage);
		waitFor("recommended goods", () -> grid.getCount() == 4);
	}

	private View item(int position) {
		// getChildAt counts only visible cells, so the adapter position is shifted by the first
		// visible one.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** Goods pictures come from the stand-in (64 px square); the placeholder is 32 px. */
	private boolean hasDownloadedPicture(int position) {
		ImageView picture = (ImageView) item(position).findViewById(R.id.item_gv_homepage_image);
		return picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64;
	}

	@Test
	public void showsTheShopsRecommendationsAndTheirDetails() {
		assertEquals("玉林便利店", text(home, R.id.home_page_account));
		waitFor("the goods picture", () -> hasDownloadedPicture(0));
		// home_page_refurbish reloads the grid; waiting for 4 again shows that a reload replaces
		// the goods rather than adding to them.
		home.home_page_refurbish(grid);
		waitFor("reloaded goods", () -> grid.getCount() == 4);
		assertEquals("农夫山泉", ((TextView) item(1).findViewById(R.id.item_gv_homepage_name)).getText().toString());
		grid.performItemClick(item(1), 1, 1);
		// The wait is on a view inside the dialog, not just on a dialog existing, because its
		// fields are filled only after the details arrive.
		waitFor("details dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comdetails_price) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2.0", ((TextView) dialog.findViewById(R.id.comdetails_price)).getText().toString());
		assertEquals("这个商家很懒，没有写商品内容！",
				((TextView) dialog.findViewById(R.id.comdetails_commodity_content)).getText().toString());
		assertTrue(((ImageView) dialog.findViewById(R.id.comdetails_picture)).getDrawable() instanceof BitmapDrawable);

		// Back closes the dialog, and the next tap opens another.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(item(0), 0, 0);
		waitFor("the next details dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// An address that is no address gives no picture.
		assertNull(home.returnBitMap(""));
	}

	@Test
	public void aReusedCellKeepsItsOwnPicture() {
		// Both pictures are cached first; the helper then has the cell of position 0 reused for
		// position 3, and the bitmap it ends with must be the same cached object as position 3's
		// picture, not the one the cell showed before.
		waitFor("the goods pictures", () -> hasDownloadedPicture(0) && hasDownloadedPicture(3));
		homepage_Adapter goods = (homepage_Adapter) grid.getAdapter();
		Bitmap shown = pictureOfAReusedRow(grid, 0, goods.getCommodityImage(0), 3, R.id.item_gv_homepage_image);
		assertSame(pictures().get(goods.getCommodityImage(3)), shown);
	}

	@Test
	public void aLostConnectionIsReported() throws Exception {
		stopServer();
		try {
			home.home_page_refurbish(grid);
			waitForToast("请检查网络连接！");
			// A failed refresh empties the grid rather than keeping the earlier goods.
			assertEquals(0, grid.getCount());
			ShadowToast.reset();
			((EditText) home.findViewById(R.id.home_page_seachcontent)).setText("饼干");
			waitForToast("请检查网络连接！");
			assertEquals(0, grid.getCount());
		} finally {
			startServer();
		}
	}

	@Test
	public void withNoAreaChosenASearchIsAnswered() {
		prefs().edit().putString("local_quyuid", "None").commit();
		// With local_quyuid set to "None", HomePage is built on its own, and a search is still
		// answered, with a toast instead of results.
		HomePage noArea = Robolectric.buildActivity(HomePage.class).setup().get();
		((EditText) noArea.findViewById(R.id.home_page_seachcontent)).setText("可乐");
		waitForToast("店铺不存在");
	}

	@Test
	public void theCarouselHasThreePagesAndItsDotsFollow() {
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp_homepage);
		waitFor("adverts", () -> pager.getAdapter() != null);
		// Three pages, each with a dot; moving to page 2 gives dot 2 the focused drawable and sets
		// dot 0 back to normal.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals(R.drawable.dot_focused,
				shadowOf(home.findViewById(R.id.v_dot2_homepage).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_normal,
				shadowOf(home.findViewById(R.id.v_dot0_homepage).getBackground()).getCreatedFromResId());
	}

	@Test
	public void searchShowsMatchesAndClearingRestoresTheRecommendations() throws Exception {
		// Forget the pictures that other tests downloaded, so that the result's must be fetched.
		pictures().evictAll();
		EditText search = (EditText) home.findViewById(R.id.home_page_seachcontent);
		search.setText("饼干");
		waitFor("search results", () -> grid.getCount() == 1);
		assertEquals("奥利奥饼干", ((TextView) item(0).findViewById(R.id.item_gv_homepage_name)).getText().toString());
		waitFor("the search result's picture", () -> hasDownloadedPicture(0));
		// Clearing the text brings back the four recommendations without a manual refresh.
		search.setText("");
		waitFor("recommendations", () -> grid.getCount() == 4);
	}

	@Test
	public void plusAndMinusKeepTheHomeCart() {
		// Two taps store one entry with a numeric num of 2 in order_content1 and add the price
		// twice to total_price (2 × 3.0 = 6.0), and the last broadcast sent is price_chang.
		item(0).findViewById(R.id.item_gv_homepage_add).performClick();
		item(0).findViewById(R.id.item_gv_homepage_add).performClick();
		assertEquals("[{\"commodity_id\":\"101\",\"commodity_name\":\"可口可乐\",\"num\":2}]",
				prefs().getString("order_content1", ""));
		assertEquals(6f, prefs().getFloat("total_price", 0), 0.001);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("price_chang", sent.get(sent.size() - 1).getAction());
		// Two minus taps remove the entry entirely, leaving an empty JSON array and a zero total
		// rather than an entry with num 0.
		item(0).findViewById(R.id.item_gv_homepage_decrease).performClick();
		item(0).findViewById(R.id.item_gv_homepage_decrease).performClick();
		assertEquals("[]", prefs().getString("order_content1", ""));
		assertEquals(0f, prefs().getFloat("total_price", 1), 0.001);
	}

	@Test
	public void unpricedGoodsAreRefused() {
		// The fourth good has no price, so its plus is refused with a toast and the cart stays
		// empty.
		item(3).findViewById(R.id.item_gv_homepage_add).performClick();
		waitForToast("商家暂未定价，无法购买！");
		assertEquals("[]", prefs().getString("order_content1", ""));
	}

	@Test
	public void backTwiceExits() {
		// The first back press leaves the activity open; only the second finishes it.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void advertsAreDownloadedWhenTheAreaHasThem() {
		// With local_advertisement1 set to "1", HomePage fetches its adverts from the server
		// instead of using the bundled ones.
		prefs().edit().putString("local_advertisement1", "1").commit();
		HomePage downloaded = Robolectric.buildActivity(HomePage.class).setup().get();
		ViewPager pager = (ViewPager) downloaded.findViewById(R.id.vp_homepage);
		waitFor("adverts", () -> pager.getAdapter() != null);
		// The stand-in's adverts are 64 px square; the bundled ones are 64 by 24.
		BitmapDrawable first = (BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable();
		assertEquals(64, first.getBitmap().getHeight());
	}
}
