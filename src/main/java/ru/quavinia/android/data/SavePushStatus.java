package ru.quavinia.android.data;

/**
 * The result of saving the push token. Nothing in this build posts one.
 */
public class SavePushStatus {
}
