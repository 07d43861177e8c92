/*
 * Drives several features of AppWebActivity through the page bridge under Robolectric and checks
 * what they visibly do. The features are the debug panel dialog, the app settings screen with icon
 * switching, the web file chooser with a camera option, native Google sign-in and the in-app
 * review request. Each test starts from the activity that BridgeTestBase launches and sends an
 * action with call. It then reads dialogs, started intents, component states, preferences, cookies
 * or log lines. Several tests depend on the order of their steps, because one result of a flow
 * must be consumed before the next request is made.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.quavinia.android.ui.appsettings.AppSettingsActivity;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.dating.R;

/**
 * Debug panel, app settings screen, app icon, review, camera chooser and Google sign-in.
 */
public class AppFeaturesTest extends BridgeTestBase {

    /**
     * The two launcher components that the icon switch toggles; after each switch exactly one of
     * them is enabled.
     */
    private static final String SPLASH = "ru.quavinia.android.ui.splash.SplashActivity";
    private static final String ALIAS = "ru.quavinia.android.ui.splash.SplashActivityAlias1";

    /**
     * Reads the component's enabled setting from the package manager, so the settings screen and
     * the seticon action are checked the same way.
     */
    private int state(String className) {
        return activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, className));
    }

    @Test
    public void debugPanelStoresTheUrlAndReloads() throws Exception {
        call("panel.debug", "", "cb");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText url = dialog.findViewById(R.id.web);
        // The panel opens prefilled with the current web address.
        assertEquals("https://portal.example", url.getText().toString());

        // An address whose host ends in a dot is refused: the dialog stays open and a toast is
        // shown.
        url.setText("https://test.portal.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertNotNull(ShadowToast.getLatestToast());

        // A valid address with the debug session box ticked is saved together with the login. It
        // sets the debug cookie for the new address and reloads the page at its webview path.
        url.setText("https://test.portal.example");
        ((CheckBox) dialog.findViewById(R.id.check_debug_session)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.login)).setText("ann");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("https://test.portal.example", activity.getWebUrl());
        assertEquals("ann", AppPreferences.getInstance().getLoginPassword().first);
        assertEquals("XDEBUG_SESSION=PHPSTORM", CookieManager.getInstance().getCookie("https://test.portal.example"));
        assertEquals("https://test.portal.example/system/webview/", lastScript());

        // with the URL unchanged, the other edits are saved too
        call("panel.debug", "", "cb");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText("bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This check runs without idle, so a save with an unchanged address dismisses the dialog
        // synchronously inside the click.
        assertFalse(dialog.isShowing());
        assertEquals("bob", AppPreferences.getInstance().getLoginPassword().first);
    }

    @Test
    public void settingsScreenAndSetIconSwitchTheLauncherEntry() throws Exception {
        // The action only starts AppSettingsActivity. The test builds that activity itself from
        // the started intent, because Robolectric does not launch it.
        call("inapp.initsettingsapp", "", "cb");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), started.getComponent().getClassName());
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, started).setup().get();

        // Each layout click switches the launcher entry at once. The calc layout enables the alias
        // and disables the splash activity, and the standard layout does the reverse.
        settings.findViewById(R.id.calc_layout).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SPLASH));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ALIAS));
        settings.findViewById(R.id.standard_layout).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SPLASH));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ALIAS));
        settings.findViewById(R.id.close_icon).performClick();
        // The close icon finishes the settings screen without touching the component states.
        assertTrue(settings.isFinishing());

        // The page can make the same switch with one name in a JSON array, and it yields the same
        // component states.
        call("inapp.seticon", "[\"calc\"]", "cb");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SPLASH));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ALIAS));
        call("inapp.seticon", "[\"standard\"]", "cb");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SPLASH));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ALIAS));
    }

    @Test
    public void cameraChooserOpensTheCameraOnceThenTheSystemChooser() throws Exception {
        // Arms the next file chooser to open the camera. The second chooser request below shows
        // that this happens only once.
        call("camera.show_chooser", "", "cam");
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();
        // Minimal params for picking one image in open mode. createIntent supplies the content
        // intent the app may wrap in a system chooser.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // The first request starts the camera with an output URI from the app's file provider.
        // RESULT_OK with no data makes the callback receive that same URI as its single file.
        client.onShowFileChooser(activity.webView, received::add, params);
        Intent camera = finishStarted(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.quavinia.dating.fileprovider", photo.getAuthority());
        assertEquals(photo, received.get(0)[0]);

        // The second request starts ACTION_CHOOSER instead, and a cancel hands null to the
        // callback, which WebView treats as no file chosen.
        client.onShowFileChooser(activity.webView, received::add, params);
        Intent chooser = finishStarted(Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(received.get(1));
    }

    @Test
    public void googleSignInStartsForTheClientAndAnswersTheCallback() throws Exception {
        // credentials is a JSON string nested inside the JSON args, hence the double escaping; gp
        // selects Google sign-in.
        String args = "{\"social\": \"gp\", \"credentials\": \"{\\\"client_id\\\": \\\"web-client\\\","
                + " \\\"response_type\\\": \\\"code\\\", \\\"scope\\\": \\\"email\\\", \\\"state\\\": \\\"s1\\\"}\"}";
        call("auth.native", args, "google");
        // Cancelling the Google sign-in screen answers the google callback with a null result
        // followed by an exception object.
        Intent signIn = finishStarted(Activity.RESULT_CANCELED, null);
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));
        assertTrue(lastScript(), lastScript().startsWith("javascript:google(null, {\"exception\":"));

        try {
            // Any social name other than gp makes call throw, and the message names the network it
            // did not know.
            call("auth.native", "{\"social\": \"vk\", \"credentials\": \"{}\"}", "other");
            fail();
        } catch (Exception expected) {
            assertEquals("Unknown oauth social network name: vk", expected.getMessage());
        }
    }

    @Test
    public void reviewFlowIsRequestedFromPlay() throws Exception {
        // The review request can only be observed as a PlayCore log line naming the package, so
        // the test scans that tag for it.
        call("util.inapp-review", "", "review");
        boolean requested = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
            requested |= item.msg.contains("requestInAppReview (ru.quavinia.dating)");
        }
        assertTrue(requested);
    }
}
