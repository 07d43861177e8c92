package ru.quavinia.android.ui;

import ru.quavinia.android.AppExecutors;

class AppWebActivity$8$1 implements AppDebugHelper.SettingsChangeListener{
    final AppWebActivity$8 outer;

    AppWebActivity$8$1(AppWebActivity$8 outer) {
        this.outer = outer;
    }

    private void loadSystemWebview(String url) {
        outer.activity.webView.loadUrl(url + "/system/webview/");
    }

    @Override
    public void onSettingsChanged(final String url) {
        // WebView calls must run on the main thread, so the load is posted there instead of
        // running on the caller's thread.
        AppExecutors.getInstance().mainThread().execute(() -> this.loadSystemWebview(url));
    }
}
