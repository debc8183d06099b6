/*
 * Base class for the Robolectric tests. It starts the server process once per test class, unless
 * something already listens on port 8080, and it stops only a process it started. Server requests
 * and downloads run on real threads, while Robolectric's main looper advances only when idled, so
 * waitFor and settle alternate idling with short sleeps. The other helpers read the app's
 * preferences and picture cache, open Main's tabs as activities, log in through the login screen
 * and give RefreshListView the touches and scroll states it reacts to.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrevel.tool.ImageDownLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test class against a fresh stand-in server (stubs/ShopServer.java), reached through
 * the host names that stubs/hosts points at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// A server that already listens is used as it is; server stays null, so stopServer leaves
		// that server running.
		if (answers()) {
			return; // started by hand: java stubs/ShopServer.java
		}
		// Runs the java launcher of the current JVM on the source file and writes its output to
		// target/shopserver.log.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/ShopServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/shopserver.log")).start();
		// Polls every 100 ms, up to 300 tries or about 30 seconds, and fails early if the process
		// exits.
		for (int i = 0; i < 300 && !answers(); i++) {
			if (!server.isAlive()) {
				fail("the stand-in server stopped; see target/shopserver.log");
			}
			Thread.sleep(100);
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", 8080)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	/** Lets this test's update check and other late answers land before the next test starts. */
	@After
	public void settle() throws InterruptedException {
		// Six rounds of idling and 50 ms sleeps, about 300 ms, for answers that arrive after the
		// test's last check.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SP_JUSTONE", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until condition holds, while background work goes on. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Up to 200 rounds of 50 ms, about 10 seconds; the looper is idled before each check so
		// that results posted from background threads, such as onPostExecute, have run.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitForToast(String text) {
		// Compares only the latest toast, so a later toast makes this wait time out;
		// waitForShownToast accepts an earlier one.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until a toast with this text has shown, whichever toast came after it. */
	protected static void waitForShownToast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** The goods pictures' memory cache, which every list shares. */
	@SuppressWarnings("unchecked")
	protected static LruCache<String, Bitmap> pictures() {
		try {
			// Reads ImageDownLoader's private static field, which stays null until an
			// ImageDownLoader has been constructed.
			Field cache = ImageDownLoader.class.getDeclaredField("lruCache");
			cache.setAccessible(true);
			return (LruCache<String, Bitmap>) cache.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Has the list, at rest, fetch the picture of the row at from, and a scroll hand that row's view
	 * to the row at to before the picture lands. Returns the picture that the view shows after.
	 */
	protected static Bitmap pictureOfAReusedRow(AbsListView list, int from, String fromPicture, int to, int image) {
		// Removing the cached picture forces a download; the adapter, as its list's scroll
		// listener, starts loading when told that the scroll is idle.
		pictures().remove(fromPicture);
		((AbsListView.OnScrollListener) list.getAdapter()).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The child index is the position minus the first visible position; getView with this view
		// as convertView binds it to the row at to, as recycling does.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		list.getAdapter().getView(to, row, list);
		waitFor("the picture", () -> pictures().get(fromPicture) != null);
		return ((BitmapDrawable) ((ImageView) row.findViewById(image)).getDrawable()).getBitmap();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Logs in as the given user through the app's login screen. */
	protected static void logIn(String telephone, String password) {
		Robolectric.buildActivity(Main.class).setup();
		com.ry.velrevel.model.MUserLogin login = Robolectric.buildActivity(com.ry.velrevel.model.MUserLogin.class)
				.setup().get();
		((TextView) login.findViewById(com.cynefen.justone.xianjunforandroid.R.id.muser_login_telephone)).setText(telephone);
		((TextView) login.findViewById(com.cynefen.justone.xianjunforandroid.R.id.muser_login_signpassword)).setText(password);
		// Calls the login button's onClick handler directly and then waits until preferences
		// record the login.
		login.muser_login_post(null);
		waitFor("login", () -> "1".equals(prefs().getString("local_login_status", "")));
	}

	/** Starts the activity of Main's current tab from its Intent, as Android would. */
	protected static <T extends Activity> T currentTab(Main main, Class<T> type) {
		return openTab(main, shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabSpec().getTag(), type);
	}

	/** Starts the activity of Main's tab with the given tag from its Intent, as Android would. */
	protected static <T extends Activity> T openTab(Main main, String tag, Class<T> type) {
		TabHost tab = (TabHost) main.findViewById(android.R.id.tabhost);
		// Builds the activity from the spec's Intent, so that the tab's screen runs as a full
		// activity the test can drive.
		Intent intent = shadowOf(shadowOf(tab).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Pulls the list down from its top and lets go, as a finger would. */
	protected static void pullDown(ListView list) {
		// Showing position 0 and idling lets onScroll report the header as first, which a pull
		// needs.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Down at y 10, moves to 60, 110 and 700, then up. With a header of height h, the last
		// move sets the padding to -h + (700 - 10) / 2 = -h + 345, so any header shorter than 345
		// px passes the release point and the up starts a refresh.
		int[] ys = { 10, 60, 110, 700 };
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 700, 0));
	}

	/** Scrolls the list to its end, where it loads more. */
	protected static void scrollToEnd(ListView list) {
		// Selecting the last position, the footer, and idling lays it out as the last visible row;
		// the idle scroll state is then reported by hand, because that callback is where
		// RefreshListView starts loading.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
