/*
 * Hosts the app's single WebView screen and carries out the native side of the bridge. onCreate
 * turns on JavaScript and DOM storage and installs JsLoveApp with a BridgeListener. It then wires
 * the PayInfoController's sku and location LiveData to page callbacks and loads either the
 * intent's URI or the stored web URL. BridgeListener writes callback ids and flags into the
 * package-private fields and calls the job methods here. Answers from permission dialogs, settings
 * screens, sign-in, camera and picker come back through onRequestPermissionsResult and
 * onActivityResult, which look up the stored id and reply. Most jobs keep a single pending id,
 * while the location lists queue several.
 */
package ru.quavinia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavinia.android.api.model.ShortcutModel;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.repository.XiaomiPayInfoController;
import ru.quavinia.android.ui.appsettings.AppSettingsActivity;
import ru.quavinia.android.ui.appsettings.BiometricActivity;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.NumberUtil;
import ru.quavinia.android.utils.PermissionUtils;
import ru.quavinia.android.utils.SMSAutoHelper;
import ru.quavinia.android.vo.UrlPattern;
import ru.quavinia.dating.R;

/**
 * The web screen: a WebView with the JsLoveApp bridge. BridgeListener receives the page's calls
 * and hands them on to the methods here; replies go back to the page as
 * "javascript:callback(result)" or, for an error, "javascript:callback(null, error)".
 */
public class AppWebActivity extends AppCompatActivity {

    private static final String TAG = "AppWebActivity";
    /**
     * These are the two launcher entry points switched by selectAppIcon; after a valid call
     * exactly one of them is enabled.
     */
    private static final String SPLASH = "ru.quavinia.android.ui.splash.SplashActivity";
    private static final String SPLASH_ALIAS = "ru.quavinia.android.ui.splash.SplashActivityAlias1";

    /**
     * These two codes are package-private because BridgeListener passes them itself when it opens
     * the permission dialog or the settings screen; the other codes are used only inside this
     * class.
     */
    static final int REQUEST_LOCATION_SETTINGS = 3;
    static final int REQUEST_LOCATION_PERMISSION = 5;
    private static final int REQUEST_BIOMETRIC = 10;
    private static final int REQUEST_PUSH_PERMISSION = 11;
    private static final int REQUEST_PUSH_SETTINGS = 12;
    private static final int REQUEST_SMS_CONSENT = 13;
    private static final int REQUEST_GOOGLE_SIGN_IN = 14;
    private static final int REQUEST_CAMERA = 15;
    private static final int REQUEST_FILE_CHOOSER = 16;

    /**
     * Both fields refer to this activity; BridgeListener reads them where a Context or an Activity
     * is needed.
     */
    Context context;
    Activity activity;
    WebView webView;
    AppPreferences preferences;
    PayInfoController payInfoController;
    List<UrlPattern> urlPatterns;

    /**
     * BridgeListener sets this flag after loading the init start URL. The next onPageFinished
     * clears it and wipes the back history, so going back does not return to pages from before
     * that load.
     */
    boolean clearHistoryOnLoad;
    /**
     * This is true in the biometric login flow and false in setup; onActivityResult turns the
     * stored biometric preference on only when it is false.
     */
    boolean isBiometricOnLogin;
    /**
     * While this is false, sendSmsCode drops codes coming from the SMS receiver or the consent
     * screen.
     */
    boolean isOtpWaiting;
    /**
     * One-shot flag: the next file chooser request opens the camera instead of the picker and
     * resets the flag.
     */
    boolean isShowOnlyCameraChooser;

    /**
     * These hold the ids of the page functions waiting on each job. Each field holds one id, so a
     * second request made before the reply overwrites the first, and only the latest caller is
     * answered.
     */
    String keychainCallbackId;
    String storePasswordCallbackId;
    String startUrl;
    String loginsCallbackId;
    String socialProviderId;
    String purchaseCallbackId;
    String biometricCallbackId;
    String smsCallbackId;
    String cameraCallbackId;
    String googleSignInCallbackId;
    String skusCallbackId;
    String invoiceCallbackId;
    String pushPermissionCallbackId;
    String pushSettingsCallbackId;
    /**
     * onNativeOauth sets this before startGoogleSignIn. Its clientId and scope build the request,
     * and its state is echoed back when the result returns.
     */
    JsLoveApp.Credentials googleCredentials;

    /**
     * These lists are answered all at once by the permission or settings result and then cleared,
     * so every call made while the dialog was open gets the same reply.
     */
    final List<String> locationPermissionCallbackIds = new ArrayList<>();
    final List<String> locationSettingsCallbackIds = new ArrayList<>();
    /**
     * Ids waiting for a location fix. requestLocation adds to it on the main thread, and the
     * location observer drains it.
     */
    private final List<String> locationCallbackIds = new ArrayList<>();

    private final Gson gson = new Gson();
    private BroadcastReceiver smsReceiver;
    /**
     * The WebView's pending chooser callback must receive exactly one value, so a new request
     * first answers the old callback with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The camera is told to write the photo to this URI; the URI is returned to the page when the
     * camera reports RESULT_OK.
     */
    private Uri cameraPhotoUri;

    /**
     * A failure to start retrieval reaches the page as an error carrying the exception message. A
     * successful start is only logged, because the code itself arrives later through smsReceiver.
     */
    SMSAutoHelper.SMSListener smsListener = new SMSAutoHelper.SMSListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "-----------> sms retriever started");
        }

        @Override
        public void onFailure(Exception e) {
            Map<String, Object> params = new HashMap<>();
            params.put("exception", e.getMessage());
            sendRequestErrorScript(smsCallbackId, params);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        preferences = AppPreferences.getInstance();

        webView = new WebView(this);
        setContentView(webView);
        // JavaScript and DOM storage are switched on before the first load, because the bridge and
        // the page's storage depend on them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag is reset first, so only the first page that finishes after it was set
                // drops the history.
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The helper always returns true, which tells the WebView that the callback will
                // be answered later from onActivityResult.
                return showFileChooser(callback, params);
            }
        });
        // Page scripts reach this object as JsLoveApp, and WebView calls such interface methods
        // off the main thread, which is why the reply helpers go through runOnUiThread.
        webView.addJavascriptInterface(new JsLoveApp(webView, new BridgeListener(this)), "JsLoveApp");

        payInfoController = new XiaomiPayInfoController(this);
        // Each sku list update is sent as JSON to the id stored by the latest initInApp call.
        payInfoController.getSkus().observe(this, skus -> sendResult(skusCallbackId, gson.toJson(skus)));
        // Every queued caller gets the same fix, with permissionGranted and settingsEnabled
        // reported as true because requestLocation only runs when both hold. The queue is then
        // emptied so a later update does not answer the same callers again.
        payInfoController.getLocation().observe(this, gpsLocation -> {
            for (String callbackId : locationCallbackIds) {
                sendLocationResult(callbackId, gpsLocation.second, true, false, true);
            }
            locationCallbackIds.clear();
        });

        // A data URI, such as one from a shortcut built in createShortcuts, takes precedence over
        // the stored web URL.
        Uri startUri = getIntent().getData();
        webView.loadUrl(startUri != null ? startUri.toString() : getWebUrl());
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only once startSmsListener has run, and unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }

    String getWebUrl() {
        return preferences.getWebUrl();
    }

    void loadStartUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Returns the text between the first '(' and the first ')' of the user agent; for example,
     * "Mozilla/5.0 (Linux; Android 13; X) ..." gives "Linux; Android 13; X". Without a valid pair
     * the whole string is returned, and String.valueOf turns a null agent into "null".
     */
    String getDeviceFromUserAgent() {
        String userAgent = String.valueOf(webView.getSettings().getUserAgentString());
        int start = userAgent.indexOf('(');
        int end = userAgent.indexOf(')');
        return start >= 0 && end > start ? userAgent.substring(start + 1, end) : userAgent;
    }

    // ---- replies to the page

    private void sendResult(String callbackId, Object json) {
        // The argument's string form is pasted straight into the JavaScript call, so it must
        // already be a JavaScript value: a JSONObject, a quoted string, a boolean or
        // JSONObject.NULL. Posting to the UI thread lets any thread call this.
        runOnUiThread(() -> webView.loadUrl("javascript:" + callbackId + "(" + json + ")"));
    }

    void sendRequestResult(String callbackId, Map params) {
        sendResult(callbackId, new JSONObject(params));
    }

    void sendRequestResultWithString(String callbackId, String value) {
        // quote adds the surrounding quotes and escapes, so the value arrives as a JavaScript
        // string; for example, 1234 is sent as "1234" rather than as a number.
        sendResult(callbackId, JSONObject.quote(value));
    }

    /**
     * The error goes in the second argument with null as the first, so the page tells a failure
     * from a result by the null first argument.
     */
    void sendRequestErrorScript(String callbackId, Map params) {
        String json = new JSONObject(params).toString();
        runOnUiThread(() -> webView.loadUrl("javascript:" + callbackId + "(null, " + json + ")"));
    }

    void sendBiometricResult(String callbackId, boolean result) {
        sendResult(callbackId, result);
    }

    void sendDeviceUid(String callbackId, String id) {
        sendRequestResultWithString(callbackId, id);
    }

    void sendSmsRetrieveStop(String callbackId) {
        Map<String, Object> params = new HashMap<>();
        params.put("stopped", true);
        sendRequestResult(callbackId, params);
    }

    void sendPushToken(String token, String callbackId) {
        // A missing token becomes JSON null, so the page receives callback(null) rather than a
        // string.
        sendResult(callbackId, token == null ? JSONObject.NULL : JSONObject.quote(token));
    }

    /**
     * The location is sent as an object with latitude, longitude, accuracy and time, or as null
     * when there is none, together with the three flags. For example, a denied permission gives
     * location null and permissionGranted false.
     */
    void sendLocationResult(String callbackId, Location location, boolean permissionGranted,
                            boolean shouldShowRequestPermission, boolean settingsEnabled) {
        Map<String, Object> params = new HashMap<>();
        if (location != null) {
            Map<String, Object> coords = new HashMap<>();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("time", location.getTime());
            params.put("location", new JSONObject(coords));
        } else {
            params.put("location", JSONObject.NULL);
        }
        params.put("permissionGranted", permissionGranted);
        params.put("shouldShowRequestPermission", shouldShowRequestPermission);
        params.put("settingsEnabled", settingsEnabled);
        sendRequestResult(callbackId, params);
    }

    // ---- jobs started from the bridge

    void openAppSettings(String callbackId) {
        startActivity(new Intent(this, AppSettingsActivity.class));
    }

    /**
     * The id list is only touched on the UI thread, the same thread on which the location observer
     * drains it, and the controller is then asked for a fix.
     */
    void requestLocation(String callbackId, JsLoveApp.LocationTimeout locationTimeout) {
        runOnUiThread(() -> {
            locationCallbackIds.add(callbackId);
            payInfoController.requestLocation(locationTimeout);
        });
    }

    /**
     * The id is stored before the start because onActivityResult reads biometricCallbackId when
     * BiometricActivity returns.
     */
    void startBiometricAuth(String callbackId) {
        biometricCallbackId = callbackId;
        startActivityForResult(new Intent(this, BiometricActivity.class), REQUEST_BIOMETRIC);
    }

    /**
     * Names other than "calc" and "standard" are ignored. "calc" enables the alias and disables
     * the main splash entry, and "standard" does the reverse, so exactly one launcher entry stays
     * enabled.
     */
    void selectAppIcon(String iconName) {
        if (!"calc".equals(iconName) && !"standard".equals(iconName)) {
            return;
        }
        boolean calc = "calc".equals(iconName);
        setComponentEnabled(SPLASH, !calc);
        setComponentEnabled(SPLASH_ALIAS, calc);
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the launcher entry changes.
     */
    private void setComponentEnabled(String className, boolean enabled) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, className),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Each shortcut uses its URL as its id, so two models with the same URL share an id. Each one
     * opens this activity with the URL as its data, which onCreate then loads.
     */
    void createShortcuts(ArrayList<ShortcutModel> shortcutModels) {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (ShortcutModel model : shortcutModels) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()), this, AppWebActivity.class);
            shortcuts.add(new ShortcutInfoCompat.Builder(this, model.getUrl())
                    .setShortLabel(model.getName())
                    .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntent(intent)
                    .build());
        }
        // Removing first makes shortcuts missing from the new list disappear, instead of being
        // kept next to the new ones.
        ShortcutManagerCompat.removeAllDynamicShortcuts(this);
        ShortcutManagerCompat.addDynamicShortcuts(this, shortcuts);
    }

    /**
     * Task listeners run on the main thread by default, and a failed fetch is answered with null.
     */
    void fetchPushToken(String callbackId) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                sendPushToken(task.isSuccessful() ? task.getResult() : null, callbackId));
    }

    void requestPushPermissions(String callbackId) {
        // When the permission is already granted the dialog is skipped; otherwise the id waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            fetchPushToken(callbackId);
        } else {
            pushPermissionCallbackId = callbackId;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PUSH_PERMISSION);
        }
    }

    /**
     * The reply is sent when the settings screen returns, reporting whatever notification state
     * the user left.
     */
    void requestPushSettings(String callbackId) {
        pushSettingsCallbackId = callbackId;
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivityForResult(intent, REQUEST_PUSH_SETTINGS);
    }

    /**
     * One receiver is registered for the activity's lifetime; later calls reuse it, and onDestroy
     * unregisters it.
     */
    void startSmsListener() {
        if (smsReceiver != null) {
            return;
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Any status other than success, such as a timeout, is ignored, and the page gets
                // no reply.
                Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                    return;
                }
                Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                // The consent flow delivers an intent that must be shown first, while automatic
                // retrieval delivers the message text directly.
                if (consentIntent != null) {
                    startActivityForResult(consentIntent, REQUEST_SMS_CONSENT);
                } else {
                    sendSmsCode(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                }
            }
        };
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 the export flag can be passed. The receiver is exported because the
        // broadcast comes from Play services, and SEND_PERMISSION limits who may send it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    /**
     * Only the value that NumberUtil.extractLeadingNumber returns for the message is forwarded,
     * and only while isOtpWaiting is true; a null message is dropped.
     */
    private void sendSmsCode(String message) {
        if (isOtpWaiting && message != null) {
            sendRequestResultWithString(smsCallbackId, NumberUtil.extractLeadingNumber(message));
        }
    }

    /**
     * This needs googleCredentials to have been set by onNativeOauth. The scope string is split on
     * single spaces and each non-empty token adds a Scope, so "email  profile" with two spaces
     * adds two scopes.
     */
    void startGoogleSignIn() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(googleCredentials.clientId);
        if (googleCredentials.scope != null) {
            for (String scope : googleCredentials.scope.split(" ")) {
                if (!scope.isEmpty()) {
                    builder.requestScopes(new Scope(scope));
                }
            }
        }
        startActivityForResult(GoogleSignIn.getClient(this, builder.build()).getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    /**
     * The reply carries the server auth code together with the state from googleCredentials. A
     * cancelled or failed sign-in throws ApiException and is sent as an error with its message.
     */
    private void handleGoogleSignIn(Intent data) {
        Map<String, Object> params = new HashMap<>();
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            params.put("code", account.getServerAuthCode());
            params.put("state", googleCredentials.state);
            sendRequestResult(googleSignInCallbackId, params);
        } catch (ApiException e) {
            params.put("exception", e.getMessage());
            sendRequestErrorScript(googleSignInCallbackId, params);
        }
    }

    /**
     * The page gets no reply here; a failed request is only logged.
     */
    void showInAppReview() {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewManager.launchReviewFlow(this, task.getResult());
            } else {
                Log.e(TAG, "-------> review flow failed: " + task.getException());
            }
        });
    }

    private boolean showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // The WebView expects every chooser callback to be answered, so a pending one gets null
        // before it is replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        if (isShowOnlyCameraChooser) {
            isShowOnlyCameraChooser = false;
            // A time-stamped file under the cache's photos folder is exposed through the
            // FileProvider so that the camera app can write to it.
            File photo = new File(new File(getCacheDir(), "photos"), "photo_" + System.currentTimeMillis() + ".jpg");
            photo.getParentFile().mkdirs();
            cameraPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            // params.createIntent builds the intent from the page's file input, and wrapping it in
            // a chooser lets the user pick which app handles it.
            startActivityForResult(Intent.createChooser(params.createIntent(), null), REQUEST_FILE_CHOOSER);
        }
        return true;
    }

    // ---- results

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The current state is read instead of grantResults, and either fine or coarse counts as
        // granted, matching BridgeListener.requestLocation. Every queued id gets the same boolean.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            for (String callbackId : locationPermissionCallbackIds) {
                sendResult(callbackId, granted);
            }
            locationPermissionCallbackIds.clear();
        } else if (requestCode == REQUEST_PUSH_PERMISSION) {
            // A denial answers null, the same value a failed token fetch gives.
            if (PermissionUtils.allGranted(grantResults)) {
                fetchPushToken(pushPermissionCallbackId);
            } else {
                sendPushToken(null, pushPermissionCallbackId);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The result code of the settings screen is ignored; what counts is whether location
            // is on when the user returns.
            case REQUEST_LOCATION_SETTINGS:
                boolean enabled = AndroidUtils.isLocationEnabled(this);
                for (String callbackId : locationSettingsCallbackIds) {
                    sendResult(callbackId, enabled);
                }
                locationSettingsCallbackIds.clear();
                break;
            case REQUEST_BIOMETRIC:
                // A "biometricDisabled" extra turns the preference off and reports false. A
                // success outside login turns the preference on, while a login success leaves it
                // unchanged.
                boolean success = resultCode == RESULT_OK;
                if (success && data != null && data.getBooleanExtra("biometricDisabled", false)) {
                    preferences.setBiometricEnabled(false);
                    success = false;
                } else if (success && !isBiometricOnLogin) {
                    preferences.setBiometricEnabled(true);
                }
                sendBiometricResult(biometricCallbackId, success);
                break;
            case REQUEST_PUSH_SETTINGS:
                // This reports the current notification state, whatever result code the settings
                // screen returned.
                sendResult(pushSettingsCallbackId, NotificationManagerCompat.from(this).areNotificationsEnabled());
                break;
            case REQUEST_SMS_CONSENT:
                if (resultCode == RESULT_OK && data != null) {
                    sendSmsCode(data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
                }
                break;
            case REQUEST_GOOGLE_SIGN_IN:
                handleGoogleSignIn(data);
                break;
            // Both cases hand the WebView either one Uri or null: the camera case returns the
            // prepared cameraPhotoUri and the picker case returns the data URI. Clearing the field
            // afterwards marks no chooser as pending.
            case REQUEST_CAMERA:
            case REQUEST_FILE_CHOOSER:
                if (filePathCallback != null) {
                    Uri[] result = null;
                    if (resultCode == RESULT_OK) {
                        Uri picked = requestCode == REQUEST_CAMERA ? cameraPhotoUri : (data == null ? null : data.getData());
                        result = picked == null ? null : new Uri[]{picked};
                    }
                    filePathCallback.onReceiveValue(result);
                    filePathCallback = null;
                }
                break;
        }
    }
}
