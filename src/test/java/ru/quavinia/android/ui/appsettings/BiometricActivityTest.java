/*
 * Drives BiometricActivity and the biometric button on AppSettingsActivity under Robolectric.
 * Prompt state is read from the fragment that androidx BiometricPrompt adds, and the retry row and
 * result intent from the activity. Making a key needs an AndroidKeyStore provider, which the JVM
 * lacks, so the nested TestKeyStore registers JCA services under that name. It keeps keys in a
 * static map shared by its KeyStore and KeyGenerator parts. The tests that use it add the
 * provider, run the button and remove it by name in finally.
 */
package ru.quavinia.android.ui.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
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
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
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

import javax.crypto.CipherSpi;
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

    /**
     * The alias the app's biometric key is stored under; tests look it up in TestKeyStore.keys.
     */
    private static final String KEY_ALIAS = "androidx.browser.trusted.sharing.KEY_FILE_NAME";

    /**
     * BiometricPrompt adds its fragment under this tag, so its presence means the prompt is
     * showing.
     */
    private static boolean promptShown(BiometricActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null;
    }

    @Test
    public void promptStartsOnOpenAndErrorsShowTheRetryRow() {
        // setup runs create, start and resume, so the prompt is already started here.
        BiometricActivity activity = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        assertTrue(promptShown(activity));
        assertEquals(View.GONE, activity.repeatLayout.getVisibility());

        // A single failed attempt only shows the retry row; it does not finish.
        activity.biometricListener.onAuthenticationFailed();
        assertEquals(View.VISIBLE, activity.repeatLayout.getVisibility());

        // ERROR_NO_BIOMETRICS finishes the activity with biometricDisabled set to true in the
        // result.
        activity.biometricListener.onAuthenticationError(BiometricPrompt.ERROR_NO_BIOMETRICS, "none");
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("biometricDisabled", false));
    }

    @Test
    public void initFlagSkipsThePromptAndBackCancels() {
        // isInitBiometric skips the automatic prompt, so the retry row is visible from the start.
        Intent intent = new Intent().putExtra("isInitBiometric", true);
        BiometricActivity activity = Robolectric.buildActivity(BiometricActivity.class, intent).setup().get();
        assertTrue(!promptShown(activity));
        assertEquals(View.VISIBLE, activity.repeatLayout.getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void settingsButtonWithoutBiometricsShowsTheErrorToast() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Shadow.extract gives the Robolectric shadow, whose setCanAuthenticate decides what the
        // manager reports to the app.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        activity.findViewById(R.id.biometric_button).performClick();
        View toast = ShadowToast.getLatestToast().getView();
        assertNotNull(toast);
        // The message is read from the toast's own view through R.id.text.
        assertEquals("Biometric and device pin are not supported!", ((TextView) toast.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void settingsButtonWithBiometricsMakesTheKeyAndShowsThePrompt() throws Exception {
        // addProvider puts it last, which is enough here because only this provider offers a
        // KeyStore named AndroidKeyStore.
        Security.addProvider(new TestKeyStore());
        try {
            AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
            ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
            biometrics.setCanAuthenticate(true);
            activity.findViewById(R.id.biometric_button).performClick();
            assertTrue(TestKeyStore.keys.containsKey(KEY_ALIAS));
            // Setting up the cipher stores an IV in the preferences.
            assertNotNull(AppPreferences.getInstance().getIv());
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        } finally {
            // Removing by name keeps the provider out of later tests.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void keyInvalidatedByANewEnrollmentIsReplaced() throws Exception {
        // Position 1 makes StaleKeyCipher the first provider Cipher tries for
        // AES/CBC/PKCS7Padding, so its exception is the one met for the stale key.
        Security.insertProviderAt(new TestKeyStore(), 1);
        try {
            // The stale key is placed before the screen starts, as if it had been made before a
            // new enrollment.
            TestKeyStore.keys.put(KEY_ALIAS, TestKeyStore.STALE);
            AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
            ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
            biometrics.setCanAuthenticate(true);
            activity.findViewById(R.id.biometric_button).performClick();
            // A new key now sits under the alias, made by Generator after the stale one was
            // refused.
            assertNotSame(TestKeyStore.STALE, TestKeyStore.keys.get(KEY_ALIAS));
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        } finally {
            Security.removeProvider("AndroidKeyStore");
            // The map is static and outlives the test, so it is emptied here.
            TestKeyStore.keys.clear();
        }
    }

    /** The JVM has no AndroidKeyStore: this one keeps AES keys in memory by alias. */
    public static class TestKeyStore extends Provider {
        /**
         * Static because JCA builds Store and Generator instances on its own from class names, and
         * both must see the same keys.
         */
        static final Map<String, Key> keys = new HashMap<>();

        public TestKeyStore() {
            // The provider name is what KeyStore.getInstance and Security.removeProvider look it
            // up by.
            super("AndroidKeyStore", "1.0", "in-memory key store for tests");
            // JCA creates these classes by name through a public no-argument constructor, so they
            // are public static nested classes.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
            put("Cipher.AES/CBC/PKCS7Padding", StaleKeyCipher.class.getName());
        }

        /** A key that a new biometric enrollment has invalidated; too short for any other provider. */
        static final SecretKey STALE = new SecretKeySpec(new byte[1], "AES");

        /** Refuses the stale key as Android's cipher does, and leaves other keys to the next provider. */
        public static class StaleKeyCipher extends CipherSpi {
            protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
                // Never initialises: the stale key, compared by identity, gets
                // KeyPermanentlyInvalidatedException, and any other key gets InvalidKeyException,
                // so Cipher moves on to the next provider that offers the transformation.
                throw key == STALE ? new KeyPermanentlyInvalidatedException() : new InvalidKeyException("not stale");
            }
            protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
                // Every init form ends in the same check.
                engineInit(opmode, key, random);
            }
            protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
                engineInit(opmode, key, random);
            }
            /**
             * Init always throws, so none of the methods below ever does real work.
             */
            protected void engineSetMode(String mode) { }
            protected void engineSetPadding(String padding) { }
            protected int engineGetBlockSize() { return 16; }
            protected int engineGetOutputSize(int inputLen) { return 0; }
            protected byte[] engineGetIV() { return null; }
            protected AlgorithmParameters engineGetParameters() { return null; }
            protected byte[] engineUpdate(byte[] input, int offset, int len) { return null; }
            protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) { return 0; }
            protected byte[] engineDoFinal(byte[] input, int offset, int len) { return null; }
            protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) { return 0; }
        }

        /**
         * Makes 32-byte random AES keys and stores each under the alias taken from its
         * KeyGenParameterSpec.
         */
        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // Any other spec type fails this cast with ClassCastException; the other init
                // forms leave alias as it was.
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
                // Storing under the alias is what lets Store.engineGetKey return the key later;
                // without a spec init the alias is null.
                keys.put(alias, key);
                return key;
            }
        }

        /**
         * Holds key entries only: certificate lookups give null, byte-array keys and certificate
         * entries are dropped, and load and store do nothing, so a load with null works.
         */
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
