package ru.quavinia.android.ui.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import ru.quavinia.dating.R;

/**
 * BiometricActivity through BiometricUtils, and the settings screen's biometric button.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricActivityTest {

    private static boolean promptShown(BiometricActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null;
    }

    @Test
    public void promptStartsOnOpenAndErrorsShowTheRetryRow() {
        BiometricActivity activity = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        assertTrue(promptShown(activity));
        assertEquals(View.GONE, activity.repeatLayout.getVisibility());

        activity.biometricListener.onAuthenticationFailed();
        assertEquals(View.VISIBLE, activity.repeatLayout.getVisibility());

        activity.biometricListener.onAuthenticationError(BiometricPrompt.ERROR_NO_BIOMETRICS, "none");
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("biometricDisabled", false));
    }

    @Test
    public void initFlagSkipsThePromptAndBackCancels() {
        Intent intent = new Intent().putExtra("isInitBiometric", true);
        BiometricActivity activity = Robolectric.buildActivity(BiometricActivity.class, intent).setup().get();
        assertTrue(!promptShown(activity));
        assertEquals(View.VISIBLE, activity.repeatLayout.getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void settingsButtonWithoutBiometricsShowsTheErrorToast() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        activity.findViewById(R.id.biometric_button).performClick();
        View toast = ShadowToast.getLatestToast().getView();
        assertNotNull(toast);
        assertEquals("Biometric and device pin are not supported!", ((TextView) toast.findViewById(R.id.text)).getText().toString());
    }
}
