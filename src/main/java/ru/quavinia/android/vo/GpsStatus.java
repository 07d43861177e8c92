/*
 * Names four outcomes of a location availability check, with two distinct error values.
 */
package ru.quavinia.android.vo;

public enum GpsStatus {
    ENABLED, DISABLED, ERROR, ERROR_AFTER_TIMER
}
