package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.cynefen.justone.xianjunforandroid.QinShi;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTest {

	@Test
	public void startShowsFourTabsAndTheBootOverlay() {
		prefs().edit().putString("order_content1", "[{\"commodity_id\":\"101\"}]").putFloat("total_price", 9f).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(HomePage.class.getName(), tab(main, "1"));
		assertEquals(ShangPin.class.getName(), tab(main, "2"));
		assertEquals(DingDan.class.getName(), tab(main, "3"));
		assertEquals(Myself.class.getName(), tab(main, "4"));
		assertEquals("[]", prefs().getString("order_content1", ""));
		assertEquals(0f, prefs().getFloat("total_price", -1), 0);
		assertNotNull(main.v_bootinterface.getParent());
	}

	@Test
	public void aDormUserGetsQinShiAsTheThirdTab() {
		prefs().edit().putString("local_privilege", "3-204").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(QinShi.class.getName(), tab(main, "3"));
	}

	private static String tab(Main main, String tag) {
		TabHost tab = (TabHost) main.findViewById(android.R.id.tabhost);
		return shadowOf(shadowOf(tab).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}
}
