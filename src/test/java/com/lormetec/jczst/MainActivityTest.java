/*
 * Drives MainActivity under Robolectric with a WebView shadow that records every URL loaded, then
 * checks its effects. It checks start-up settings, the offline layout, reactions to network
 * changes and the per-tick timer work. It also checks key handling, the rotation requested through
 * EnvInfo and saved in preferences, and cleanup on destroy. Timer ticks are either waited for in
 * real time and then run by idling the main looper, or fed straight into the activity's handler so
 * their count is exact. Each started controller is kept, so that teardown can destroy whatever a
 * test left running.
 */
package com.lormetec.jczst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
	/** Robolectric's WebView keeps only the last URL; this one keeps them all. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The list keeps repeats, so a test can count how often a script ran, which
		 * getLastLoadedUrl cannot show.
		 */
		final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
			// Calling super after recording keeps getLastLoadedUrl working for the other
			// assertions.
			urls.add(url);
			super.loadUrl(url, additionalHttpHeaders);
		}
	}

	/**
	 * Only activities created through start are listed here, and close destroys only those.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	private MainActivity start(boolean connected) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		if (!connected) {
			// This must happen before setup, so that creation already finds no active network.
			shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		started.add(controller.setup());
		return controller.get();
	}

	@After
	public void close() {
		for (ActivityController<MainActivity> controller : started) {
			// One test destroys its activity itself, so this avoids destroying it a second time.
			if (!controller.get().isDestroyed()) controller.destroy();
		}
	}

	private static WebView web(MainActivity activity) {
		return activity.findViewById(R.id.xWalkView);
	}

	private static List<String> loaded(MainActivity activity) {
		// The cast holds because @Config installs RecordingWebView as the shadow of every WebView.
		return ((RecordingWebView) Shadow.extract(web(activity))).urls;
	}

	/**
	 * Each message with what set to 1 runs one timer tick synchronously on the test thread, with
	 * no waiting.
	 */
	private static void tick(MainActivity activity, int times) {
		for (int i = 0; i < times; i++) {
			Message msg = new Message();
			msg.what = 1;
			activity.handler.handleMessage(msg);
		}
	}

	private static void waitForTimer() throws InterruptedException {
		// The sleep is long enough for at least one one-second tick to be posted; idling then runs
		// it.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsThePageFullScreenWithEnvInfo() {
		MainActivity activity = start(true);
		WebSettings settings = web(activity).getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertTrue(settings.getDomStorageEnabled());
		// The page can reach this EnvInfo object under the name envInfo.
		assertTrue(shadowOf(web(activity)).getJavascriptInterface("envInfo") instanceof EnvInfo);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals("http://app-content.example/test/lottery.htm", shadowOf(web(activity)).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectRelativeLayout).getVisibility());
	}

	@Test
	public void startWithoutNetworkShowsNotConnected() {
		MainActivity activity = start(false);
		ViewGroup connect = activity.findViewById(R.id.connectRelativeLayout);
		assertEquals(View.VISIBLE, connect.getVisibility());
		// The first child of the layout is expected to hold a non-empty message.
		assertFalse(((TextView) connect.getChildAt(0)).getText().toString().isEmpty());
		assertNull(shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	public void networkChangeRequestsLoginOnlyWhenConnected() {
		MainActivity offline = start(false);
		// The offline activity now gets a connected Wi-Fi network, so the broadcast makes it load
		// the start page and hide the not-connected layout.
		shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		offline.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://app-content.example/test/lottery.htm", shadowOf(web(offline)).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, offline.findViewById(R.id.connectRelativeLayout).getVisibility());

		MainActivity activity = start(true);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// An activity that is already online asks the page to log in instead of reloading it.
		assertEquals("javascript:requestLogin()", shadowOf(web(activity)).getLastLoadedUrl());

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The count of loads is compared, because the last URL alone would not show that nothing
		// new was loaded while offline.
		int before = loaded(activity).size();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, loaded(activity).size());
	}

	@Test
	public void timerUpdatesEverySecondAndSetsAgentOnEveryFifthOfTheFirstTicksOnly() throws Exception {
		MainActivity activity = start(true);
		waitForTimer();
		assertEquals("javascript:updateInterval()", shadowOf(web(activity)).getLastLoadedUrl());
		// This tops up the ticks that really ran to exactly 40. For example, two real ticks leave
		// 38 manual ones.
		tick(activity, 40 - Collections.frequency(loaded(activity), "javascript:updateInterval()"));
		List<String> expected = new ArrayList<>(List.of("http://app-content.example/test/lottery.htm"));
		for (int tick = 1; tick <= 40; tick++) {
			// setAgent('60') runs just before the update on ticks 5, 10, 15, 20 and 25, so five
			// times in all, and never from tick 30 on.
			if (tick % 5 == 0 && tick <= 25) expected.add("javascript:setAgent('60')");
			expected.add("javascript:updateInterval()");
		}
		assertEquals(expected, loaded(activity));
	}

	@Test
	public void menuKeyTogglesRotationAndBackKeyReturns() {
		MainActivity activity = start(true);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals("javascript:handleLunbo()", shadowOf(web(activity)).getLastLoadedUrl());
		assertEquals("轮播已关闭！", ShadowToast.getTextOfLatestToast());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("轮播已开启！", ShadowToast.getTextOfLatestToast());

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:returnKill()", shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	public void pageRequestRotatesOnTheNextTickAndANewStartRestoresIt() {
		MainActivity activity = start(true);
		View container = activity.findViewById(R.id.containerFrameLayout);
		// The size is read before rotating, to check the later swap of width and height.
		int width = container.getLayoutParams().width, height = container.getLayoutParams().height;
		EnvInfo envInfo = (EnvInfo) shadowOf(web(activity)).getJavascriptInterface("envInfo");
		envInfo.setHtmlInputActive("true");
		tick(activity, 1);
		// While the page reports an active input, the tick neither rotates the container nor
		// changes the orientation.
		assertEquals(0f, container.getRotation(), 0f);
		assertEquals("land", envInfo.getOrientation());

		envInfo.setHtmlInputActive("false");
		tick(activity, 1);
		// The next tick without active input rotates the container by 90 degrees and swaps its
		// size.
		assertEquals(90f, container.getRotation(), 0f);
		assertEquals(height, container.getLayoutParams().width);
		assertEquals(width, container.getLayoutParams().height);
		assertEquals("port", envInfo.getOrientation());
		// The angle is saved under mOrientation in mconfig, which the next start reads back.
		assertEquals(90f, activity.getSharedPreferences("mconfig", Context.MODE_PRIVATE).getFloat("mOrientation", 0f), 0f);
		assertTrue(loaded(activity).contains("javascript:updateOrientation()"));
		View tips = activity.findViewById(R.id.tipsRelativeLayout);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(activity.getString(R.string.transform), ((TextView) activity.findViewById(R.id.infoTextView)).getText().toString());

		// The tips stay visible for the eight ticks after the rotating tick, and the ninth hides
		// them.
		tick(activity, 8);
		assertEquals(View.VISIBLE, tips.getVisibility());
		tick(activity, 1);
		assertEquals(View.INVISIBLE, tips.getVisibility());

		// Preferences persist within this test, so a new activity starts already rotated and
		// reports port.
		MainActivity again = start(true);
		assertEquals(90f, again.findViewById(R.id.containerFrameLayout).getRotation(), 0f);
		assertEquals("port", ((EnvInfo) shadowOf(web(again)).getJavascriptInterface("envInfo")).getOrientation());
	}

	@Test
	public void closeStopsTheTimerAndReleasesTheWebView() throws Exception {
		MainActivity activity = start(true);
		WebView web = web(activity);
		// This test's only controller, listed at index 0 by start.
		started.get(0).destroy();
		int loadedAtClose = loaded(activity).size();
		waitForTimer();
		assertEquals(loadedAtClose, loaded(activity).size());
		assertTrue(shadowOf(web).wasDestroyCalled());
		// Destroy also has to unregister the connectivity receiver.
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void publicCallsReadFilesAndTheMacAddress() throws Exception {
		File file = File.createTempFile("text", ".txt");
		file.deleteOnExit();
		// 3000 characters of known text, so any change or cut in the read shows as a mismatch.
		String text = "0123456789".repeat(300);
		Files.writeString(file.toPath(), text);
		assertEquals(text, MainActivity.loadFileAsString(file.getPath()));

		String mac = start(true).getMacAddress();
		// The expected result depends on the host: a lowercase colon-separated address if this
		// file exists, null otherwise.
		if (new File("/sys/class/net/eth0/address").exists()) {
			assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		} else {
			assertNull(mac);
		}
	}
}
