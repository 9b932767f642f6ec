package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Trampoline activity: it starts the push service, opens the app's launcher activity and finishes
 * at once. Nothing is shown from here.
 */
public class FCMUnlock extends Activity {
    private static final String TAG = "FCMUnlock";
    /**
     * Wake lock timeout: 15000 ms = 15 s. A timed acquire releases itself after this.
     */
    private static final int WAKELOCK_TIMEOUT = 15000; //15s, in milliseconds

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the service is requested first, then the launcher activity is started,
        // then finish() keeps this activity out of the back stack.
        startPushForegroundService(this);

        startMainActivity();
        finish();
    }

    static void startPushForegroundService(Activity activityContext) {
        Log.d(TAG, "startPushForegroundService");
        Intent pushSvc = new Intent(activityContext, ForegroundPushService.class);
        activityContext.startService(pushSvc);
    }

    private void disableKeyguard() {
        KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyGuardManager.inKeyguardRestrictedInputMode()) {
            KeyguardManager.KeyguardLock mLock = mKeyGuardManager.newKeyguardLock(getLocalClassName());
            mLock.disableKeyguard();
        }
        // This second lock disables the keyguard whether or not the restricted-input check above
        // matched.
        KeyguardManager.KeyguardLock mLock = mKeyGuardManager.newKeyguardLock(KEYGUARD_SERVICE);
        mLock.disableKeyguard();

        // wakelock because screen may still be locked
        PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");

        wakeLock.acquire(WAKELOCK_TIMEOUT);
    }

    private void startMainActivity() {
        Context ctx = this.getApplicationContext();
        String pkgName = ctx.getPackageName();
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so
        // this requires the app to declare one.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
        // The launched activity reads this extra by this exact key, so both sides must use the
        // same string.
        intent.putExtra("startInBackground", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    private void addLockScreenFlags() {
        // These are the same four flags that removeLockScreenFlags clears, so the two calls undo
        // each other exactly.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private void removeLockScreenFlags() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private void startUpApp() {
        Context ctx = this.getApplicationContext();
        String pkgName = ctx.getPackageName();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
        // SINGLE_TOP reuses the launcher activity if it is already on top instead of stacking a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the application
        // context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
    private void launchApp() {
        final Window window = getWindow();

        // wakelock because screen may still be locked
        PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, getLocalClassName());
        wakeLock.acquire(WAKELOCK_TIMEOUT);
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        FCMPlugin.showWebView();

        Context ctx = this.getApplicationContext();
        String pkgName = ctx.getPackageName();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
