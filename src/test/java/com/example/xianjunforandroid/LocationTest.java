/*
 * Tests Location, which fills five ListViews level by level and, once a region is picked, stores
 * that region's area id and shop name in the preferences. pick clicks one row and, when next is
 * non-zero, waits until the following level's list holds the expected number of rows. Passing 0
 * makes it a bare click, used for the last level and for clicks that are meant to fail.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.cynefen.justone.xianjunforandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends AppTest {

	private static void pick(Location location, int list, int position, int next, int rows) {
		ListView view = (ListView) location.findViewById(list);
		view.performItemClick(view.getChildAt(position), position, position);
		if (next != 0) {
			ListView nextList = (ListView) location.findViewById(next);
			waitFor("the next list", () -> nextList.getCount() == rows);
		}
	}

	@Test
	public void pickingARegionStoresItsShopAndReopeningRestoresEachList() {
		// Main is built first so the test can check that picking a region finishes it and starts a
		// new Main.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Location location = Robolectric.buildActivity(Location.class).setup().get();
		pick(location, R.id.listView_location_province, 0, R.id.listView_location_city, 2);
		pick(location, R.id.listView_location_city, 0, R.id.listView_location_district, 2);
		pick(location, R.id.listView_location_district, 0, R.id.listView_location_twon, 2);
		pick(location, R.id.listView_location_twon, 0, R.id.listView_location_regionname, 2);
		// The second region row carries area 1002; choosing it stores that area and finishes
		// Location.
		pick(location, R.id.listView_location_regionname, 1, 0, 0);
		waitFor("the area", () -> location.isFinishing());
		assertEquals("1002", prefs().getString("local_quyuid", ""));
		assertEquals("倪家桥小卖部", prefs().getString("local_businessname", ""));
		assertTrue(main.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());

		// A second Location restores each saved level, so all four lower lists refill to two rows
		// without any clicks.
		Location again = Robolectric.buildActivity(Location.class).setup().get();
		int[] lists = { R.id.listView_location_city, R.id.listView_location_district, R.id.listView_location_twon,
				R.id.listView_location_regionname };
		waitFor("each saved level's list", () -> {
			for (int list : lists) {
				if (((ListView) again.findViewById(list)).getCount() != 2) {
					return false;
				}
			}
			return true;
		});
		assertEquals("成都市", ((android.widget.TextView) ((ListView) again.findViewById(R.id.listView_location_city))
				.getChildAt(0).findViewById(R.id.textView_city)).getText().toString());
	}

	@Test
	public void aLostConnectionEmptiesTheListAndSaysSo() throws Exception {
		Location location = Robolectric.buildActivity(Location.class).setup().get();
		pick(location, R.id.listView_location_province, 0, R.id.listView_location_city, 2);
		stopServer();
		try {
			// Picking the province again while the server is down fails, and the city list empties
			// instead of keeping its earlier two rows.
			pick(location, R.id.listView_location_province, 0, 0, 0);
			waitForToast("数据错误！");
			ListView cities = (ListView) location.findViewById(R.id.listView_location_city);
			assertEquals(0, cities.getCount());
			// A layout pass checks that no old child views stay on screen, not only that the
			// adapter count is zero.
			cities.requestLayout();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(0, cities.getChildCount());

			// Reopening restores the saved province's list, which fails the same way.
			ShadowToast.reset();
			Robolectric.buildActivity(Location.class).setup();
			waitForToast("数据错误！");
		} finally {
			startServer();
		}
	}
}
