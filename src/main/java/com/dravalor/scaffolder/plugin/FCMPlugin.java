/*
 * Keeps the webview that Cordova hands to this plugin in a static field, so that code outside the
 * plugin can make that view visible later through a static call.
 */
package com.dravalor.scaffolder.plugin;

import android.view.View;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Plugin created at start (onload in config.xml) that keeps the app's webview, so that FCMUnlock
 * can make it visible.
 */
public class FCMPlugin extends CordovaPlugin {
    private static CordovaWebView appView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        appView = webView;
    }

    /**
     * Requires initialize to have run first, since appView is set nowhere else. The visibility
     * change is posted to the view rather than made on the calling thread.
     */
    public static void showWebView() {
        final View view = appView.getView();
        // The view may only be changed on the UI thread.
        view.post(new Runnable() {
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }
}
