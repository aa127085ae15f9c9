/*
 * Runs the app's start path as a walk-through that asserts nothing. It sends boot completed, waits
 * past the receiver's delay and builds MainActivity from the intent the receiver started. It then
 * prints what the WebView loaded, whether the not-connected layout shows, and the last URL after
 * some timer ticks. Finally it destroys the activity.
 */
package com.lormetec.jczst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would after boot: mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Waiting 5.5 s covers the receiver's delay before the start, as BootBroadcastReceiverTest
		// shows.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		System.out.println("receiver started: " + intent);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		WebView web = activity.findViewById(R.id.xWalkView);
		System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("not-connected layout shows: " + (activity.findViewById(R.id.connectRelativeLayout).getVisibility() == View.VISIBLE));
		// Waiting 2.5 s lets a few one-second ticks be posted; the idle that follows runs them.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after the timer's ticks, WebView loaded: " + shadowOf(web).getLastLoadedUrl());
		// Destroying stops the timer and releases the WebView before the runner ends.
		controller.destroy();
	}
}
