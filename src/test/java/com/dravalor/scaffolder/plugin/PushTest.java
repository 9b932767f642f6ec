/*
 * Checks the push wake-up path. Setting up FCMUnlock must start ForegroundPushService, then start
 * MainActivity in a new task marked to start in the background, and then finish. The service must
 * show an ongoing, minimum-priority service notification that opens MainActivity, and must hold
 * one wake lock from its first start command until it is destroyed.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import com.dravalor.scaffolder.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void fcmUnlockStartsServiceAndAppInBackgroundThenFinishes() {
        Activity unlock = Robolectric.buildActivity(FCMUnlock.class).setup().get();
        assertEquals(ForegroundPushService.class.getName(),
                shadowOf(unlock).getNextStartedService().getComponent().getClassName());
        // The startInBackground extra is the one MainActivity reads before calling moveTaskToBack,
        // so the app comes up without showing.
        Intent app = shadowOf(unlock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(app.getBooleanExtra("startInBackground", false));
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void serviceRunsInForegroundAndHoldsOneWakeLockUntilDestroyed() {
        ServiceController<ForegroundPushService> controller =
                Robolectric.buildService(ForegroundPushService.class).create().startCommand(0, 1);
        ForegroundPushService service = controller.get();
        assertEquals(-22637, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.CATEGORY_SERVICE, notification.category);
        assertEquals(Notification.PRIORITY_MIN, notification.priority);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("PushWakeLock", shadowOf(wakeLock).getTag());
        // A second start command on the same service must not take the lock again, so it counts as
        // held only once.
        controller.startCommand(0, 2);
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());

        // Destroying the service must release the lock that the first start command took.
        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
