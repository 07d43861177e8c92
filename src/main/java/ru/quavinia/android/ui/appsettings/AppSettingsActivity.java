/*
 * Settings screen that lets the user switch the launcher entry between two splash components and
 * turn on biometric login. A button click checks what the device can authenticate with.
 * startBiometricFlow then makes sure an AES key exists in the Android keystore, picks encrypt or
 * decrypt from what AppPreferences already holds, builds the prompt and a cipher, and opens
 * BiometricPrompt with that cipher. A successful prompt marks biometric login as enabled in
 * AppPreferences and closes the screen. When no biometric is enrolled on API 30 and up, the system
 * enrollment screen is launched and onActivityResult restarts the flow.
 */
package ru.quavinia.android.ui.appsettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.ToastHelper;
import ru.quavinia.dating.R;

public class AppSettingsActivity extends AppCompatActivity {
    private static final String TAG = AppSettingsActivity.class.toString();
    /**
     * Alias of the AES key in AndroidKeyStore; getSecretKey, generateSecretKey and the
     * invalidation handler in getCipher must all use this same alias or they would act on
     * different keys.
     */
    private static final String KEY_FILE_NAME = "androidx.browser.trusted.sharing.KEY_FILE_NAME";
    ConstraintLayout standardLayout;
    ConstraintLayout calcLayout;
    AppCompatImageView closeIcon;
    Button biometricButton;
    TextView secretText;

    /**
     * The prompt is created once in onCreate, while promptInfo is rebuilt on every
     * startBiometricFlow call just before authenticate reads it.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Both flags start true and are set false only by the decrypt branches of startBiometricFlow;
     * within this class they are read only by the success log.
     */
    boolean isEncrypt = true;
    boolean isEncryptDeviceCreds = true;

    /**
     * Returns true only when a strong biometric or the device credential can be used; every other
     * status returns false. For the none-enrolled case the result depends on API level: from 30 it
     * opens enrollment and returns false, from 23 to 29 it is whether a screen lock is set, below
     * 23 it is true.
     */
    private boolean checkBiometricSupport() {
        // Because the mask combines both authenticators, a device with a screen lock but no
        // enrolled biometric can still report success.
        int canAuthenticateStatus = BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_STRONG
                | Authenticators.DEVICE_CREDENTIAL);

        Log.d(TAG, "-------> checkBiometricSupport() canAuthenticateStatus = "
                + canAuthenticateStatus);

        switch (canAuthenticateStatus) {
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                Log.e(TAG, "----> biometric msg = 'BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED'");
                break;
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                Log.e(TAG, "----> biometric msg = 'BIOMETRIC_ERROR_UNSUPPORTED'");
                break;
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                Log.e(TAG, "----> biometric msg = 'BIOMETRIC_STATUS_UNKNOWN'");
                break;
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(TAG, "----> biometric msg = 'App can authenticate using biometrics.'");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e(TAG, "----> biometric msg = 'No biometric features available on this device.'");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e(TAG, "----> biometric msg = 'Biometric features are currently unavailable.'");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e(TAG, "----> biometric msg = 'BIOMETRIC_ERROR_NONE_ENROLLED'");
                // From API 30 the user is sent to enroll; below it the device lock decides
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL);
                    // The enrollment outcome arrives later in onActivityResult under request code
                    // 222; here the switch falls through to return false, so the caller shows its
                    // error toast in the meantime.
                    startActivityForResult(enrollIntent, 222);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    return keyguardManager.isDeviceSecure();
                } else {
                    return true;
                }
                break;
        }
        return false;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Creates an AES/CBC/PKCS7 key under KEY_FILE_NAME that can only be used after user
     * authentication; generateKey stores it in the keystore, so nothing is returned. Called from
     * getSecretKey when the alias is missing, and any provider or parameter failure becomes a
     * RuntimeException.
     */
    @SuppressLint("WrongConstant")
    private void generateSecretKey() {
        Log.d(TAG, "---------> generateSecretKey()");

        int sdkVersionCode = Build.VERSION.SDK_INT;
        KeyGenParameterSpec keyGenParameterSpec = null;

        // Below API 23 the spec stays null and the generator is used without init.
        if (sdkVersionCode >= Build.VERSION_CODES.M) {
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(KEY_FILE_NAME,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setUserAuthenticationRequired(true);


            // setInvalidatedByBiometricEnrollment is only available from API level 24.
            if (sdkVersionCode >= Build.VERSION_CODES.N) {
                // Enrolling a new biometric then permanently invalidates the key, which getCipher
                // detects through KeyPermanentlyInvalidatedException and recreates.
                builder.setInvalidatedByBiometricEnrollment(true);
            }

            if (sdkVersionCode >= Build.VERSION_CODES.R) {
                // A duration of 0 means each cryptographic use needs its own authentication, so
                // the cipher has to be authorised through the CryptoObject of a prompt; either a
                // strong biometric or the device credential can unlock it.
                builder.setUserAuthenticationParameters(0 /* duration */,
                        KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
            }
            keyGenParameterSpec = builder.build();
        }

        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.e(TAG, "---------> generateSecretKey() exception = " + e.getMessage());
            throw new RuntimeException(e);
        }

        try {
            if (sdkVersionCode >= Build.VERSION_CODES.M) {
                keyGenerator.init(keyGenParameterSpec);
            }
            keyGenerator.generateKey();
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "---------> generateSecretKey() exception = " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the keystore, creates the key on first use, and returns it by alias, so repeated calls
     * give the same key until its entry is deleted. Keystore failures surface as RuntimeException.
     */
    private SecretKey getSecretKey() {
        Log.d(TAG, "---------> getSecretKey()");

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            //generate Key to keyStore
            if (!keyStore.containsAlias(KEY_FILE_NAME)) {
                generateSecretKey();
            }
            // Keys in AndroidKeyStore are fetched without a password, hence null.
            return ((SecretKey)keyStore.getKey(KEY_FILE_NAME, null));
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException
                | UnrecoverableKeyException e) {
            Log.e(TAG, "---------> getSecretKey() exception = " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * The prompt is bound to this activity and must exist before any authenticate call, which is
     * why onCreate builds it before wiring the button.
     */
    private void initBiometricPrompt() {
        // Колбэки аутентификации выполняются в основном потоке
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(AppSettingsActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            /**
             * Ошибка при аутентификации
             *
             * @param errorCode    - код выбранной ошибки
             * @param errString    - описание ошибки
             */
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
            }

            /**
             * При всяком успешном опыте идентификации по биометрическим показателям
             *
             * @param result - результат биометрии
             */
            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getApplicationContext(),
                        "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "---------> onAuthenticationSucceeded() isEncrypt = " + isEncrypt
                        + " | isEncryptDeviceCreds = " + isEncryptDeviceCreds
                        + "| authType = " + result.getAuthenticationType());

                // Only this flag is saved; the authorised cipher inside result is not used to
                // encrypt or decrypt anything here.
                AppPreferences.getInstance().setBiometricEnabled(true);

                closeActivity();
            }

            /**
             * Аутентификация не пройдена
             */
            @Override
            public void onAuthenticationFailed() {
                // Reported for a recognised but rejected attempt; the prompt stays open so the
                // user can try again.
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Authentication failed",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher over the keystore key. In encrypt mode the provider picks the
     * IV and it is saved to AppPreferences; in decrypt mode that saved IV is read back, so
     * decrypting depends on an earlier encrypt with the same key. The returned cipher is
     * initialised but becomes usable only after the prompt succeeds.
     */
    private Cipher getCipher(int mode) {
        try {
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            /**
             * IvParameterSpec требуется для мода CBC, чтобы расшифровать вход.
             * инициализационный вектор (IV).
             */
            if (mode == Cipher.ENCRYPT_MODE) {
                SecretKey secretKey = getSecretKey();
                Log.d(TAG, "--------> secretKey#1 = " + secretKey);
                // No IV is passed, so the provider generates a random one, read back below through
                // the cipher parameters.
                cipher.init(mode, secretKey);

                AlgorithmParameters params = cipher.getParameters();
                IvParameterSpec spec = params.getParameterSpec(IvParameterSpec.class);
                byte[] iv = spec.getIV();
                // Overwrites any earlier IV, so data encrypted before this call can no longer be
                // decrypted with the stored value.
                AppPreferences.getInstance().setIv(iv);
            } else {
                SecretKey secretKey = getSecretKey();
                Log.d(TAG, "--------> secretKey#2 = " + secretKey);
                cipher.init(mode, secretKey, new IvParameterSpec(AppPreferences.getInstance().getIv()));
            }
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.d(TAG, "---------> getCipher() e = " + e.getMessage());
            throw new RuntimeException(e);
        } catch (KeyPermanentlyInvalidatedException e) {
            // A newly enrolled biometric invalidates the key: it is deleted, and made again
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(KEY_FILE_NAME);
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException ex) {
                throw new RuntimeException(ex);
            }
            return getCipher(mode);
        } catch (InvalidParameterSpecException | InvalidKeyException |
                InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Рассмотрим отображение окна запроса биометрии. В этом примере мы устанавливаем заголовок, подзаголовки и текст кнопки
     */
    private void initPromptInfo(int biometricType, boolean isNegative) {
        // biometricType is the allowed-authenticator mask; isNegative adds a Cancel button, which
        // the library requires when DEVICE_CREDENTIAL is not in the mask and rejects when it is.
        Log.d(TAG, "----------> initPromptInfo: isSetNegativeText =  " + isNegative);
        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app")
                .setSubtitle("Log in using your biometric credential")
                .setAllowedAuthenticators(biometricType)
                .setConfirmationRequired(true);
        if (isNegative) {
            Log.d(TAG, "----------> setNegativeButtonText: Use account password");
            promptBuilder.setNegativeButtonText("Cancel");
        }

        promptInfo = promptBuilder.build();
    }

    private void onStandardLayoutClick(View view) {
        enableOldIcon();
    }

    private void onCalcLayoutClick(View view) {
        enableNewIcon();
    }

    private static void onCloseClick(Activity activity, View view) {
        activity.finish();
    }

    /**
     * When the check fails, including the moment enrollment has just been launched, the user only
     * gets an error toast.
     */
    private void onBiometricButtonClick(View view) {
        boolean isSupported = checkBiometricSupport();
        Log.d(TAG, "----------> isBiometricSupported = " + isSupported);

        if (isSupported) {
            startBiometricFlow();
        } else {
            ToastHelper.showError(this, "Biometric and device pin are not supported!");
        }
    }

    // Switches the launcher entry from SplashActivity to its alias
    private void enableNewIcon() {
        PackageManager p = getPackageManager();
        // Disabling one entry and enabling the other keeps exactly one of the two visible;
        // DONT_KILL_APP asks the system not to stop the process because of the change.
        ComponentName componentName = new ComponentName(this, "ru.quavinia.android.ui.splash.SplashActivity");
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ComponentName componentName2 = new ComponentName(this, "ru.quavinia.android.ui.splash.SplashActivityAlias1");
        p.setComponentEnabledSetting(componentName2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(AppSettingsActivity.this, "Enable New Icon", Toast.LENGTH_LONG).show();
    }

    // Switches the launcher entry back from the alias to SplashActivity
    private void enableOldIcon() {
        PackageManager p = getPackageManager();
        ComponentName componentName = new ComponentName(this, "ru.quavinia.android.ui.splash.SplashActivity");
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        ComponentName componentName2 = new ComponentName(this, "ru.quavinia.android.ui.splash.SplashActivityAlias1");
        p.setComponentEnabledSetting(componentName2, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(AppSettingsActivity.this, "Enable Old Icon", Toast.LENGTH_LONG).show();
    }

    /**
     * Chooses the prompt and cipher mode from AppPreferences. With stored encrypted data it
     * decrypts using a strong biometric and a Cancel button. Otherwise, with stored
     * device-credential data, it decrypts using the device credential only. Otherwise it is first
     * setup and it encrypts. promptInfo is built before the cipher, and both are passed to
     * authenticate together.
     */
    private void startBiometricFlow() {
        Log.d(TAG, "------------> startBiometricFlow()");

        // Called only for its side effect of creating the key if it is missing.
        getSecretKey();

        byte[] encryptedData = AppPreferences.getInstance().getEncryptedData();
        int authType = BiometricManager.Authenticators.BIOMETRIC_STRONG;
        // Decrypt when data is already stored, encrypt on first setup
        int cipherMode = Cipher.DECRYPT_MODE;

        if (encryptedData != null) {
            isEncrypt = false;
            authType = BiometricManager.Authenticators.BIOMETRIC_STRONG;
            Log.d(TAG, "-------> initPromptInfo #1");
            initPromptInfo(authType, true);
        } else {
            if (AppPreferences.getInstance().getEncryptedDeviceCredsData() != null) {
                isEncryptDeviceCreds = false;
                Log.d(TAG, "-------> initPromptInfo #2");
                // DEVICE_CREDENTIAL alone allows no negative button, hence false.
                initPromptInfo(BiometricManager.Authenticators.DEVICE_CREDENTIAL, false);
                authType = BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            } else {
                Log.d(TAG, "-------> initPromptInfo #3");
                // A crypto prompt takes the device credential from API 30 on; before it,
                // biometrics alone with a cancel button
                boolean isCredentialAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
                // Example: on API 30 the mask is BIOMETRIC_STRONG | DEVICE_CREDENTIAL with no
                // Cancel button; on API 28 it is BIOMETRIC_STRONG with Cancel.
                authType = isCredentialAllowed ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL : BiometricManager.Authenticators.BIOMETRIC_STRONG;
                initPromptInfo(authType, !isCredentialAllowed);
                cipherMode = Cipher.ENCRYPT_MODE;
            }
        }

        Cipher cipher = getCipher(cipherMode);
        // The cipher is wrapped in the CryptoObject so that a successful prompt authorises this
        // exact instance for the key.
        biometricPrompt.authenticate(promptInfo,
                new BiometricPrompt.CryptoObject(cipher));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "---------> onActivityResult() requestCode = " + requestCode
                + " | resultCode = " + resultCode);

        //Обработчик для активити по биометрии.
        if (requestCode == 222) {
            //Биометрия настроена корректно.
            if (resultCode == RESULT_OK) {
                startBiometricFlow();
            } else {
                Log.e(TAG, "-------------> user rejected biometric ");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_app_settings);
        standardLayout = findViewById(R.id.standard_layout);
        calcLayout = findViewById(R.id.calc_layout);
        closeIcon = findViewById(R.id.close_icon);
        biometricButton = findViewById(R.id.biometric_button);
        secretText = findViewById(R.id.secret_text);

        // Must come before the listeners so that a button click cannot reach startBiometricFlow
        // with a null prompt.
        initBiometricPrompt();

        // init listeners
        standardLayout.setOnClickListener(this::onStandardLayoutClick);
        calcLayout.setOnClickListener(this::onCalcLayoutClick);
        closeIcon.setOnClickListener(view -> onCloseClick(this, view));
        biometricButton.setOnClickListener(this::onBiometricButtonClick);
    }
}
