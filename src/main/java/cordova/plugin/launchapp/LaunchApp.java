/*
 * Lets script code bring this app's own launch activity to the front and toggle the window flags
 * that turn the screen on and show the window over the lock screen. execute maps each of four
 * action names to a helper and posts it to the UI thread, since window changes must happen there.
 * It returns at once, and each helper later reports success or the exception message through the
 * callback. moveAppToForeground chains the other three helpers in order.
 */
package cordova.plugin.launchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LaunchApp extends CordovaPlugin {
	private static final String TAG = "LaunchApp";
	private static final String LAUNCH_APP = "launchApp";
	private static final String ADD_LOCK_SCREEN_FLAGS = "addLockScreenFlags";
	private static final String REMOVE_LOCK_SCREEN_FLAGS = "removeLockScreenFlags";
	private static final String MOVE_APP_TO_FOREGROUND = "moveAppToForeground";

	@Override
	public boolean execute(final String action,
			JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		LOG.d(TAG, "==> Action is " + action);
		// This value only tells Cordova whether the action name was known; the work itself runs
		// later on the UI thread.
		boolean valid = true;

		if (LAUNCH_APP.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable(){
				public void run(){
					launchApp(callbackContext);
				}
			});
		} else if (ADD_LOCK_SCREEN_FLAGS.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable(){
				public void run(){
					addLockScreenFlags(callbackContext);
				}
			});
		} else if (REMOVE_LOCK_SCREEN_FLAGS.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable(){
				public void run(){
					removeLockScreenFlags(callbackContext);
				}
			});
		} else if (MOVE_APP_TO_FOREGROUND.equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable(){
				public void run(){
					moveAppToForeground(callbackContext);
				}
			});
		} else {
			LOG.e(TAG, "==> Action is not valid.");
			valid = false;
		}
		return valid;
	}

	/**
	 * Move app to Foreground above lock screen.
	 *
	 * @param callbackContext
	 */
	private void moveAppToForeground(CallbackContext callbackContext) {
		// The flags are cleared, then re-added, then the app is launched, and each of the three
		// helpers sends its own result on the same callback.
		removeLockScreenFlags(callbackContext);
		addLockScreenFlags(callbackContext);
		launchApp(callbackContext);
	}

	/**
	 * Retrieve the Application.
	 *
	 * @return app
	 */
	Activity getApp() {
		return cordova.getActivity();
	}

	/**
	 * Retrieve the launch intent.
	 *
	 * @return  intent
	 */
	private Intent getLaunchIntent() {
		Context app = getApp().getApplicationContext();
		String pkgName = app.getPackageName();
		// Returns the intent the launcher would use for this app's own package; it can be null,
		// and launchApp then turns that into an error through its catch.
		return app.getPackageManager().getLaunchIntentForPackage(pkgName);
	}

	/**
	 * Open the app.
	 *
	 * @param callbackContext
	 */
	private void launchApp(CallbackContext callbackContext) {
		try {
			LOG.d(TAG, "==> Launching app");
			Context context = cordova.getActivity().getApplicationContext();
			Intent intent = getLaunchIntent();
			// The start goes through the application context, which requires the new-task flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			PluginResult dataResult = new PluginResult(PluginResult.Status.OK, true);
			callbackContext.sendPluginResult(dataResult);
		} catch (Exception e) {
			// Any failure, including a null launch intent, is reported with the exception message
			// instead of reaching Cordova.
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Add lock screen flags, can be used to display
	 * a popup on top of the lockscreen while it is locked.
	 *
	 * @param callbackContext
	 */
	private void addLockScreenFlags(CallbackContext callbackContext) {
		try {
			LOG.d(TAG, "==> Lock screen flags are adding");
			// Both flags are OR-ed into one mask so they are set in a single call;
			// removeLockScreenFlags clears the same mask.
			cordova.getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			);
			PluginResult dataResult = new PluginResult(PluginResult.Status.OK, true);
			callbackContext.sendPluginResult(dataResult);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Remove lock screen flags.
	 *
	 * @param callbackContext
	 */
	private void removeLockScreenFlags(CallbackContext callbackContext) {
		try {
			LOG.d(TAG, "==> Lock screen flags are removing");
			cordova.getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			);
			PluginResult dataResult = new PluginResult(PluginResult.Status.OK, true);
			callbackContext.sendPluginResult(dataResult);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

}
