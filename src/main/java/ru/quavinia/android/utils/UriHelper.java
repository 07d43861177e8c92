/*
 * Fills in a missing scheme or authority of a URI and upgrades http to https when the platform
 * forbids cleartext.
 */
package ru.quavinia.android.utils;

import android.net.Uri;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

public class UriHelper {

    /**
     * NetworkSecurityPolicy exists from API 23 (M) on, so older versions are treated as permitting
     * cleartext.
     */
    private static boolean isCleartextAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }
        return true;
    }

    public static Uri normalizeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon();
        if (uri.getScheme() == null || (uri.getScheme().equals("http") && !isCleartextAllowed())) {
            builder.scheme("https");
        }
        if (uri.getAuthority() == null) {
            builder.authority("app.example");
        }
        return builder.build();
    }

}
