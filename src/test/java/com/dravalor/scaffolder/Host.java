/*
 * Test harness that boots MainActivity under Robolectric and runs plugin actions through Cordova's
 * plugin manager, the same path JavaScript calls take. Host holds the started activity and its
 * webview. call builds the argument array, invokes execute with an Answer as the callback context,
 * and returns that Answer. The Answer records every result delivered before the callback finishes.
 */
package com.dravalor.scaffolder;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and reaches its plugins by feature name, as JavaScript does. */
public class Host {
    public final MainActivity activity;
    public final CordovaWebView appView;

    public Host() {
        this(new Intent());
    }

    public Host(Intent intent) {
        // setup() takes the activity through create, start and resume, so plugins loaded at start
        // already exist when the constructor returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The webview lives in the activity's appView field and is read by reflection.
        appView = ReflectionHelpers.getField(activity, "appView");
    }

    public CordovaPlugin plugin(String feature) {
        return appView.getPluginManager().getPlugin(feature);
    }

    /** Calls one action and records what JavaScript would receive. */
    public Answer call(String feature, String action, Object... args) throws JSONException {
        Answer answer = new Answer(appView);
        // The varargs become the JSON argument array: for example, call("AxiomAudioManager",
        // "setMode", "speaker") passes ["speaker"]. returned holds execute's own boolean, which
        // the tests expect to be false for refused actions.
        answer.returned = plugin(feature).execute(action, new JSONArray(args), answer);
        return answer;
    }

    public static class Answer extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean returned;

        Answer(CordovaWebView webView) {
            super("test", webView);
        }

        /** Keeps only what reaches JavaScript: nothing after a result that does not keep the callback. */
        @Override
        public void sendPluginResult(PluginResult result) {
            if (!isFinished()) {
                results.add(result);
            }
            super.sendPluginResult(result);
        }

        public PluginResult first() {
            return results.get(0);
        }

        /** The first answer: a string as it is, anything else as JSON. */
        public String text() {
            // getStrMessage is null for non-string results such as a JSON object, and getMessage
            // then gives their encoded form.
            return first().getStrMessage() != null ? first().getStrMessage() : first().getMessage();
        }

        public boolean ok() {
            // True only for exactly one result with OK status; a second result or an error status
            // makes it false.
            return results.size() == 1 && first().getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
