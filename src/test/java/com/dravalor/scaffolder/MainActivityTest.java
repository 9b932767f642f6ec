/*
 * Checks that MainActivity loads the launch page in the foreground and that each bundled plugin
 * answers through its feature name. It also checks that FCMPlugin can reveal the webview, and that
 * the startInBackground extra sends the task to the background.
 */
package com.dravalor.scaffolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dravalor.scaffolder.plugin.FCMPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchUrlAndServesEveryPlugin() throws Exception {
        Host host = new Host();
        WebView webView = (WebView) host.appView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());

        // One action per feature shows that each plugin is registered under that name and answers
        // with a single OK result.
        assertTrue(host.call("UID", "getUID").ok());
        assertTrue(host.call("AxiomAudioManager", "getMode").ok());
        assertTrue(host.call("LaunchApp", "addLockScreenFlags").ok());
        Host.Answer build = host.call("DeviceBuild", "getDeviceBuildInfo");
        assertTrue(new JSONObject(build.first().getMessage()).has("display"));

        // FCMPlugin is created at start (onload) and hands the webview to FCMUnlock's showWebView
        webView.setVisibility(View.INVISIBLE);
        FCMPlugin.showWebView();
        // Runs the runnable that showWebView posted, which would otherwise wait in the main
        // looper's queue.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void startInBackgroundMovesTaskBack() {
        Host host = new Host(new Intent().putExtra("startInBackground", true));
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }
}
