package ru.quavinia.android.ui.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.security.keystore.KeyGenParameterSpec;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ru.quavinia.android.utils.AppPreferences;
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

    @Test
    public void settingsButtonWithBiometricsMakesTheKeyAndShowsThePrompt() throws Exception {
        Security.addProvider(new TestKeyStore());
        try {
            AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
            ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
            biometrics.setCanAuthenticate(true);
            activity.findViewById(R.id.biometric_button).performClick();
            assertTrue(TestKeyStore.keys.containsKey("androidx.browser.trusted.sharing.KEY_FILE_NAME"));
            assertNotNull(AppPreferences.getInstance().getIv());
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /** The JVM has no AndroidKeyStore: this one keeps AES keys in memory by alias. */
    public static class TestKeyStore extends Provider {
        static final Map<String, Key> keys = new HashMap<>();

        public TestKeyStore() {
            super("AndroidKeyStore", "1.0", "in-memory key store for tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                keys.put(alias, key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            public void engineSetCertificateEntry(String alias, Certificate cert) { }
            public void engineDeleteEntry(String alias) { keys.remove(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            public int engineSize() { return keys.size(); }
            public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(OutputStream stream, char[] password) { }
            public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
