package ru.quavinia.android.ui

import android.content.pm.PackageManager

/**
 * Utility class for WebView-related operations
 */
object WebViewHelper {

    private var cachedVersion: String? = null
    private var cacheValid = false

    /**
     * Get the installed WebView version.
     * Returns null if WebView is not available
     */
    fun getWebViewVersion(packageManager: PackageManager): String? {
        if (cacheValid) {
            return cachedVersion
        }

        // Ищем пакет, который предоставляет WebView
        return try {
            // Only this package name is queried, so a WebView provided by another package yields
            // null.
            val packageInfo = packageManager.getPackageInfo("com.google.android.webview", 0)
            // For example, versionName "1.2" with versionCode 3 gives "1.2 (3)".
            val version = "${packageInfo.versionName} (${packageInfo.versionCode})"
            cachedVersion = version
            version
        } catch (e: PackageManager.NameNotFoundException) {
            // Пакет WebView не найден
            cachedVersion = null
            null
        }
    }
}
