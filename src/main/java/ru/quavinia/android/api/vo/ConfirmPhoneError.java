/*
 * Immutable value with a single flag, fixed in the constructor and reported by isBlocked.
 */
package ru.quavinia.android.api.vo;

/**
 * The details of a refused code request.
 */
public class ConfirmPhoneError {

    private final boolean blocked;

    public ConfirmPhoneError(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
