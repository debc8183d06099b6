/*
 * Tests Main's start-up: its four tabs, which activity fills the third tab depending on the stored
 * privilege, the carts it clears, waiting for a network and restarting once one returns, and the
 * update offer, download and failure paths. latestProgressDialog searches Robolectric's shown
 * dialogs newest first, and tab reads the intent behind a tab spec found by its tag.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TabHost;

import com.cynefen.justone.xianjunforandroid.QinShi;

import org.junit.Test;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

	@Test
	public void startShowsFourTabsAndTheBootOverlay() {
		// Carts left from an earlier run are written first, and Main must reset order_content1 to
		// an empty array and total_price to 0 as it starts.
		prefs().edit().putString("order_content1", "[{\"commodity_id\":\"101\"}]").putFloat("total_price", 9f).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(HomePage.class.getName(), tab(main, "1"));
		assertEquals(ShangPin.class.getName(), tab(main, "2"));
		assertEquals(DingDan.class.getName(), tab(main, "3"));
		assertEquals(Myself.class.getName(), tab(main, "4"));
		assertEquals("[]", prefs().getString("order_content1", ""));
		assertEquals(0f, prefs().getFloat("total_price", -1), 0);
		// The boot overlay view has a parent, so it is attached as soon as setup returns.
		assertNotNull(main.v_bootinterface.getParent());
	}

	@Test
	public void aDormUserGetsQinShiAsTheThirdTab() {
		// With local_privilege set, here to "3-204", tab 3 holds QinShi instead of DingDan.
		prefs().edit().putString("local_privilege", "3-204").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(QinShi.class.getName(), tab(main, "3"));
	}

	@Test
	public void withNoNetworkItWaitsAndStartsAfreshOnceItIsBack() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored; with none active, Main shows a
		// progress dialog and stays open.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ProgressDialog waiting = latestProgressDialog();
		assertTrue(waiting.isShowing());
		assertFalse(main.isFinishing());
		// Restoring the network makes Main finish and start a fresh Main, and the waiting dialog
		// then closes.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		waitFor("a fresh Main", () -> main.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitFor("the dialog to close", () -> !waiting.isShowing());
		// Only the fresh Main offers the update: the one that made way for it shows nothing.
		for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == waiting; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aNewVersionIsOfferedDownloadedAndRefusedForItsSignature() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "新版本1.1：购物车可合并首页与超市的商品".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Accepting the offer starts the download; the file is written in full, yet the step after
		// it fails and gives the failure toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("下载新版本失败");
		ProgressDialog progress = latestProgressDialog();
		File file = new File(main.getExternalCacheDir(), "update.apk");
		// The progress maximum equals the file's length and the progress reaches it, so the whole
		// body reached update.apk in the external cache before the failure.
		assertEquals(file.length(), progress.getMax());
		assertEquals(progress.getMax(), progress.getProgress());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("version 1.1"));
		assertFalse(progress.isShowing());
	}

	@Test
	public void anUnreachableUpdateHostIsReported() throws Exception {
		stopServer();
		try {
			// With the server down, the update check made at start-up ends in a toast.
			Robolectric.buildActivity(Main.class).setup();
			waitForToast("获取服务器更新信息失败");
		} finally {
			startServer();
		}
	}

	/** The newest progress dialog shown, or null. */
	private static ProgressDialog latestProgressDialog() {
		// getShownDialogs keeps the order in which dialogs were shown, so the search runs from the
		// end; it returns null when none is a ProgressDialog.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof ProgressDialog) {
				return (ProgressDialog) shown.get(i);
			}
		}
		return null;
	}

	private static String tab(Main main, String tag) {
		TabHost tab = (TabHost) main.findViewById(android.R.id.tabhost);
		// The inner shadowOf gives the TabHost's spec for the tag and the outer one that spec's
		// content intent, whose component names the tab's activity.
		return shadowOf(shadowOf(tab).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}
}
