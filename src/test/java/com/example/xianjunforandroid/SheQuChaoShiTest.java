package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.cynefen.justone.xianjunforandroid.R;
import com.example.pulltorefreshlistview.view.RefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SheQuChaoShiTest extends AppTest {

	@Test
	public void withoutAnAreaItAsksForOne() {
		Robolectric.buildActivity(SheQuChaoShi.class).setup();
		waitForToast("请定位您所在的区域，以便为您提供最好的服务！");
	}

	@Test
	public void listsTheAreasShopsAPageAtATime() {
		prefs().edit().putString("local_quyuid", "1001").commit();
		SheQuChaoShi shops = Robolectric.buildActivity(SheQuChaoShi.class).setup().get();
		RefreshListView list = (RefreshListView) shops.findViewById(R.id.listview_shangjia);
		// The list's count holds its header and footer too.
		waitFor("the first page", () -> list.getCount() == 12);
		scrollToEnd(list);
		waitFor("the second page", () -> list.getCount() == 14);
		scrollToEnd(list);
		waitForToast("已无店家！");

		pullDown(list);
		waitFor("the refreshed first page", () -> list.getCount() == 12);

		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.item_listview_shangjia_LinearLayout).performClick();
		assertEquals(ShangPin.class.getName(), shadowOf(shops).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLostConnectionIsReportedAndTheListRecovers() throws Exception {
		prefs().edit().putString("local_quyuid", "1001").commit();
		stopServer();
		try {
			SheQuChaoShi shops = Robolectric.buildActivity(SheQuChaoShi.class).setup().get();
			RefreshListView list = (RefreshListView) shops.findViewById(R.id.listview_shangjia);
			waitForToast("请检查网络连接！");
			startServer();
			pullDown(list);
			waitFor("the first page", () -> list.getCount() == 12);

			// Both a pull-up and a refresh fail: the refresh leaves no rows and says why.
			stopServer();
			ShadowToast.reset();
			scrollToEnd(list);
			pullDown(list);
			waitForToast("请检查网络连接！");
			assertEquals(2, list.getCount());

			startServer();
			pullDown(list);
			waitFor("the first page", () -> list.getCount() == 12);
			scrollToEnd(list);
			waitFor("the second page", () -> list.getCount() == 14);
		} finally {
			startServer();
		}
	}

}
