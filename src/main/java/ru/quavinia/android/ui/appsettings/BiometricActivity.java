/*
 * Full-screen lock that asks the user to authenticate through BiometricUtils and reports the
 * outcome to the activity that started it. onCreate wires the views, then either opens the prompt
 * at once or, when the intent carries isInitBiometric true, only shows the retry row. Success
 * finishes with RESULT_OK. An error saying no credential or biometric exists also finishes with
 * RESULT_OK, plus the extra biometricDisabled. Other errors and failures show the retry row, which
 * reopens the prompt, while Back and the exit row finish with RESULT_CANCELED.
 */
package ru.quavinia.android.ui.appsettings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.quavinia.android.utils.BiometricUtils;
import ru.quavinia.android.utils.DebouncedOnClickListener;
import ru.quavinia.dating.R;

public class BiometricActivity extends AppCompatActivity {

    private static final String TAG = BiometricActivity.class.toString();
    AppCompatImageView biometricImageView;
    TextView exitAppText;
    TextView repeatBioText;
    TextView bioErrorText;
    ConstraintLayout repeatLayout;
    ConstraintLayout exitAppLayout;

    BiometricUtils biometricUtils;
    /**
     * Read from the launch intent; when true no prompt opens on start and the user must tap retry.
     */
    boolean isInitBiometric = false;

    private void onExitAppClick(View view) {
        onBackPressed();
    }

    /**
     * The retry row and error text are shown and hidden together; within this class they are only
     * ever shown.
     */
    private void updateRetryVisibility(boolean isEnabled) {
        repeatLayout.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        bioErrorText.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Reuses the BiometricUtils built in onCreate, creating one only if it is null.
     */
    private void startBioPrompt() {
        Log.d(TAG, "--------> startBioPromt() isDisableTouchEvents true");

        if (biometricUtils == null) {
            biometricUtils = new BiometricUtils(this, biometricListener);
        }
        biometricUtils.authenticate();

        // Replaces the listener set in onCreate with an equivalent 500 ms debounced one on every
        // call.
        repeatLayout.setOnClickListener(new DebouncedOnClickListener(500L) {
            @Override
            public void onDebouncedClick(View v) {
                Log.d(TAG, "---------> repeatTextView.clicked() #2");
                startBioPrompt();
            }
        });
    }

    BiometricUtils.BiometricListener biometricListener = new BiometricUtils.BiometricListener() {
        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            Toast.makeText(getApplicationContext(),
                    "Authentication succeeded!", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "---------> onAuthenticationSucceeded()");
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onAuthenticationError(int errorCode,
                      @NonNull CharSequence errString) {
            Log.e(TAG, "--------> onAuthenticationError() "
                    + "errorCode = " + errorCode + " | errString = " + errString);

            // Either error means the device has nothing to authenticate with, so the caller gets
            // RESULT_OK with biometricDisabled set to true and is not kept behind this screen.
            if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
                    || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                Intent intent = new Intent();
                intent.putExtra("biometricDisabled", true);
                setResult(RESULT_OK, intent);

                finish();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();

                updateRetryVisibility(true);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            Toast.makeText(getApplicationContext(), "Authentication failed",
                    Toast.LENGTH_SHORT)
                    .show();

            updateRetryVisibility(true);
        }
    };



    @Override
    public void onBackPressed() {
        Log.d(TAG, "-----------> onBackPressed()");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric);

        Log.d(TAG, "----------> BiometricActivity onCreate()");

        // init views
        biometricImageView = findViewById(R.id.bio_image_view);
        exitAppText = findViewById(R.id.exit_app_text_view);
        repeatBioText = findViewById(R.id.repeat_bio_text_view);
        bioErrorText = findViewById(R.id.bio_error_text_view);
        repeatLayout = findViewById(R.id.repeat_layout);
        exitAppLayout = findViewById(R.id.exit_app_layout);

        biometricUtils = new BiometricUtils(this, biometricListener);

        // listeners
        exitAppLayout.setOnClickListener(view -> onExitAppClick(view));
        repeatLayout.setOnClickListener(new DebouncedOnClickListener(500L) {
            @Override
            public void onDebouncedClick(View v) {
                Log.d(TAG, "---------> repeatTextView.clicked()");
                startBioPrompt();
            }
        });

        // get extra
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // getBoolean returns false when the key is absent, so a missing extra behaves the
                // same as false.
                boolean isInitBiometricFlag = bundle.getBoolean("isInitBiometric");

                if (isInitBiometricFlag) {
                    isInitBiometric = true;
                    Log.d(TAG, "--------> isInitBiometric = true");
                }
            } else {
                Log.e(TAG, "----------> extras is null !");
            }
        } else {
            Log.e(TAG, "----------> getIntent() is null !");
        }

        // init biometric
        if (!isInitBiometric) {
            startBioPrompt();
        } else {
            updateRetryVisibility(true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "--------> onDestroy()");
        setResult(RESULT_CANCELED);
        super.onDestroy();
    }
}
