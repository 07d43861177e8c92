/*
 * Sets up the shared preferences and analytics singletons once per process, before any activity or
 * bridge call reads them.
 */
package ru.quavinia.android;

import android.app.Application;

import ru.quavinia.android.firebase.AnalyticsUtils;
import ru.quavinia.android.utils.AppPreferences;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
        AnalyticsUtils.init(this);
    }
}
