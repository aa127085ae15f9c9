/*
 * Checks under Robolectric that the boot receiver ignores other broadcasts, and that on boot it
 * shows a toast at once but starts MainActivity only after a delay, as a new task.
 */
package com.lormetec.jczst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
	@Test
	public void bootStartsMainActivityAfterItsWaitAndOtherActionsDoNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver is called directly, so its own check of the action is what keeps this
		// screen-on intent from doing anything.
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(0, ShadowToast.shownToastCount());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("boot is beginning!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Real time has to pass, because the activity is not started before the first idle; 5.5 s
		// has to cover the receiver's wait.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// A receiver's context has no task of its own, so the start needs this flag.
		assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
