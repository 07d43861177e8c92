/*
 * Builds the debug session cookie text from the debug session stored in AppPreferences.
 */
package ru.quavinia.android.utils.network;

import android.text.TextUtils;

import ru.quavinia.android.utils.AppPreferences;

public class CookieUtil {

    /**
     * The debug session cookies for the stored debug session, joined with "&"; empty when no
     * session is stored.
     */
    public static String getDebugCookies() {
        String session = AppPreferences.getInstance().getDebugSession();
        // A null or empty stored session yields no cookie text at all, rather than a cookie name
        // with no value.
        if (TextUtils.isEmpty(session)) {
            return "";
        }
        return "XDEBUG_SESSION=" + session;
    }
}
