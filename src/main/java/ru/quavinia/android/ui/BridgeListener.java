/*
 * Implements JsLoveApp.Listener by turning each page call into work on the AppWebActivity it
 * holds. It stores callback ids and flags in the activity's fields, starts the matching job, and
 * answers at once where no job is needed. Checks and preference writes run on whichever thread
 * made the call, while UI work goes through AppExecutors' main-thread executor or runOnUiThread.
 * Delayed answers come back through the ids stored here and the activity's result handlers.
 */
package ru.quavinia.android.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.api.model.ShortcutModel;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.AppSignatureHelper;
import ru.quavinia.android.utils.PermissionUtils;
import ru.quavinia.android.utils.SMSAutoHelper;
import ru.quavinia.android.vo.UrlPattern;

/**
 * Receives the page's bridge calls and forwards them to the activity. Replies that touch the
 * WebView are posted to the main thread.
 */
class BridgeListener implements JsLoveApp.Listener {
    BridgeListener(AppWebActivity activity) {
        this.activity = activity;
    }

    /**
     * This reports false, the same value a failed biometric check gives.
     */
    private void sendBiometricDisabled(String callbackId) {
        activity.sendBiometricResult(callbackId, false);
    }

    private void sendAndroidId(String callbackId, String id) {
        activity.sendDeviceUid(callbackId, id);
    }

    private void openAppSettings(String callbackId) {
        activity.openAppSettings(callbackId);
    }

    /**
     * Arguments are swapped so the sort is descending: priorities 1, 5, 3 end up as 5, 3, 1.
     */
    private static int compareByPriority(UrlPattern pattern1, UrlPattern pattern2) {
        return Integer.compare(pattern2.getPriority(), pattern1.getPriority());
    }

    /**
     * Both steps run together in one main-thread task, so the flag is already set when any later
     * main-thread callback reads it.
     */
    private void openAndMarkLoaded(String url) {
        activity.loadStartUrl(url);
        activity.clearHistoryOnLoad = true;
    }

    /**
     * Used when the billing controller reports it is unavailable.
     */
    private void disconnectBilling() {
        activity.payInfoController.disconnect();
    }

    /**
     * The reply is always an empty object, whatever state the billing controller is in.
     */
    private void sendPurchaseQueryResult(String callbackId) {
        activity.sendRequestResult(callbackId, new HashMap<>());
    }

    private void sendPushResetResult(String callbackId) {
        activity.sendRequestResult(callbackId, new HashMap<>());
    }

    /**
     * Runs on the worker thread started by resetPushPermission. The empty-map reply is posted to
     * the UI thread after the Firebase call returns.
     */
    private void deletePushToken(String callbackId) {
        FirebaseMessaging.getInstance().deleteToken();
        activity.runOnUiThread(() -> sendPushResetResult(callbackId));
    }

    /**
     * getDeviceFromUserAgent reads the WebView's settings, which must happen on the main thread,
     * so callers post this method there.
     */
    private void clearBadgeForHonor() {
        // Matches only all-lowercase or all-uppercase spellings of the device string.
        if (activity.getDeviceFromUserAgent().contains("honor") || activity.getDeviceFromUserAgent().contains("HONOR")) {
            Log.d("AppWebActivity", "--------. ShortcutBadger.applyCount(context, 0)");
            // A count of zero clears the launcher badge.
            ShortcutBadger.applyCount(activity.context, 0);
        }
    }

    /**
     * Reloads the stored web URL, the same URL onCreate falls back to when the intent has no data.
     */
    private void reloadWebView() throws Exception {
        activity.webView.loadUrl(activity.getWebUrl());
    }

    /**
     * Reached on the main thread through openDebugPanel; the dialog is given an action that
     * reloads the stored URL.
     */
    private void showDebugSettings() {
        AppDebugHelper.newInstance().showSettingsDialog(activity.context, () -> reloadWebView(), new DebugSettingsListener(
                this
        ), activity.activity);
    }

    private void sendOtpHash(String callbackId, String hash) {
        activity.sendRequestResultWithString(callbackId, hash);
    }

    private void notifySmsRetrieveStopped(String callbackId) {
        activity.sendSmsRetrieveStop(callbackId);

    }

    @Override
    public void onError(String callbackId, Exception exception) {
        // getMessage() may be null, in which case the page gets a null "exception" value.
        Map<String, Object> params = new HashMap<>();
        params.put("exception", exception.getMessage());
        activity.sendRequestErrorScript(callbackId, params);
    }

    @Override
    public void onSmsHash(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveHash()");
        // Assumes at least one app signature. An empty list throws IndexOutOfBoundsException here,
        // before anything is posted.
        String otpHash = new AppSignatureHelper(activity.context).getAppSignatures().get(0);
        Log.d("AppWebActivity", "-----------> otpStatus: otpHash = " + otpHash);
        // Only the reply is posted; the signature lookup above runs on the calling thread.
        AppExecutors.getInstance().mainThread().execute(() -> {
            sendOtpHash(callbackId, otpHash);
        });
    }

    @Override
    public void requestLocation(String callbackId, JsLoveApp.LocationTimeout locationTimeout) {
        Log.d("AppWebActivity", "---------------> onLocationGet()");
        // Denied means neither fine nor coarse is granted, so coarse alone counts as allowed.
        boolean permissionDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean shouldShowRequestPermission = PermissionUtils.shouldShowRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Log.d("AppWebActivity", "------------> shouldShowRequestPermission #1 = " + shouldShowRequestPermission);
        // never asked before: the system dialog can still be shown
        if (!AppPreferences.getInstance().isLocationPermissionRequested()) {
            shouldShowRequestPermission = true;
        }

        Log.d("AppWebActivity", "------------> shouldShowRequestPermission #2 = " + shouldShowRequestPermission);
        // Location services can be off even when permission is granted, so the page is told both
        // separately.
        boolean settingsEnabled = AndroidUtils.isLocationEnabled(activity);
        Log.d("AppWebActivity", "---------------> onLocationGet()  permissionDenied = " + permissionDenied + " | shouldShowRequestPermission = " + shouldShowRequestPermission + " | settingsEnabled = " + settingsEnabled);
        if (locationTimeout != null) {
            Log.d("AppWebActivity", "---------------> locationTimeout: timeout = " + locationTimeout.timeout + " | age = " + locationTimeout.age + " | accuracy = " + locationTimeout.accuracy);
        }

        // A fix is requested only with permission and location services both on. Otherwise the
        // page gets a null location plus the three flags so it can choose what to ask for.
        if (!permissionDenied && settingsEnabled) {
            Log.d("AppWebActivity", "-----------> requestLocation #2");
            // On this path the reply comes later from the activity's location observer, with
            // permissionGranted and settingsEnabled sent as true.
            activity.requestLocation(callbackId, locationTimeout);
        } else {
            Log.d("AppWebActivity", "-----------> responseLocation #4");
            activity.sendLocationResult(callbackId, null, !permissionDenied, shouldShowRequestPermission, settingsEnabled);
        }

    }

    @Override
    public void setupBiometricAuth(String callbackId, boolean enabled) {
        // The false flag marks this as biometric setup, not login, which initBiometricLogin sets
        // to true.
        if (enabled) {
            activity.isBiometricOnLogin = false;
            activity.startBiometricAuth(callbackId);
        } else {
            // Disabling turns off the stored preference and immediately reports false to the page.
            AppPreferences.getInstance().setBiometricEnabled(false);
            AppExecutors.getInstance().mainThread().execute(() -> {
                sendBiometricDisabled(callbackId);
            });
        }

    }

    @Override
    public void stopOtp(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsOtpStop()");
        // The receiver stays registered, and while the flag is off the codes it receives are
        // dropped before they reach the page.
        activity.isOtpWaiting = false;
    }

    @Override
    public void getDeviceUid(String callbackId) {
        // Read on the calling thread. Only the reply is moved to the main thread.
        String id = Settings.Secure.getString(activity.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppExecutors.getInstance().mainThread().execute(() -> {
            sendAndroidId(callbackId, id);
        });
    }

    @Override
    public void openKeychain(String callbackId, String login) {
        activity.keychainCallbackId = callbackId;
    }

    @Override
    public void storePassword(String callbackId, String login, String password) {
        activity.storePasswordCallbackId = callbackId;
    }

    /**
     * Each call starts its own thread, which ends after posting the reply.
     */
    @Override
    public void resetPushPermission(String callbackId) {
        (new Thread(() -> {
            this.deletePushToken(callbackId);
        })).start();
    }

    @Override
    public void consumePurchase(String callbackId, String productId, String invoiceId) {
        Log.d("AppWebActivity", "---------> onInAppConsume: productId = " + productId);
        activity.purchaseCallbackId = callbackId;
        activity.payInfoController.startPurchase(productId);
    }

    @Override
    public void initBiometricLogin(String callbackId, boolean enabled) {
        // A false flag does nothing and sends no reply.
        if (enabled) {
            activity.biometricCallbackId = callbackId;
            activity.isBiometricOnLogin = true;
            activity.startBiometricAuth(callbackId);
        }

    }

    @Override
    public void closePushNotification(String callbackId, String notifTag) {
        Log.d("AppWebActivity", "----------> pushNotifClose() notifTag = " + notifTag);
        NotificationManager notificationManager = (NotificationManager) activity.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications needs API 23. On older versions nothing is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notiList = notificationManager.getActiveNotifications();
            Log.d("AppWebActivity", "----------> notiList.size = " + notiList.length);

            // Every active notification with a matching tag is cancelled by its own id. The badge
            // check is posted once per match.
            for (int i = 0; i < notiList.length; ++i) {
                Log.d("AppWebActivity", "-----------> notiList[i].getTag() = " + notiList[i].getTag());
                // notifications posted without a tag have a null tag
                if (notiList[i].getTag() != null && notiList[i].getTag().equals(notifTag)) {
                    Log.d("AppWebActivity", "-----------> ");
                    int notifId = notiList[i].getId();
                    Log.d("AppWebActivity", "---------> clear notif: notifTag = " + notifTag + " | notifId = " + notifId);
                    // A notification is identified by its tag and id together, so both are passed
                    // to cancel.
                    notificationManager.cancel(notifTag, notifId);
                    AppExecutors.getInstance().mainThread().execute(() -> {
                        clearBadgeForHonor();
                    });
                }
            }
        }

    }

    @Override
    public void requestPushSettings(String callbackId) {
        activity.requestPushSettings(callbackId);
    }

    @Override
    public void setBadge(String callbackId, int value) {
        // The badge is set directly on the calling thread, without posting to the main thread.
        ShortcutBadger.applyCount(activity.context, value);
    }

    @Override
    public void selectAppIcon(String callbackId, String iconName) {
        activity.selectAppIcon(iconName);
    }

    @Override
    public void queryPurchases(String callbackId) {
        Log.d("AppWebActivity", "-----------> onInAppQueryPurchases(): isBillingConnected = " + activity.payInfoController.isAvailable());
        // Unavailable billing is disconnected and available billing is connected. Either way the
        // empty result below is sent without waiting for the connection.
        if (!activity.payInfoController.isAvailable()) {
            activity.runOnUiThread(() -> {
                disconnectBilling();
            });
        } else {
            activity.payInfoController.connect();
        }

        // Queued after the disconnect task, so on the UI thread the disconnect runs before the
        // reply.
        activity.runOnUiThread(() -> {
            sendPurchaseQueryResult(callbackId);
        });
    }

    @Override
    public void startOtp(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsOtpStart() callbackId = " + callbackId);
        // Same steps as startSmsRetriever, except that this one uses one-tap receive instead of
        // automatic receive.
        activity.isOtpWaiting = true;
        // The id must be set before the helper starts, because smsListener's failure callback and
        // sendSmsCode both read smsCallbackId.
        activity.smsCallbackId = callbackId;
        activity.startSmsListener();
        SMSAutoHelper smsAutoHelper = new SMSAutoHelper(activity.smsListener, activity.context);
        smsAutoHelper.startOneTapSmsReceive();
    }

    @Override
    public void requestPushPermission(String callbackId) {
        // This fetches the token without checking or asking for permission, unlike
        // requestPushPermissionDialog.
        activity.fetchPushToken(callbackId);
    }

    @Override
    public void initSettingsApp(String callbackId) {
        AppExecutors.getInstance().mainThread().execute(() -> {
            openAppSettings(callbackId);
        });
    }

    @Override
    public void onInit(List<UrlPattern> urlPatterns, String showActiveOrdersCallback, String startUrl, ArrayList<ShortcutModel> shortcutModels, ShareModel shareModel) {
        // A null urlPatterns list throws here, on size(), before anything is stored.
        Log.d("AppWebActivity", "--------> initWebview() callback: urlPatterns.size = " + urlPatterns.size());
        activity.startUrl = startUrl;
        activity.urlPatterns = urlPatterns;
        // highest priority first
        Collections.sort(activity.urlPatterns, (o1, o2) -> compareByPriority(o1, o2));
        // The list is saved after sorting, so the preferences hold it with the highest priority
        // first.
        activity.preferences.setUrlPatterns(activity.urlPatterns);
        // The "javascript:" prefix lets the stored callback be run later through loadUrl.
        String showOrderButtonSelector = "javascript:" + showActiveOrdersCallback;
        activity.preferences.setInitScript(showOrderButtonSelector);
        // the stored settings stay valid for ten minutes
        activity.preferences.setExpiresAt(System.currentTimeMillis() + 600000L);
        Log.d("AppWebActivity", "--------> startUrl = " + startUrl);
        Log.d("AppWebActivity", "--------> call loadWebView()");
        // Only the load is posted. Shortcuts and the share model are set on the calling thread and
        // may finish before the page starts loading.
        AppExecutors.getInstance().mainThread().execute(() -> {
            openAndMarkLoaded(startUrl);
        });
        activity.createShortcuts(shortcutModels);
        AppPreferences.getInstance().setShareModel(shareModel);
    }

    @Override
    public void requestLocationPermission(String callbackId) {
        // Ids are queued so that several pending calls can be answered when the permission result
        // arrives.
        activity.locationPermissionCallbackIds.add(callbackId);
        // Both permissions are requested in one dialog, and the result handler counts either one
        // as granted.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, AppWebActivity.REQUEST_LOCATION_PERMISSION);
        // After this, requestLocation no longer forces shouldShowRequestPermission to true.
        AppPreferences.getInstance().setLocationPermissionRequested(true);
    }

    @Override
    public void onNativeOauth(String social, JsLoveApp.Credentials googleCredentials, String callbackId) {
        Log.d("AppWebActivity", "-------> onNativeOauth() social = " + social);
        // These fields are stored before the switch so that onActivityResult can read the
        // credentials and the id when sign-in returns.
        activity.googleCredentials = googleCredentials;
        activity.socialProviderId = social;
        activity.googleSignInCallbackId = callbackId;
        // Only "gp" starts a sign-in. Any other value just stores the fields.
        switch (social) {
            case "gp":
                activity.startGoogleSignIn();
                break;
        }
    }

    @Override
    public void openDebugPanel() {
        AppExecutors.getInstance().mainThread().execute(() -> {
            showDebugSettings();
        });
    }

    @Override
    public void startSmsRetriever(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveStart()");
        activity.isOtpWaiting = true;
        activity.smsCallbackId = callbackId;
        activity.startSmsListener();
        SMSAutoHelper smsAutoHelper = new SMSAutoHelper(activity.smsListener, activity.context);
        // Codes from either mode reach the page through the activity's shared receiver and
        // sendSmsCode.
        smsAutoHelper.startAutoSmsReceive();
    }

    @Override
    public void requestPushPermissionDialog(String callbackId) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d("AppWebActivity", "--------> onPushRequestPermission: Build.VERSION.SDK_INT = " + sdkVersion);
        // From API 33 notifications need a runtime permission. Below that they are on unless the
        // user has turned them off, so the token is fetched or null is sent.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // The activity asks for POST_NOTIFICATIONS only when it is not yet granted, then
            // fetches the token.
            activity.requestPushPermissions(callbackId);
        } else {
            // The value reflects the user's app-level notification switch.
            boolean isPushEnabled = NotificationManagerCompat.from(this.activity.getApplicationContext()).areNotificationsEnabled();
            Log.d("AppWebActivity", "---------> isPushEnabled = " + isPushEnabled);
            if (isPushEnabled) {
                Log.d("AppWebActivity", "---------> responsePushToken()");
                activity.fetchPushToken(callbackId);
            } else {
                // When notifications are off, the page gets callback(null).
                activity.sendPushToken(null, callbackId);
            }
        }

    }

    @Override
    public void showCameraChooser(String callbackId) {
        Log.d("AppWebActivity", "----------> showCameraChooser()");
        // Nothing opens here; the page's next file input request goes to the camera instead of the
        // picker.
        activity.cameraCallbackId = callbackId;
        activity.isShowOnlyCameraChooser = true;
    }

    @Override
    public void requestLocationSettings(String callbackId) {
        // Ids are queued so the settings screen's result can answer every waiting call.
        activity.locationSettingsCallbackIds.add(callbackId);
        // The shared request code lets onActivityResult find these ids when the settings screen
        // returns.
        AndroidUtils.openLocationSettings(activity, AppWebActivity.REQUEST_LOCATION_SETTINGS);
    }

    @Override
    public void getLogins(String callbackId) {
        activity.loginsCallbackId = callbackId;
    }

    @Override
    public void initInApp(String callbackId, List<String> skus) {
        // The sku list reply arrives later through the LiveData observer in the activity's
        // onCreate, which reads this id.
        activity.skusCallbackId = callbackId;
        Log.d("AppWebActivity", "---------> onInAppInit(): skus.length = " + skus.size());
        // Only logs the ids. The whole list goes to querySkus unchanged.
        Iterator<String> iterator = skus.iterator();

        while (iterator.hasNext()) {
            String productId = iterator.next();
            Log.d("AppWebActivity", "---------> productId: = " + productId);
        }

        activity.payInfoController.querySkus(skus);
    }

    @Override
    public void stopSmsRetriever(final String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveStop()");
        // Unlike stopOtp, this also notifies the page that retrieval stopped.
        activity.isOtpWaiting = false;
        AppExecutors.getInstance().mainThread().execute(() -> {
            notifySmsRetrieveStopped(callbackId);
        });
    }

    @Override
    public void buyInApp(String callbackId, String productId, String invoiceId) {
        activity.invoiceCallbackId = callbackId;
        Log.d("AppWebActivity", "--------> onInAppBuy: productId = " + productId);
        // isPremiumSku sends subscriptions through the status check, while all other products are
        // bought directly.
        if (PayInfoController.isPremiumSku(productId)) {
            Log.d("AppWebActivity", "--------> product is subscription");
            // A status code of zero or below starts the purchase. Otherwise a dialog is shown,
            // unless one with the same tag is already shown, so repeated taps don't stack dialogs.
            if (activity.payInfoController.getStatusCode() <= 0) {
                activity.payInfoController.purchaseSubscription(productId, invoiceId);
            } else if (activity.getSupportFragmentManager().findFragmentByTag("new_album_tag") == null) {
                (new ActiveSubDialog()).setUrl("https://play.google.com/store/account/subscriptions?package=com.example.app").show(activity.getSupportFragmentManager(), "new_album_tag");
            }
        } else {
            Log.d("AppWebActivity", "--------> product is inapp");
            // One-time products skip both the status check and the dialog.
            activity.payInfoController.purchase(productId, invoiceId);
        }

    }

    @Override
    public void requestInAppReview(String callbackId) {
        // The page gets no reply; the outcome of the review flow is only logged when it fails.
        Log.d("AppWebActivity", "-------------> receive inAppReview callback id = " + callbackId);
        activity.showInAppReview();
    }

    /**
     * Set once in the constructor; every handler reads and writes the activity's package-private
     * state through this field.
     */
    final AppWebActivity activity;
}
