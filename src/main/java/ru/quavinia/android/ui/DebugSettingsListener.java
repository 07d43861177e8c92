/*
 * Reacts to a debug settings change by reloading the web screen: the new server URL, with the
 * system webview path appended, is loaded into the bridge listener's activity WebView on the main
 * thread.
 */
package ru.quavinia.android.ui;

import ru.quavinia.android.AppExecutors;

class DebugSettingsListener implements AppDebugHelper.SettingsChangeListener{
    final BridgeListener bridgeListener;

    DebugSettingsListener(BridgeListener bridgeListener) {
        this.bridgeListener = bridgeListener;
    }

    private void loadSystemWebview(String url) {
        bridgeListener.activity.webView.loadUrl(url + "/system/webview/");
    }

    @Override
    public void onSettingsChanged(final String url) {
        // WebView calls must run on the main thread, so the load is posted there instead of
        // running on the caller's thread.
        AppExecutors.getInstance().mainThread().execute(() -> this.loadSystemWebview(url));
    }
}
