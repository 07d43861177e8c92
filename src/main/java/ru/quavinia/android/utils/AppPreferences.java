/*
 * Wraps one private SharedPreferences file behind typed getters and setters for the server URL,
 * debug session, login, registration and confirmation state, and stored encrypted bytes. The
 * singleton must be made with init before getInstance is used. Lists and models are stored as Gson
 * JSON, and byte arrays as Base64 text. Every setter uses apply, so the new value is readable at
 * once while the disk write happens later.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;

import com.google.gson.Gson;

import java.util.List;

import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.vo.UrlPattern;

/**
 * The app's stored settings, kept in one SharedPreferences file. Made once from the Application.
 */
public class AppPreferences {

    /**
     * Null until init runs. A second init replaces it with a new wrapper over the same file.
     */
    private static AppPreferences instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        instance = new AppPreferences(context.getApplicationContext());
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public String getServerUrl() {
        return prefs.getString("server_url", null);
    }

    /**
     * The stored server URL, else the default portal. The web screen, the debug dialog and the
     * account API all start from it.
     */
    public String getWebUrl() {
        String serverUrl = getServerUrl();
        // TextUtils.isEmpty covers both a missing key and a stored empty string, and either gives
        // the default.
        return TextUtils.isEmpty(serverUrl) ? "https://portal.example" : serverUrl;
    }

    public void setServerUrl(String url) {
        prefs.edit().putString("server_url", url).apply();
    }

    public String getDebugSession() {
        return prefs.getString("debug_session", null);
    }

    public void setDebugSession(String session) {
        prefs.edit().putString("debug_session", session).apply();
    }

    /**
     * Turning debugging off forgets the stored debug session, and with it the cookies made from
     * it.
     */
    public void clearDebugCookies() {
        // Only the debug_session key is removed; the server URL stays.
        prefs.edit().remove("debug_session").apply();
    }

    public Pair<String, String> getLoginPassword() {
        // The login key alone decides. A stored login without a password gives an empty password.
        if (!prefs.contains("login")) {
            return null;
        }
        return new Pair<>(prefs.getString("login", ""), prefs.getString("password", ""));
    }

    public void setLoginPassword(String login, String password) {
        // Login and password are written in one edit, so they are stored together.
        prefs.edit().putString("login", login).putString("password", password).apply();
    }

    public void setUrlPatterns(List<UrlPattern> patterns) {
        // Stored as Gson JSON text under one key.
        prefs.edit().putString("url_patterns", gson.toJson(patterns)).apply();
    }

    public void setInitScript(String script) {
        prefs.edit().putString("init_script", script).apply();
    }

    public void setExpiresAt(long expiresAt) {
        prefs.edit().putLong("expires_at", expiresAt).apply();
    }

    public void setShareModel(ShareModel shareModel) {
        prefs.edit().putString("share_model", gson.toJson(shareModel)).apply();
    }

    public boolean isLocationPermissionRequested() {
        return prefs.getBoolean("location_permission_requested", false);
    }

    public void setLocationPermissionRequested(boolean requested) {
        prefs.edit().putBoolean("location_permission_requested", requested).apply();
    }

    public void setBiometricEnabled(boolean enabled) {
        prefs.edit().putBoolean("biometric_enabled", enabled).apply();
    }

    public byte[] getIv() {
        return getBytes("iv");
    }

    public void setIv(byte[] iv) {
        // NO_WRAP keeps the text on one line and matches the flag getBytes decodes with.
        prefs.edit().putString("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).apply();
    }

    public byte[] getEncryptedData() {
        return getBytes("encrypted_data");
    }

    public byte[] getEncryptedDeviceCredsData() {
        return getBytes("encrypted_device_creds_data");
    }

    /**
     * Returns null for a missing key. Stored values are Base64 text written with NO_WRAP.
     */
    private byte[] getBytes(String key) {
        String value = prefs.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public void setUserName(String userName) {
        prefs.edit().putString("user_name", userName).apply();
    }

    public String getPhone() {
        // Empty when unset, and getCodeStatus then sends an empty phone.
        return prefs.getString("phone", "");
    }

    public void setPhone(String phone) {
        prefs.edit().putString("phone", phone).apply();
    }

    public void setLoginPhone(String phone) {
        prefs.edit().putString("login_phone", phone).apply();
    }

    public String getConfirmType() {
        // Defaults to sms when no type is stored.
        return prefs.getString("confirm_type", "sms");
    }

    public void setConfirmType(String type) {
        prefs.edit().putString("confirm_type", type).apply();
    }

    public int getCodeLength() {
        // Defaults to 4 until setCodeLength stores another length.
        return prefs.getInt("code_length", 4);
    }

    public void setCodeLength(int codeLength) {
        prefs.edit().putInt("code_length", codeLength).apply();
    }

    public boolean isCodeExpired() {
        return prefs.getBoolean("code_expired", false);
    }

    public void setCodeExpired(boolean expired) {
        prefs.edit().putBoolean("code_expired", expired).apply();
    }

    public int getTimerSeconds() {
        return prefs.getInt("timer_seconds", 0);
    }

    public void setTimerSeconds(int seconds) {
        prefs.edit().putInt("timer_seconds", seconds).apply();
    }

    public void setRegistrationStatus(int status) {
        prefs.edit().putInt("registration_status", status).apply();
    }

    public int getRegistrationStage() {
        // 0 when no stage is stored. showStage writes it, and stage 1 is the code screen.
        return prefs.getInt("registration_stage", 0);
    }

    public void setRegistrationStage(int stage) {
        prefs.edit().putInt("registration_stage", stage).apply();
    }
}
