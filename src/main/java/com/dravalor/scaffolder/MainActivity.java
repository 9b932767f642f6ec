/*
 * Starts the Cordova app and loads its launch page, first sending the task to the background when
 * the starting intent asks for it.
 */
package com.dravalor.scaffolder;

import android.os.Bundle;
import org.apache.cordova.*;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FCMUnlock starts this activity with this extra to keep the app in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("startInBackground", false)) {
            // Passing true lets the task move back even though this activity may not be the task's
            // root.
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
