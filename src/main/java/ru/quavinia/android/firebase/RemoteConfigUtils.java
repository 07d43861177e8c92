/*
 * Exposes a static init entry point whose body does nothing.
 */
package ru.quavinia.android.firebase;

public class RemoteConfigUtils {

    @SuppressWarnings("unused")
    public static void init() {
    }
}
