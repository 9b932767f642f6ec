/*
 * Acts as a pass-through screen: on creation it launches the same fixed external activity as the
 * plugin's firmware action, then finishes at once so it never shows content of its own.
 */
package cordova.plugin.devicebuild;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class UpdateFirmwareActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivityByClass("com.adups.fota", "com.adups.fota.GoogleOtaClient");
		finish();
	}

	/**
	 * start a activity
	 * @param packageName
	 * @param className
	 */
	private void startActivityByClass(String packageName, String className)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		ComponentName cn = new ComponentName(packageName, className);
		intent.setComponent(cn);
		// The start comes from this Activity, so no new-task flag is added, and an empty query
		// result skips the start.
		List<ResolveInfo> resolveinfoList = getPackageManager().queryIntentActivities(intent, 0);
		ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
		if(resolveinfo != null) {
			startActivity(intent);
		}
	}
}
