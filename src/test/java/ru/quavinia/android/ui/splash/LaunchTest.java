/*
 * Starts as the launcher would: it resolves the package's launch intent, builds SplashActivity,
 * then builds the AppWebActivity that the splash asked to start. It checks that the WebView in the
 * content view has the JsLoveApp interface and the expected URL, and prints both.
 */
package ru.quavinia.android.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import ru.quavinia.android.ui.AppWebActivity;

/**
 * The start, as the launcher does it: SplashActivity opens AppWebActivity, whose WebView loads
 * the server URL with the JsLoveApp bridge. Prints what it loaded (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensWebScreen() {
        // The launch intent comes from the manifest's launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.quavinia.dating");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Robolectric only records the started intent, so the web screen is built from it by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppWebActivity.class.getName(), next.getComponent().getClassName());

        AppWebActivity web = Robolectric.buildActivity(AppWebActivity.class, next).setup().get();
        ViewGroup content = web.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content view.
        WebView webView = (WebView) content.getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("WebView loaded: " + shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("JsLoveApp"));
        System.out.println("JavaScript interface: JsLoveApp");
        // The URL is checked after being printed, so the printout shows even when this fails.
        assertEquals("https://portal.example", shadow.getLastLoadedUrl());
    }
}
