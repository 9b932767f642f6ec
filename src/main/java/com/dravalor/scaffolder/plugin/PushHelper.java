package com.dravalor.scaffolder.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

class PushHelper {
    private static final String TAG = "PushHelper";

    static void logPowerStatus(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isPowerSaverModeEnabled = false;
        // isPowerSaveMode needs API 21, so older versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPowerSaverModeEnabled = powerManager != null && powerManager.isPowerSaveMode();

        }
        // android 6.0 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
            Log.d(TAG, "logPowerStatus: is device idling? (Doze mode) " + (powerManager != null && powerManager.isDeviceIdleMode()));
        } else {
            Log.d(TAG, "logPowerStatus: is device idling? Using below Android M, Doze mode is not available");
        }

        Log.d(TAG, "logPowerStatus: isPowerSaverModeEnabled? " + isPowerSaverModeEnabled);

        Log.d(TAG, "logPowerStatus: is battery charging? " + isDeviceCharging(context));
    }
    private static boolean isDeviceCharging(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver for the sticky battery broadcast returns its last value without
        // registering anything, so nothing needs unregistering.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        // A missing extra gives -1 and a null intent gives 0. Neither matches, so both read as not
        // charging.
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : 0;
        // A full battery on the charger also counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
