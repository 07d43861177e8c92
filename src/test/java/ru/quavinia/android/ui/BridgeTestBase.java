/*
 * Shared Robolectric setup for the bridge tests. A fresh AppWebActivity is created and resumed
 * before each test. Helpers call the JsLoveApp interface registered on its WebView, drain the main
 * looper, read the last script loaded and complete activities started for a result. The app
 * answers by loading javascript: URLs, so lastScript and reply read those from the shadow WebView.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts AppWebActivity and calls its bridge the way the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected ActivityController<AppWebActivity> controller;
    protected AppWebActivity activity;

    @Before
    public void launch() {
        // setup runs create, start, post-create, resume and visible, so the WebView and its
        // interface exist before any test code runs.
        controller = Robolectric.buildActivity(AppWebActivity.class).setup();
        activity = controller.get();
    }

    protected void call(String action, String args, String callback) throws Exception {
        // This is the same object the page reaches under the JsLoveApp name.
        JsLoveApp bridge = (JsLoveApp) shadowOf(activity.webView).getJavascriptInterface("JsLoveApp");
        bridge.call(action, args, callback);
        // Main-thread work posted by the action runs before call returns; if the action throws,
        // this idle is skipped.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that runs on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all. It idles the looper
        // each time, so the main-thread steps of the background work also run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected String lastScript() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The JSON object of the last reply, which must be for the given callback. */
    protected JSONObject reply(String callback) throws Exception {
        String script = lastScript();
        String prefix = "javascript:" + callback + "(";
        assertTrue(script, script.startsWith(prefix));
        // For javascript:skus({...}) the prefix and the closing parenthesis are cut off, and the
        // object in between is parsed.
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** The activity the app started last, and hands the given result back to AppWebActivity. */
    protected Intent finishStarted(int resultCode, Intent data) {
        // Takes the oldest pending start, so repeated calls answer the starts in the order they
        // were made.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Routes the result to the activity's result handling, then idles so that the reply script
        // is loaded before the caller reads it.
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
        return started;
    }
}
