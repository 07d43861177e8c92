/*
 * Exposes a JavaScript bridge to a WebView: page scripts call `call` with an action name, an
 * argument string and a callback id, and the switch parses the arguments and hands them, with that
 * id, to a Listener that does the native work. Argument formats vary by action: JSON objects read
 * with org.json, JSON bound through the shared Gson instance, a bare integer, or bracketed text
 * that is stripped by hand. The other bridge methods log analytics events, report night mode and
 * connectivity, and toggle WebView debugging. Unknown actions are reported to Listener.onError and
 * then rethrown.
 */
package ru.quavinia.android.ui;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavinia.android.firebase.AnalyticsUtils;
import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.api.model.ShortcutModel;
import ru.quavinia.android.utils.network.ConnectionUtil;
import ru.quavinia.android.vo.UrlPattern;

@SuppressWarnings("unused")
public class JsLoveApp {

    private final Gson gson;

    /**
     * Whitelist checked by auth.native: only the provider id "gp" reaches the listener, and any
     * other id throws.
     */
    List<String> allowedSocialNetworks = Arrays.asList("gp");

    private WebView webView;
    private Listener listener;

    /**
     * Each callback-id parameter is the jsCallback string the page passed to call, handed on
     * unchanged so the native side can refer back to the request.
     */
    public interface Listener {

        void startOtp(String jsCallback);

        void stopOtp(String jsCallback);

        void showCameraChooser(String jsCallback);

        void requestLocationPermission(String jsCallback);

        void requestLocationSettings(String callback);

        /**
         * The timeout is either parsed from the page's JSON or, when no options were sent, a fresh
         * LocationTimeout with zero timeout, zero age and null accuracy.
         */
        void requestLocation(String jsCallback, LocationTimeout timeout);

        void startSmsRetriever(String jsCallback);

        void stopSmsRetriever(String jsCallback);

        void initSettingsApp(String callback);

        void resetPushPermission(String callback);

        void setBadge(String jsCallback, int count);

        void closePushNotification(String jsCallback, String notifTag);

        void requestPushPermission(String jsCallback);

        void requestPushPermissionDialog(String jsCallback);

        void requestPushSettings(String callback);

        void setupBiometricAuth(String jsCallback, boolean isSetupAuth);

        void initBiometricLogin(String jsCallback, boolean isLoginAuth);

        void openDebugPanel();

        /**
         * Called only for unknown actions, just before call throws the same exception.
         */
        void onError(String jsCallback, Exception e);

        void onSmsHash(String jsCallback);

        void onNativeOauth(String socialProviderId, Credentials credentials, String jsCallback);

        void openKeychain(String callback, String login);

        void getLogins(String callback);

        void storePassword(String callback, String login, String password);

        void getDeviceUid(String callback);

        /**
         * Receives the parsed init payload; the shortcut list is never null, but shareModel is
         * null when the page sent no share object.
         */
        void onInit(List<UrlPattern> patterns, String embedJs, String startUrl, ArrayList<ShortcutModel> shortcutModels, ShareModel shareModel);

        void selectAppIcon(String callback, String iconName);

        void requestInAppReview(String callback);

        void initInApp(String callback, List<String> skus);

        void buyInApp(String callback, String productId, String invoiceId);

        void consumePurchase(String callback, String productId, String invoiceId);

        void queryPurchases(String callback);
    }

    /**
     * Gson target for the location.request options; keys missing from the JSON leave the defaults
     * 0, 0 and null.
     */
    public class LocationTimeout {
        @SerializedName("timeout")
        long timeout;

        @SerializedName("age")
        long age;

        @SerializedName("accuracy")
        Boolean accuracy;

        /**
         * Also used directly by call to build the default options when the page sends none.
         */
        LocationTimeout() {}

        /**
         * Boxed so that null (accuracy not sent) stays distinct from an explicit false.
         */
        public Boolean getAccuracy() {
            return accuracy;
        }

        public long getAge() {
            return age;
        }

        public long getTimeout() {
            return timeout;
        }
    }

    /**
     * Both references are kept for the object's lifetime: listener receives every call action, and
     * webView supplies the Context for isNightMode and isOnline and the UI thread for setDebug.
     */
    JsLoveApp(WebView webView, Listener listener) {
        this.webView = webView;
        this.listener = listener;
        gson = new Gson();
    }

    /**
     * setWebContentsDebuggingEnabled is a static WebView switch for the whole process; any
     * exception is only logged, so the page gets no failure signal.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setWebDebugging(boolean enabled) {
        try {
            WebView.setWebContentsDebuggingEnabled(enabled);
        } catch (Exception e) {
            Log.e("JsLoveApp", "------> exception = " + e.getMessage());
        }
    }

    /**
     * JS-обработчик событий в окружении
     */
    @JavascriptInterface
    public void call(String action, String args, String jsCallback) throws Exception {
        // password arguments are kept out of the log
        String loggedArgs = "passwordManager.store".equals(action) ? "***" : args;
        // Logs the masked argument string, so a stored password never reaches the log.
        Log.d("JsLoveApp", String.format("call: %s , args: %s , callbackId: %s", action, loggedArgs, jsCallback));
        // Cleared only by the default branch, so unknown actions are reported in one place after
        // the switch.
        boolean handled = true;
        switch (action) {
            case "inapp.init":
                // Expects {"skus":[...]}; if the key is missing, the listener receives a null
                // list.
                listener.initInApp(jsCallback,gson.fromJson(args, RequestSkus.class).skus);
                break;
            case "inapp.buy":
                // Expects {"product_id":..., "invoice_id":...}; a missing key yields a null field
                // rather than an error.
                Invoice invoice = gson.fromJson(args, Invoice.class);
                listener.buyInApp(jsCallback, invoice.productId, invoice.invoiceId);
                break;
            case "inapp.consume":
                Invoice consumedInvoice = gson.fromJson(args, Invoice.class);
                listener.consumePurchase(jsCallback, consumedInvoice.productId, consumedInvoice.invoiceId);
                break;
            case "inapp.queryPurchases":
                listener.queryPurchases(jsCallback);
                break;
            case "inapp.seticon":
                Log.d("JsLoveApp", "---------> SELECT_APP_ICON: args = " + args);
                // Strips the array brackets and quotes by text replacement, so ["dark"] becomes
                // dark; escapes are not decoded, and ["a","b"] would become a","b.
                String iconName = args.replace("[\"", "").replace("\"]", "");
                Log.d("JsLoveApp", "---------> args #2 = " + iconName) ;
                listener.selectAppIcon(jsCallback, iconName);
                break;
            case "inapp.initsettingsapp":
                listener.initSettingsApp(jsCallback);
                break;
            case "util.inapp-review":
                listener.requestInAppReview(jsCallback);
                break;
            case "panel.debug":
                listener.openDebugPanel();
                break;
            case "init":
                // start_url, patterns and embed_js are required: getString or getJSONArray throws
                // JSONException on a missing key, which leaves call and skips onInit.
                JSONObject jsonObject = new JSONObject(args);
                List<UrlPattern> urlPatterns = new ArrayList<>();
                String startUrl = jsonObject.getString("start_url");
                JSONArray array = jsonObject.getJSONArray("patterns");
                String embedJs = jsonObject.getString("embed_js");
                UrlPattern urlPattern;
                // Every pattern entry needs an int priority and string target, type and pattern,
                // for example {"priority":1,"target":"t","type":"x","pattern":"p"}; one bad entry
                // aborts the whole init.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    urlPattern = new UrlPattern();
                    urlPattern.setPriority(json.getInt("priority"));
                    urlPattern.setTarget(json.getString("target"));
                    urlPattern.setType(json.getString("type"));
                    urlPattern.setPattern(json.getString("pattern"));
                    urlPatterns.add(urlPattern);
                }

                ArrayList<ShortcutModel> shortcutModelArrayList = new ArrayList<>();
                // Shortcuts are optional; when absent the listener still receives an empty list,
                // not null.
                if (jsonObject.has("shortcuts")) {
                    JSONArray shortcutsJsonArray = jsonObject.getJSONArray("shortcuts");
                    Log.d("JsLoveApp", "---------> shortcutsJsonArray.length = " + shortcutsJsonArray.length());
                    for (int j = 0; j < shortcutsJsonArray.length(); j++) {
                        JSONObject shortcutsJsonObject = shortcutsJsonArray.getJSONObject(j);
                        // The icon fields are read here only for logging, but a shortcut without
                        // icon, name, url, src, sizes or type still throws and aborts init.
                        JSONObject shortCutIcon = shortcutsJsonObject.getJSONObject("icon");
                        String shortcutName = shortcutsJsonObject.getString("name");
                        String shortcutUrl = shortcutsJsonObject.getString("url");
                        Log.d("JsLoveApp", "--------> shortcutName = " + shortcutName + " | shortcutUrl = " + shortcutUrl);
                        Log.d("JsLoveApp", "--------> shortCutIcon.src = " + shortCutIcon.getString("src") + " | icon.size = " + shortCutIcon.getString("sizes") +
                                " | icon.type = " + shortCutIcon.getString("type"));
                        Log.d("JsLoveApp", "-------------------------------------------------------------------");
                        shortcutModelArrayList.add(new ShortcutModel(shortcutsJsonObject));
                    }
                }
                // Stays null unless the payload has a share object.
                ShareModel shareModel = null;
                if (jsonObject.has("share")) {
                    JSONObject shareJsonObject = jsonObject.getJSONObject("share");
                    shareModel = new ShareModel(shareJsonObject);
                }
                listener.onInit(urlPatterns, embedJs, startUrl, shortcutModelArrayList, shareModel);
                break;
            case "passwordManager.store":
                // Expects {"login":..., "password":...}; both keys are required.
                JSONObject passwordJson = new JSONObject(args);
                String login = passwordJson.getString("login");
                String pwd = passwordJson.getString("password");
                listener.storePassword(jsCallback, login, pwd);
                break;
            case "passwordManager.keychain":
                JSONObject keychainJson = new JSONObject(args);
                // Reuses the login variable declared in the store case, since all switch cases
                // share one scope.
                login = keychainJson.getString("login");
                listener.openKeychain(jsCallback, login);
                break;
            case "passwordManager.logins":
                listener.getLogins(jsCallback);
                break;
            case "getDeviceUID":
                listener.getDeviceUid(jsCallback);
                break;
            case "location.requestPermission":
                listener.requestLocationPermission(jsCallback);
                break;
            case "location.requestSettings":
                listener.requestLocationSettings(jsCallback);
                break;
            case "location.request":
                Log.d("JsLoveApp", "-------> args = '" + args + "'");
                // TextUtils.isEmpty also covers null; the literals "{}" and "undefined" (any case)
                // take the default branch, which gives the same zero values Gson would produce for
                // an empty object.
                if(!TextUtils.isEmpty(args) && !args.equalsIgnoreCase("{}") && !args.equalsIgnoreCase("undefined")) {
                    LocationTimeout locationTimeout = gson.fromJson(args, LocationTimeout.class);
                    listener.requestLocation(jsCallback, locationTimeout);
                } else {
                    Log.e("JsLoveApp", "---------> locationTimeout is null !");
                    listener.requestLocation(jsCallback, new LocationTimeout());
                }
                break;
            case "otp.start":
                listener.startOtp(jsCallback);
                break;
            case "otp.stop":
                listener.stopOtp(jsCallback);
                break;
            case "camera.show_chooser":
                listener.showCameraChooser(jsCallback);
                break;
            case "smsRetriever.start":
                listener.startSmsRetriever(jsCallback);
                break;
            case "smsRetriever.stop":
                listener.stopSmsRetriever(jsCallback);
                break;
            case "smsRetriever.hash":
                listener.onSmsHash(jsCallback);
                break;
            case "pushNotification.permission":

                listener.requestPushPermission(jsCallback);
                break;
            case "pushNotification.requestPermission":
                listener.requestPushPermissionDialog(jsCallback);
                break;
            case "pushNotification.resetPermission":
                listener.resetPushPermission(jsCallback);
                break;
            case "pushNotification.requestSettings":
                listener.requestPushSettings(jsCallback);
                break;
            case "pushNotification.close":
                // Expects {"tag":...}; the tag identifies which shown notification to close.
                JSONObject notificationJson = new JSONObject(args);
                String notifTag = notificationJson.getString("tag");
                listener.closePushNotification(jsCallback, notifTag);
                break;
            case "badge":
                // The argument must be a bare integer such as "3"; "[3]" or an empty string throws
                // NumberFormatException out of call.
                int notifBadge = Integer.parseInt(args);
                Log.d("JsLoveApp", "--------> notifBadge: " + notifBadge);
                listener.setBadge(jsCallback, notifBadge);
                break;
            case "bio.setup_auth":
                // Removes one leading [ and one trailing ], so "[true]" gives true; parseBoolean
                // ignores case and turns any other text, such as "[1]", into false without error.
                boolean isSetupAuth = Boolean.parseBoolean(args.replaceAll("^\\[|]$", ""));

                Log.d("JsLoveApp", "---------> isSetupAuth (BIOMETRIC_AUTH_SETUP) = " + isSetupAuth);

                listener.setupBiometricAuth(jsCallback, isSetupAuth);


                break;
            case "bio.init_on_login":
                // Parsed the same way as bio.setup_auth, so "[TRUE]" gives true and anything else
                // gives false.
                boolean isLoginAuth = Boolean.parseBoolean(args.replaceAll("^\\[|]$", ""));

                Log.d("JsLoveApp", "---------> isSetupAuth (BIOMETRIC_AUTH_LOGIN) = " + isLoginAuth);

                listener.initBiometricLogin(jsCallback, isLoginAuth);


                break;
            case "auth.native":
                Log.d("JsLoveApp", "--------> native_oauth");
                JSONObject oauthJsonObject = new JSONObject(args);

                // Without a social key this branch does nothing: no listener call and no error, so
                // the callback id is never used.
                if (oauthJsonObject.has("social")) {
                    String socialProviderId = oauthJsonObject.getString("social");
                    if (TextUtils.isEmpty(socialProviderId)) {
                        Log.e("JsLoveApp", "------> oauth social network name is null !");
                        throw new Exception("oauth social network name is null !");
                    }
                    // getString("credentials") runs in this log line, so a payload without
                    // credentials throws here, before the whitelist check.
                    Log.d("JsLoveApp", "-------------> social = " + socialProviderId + " | credentials = " + oauthJsonObject.getString("credentials"));

                    // A non-empty provider id outside the whitelist is rejected with an exception
                    // rather than reported through onError.
                    if (!allowedSocialNetworks.contains(socialProviderId)) {
                        Log.e("JsLoveApp", "Unknown oauth social network name: " + socialProviderId);
                        throw new Exception("Unknown oauth social network name: " + socialProviderId);
                    }

                    // Android's getString returns the text of any value, so credentials may arrive
                    // as a nested object or as a JSON-encoded string; Gson parses either into the
                    // same fields.
                    Credentials credentials = gson.fromJson(oauthJsonObject.getString("credentials"), Credentials.class);

                    Log.d("JsLoveApp", "------> call: onNativeOauth()");

                    listener.onNativeOauth(socialProviderId, credentials, jsCallback);
                }

                break;
            default:
                handled = false;
                break;
        }
        // onError runs first, so the listener sees the failure with its callback id before the
        // exception reaches the JavaScript caller.
        if (!handled) {
            Exception e = new Exception("Unknown " + action);
            listener.onError(jsCallback, e);
            throw e;
        }
    }

    /**
     * Gson target for the auth.native credentials, mapping snake_case JSON keys onto the fields
     * passed to onNativeOauth.
     */
    class Credentials {
        @SerializedName("client_id")
        String clientId;

        @SerializedName("response_type")
        String responseType;

        @SerializedName("scope")
        String scope;

        @SerializedName("state")
        String state;

    }

    /**
     * Gson target shared by inapp.buy and inapp.consume.
     */
    class Invoice {
        @SerializedName("product_id")
        String productId;

        @SerializedName("invoice_id")
        String invoiceId;

    }

    /**
     * Gson target for inapp.init, wrapping the product id list in a "skus" key.
     */
    class RequestSkus {
        @SerializedName("skus")
        List<String> skus;
    }

    /**
     * Flattens the top-level keys of data into Bundle strings for AnalyticsUtils.logEvent; a
     * number becomes its text, for example 5 becomes "5", and a nested object becomes its JSON
     * text. Null or invalid data still logs the event, with an empty or partly filled bundle.
     */
    @JavascriptInterface
    public void fireAppEvent(String eventName, String data) {
        Log.d("JsLoveApp", "-------------> fireAppEvent: registration = " + eventName + " | data = " + data);
        Bundle bundle = new Bundle();
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // names() returns null for an empty object such as {}, which would otherwise
                // throw.
                if (jsonObject.names() != null) {
                    for (int i = 0; i < jsonObject.names().length(); i++) {
                        String key = jsonObject.names().getString(i);
                        bundle.putString(key, jsonObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AnalyticsUtils.logEvent(eventName, bundle);
    }

    /**
     * Only writes the event name to the log; nothing is forwarded.
     */
    @JavascriptInterface
    public void fireEvent(String eventName) {
        Log.d("JsLoveApp", "-------------> eventFire: registration = " + eventName);
    }

    @JavascriptInterface
    public boolean isNightMode() {
        // Masks the night bits of uiMode; only UI_MODE_NIGHT_YES gives true, so an undefined night
        // mode counts as day.
        return (webView.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @JavascriptInterface
    public boolean isOnline() {
        // Uses the WebView's Context, so the result reflects the device's current connection at
        // the time of the call.
        return ConnectionUtil.isConnected(webView.getContext());
    }

    @JavascriptInterface
    public void setDebug(final boolean debug) {
        // Bridge methods run off the UI thread, so the toggle is posted to the WebView's thread;
        // on releases before KitKat the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.post(() -> JsLoveApp.setWebDebugging(debug));
        }

    }
}
