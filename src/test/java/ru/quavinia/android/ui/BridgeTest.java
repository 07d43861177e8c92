/*
 * Checks the bridge actions of AppWebActivity that need no outside screen. These are the page's
 * init call with its stored settings and shortcuts, the device id, unknown actions, the launcher
 * badge and tag-based notification cancelling. The password manager callback ids, analytics
 * events, night mode and online state are covered too. Calls go through BridgeTestBase.call, which
 * drains the main looper, so every assertion sees the work that an action posted. Two tests call
 * the JsLoveApp interface directly, because those methods return values instead of replying with a
 * script.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The page's start call, device id, badge, notifications and small calls through the bridge.
 */
public class BridgeTest extends BridgeTestBase {

    /**
     * The patterns arrive with priorities 1, 5 and 3, so a stored order of b, c, a shows that they
     * are sorted highest first. The payload also carries one shortcut with a relative icon path,
     * and a share title.
     */
    private static final String INIT = "{\"start_url\": \"https://portal.example/feed\", \"embed_js\": \"showOrders\","
            + " \"patterns\": [{\"priority\": 1, \"target\": \"self\", \"type\": \"regex\", \"pattern\": \"a\"},"
            + " {\"priority\": 5, \"target\": \"blank\", \"type\": \"regex\", \"pattern\": \"b\"},"
            + " {\"priority\": 3, \"target\": \"self\", \"type\": \"regex\", \"pattern\": \"c\"}],"
            + " \"shortcuts\": [{\"name\": \"Messages\", \"url\": \"https://portal.example/messages\","
            + " \"icon\": {\"src\": \"/m.png\", \"sizes\": \"96x96\", \"type\": \"image/png\"}}],"
            + " \"share\": {\"title\": \"Join me\"}}";

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void initStoresSettingsLoadsStartUrlAndMakesShortcuts() throws Exception {
        // Runs the WebView's page load callbacks first, so init is handled after a finished load.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        call("init", INIT, "cb");

        // init loads start_url itself rather than a javascript reply, so the last loaded URL is
        // the start address.
        assertEquals("https://portal.example/feed", lastScript());
        String patterns = prefs().getString("url_patterns", "");
        // The order 5, 3, 1 is checked through the positions of the quoted patterns in the stored
        // JSON text.
        assertTrue(patterns, patterns.indexOf("\"b\"") < patterns.indexOf("\"c\"") && patterns.indexOf("\"c\"") < patterns.indexOf("\"a\""));
        // embed_js is stored with the javascript: prefix added.
        assertEquals("javascript:showOrders", prefs().getString("init_script", null));
        // The stored expiry time lies after the current time.
        assertTrue(prefs().getLong("expires_at", 0) > System.currentTimeMillis());
        assertTrue(prefs().getString("share_model", "").contains("Join me"));

        // Clearing the history means that going back cannot return to the page shown before the
        // start address.
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());

        // Each shortcut becomes a dynamic launcher shortcut. Its intent, when it starts
        // AppWebActivity, loads the shortcut's url.
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(activity);
        assertEquals(1, shortcuts.size());
        assertEquals("Messages", shortcuts.get(0).getShortLabel().toString());
        Intent opened = shortcuts.get(0).getIntent();
        AppWebActivity fromShortcut = Robolectric.buildActivity(AppWebActivity.class, opened).setup().get();
        assertEquals("https://portal.example/messages", shadowOf(fromShortcut.webView).getLastLoadedUrl());
    }

    @Test
    public void deviceUidAndUnknownAction() throws Exception {
        // ANDROID_ID is set so that the reply can be compared; the reply passes the id as a quoted
        // string.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        call("getDeviceUID", "", "uid");
        assertEquals("javascript:uid(\"a1b2c3\")", lastScript());

        // call throws before its own idle runs, so the test idles here to deliver the error reply
        // that is already queued. That reply holds a null result and an exception naming the
        // action.
        try {
            call("no.such.action", "{}", "err");
            fail();
        } catch (Exception expected) {
            idle();
        }
        assertEquals("javascript:err(null, {\"exception\":\"Unknown no.such.action\"})", lastScript());
    }

    @Test
    public void badgeIsSentToTheLauncher() throws Exception {
        // Registers a home launcher that also answers the badge broadcast, so the badge action has
        // a launcher to address.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.launcher";
        launcher.activityInfo.name = "org.example.launcher.Home";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        call("badge", "7", "cb");

        Intent badge = null;
        // Keeps the last badge broadcast sent; its badge_count carries the number from the args,
        // 7.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(7, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void closeCancelsOnlyNotificationsWithTheTag() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(activity, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // Three notifications under two tags. Closing chat cancels ids 1 and 3 and leaves the
        // likes notification.
        manager.notify("chat", 1, notification);
        manager.notify("likes", 2, notification);
        manager.notify("chat", 3, notification);

        call("pushNotification.close", "{\"tag\": \"chat\"}", "cb");

        StatusBarNotification[] left = manager.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("likes", left[0].getTag());
    }

    @Test
    public void passwordManagerCallsKeepTheirIds() throws Exception {
        // Each password manager action keeps its callback id in a field of its own, so the three
        // pending replies don't overwrite each other.
        call("passwordManager.store", "{\"login\": \"ann\", \"password\": \"secret\"}", "store1");
        call("passwordManager.keychain", "{\"login\": \"ann\"}", "keychain1");
        call("passwordManager.logins", "{}", "logins1");
        assertEquals("store1", activity.storePasswordCallbackId);
        assertEquals("keychain1", activity.keychainCallbackId);
        assertEquals("logins1", activity.loginsCallbackId);
    }

    @Test
    public void appEventReachesAnalytics() {
        JsLoveApp bridge = (JsLoveApp) shadowOf(activity.webView).getJavascriptInterface("JsLoveApp");
        // The JSON params become event parameters, which the FirebaseAnalytics log line shows as
        // the event name followed by key=value.
        bridge.fireAppEvent("purchase_done", "{\"sku\": \"gold\"}");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.equals("purchase_done sku=gold");
        }
        assertTrue(logged);
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeAndConnection() {
        JsLoveApp bridge = (JsLoveApp) shadowOf(activity.webView).getJavascriptInterface("JsLoveApp");
        // The night qualifier makes the configuration dark, and isNightMode reports that. Removing
        // the active network then makes isOnline false.
        assertTrue(bridge.isNightMode());
        assertTrue(bridge.isOnline());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(bridge.isOnline());
    }
}
