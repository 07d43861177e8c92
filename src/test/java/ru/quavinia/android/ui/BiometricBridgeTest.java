/*
 * Checks how the bridge's biometric actions start BiometricActivity and turn its result into a
 * boolean callback. It also checks how they keep the biometric_enabled flag in the app_preferences
 * file. Each started activity is answered with finishStarted, which hands the result back to
 * AppWebActivity before the reply is read.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

import ru.quavinia.android.ui.appsettings.BiometricActivity;

/**
 * bio.setup_auth and bio.init_on_login through the bridge and BiometricActivity's result.
 */
public class BiometricBridgeTest extends BridgeTestBase {

    /**
     * Opens the preferences file by name, so the test reads exactly what the activity stored.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void setupStoresTheSettingOnSuccessAndClearsItWhenDisabled() throws Exception {
        call("bio.setup_auth", "[true]", "setup");
        // RESULT_OK with no data counts as success: the callback gets true and the flag is stored.
        Intent started = finishStarted(Activity.RESULT_OK, null);
        assertEquals(BiometricActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("javascript:setup(true)", lastScript());
        assertTrue(prefs().getBoolean("biometric_enabled", false));

        call("bio.setup_auth", "[true]", "disabled");
        // RESULT_OK with the biometricDisabled extra answers false and clears the flag, so the
        // result code alone does not decide the answer.
        finishStarted(Activity.RESULT_OK, new Intent().putExtra("biometricDisabled", true));
        assertEquals("javascript:disabled(false)", lastScript());
        assertFalse(prefs().getBoolean("biometric_enabled", true));

        call("bio.setup_auth", "[true]", "cancel");
        // A cancelled activity answers false.
        finishStarted(Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cancel(false)", lastScript());
    }

    @Test
    public void setupOffAnswersFalseAtOnce() throws Exception {
        // commit writes synchronously, so the flag is already set when the action runs.
        prefs().edit().putBoolean("biometric_enabled", true).commit();
        // Turning setup off starts no activity; it answers false and clears the flag at once.
        call("bio.setup_auth", "[false]", "off");
        assertEquals("javascript:off(false)", lastScript());
        assertFalse(prefs().getBoolean("biometric_enabled", true));
    }

    @Test
    public void loginAnswersWithTheResult() throws Exception {
        call("bio.init_on_login", "[true]", "login");
        // The login call marks the activity as in biometric login before any result arrives, and
        // later answers with that result.
        assertTrue(activity.isBiometricOnLogin);
        finishStarted(Activity.RESULT_OK, null);
        assertEquals("javascript:login(true)", lastScript());
    }
}
