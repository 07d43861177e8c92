/*
 * Wraps one static FirebaseAnalytics instance: init stores it, and both logEvent overloads forward
 * to it, with the one-argument form passing no parameters.
 */
package ru.quavinia.android.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's events to analytics. init is called once from the Application.
 */
public class AnalyticsUtils {

    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    /**
     * Before init has run, analytics is null and this call throws NullPointerException.
     */
    public static void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }
}
