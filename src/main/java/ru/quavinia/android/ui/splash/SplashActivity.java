/*
 * Starts the web activity and finishes at once, so going back from the web screen does not return
 * here.
 */
package ru.quavinia.android.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.quavinia.android.ui.AppWebActivity;

/**
 * The launcher entry: opens the web screen and closes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, AppWebActivity.class));
        finish();
    }
}
