/*
 * Builds a developer settings dialog for the server URL, a debug session name with an on/off
 * switch, and a login and password, all stored in AppPreferences. OK is rewired after show: an
 * invalid URL keeps the dialog open and shows an error toast. A valid URL saves the fields and
 * sets or clears debug cookies, and if the URL changed it runs onSave and then notifies the
 * listener. The URL field suggests entries from a server list resource and opens its drop-down on
 * focus.
 */
package ru.quavinia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import io.reactivex.functions.Action;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.ToastHelper;
import ru.quavinia.android.utils.network.CookieUtil;
import ru.quavinia.android.widget.InstantAutoComplete;
import ru.quavinia.dating.R;

class AppDebugHelper {

    private AppPreferences preferences;

    private static final String tag = AppDebugHelper.class.toString();

    /**
     * Falls back to a fixed default name when no session is stored, so the field is never blank,
     * even with debugging off.
     */
    private String getDebugSessionName() {
        if (TextUtils.isEmpty(preferences.getDebugSession())) {
            return "PHPSTORM";
        } else {
            return preferences.getDebugSession();
        }
    }

    /**
     * Falls back to the default portal, so the result is never empty.
     */
    private String getServerUrl() {
        return preferences.getWebUrl();
    }

    public static AppDebugHelper newInstance() {
        return new AppDebugHelper();
    }

    private AppDebugHelper() {
        preferences = AppPreferences.getInstance();
    }

    /**
     * Splits the cookie string on '&' and sets each piece as its own cookie for the current server
     * URL; "a=1&b=2" gives two setCookie calls.
     */
    private void setDebugCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        String cookie = CookieUtil.getDebugCookies();

        Log.d(tag, "-------> setDebugCookies");

        for (String sessPair: cookie.split("&")) {
            Log.d(tag, "-------> cookieManager.setCookie #2 = " + sessPair);

            cookieManager.setCookie(getServerUrl(), sessPair);
        }
    }

    /**
     * Accepts only text whose last character is a letter (Character.isLetter, so non-Latin letters
     * count too). A URL ending in "/" or a digit fails, as does the bare scheme prefix. Empty text
     * returns false, and null throws.
     */
    public boolean isValidUrl(String url) {
        if (url.isEmpty()) {
            return false;
        }
        char lastChar = url.charAt(url.length() - 1);
        return Character.isLetter(lastChar);
    }

    /**
     * Resets the field to the scheme prefix, moves the caret to its end and focuses the field, so
     * typing starts after the scheme. If focus actually moves there, the focus listener then opens
     * the suggestions.
     */
    private static void resetUrlPrefix(InstantAutoComplete inputAutocomplete, View view) {

        inputAutocomplete.setText("https://");
        inputAutocomplete.setSelection(inputAutocomplete.getText().length());
        inputAutocomplete.setFocusableInTouchMode(true);
        inputAutocomplete.requestFocus();
    }

    public void showSettingsDialog(@NonNull Context context, @Nullable Action onSave, @NonNull SettingsChangeListener changeListener,
                                   @NonNull Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.page_settings);

        View dialogView = View.inflate(context, R.layout.dialog_admin_settings, null);

        InstantAutoComplete inputAutocomplete = dialogView.findViewById(R.id.web);
        EditText inputDebugSession = dialogView.findViewById(R.id.input_debug_session);
        CheckBox checkDebug = dialogView.findViewById(R.id.check_debug_session);
        EditText editLogin = dialogView.findViewById(R.id.login);
        EditText editPassword = dialogView.findViewById(R.id.password);
        Button buttonClearUrl = dialogView.findViewById(R.id.clearUrlButton);
        TextView tvBuild = dialogView.findViewById(R.id.build_info_text_view);

        String webUrl = getServerUrl();
        String debugSession = getDebugSessionName();

            buttonClearUrl.setOnClickListener(v -> resetUrlPrefix(inputAutocomplete, v));

        String[] servers = context.getResources().getStringArray(R.array.servers_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(dialogView.getContext(),
                android.R.layout.simple_list_item_1, servers);
        inputAutocomplete.setAdapter(adapter);
        inputAutocomplete.setFilterText("https://");

        inputAutocomplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {

                Log.d(tag, "----------> inputAutocomplete.hasFocuse = " + hasFocus);

                if (hasFocus && v instanceof InstantAutoComplete) {
                    // Deferred through the main-thread executor instead of running inside the
                    // focus callback.
                    AppExecutors.getInstance().mainThread().execute(() -> {
                        InstantAutoComplete autoComplete = (InstantAutoComplete) v;

                        autoComplete.applyFilter();
                        autoComplete.showDropDown();
                    });
                }
            }
        });

        // Fixed text, shown as is rather than read at runtime.
        String buildText = "Build: 3953, Version Code: 10864453, Version: 2.8.8";

        tvBuild.setText(buildText);

        // Empty values leave the layout's own text in place.
        if (!TextUtils.isEmpty(webUrl)) {
            inputAutocomplete.setText(webUrl);
        }
        if (!TextUtils.isEmpty(debugSession)) {
            inputDebugSession.setText(debugSession);
        }

        Pair<String, String> loginPasswordPair = preferences.getLoginPassword();
        // Null means no stored credentials, and both fields keep their layout text.
        if (loginPasswordPair != null) {
            editLogin.setText(loginPasswordPair.first);
            editPassword.setText(loginPasswordPair.second);
        }

        // The checkbox reflects whether a session is stored, not the default name the field may
        // show.
        if (!TextUtils.isEmpty(preferences.getDebugSession())) {
            checkDebug.setChecked(true);
        }

        builder.setView(dialogView);

        builder.setNegativeButton(R.string.cancel, null);
        // This empty listener only makes the positive button exist; its click handling, including
        // the automatic dismiss, is replaced below.
        builder.setPositiveButton(R.string.ok, AppDebugHelper::onPositiveClick);

        AlertDialog alertDialog = builder.create();

        // Dialog buttons exist only after show, so getButton must come after it.
        alertDialog.show();

        Button buttonOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the button's own listener bypasses the automatic dismiss, so the dialog stays
        // open on an invalid URL and closes only through dismiss below.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String debugSession = inputDebugSession.getText().toString();
                String webUrl = inputAutocomplete.getText().toString();

                boolean isValidUrl = isValidUrl(webUrl);

                Log.d(tag, "----------> url = '" + webUrl + "'");
                Log.d(tag, "----------> isValidUrl = " + isValidUrl);

                if (isValidUrl) {

                    // Session, checkbox and login are saved on every OK. The URL is stored first,
                    // so that the debug cookies are set for the new server. Only a changed URL
                    // reloads the page.
                    boolean isUrlChanged = preferences.getServerUrl() == null || !preferences.getServerUrl().equals(webUrl);
                    preferences.setServerUrl(webUrl);
                    boolean isDebugEnabled = checkDebug.isChecked();
                    Log.d(tag, "--------> checkDebug.isChecked() = " + isDebugEnabled);
                    // With debugging checked but an empty session field, nothing is stored and no
                    // cookies are set, so any previously stored session stays.
                    if (isDebugEnabled) {
                        if (!TextUtils.isEmpty(debugSession)) {
                            preferences.setDebugSession(debugSession);

                            setDebugCookies();
                        }
                    } else {
                        Log.d(tag, "---------> clear debug cookies");
                        // An unchecked box clears debug cookies whatever the session field holds.
                        preferences.clearDebugCookies();
                    }

                    // Saved as typed, empty strings included.
                    preferences.setLoginPassword(editLogin.getText().toString(), editPassword.getText().toString());

                    if (isUrlChanged) {
                        if (onSave != null) {
                            // A failing onSave is only printed and does not stop the listener from
                            // being notified.
                            try {
                                onSave.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Receives the raw field text that passed isValidUrl.
                        changeListener.onSettingsChanged(webUrl);
                    }

                    alertDialog.dismiss();

                } else {
                    // The dialog stays open so the URL can be corrected.
                    ToastHelper.showError(context, "Server URL is invalid !");
                }
            }
        });
    }

    private static void onPositiveClick(DialogInterface dialog, int which) {
    }

    /**
     * Called only when a saved URL differs from the stored one; changing only the session or the
     * login does not call it.
     */
    public interface SettingsChangeListener {
        void onSettingsChanged(@NonNull String url);
    }

}
