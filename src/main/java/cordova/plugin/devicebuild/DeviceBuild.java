/*
 * Exposes three Cordova actions through execute, which dispatches on the action string and runs
 * the matching helper on the calling thread. One action returns the system build display string in
 * a JSON object. Another launches a fixed external activity by explicit package and class name,
 * but only if the package manager resolves it. The third sends the app's task to the back and ends
 * its process.
 */
package cordova.plugin.devicebuild;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBuild extends CordovaPlugin
{
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// True is returned for each of the three known actions, but only the first sends a result,
		// so updateFirmware and exitApp leave the callback unanswered.
		boolean success=true;
		if (action.equals("getDeviceBuildInfo"))
		{
			JSONObject r = new JSONObject();
			r.put("display", getDisplay());
			callbackContext.success(r);
		}
		else if (action.equals("updateFirmware"))
		{
			updateFirmware();
		}
		else if (action.equals("exitApp"))
		{
			exitApp();
		}
		else
		{
			success=false;
		}
		return success;
	}

	public String getDisplay()
	{
		String display = Build.DISPLAY;
		return display;
	}

	public void updateFirmware(){
		startActivityByClass("com.adups.fota","com.adups.fota.GoogleOtaClient");
	}

	/**
	 *  启动一个activity
	 * @param packageName
	 * @param className
	 */
	private void startActivityByClass(String packageName, String className)
	{
		Context context = cordova.getActivity().getApplicationContext();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		ComponentName cn = new ComponentName(packageName, className);
		intent.setComponent(cn);
		// This flag is needed because the start comes from the application context rather than an
		// Activity, and Android refuses such a start without it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> resolveinfoList = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		// An empty match list means no installed activity fits the package and class, so the start
		// is skipped instead of throwing.
		ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
		if(resolveinfo != null) {
			context.startActivity(intent);
		}
	}

	private void exitApp(){
		Activity appActivity = cordova.getActivity();
		appActivity.moveTaskToBack(true); // move to background
		android.os.Process.killProcess(android.os.Process.myPid());  // kill process
		System.exit(1); // exit
	}

}
