package com.example.xianjunforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches Main, starts its current tab as Android would and prints
 * what the first screen shows. -Darea=ACCOUNT starts with that area chosen.
 */
public class StartScreen extends AppTest {

	@Test
	public void show() {
		String area = System.getProperty("area", "");
		if (!area.isEmpty()) {
			prefs().edit().putString("local_quyuid", area).commit();
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tab = (TabHost) main.findViewById(android.R.id.tabhost);
		StringBuilder tabs = new StringBuilder("Tabs:");
		for (String tag : new String[] { "1", "2", "3", "4" }) {
			tabs.append(' ').append(texts(shadowOf(shadowOf(tab).getSpecByTag(tag)).getIndicatorAsView()));
		}
		System.out.println(tabs);
		HomePage home = currentTab(main, HomePage.class);
		GridView grid = (GridView) home.findViewById(R.id.gv_homepage);
		if (!area.isEmpty()) {
			waitFor("recommended goods", () -> grid.getAdapter().getCount() > 0);
		}
		System.out.println("Home: " + text(home, R.id.home_page_account) + " | search: "
				+ ((EditText) home.findViewById(R.id.home_page_seachcontent)).getHint());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			System.out.println("  " + texts(grid.getAdapter().getView(i, null, grid)));
		}
		if (main.v_bootinterface != null) {
			System.out.println("Boot overlay: " + texts(main.v_bootinterface));
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				if (!t.isEmpty()) {
					b.append(b.length() > 0 ? " " : "").append(t);
				}
			}
		}
		return b.toString();
	}
}
