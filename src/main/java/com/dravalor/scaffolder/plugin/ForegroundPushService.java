package com.dravalor.scaffolder.plugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Runs in the foreground and holds a wakelock while push-related work is done
 *
 */

public class ForegroundPushService extends IntentService {

    private static final String TAG = "ForegroundPushService";
    private static final String PUSH_WAKELOCK_TAG = "PushWakeLock";
    private static final int WAKELOCK_TIMEOUT = 15000; //15s, in milliseconds
    /**
     * Static, so every instance of the service shares it. onDestroy nulls it so the next instance
     * builds a fresh lock.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * startForeground rejects id 0. Any nonzero id works, and reusing the same id makes each start
     * replace the earlier notification.
     */
    private static final int NOTIFICATION_ID = -22637;

    public ForegroundPushService() {
        super(ForegroundPushService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(TAG, "onHandleIntent: is intent null? " + (intent == null ? "true" : "false"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "oCreate: Creating");

    }

    @Override public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy: Stopping");
        stopWakelock();
        wakeLock = null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.i(TAG, "startForeground");
        startForeground(NOTIFICATION_ID, buildForegroundServiceNotification());
        startWakelock();
        // keep the service running until it is explicitly stopped
        return START_STICKY;
    }

    @Nullable private synchronized PowerManager.WakeLock getWakeLock() {
        PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // The lock is created lazily and only once. If PowerManager is unavailable it stays null,
        // and the next call tries again.
        if (wakeLock == null) {
            //noinspection ConstantConditions, powerManager can be null if getSystemService returns null
            wakeLock = powerManager != null ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PUSH_WAKELOCK_TAG)
                                            : null;
        }
        return wakeLock;
    }

    /**
     * Acquires the app's wakelock with a timeout, if it was not locked already
     *
     */
    private synchronized void startWakelock() {
        Log.i(TAG, "startWakelock");
        PowerManager.WakeLock wakeLock = getWakeLock();
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                // The lock is acquired only when not held, so repeated start commands never stack
                // references. The 15 s timeout lets it lapse even if stopWakelock never runs, and
                // a later start can take it again.
                wakeLock.acquire(WAKELOCK_TIMEOUT);
                Log.d(TAG, "startWakelock: Wakelock acquired");
            } else {
                Log.d(TAG, "startWakelock: Not starting, wakelock is already acquired");
            }
        } else {
            Log.d(TAG, "startWakelock: Not starting. Can't acquire wakelock.");
        }
    }

    private synchronized void stopWakelock() { // this needs to be synchronized to avoid race conditions with startWakelock
        Log.i(TAG, "stopWakelock");
        PowerManager.WakeLock wakeLock = getWakeLock();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    // release can throw if the timed lock expired between isHeld() and release().
                    // The catch lets onDestroy finish.
                    wakeLock.release();
                    Log.d(TAG, "stopWakelock: Wakelock released");
                } catch (Throwable th) {
                    Log.d(TAG, "stopWakelock: Cannot stop, wakelock is under-locked");
                }
            } else {
                Log.d(TAG, "stopWakelock: Wakelock is not helded, not releasing");
            }
        } else {
            Log.d(TAG, "stopWakelock: Not stopping. Wakelock reference is null");
        }
    }

    private Notification buildForegroundServiceNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Context ctx = this.getApplicationContext();
        String pkgName = ctx.getPackageName();
        Intent outbound = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
        // emulates activity launch when the user clicks on the notification
        PendingIntent pendingOutbound = PendingIntent.getActivity(this, 0, outbound, PendingIntent.FLAG_UPDATE_CURRENT);

        // An ongoing notification cannot be swiped away by the user, and minimum priority ranks it
        // lowest.
        builder.setOngoing(true)
               .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pendingOutbound);
        Notification notification = builder.build();
        return notification;
    }

    static void testForegroundPushService() {
        Log.i(TAG, "testForegroundPushService");
    }
}
